/*
 * A start-only service that opens CropScreenShotActivity on the path stored in the static
 * screenshotPath, then stops itself. The path must be set before the service is started. When it
 * is null or empty, nothing is opened, but the service still stops.
 */
package com.rendavo.assistivetouchscreenrecorder.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.rendavo.assistivetouchscreenrecorder.activtities.CropScreenShotActivity;

/**
 * Started by the overlay service once a screenshot is saved (its path in screenshotPath); opens
 * the screenshot editor on it.
 */
public class ScreenShotService extends Service {
    /**
     * Static state shared with whoever starts the service. It is read at start time, so a later
     * screenshot overwrites an earlier path that has not yet been handled.
     */
    public static String screenshotPath;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!TextUtils.isEmpty(screenshotPath)) {
            Intent editIntent = new Intent(this, CropScreenShotActivity.class);
            editIntent.putExtra("SCREEN_SHOT_PATH", screenshotPath);
            // A service has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(editIntent);
        }
        // stopSelf(startId) stops the service only if no newer start has arrived since this one.
        stopSelf(startId);
        // Not sticky: if the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }
}
