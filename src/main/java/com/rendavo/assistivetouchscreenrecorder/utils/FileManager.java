/*
 * Creates image files. createImageFile only names a new file in app-private storage. saveImage
 * writes screenshot PNG bytes to disk and, from API 29 on, also inserts the same bytes into
 * MediaStore. Both build the file name from timeStamp, so names are unique only down to the
 * millisecond. The methods share no state beyond the context.
 */
package com.rendavo.assistivetouchscreenrecorder.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files for images: the button pictures the user crops (kept in the app's own files) and the
 * screenshots.
 */
public class FileManager {
    private final Context context;

    public FileManager(Context context) {
        this.context = context;
    }

    private static String timeStamp() {
        // A new formatter is made on every call, because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits in ASCII on every device.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /**
     * A new file name in the app's private files ("images" folder); the file is not created.
     * It stays until the app is removed.
     */
    public File createImageFile() {
        File dir = new File(context.getFilesDir(), "images");
        // mkdirs returns false when the folder already exists, which is the usual case after the
        // first call. Its result is not checked.
        dir.mkdirs();
        return new File(dir, "image_" + timeStamp() + ".jpg");
    }

    /**
     * Writes the PNG bytes to a file and returns its absolute path. Below API 29 the file goes
     * into the public FOLDER_NAME folder; from API 29 on into the app's Pictures folder, with a
     * copy published in MediaStore under Pictures/FOLDER_NAME so galleries show it.
     */
    public String saveImage(byte[] data, ContentResolver contentResolver) throws IOException {
        String name = "Screenshot_" + timeStamp() + ".png";
        File dir;
        // Below API 29 the file goes to a folder in the external storage root; from API 29 on it
        // goes under the app's external Pictures folder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            dir = new File(Environment.getExternalStorageDirectory(), Constants.FOLDER_NAME);
        } else {
            dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), Constants.FOLDER_NAME);
        }
        // exists is checked first because mkdirs also returns false for a folder that is already
        // there. Only a folder that is missing and cannot be created throws.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, name);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
            fos.flush();
            // sync forces the bytes to the storage device before the path is returned, so a reader
            // opening the path finds the complete file.
            fos.getFD().sync();
        } finally {
            // The stream is closed in finally, so a failed write or sync still releases the file
            // handle before the IOException reaches the caller.
            fos.close();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + Constants.FOLDER_NAME);
            // insert may return null, and openOutputStream may return null. In either case only
            // the copy in the app folder exists, and no error is raised.
            Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                OutputStream out = contentResolver.openOutputStream(uri);
                if (out != null) {
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                }
            }
        }
        // The path returned is always the file copy, never the MediaStore entry, even on API 29
        // and later.
        return file.getAbsolutePath();
    }
}
