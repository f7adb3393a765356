/*
 * Turns a picked image Uri into a path the caller can open as a file. It tries three sources in
 * order: the path of a file Uri, then a readable DATA column from the content resolver, then a
 * copy of the stream in the cache folder. Each earlier step that fails falls through to the next
 * one, and only a failed copy gives null.
 */
package com.rendavo.takephotoutils;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    /**
     * A readable file path for a picked image: the path of a file Uri, the DATA column of a media
     * Uri, or else a copy of the content in the cache folder. null when the content cannot be read.
     */
    public static String getPathFromUri(Activity activity, Uri uri) {
        // A file Uri already carries a file path, so no resolver call is made. Whether that file
        // can be read is not checked.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor, including a null cursor, which is skipped.
        try (Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(projection[0]);
                // Providers that have no DATA column report index −1, so the path is treated as
                // missing.
                String path = index >= 0 ? cursor.getString(index) : null;
                // A path that is present but unreadable, which is common for other apps' storage,
                // falls through to the copy.
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (Exception ignored) {
        }
        // The copy is named by the current time. It stays in the cache folder until the system or
        // the app clears it.
        File copy = new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns −1 at the end of the stream. Using > 0 also ends the loop on a
            // zero-byte read, which a blocking stream only gives for an empty buffer.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (Exception e) {
            // A null stream from the resolver fails on the first read and also ends up here, so
            // the caller gets null.
            return null;
        }
    }
}
