/*
 * Shared fixture for the Robolectric tests: it resets static state that outlives a test and
 * supplies what the host lacks (a projection grant, a MediaStore provider, virtual display
 * surfaces, job parameters) through reflection and dynamic proxies. Tests call setUp first, then
 * startMainService, overlayRoot and openMenu to reach the overlay menu, and drive time with idle,
 * which advances the looper's fake clock, or waitUntil, which polls in real time for work on other
 * threads. App broadcasts are matched by ACTION plus a ".ACTION" extra that names the command. The
 * savePng helpers write snapshots under target/screens.
 */
package com.rendavo.assistivetouchscreenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.VirtualDisplayConfig;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.rendavo.assistivetouchscreenrecorder.activtities.MainActivity;
import com.rendavo.assistivetouchscreenrecorder.dialogs.PremiumDialog;
import com.rendavo.assistivetouchscreenrecorder.services.MainService;
import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What every test starts from, and host stand-ins for what a device gives (capture grant, MediaStore, screen). */
final class TestSupport {
    /**
     * Every app broadcast the tests send or look for uses this action; the command itself is in
     * the ".ACTION" extra.
     */
    static final String ACTION = "com.rendavo.assistivetouchscreenrecorder.ACTION";

    /**
     * This test's preferences (the store is a static future), nine launchable apps (first-run
     * favourites take eight), FileProvider's roots (cached statically, but each test has its own
     * folders), no ad shown yet, overlays allowed.
     */
    static void setUp(Application app) throws Exception {
        // The field is private and static, so it is cleared by reflection, and this must happen
        // before init runs.
        Field future = SharePreferentUtils.class.getDeclaredField("preferencesFuture");
        future.setAccessible(true);
        future.set(null, null);
        SharePreferentUtils.init(app);
        // Each app gets its own package name, label, launcher activity and icon colour.
        for (int i = 0; i < 9; i++) addLauncherApp(app, "com.example.app" + i, "App " + i);
        // FileProvider's private static cache of roots is emptied so that roots are built again
        // from this test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        MainActivity.lastAdShownTime = 0;
        MainActivity.pendingAdShow = false;
        PremiumDialog.visible = false;
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** An installed app with a launcher activity, its label and an icon in a colour of its own. */
    static void addLauncherApp(Application app, String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
        // floorMod keeps the bucket in 0..8 even for a negative hashCode, so hues run 0 to 320
        // degrees in steps of 40; for example, hash -7 gives bucket 2 and hue 80.
        float hue = Math.floorMod(pkg.hashCode(), 9) * 40f;
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.HSVToColor(new float[]{hue, 0.7f, 0.9f})));
    }

    /** A MediaStore kept in memory, its files in dir. */
    static FakeMediaStore mediaStore(File dir) {
        // "media" is the MediaStore authority, so resolver calls on MediaStore URIs reach this
        // provider; dir must be set before the first insert, since add names files in it.
        FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        store.dir = dir;
        return store;
    }

    static void idle(long millis) {
        // Advances the main looper's clock and runs every task due by then; threads other than the
        // main one are not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of a 20 ms real sleep plus one looper idle, about 5 seconds, without
        // moving the fake clock; the condition is checked once more before failing.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The latest app broadcast that carries this command, or null. */
    static Intent lastBroadcast(Application app, String command) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans from the end, so the newest broadcast wins; both the action and the command extra
        // must match.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (ACTION.equals(sent.get(i).getAction()) && command.equals(sent.get(i).getStringExtra(".ACTION"))) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** The Intent the system's consent screen hands back: it carries a projection token. */
    static Intent consentResult() {
        Binder binder = new Binder();
        // Attaching the proxy as the binder's local interface makes code that asks the binder for
        // IMediaProjection get the proxy directly, with no IPC.
        binder.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> t = method.getReturnType();
                    if (method.getName().equals("asBinder")) return binder;
                    // The flags given to applyVirtualDisplayFlags come back unchanged.
                    if (method.getName().equals("applyVirtualDisplayFlags")) return args[0];
                    // Every other call answers true for boolean, 0 for int and null otherwise, so
                    // void methods do nothing.
                    return t == boolean.class ? (Object) true : t == int.class ? (Object) 0 : null;
                }), IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /**
     * The display system's side of a projection: from now on the surface of each virtual display
     * is kept here, so a test can put a frame of the mirrored screen into it.
     */
    static List<Surface> virtualDisplaySurfaces() throws Exception {
        // A thread-safe list, because the display may be created on another thread than the one
        // that reads the list.
        List<Surface> surfaces = new CopyOnWriteArrayList<>();
        Object global = Class.forName("android.hardware.display.DisplayManagerGlobal").getMethod("getInstance").invoke(null);
        Field dm = global.getClass().getDeclaredField("mDm");
        dm.setAccessible(true);
        Object real = dm.get(global);
        // The singleton's display manager is replaced by a proxy of the same interface that
        // forwards every call to the real one, recording the surface on the way.
        dm.set(global, Proxy.newProxyInstance(dm.getType().getClassLoader(), new Class<?>[]{dm.getType()}, (proxy, method, args) -> {
            if (method.getName().equals("createVirtualDisplay") && args[0] instanceof VirtualDisplayConfig) {
                surfaces.add(((VirtualDisplayConfig) args[0]).getSurface());
            }
            try {
                return method.invoke(real, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so callers see the exception the real manager
                // threw.
                throw e.getCause();
            }
        }));
        return surfaces;
    }

    /** Draws the activity's window into target/screens/NAME.png once pending work has run. */
    static void savePng(Activity activity, String name) throws Exception {
        // Lets pending layout and drawing run, so the decor view has a size.
        idle(100);
        savePng(activity.getWindow().getDecorView(), name);
    }

    static void savePng(View view, String name) throws Exception {
        // The view must already be laid out; a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        writePng(bmp, name);
    }

    /** Lays an overlay's root out at width x height and draws it at (x, y) on a 720x1280 screen. */
    static void savePng(View overlay, int width, int height, int x, int y, String name) throws Exception {
        // Measured with EXACTLY specs, so the overlay takes the given size whatever its own layout
        // asks for.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, width, height);
        Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF90A4AE);
        Canvas canvas = new Canvas(bmp);
        // The translation places the overlay's origin at (x, y) on the full-screen bitmap.
        canvas.translate(x, y);
        overlay.draw(canvas);
        writePng(bmp, name);
    }

    private static void writePng(Bitmap bmp, String name) throws Exception {
        // The path is relative to the working directory; mkdirs does nothing if the folder already
        // exists.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void assertJobScheduled(Application app) {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Only the first pending job is checked, so it must be the one MainService scheduled.
        assertEquals(MainService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
    }

    /** A JobParameters as the system hands one to onStartJob (its constructor is hidden). */
    static JobParameters jobParams() throws Exception {
        // Uses the first declared constructor with three or more parameters; ints become 0,
        // booleans false, longs 0, and every other parameter stays null.
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = c.getParameterTypes();
            if (types.length < 3) continue;
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == int.class) args[i] = 0;
                else if (types[i] == boolean.class) args[i] = false;
                else if (types[i] == long.class) args[i] = 0L;
            }
            c.setAccessible(true);
            return (JobParameters) c.newInstance(args);
        }
        throw new AssertionError("no JobParameters constructor");
    }

    /** Schedules the overlay job as MainActivity does, then runs it as JobScheduler would. */
    static ServiceController<MainService> startMainService(Application app) throws Exception {
        // The static recorder and running flag are cleared first, so state left by another test
        // cannot change how the job starts.
        MainService.recorder = null;
        MainService.isRunning = false;
        MainService.scheduleJob(app);
        assertJobScheduled(app);
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
        // onStartJob returning true means the job is still running once the call returns.
        assertTrue("the job keeps running while the feature is on", controller.get().onStartJob(jobParams()));
        // Gives the service time to add its overlay view to the window manager.
        idle(800);
        return controller;
    }

    /** The one view the overlay service put on the screen. */
    static ViewGroup overlayRoot(Application app) {
        WindowManager wm = app.getSystemService(WindowManager.class);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // Fails if the service added no view or more than one.
        assertEquals(1, views.size());
        return (ViewGroup) views.get(0);
    }

    /** The menu panel (main, device or favourite) that holds this slot. */
    static View menuOf(View root, int slotId) {
        // Assumes every slot sits exactly three levels below its panel; a different nesting in the
        // layout breaks this lookup.
        return (View) root.findViewById(slotId).getParent().getParent().getParent();
    }

    static void touch(View root, int action, float x, float y, long time) {
        // Down time 0 and meta state 0; the event is recycled after dispatch because obtain takes
        // it from a shared pool.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap on the bubble, then the bubble's menu shows. */
    static void openMenu(View root) throws Exception {
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (40, 40), inside the bubble.
        touch(root, MotionEvent.ACTION_DOWN, 40, 40, t);
        touch(root, MotionEvent.ACTION_UP, 40, 40, t + 50);
        // a single tap is told from a double tap by the wall clock
        Thread.sleep(260);
        // Runs the delayed work that then shows the menu, which must be visible afterwards.
        idle(900);
        assertEquals(View.VISIBLE, menuOf(root, R.id.main_menu_slot_1).getVisibility());
    }

    static void click(View root, int id) {
        // performClick returns true only if the view has a click listener, so tapping a slot
        // without one fails here.
        assertTrue(root.findViewById(id).performClick());
        idle(600);
    }

    /** MediaStore rows kept in memory, newest first, each backed by a real file. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * One stored item: its collection URI as a string, a copy of the inserted values, and the
         * file that backs it.
         */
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
            // Ids count up from 1 in insert order; the file name adds the id in front of the
            // display name, so two rows with the same name still get separate files.
            row.id = rows.size() + 1;
            row.collection = collection.toString();
            row.values = new ContentValues(values);
            row.file = new File(dir, row.id + "_" + values.getAsString("_display_name"));
            // Inserting at index 0 keeps the newest row first.
            rows.add(0, row);
            return row;
        }

        Row find(Uri uri) {
            for (Row row : rows) {
                // A row matches only its collection URI with its own id appended, which is the
                // form insert returns.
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
            // The selection string is ignored; only URI equality and the LIKE arguments decide
            // which rows match.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_display_name", "relative_path", "duration", "width", "height", "date_modified"});
            for (Row r : rows) {
                boolean match = find(uri) == r;
                // Arguments apply only to a query on the row's whole collection; stripping % turns
                // a LIKE argument such as "%Movies/ScreenRecorder%" into a substring test on
                // relative_path.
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
            // Returns the collection URI with the new id appended, which find later matches.
            return ContentUris.withAppendedId(uri, add(uri, values).id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Only the row is removed and its file stays on disk; an unknown URI finds null,
            // removes nothing and returns 0.
            return rows.remove(find(uri)) ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates are ignored and report no rows changed.
            return 0;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string becomes file flags; for example, "w" means write-only with create
            // and truncate, so writing replaces the row's file.
            return ParcelFileDescriptor.open(find(uri).file, ParcelFileDescriptor.parseMode(mode));
        }
    }
}
