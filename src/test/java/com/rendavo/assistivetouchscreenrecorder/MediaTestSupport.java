package com.rendavo.assistivetouchscreenrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Host stand-ins for what a device gives: a granted screen-capture token and a MediaStore. */
final class MediaTestSupport {
    /** This test's preferences, eight launcher apps (default favourites need them), a MediaStore. */
    static FakeMediaStore setUp(Application app, File dir) throws Exception {
        Field future = SharePreferentUtils.class.getDeclaredField("preferencesFuture");
        future.setAccessible(true);
        future.set(null, null);
        SharePreferentUtils.init(app);
        for (int i = 0; i < 9; i++) {
            ComponentName cn = new ComponentName("com.example.app" + i, "com.example.Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
        }
        clearFileProviderPaths();
        FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        store.dir = dir;
        return store;
    }

    /** FileProvider caches its roots statically, but each test has its own storage folders. */
    static void clearFileProviderPaths() throws Exception {
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** The Intent the system's consent screen hands back: it carries a projection token. */
    static Intent consentResult() {
        Binder binder = new Binder();
        binder.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> t = method.getReturnType();
                    if (method.getName().equals("asBinder")) return binder;
                    if (method.getName().equals("applyVirtualDisplayFlags")) return args[0];
                    return t == boolean.class ? (Object) true : t == int.class ? (Object) 0 : null;
                }), IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    static void savePng(View root, String name) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** MediaStore rows kept in memory, newest first, each backed by a real file. */
    public static class FakeMediaStore extends ContentProvider {
        static class Row {
            long id;
            String collection;
            ContentValues values;
            File file;
        }

        final List<Row> rows = new ArrayList<>();
        File dir;

        Row add(Uri collection, ContentValues values) {
            Row row = new Row();
            row.id = rows.size() + 1;
            row.collection = collection.toString();
            row.values = new ContentValues(values);
            row.file = new File(dir, row.id + "_" + values.getAsString("_display_name"));
            rows.add(0, row);
            return row;
        }

        Row find(Uri uri) {
            for (Row row : rows) {
                if (uri.equals(ContentUris.withAppendedId(Uri.parse(row.collection), row.id))) return row;
            }
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /** One row by its uri, or a collection's rows whose relative_path contains a LIKE argument. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_display_name", "relative_path", "duration", "width", "height", "date_modified"});
            for (Row r : rows) {
                boolean match = find(uri) == r;
                for (int i = 0; args != null && uri.toString().equals(r.collection) && i < args.length; i++) {
                    match |= r.values.getAsString("relative_path").contains(args[i].replace("%", ""));
                }
                ContentValues v = r.values;
                if (match) c.addRow(new Object[]{r.id, v.get("_display_name"), v.get("relative_path"),
                        v.get("duration"), v.get("width"), v.get("height"), v.get("date_modified")});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, add(uri, values).id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return rows.remove(find(uri)) ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(find(uri).file, ParcelFileDescriptor.parseMode(mode));
        }
    }
}
