/*
 * Takes a single screenshot through a MediaProjection. startCapture starts a background
 * HandlerThread, builds an ImageTransmogrifier with this object, and creates a virtual display
 * that draws into that object's surface, with projection callbacks on the background handler.
 * saveScreenshot writes the given bytes through FileManager on a new thread, broadcasts the saved
 * path within the app, and then tears the projection down. setMediaProjection must be called
 * before startCapture.
 */
package com.rendavo.assistivetouchscreenrecorder.utils;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.rendavo.assistivetouchscreenrecorder.R;

import java.io.File;

public class ScreenshotUtils {
    private VirtualDisplay virtualDisplay;
    private MediaProjection mediaProjection;
    /**
     * Started in startCapture and quit in releaseProjection. A Java thread cannot be started
     * twice, so startCapture works once per instance.
     */
    private final HandlerThread handlerThread =
            new HandlerThread(getClass().getSimpleName(),
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
    private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION,
            ToneGenerator.MAX_VOLUME);
    private Handler handler;
    private ImageTransmogrifier imageTransmogrifier;
    private Context context;
    /**
     * Incremented on the save thread after the broadcast. Only calls made before it reaches 1
     * start a save.
     */
    private int screenshotCount = 0;
    private WindowManager windowManager;

    public ScreenshotUtils(Context context) {
        // context is still null at this point, so createFolder skips its failure toast on this
        // call.
        createFolder(Constants.FOLDER_NAME);
        this.context = context;
    }

    /**
     * Clearing mediaProjection turns later calls into no-ops. The background thread and the tone
     * generator are released with the projection.
     */
    private void releaseProjection() {
        // After the first call mediaProjection is null, so a repeated saveScreenshot does not
        // release anything twice.
        if (mediaProjection != null) {
            mediaProjection.stop();
            virtualDisplay.release();
            mediaProjection = null;
            handlerThread.quitSafely();
            toneGenerator.release();
        }
    }

    public void createFolder(String folderName) {
        String dir = Environment.getExternalStorageDirectory() + "/" + folderName;
        File folder = new File(dir); //folder name

        if (!folder.exists()) {
            if (!folder.mkdir()) {
                if (context != null) {
                    Toast.makeText(context, dir + context.getString(R.string.create_folder_video_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public void saveScreenshot(final byte[] data) {
        // Example: the first call sees 0 and saves; once that thread has incremented the count to
        // 1, later calls only reach releaseProjection. A second call made before the increment
        // also passes this check.
        if (screenshotCount < 1) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        String path = new FileManager(context).saveImage(
                                data, context.getContentResolver());
                        Intent intent = new Intent();
                        intent.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
                        // Setting the package limits delivery of the broadcast to receivers in
                        // this app.
                        intent.setPackage(context.getPackageName());
                        intent.putExtra(".ACTION", "STOP_SCREEN_SHOT");
                        intent.putExtra("SCREEN_SHOT_PATH", path);
                        context.sendBroadcast(intent);
                        screenshotCount++;
                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(),
                                "Exception writing out screenshot", e);
                    }
                }
            }.start();
        }
        // Runs right after the save thread is started, without waiting for it, so the projection
        // stops whether or not the save succeeds.
        releaseProjection();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    public void setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public void startCapture() {
        handlerThread.start();
        // The handler is set before ImageTransmogrifier receives this object, so getHandler
        // returns it from then on.
        handler = new Handler(handlerThread.getLooper());
        imageTransmogrifier = new ImageTransmogrifier(this);
        MediaProjection.Callback cb = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                virtualDisplay.release();
            }
        };
        mediaProjection.registerCallback(cb, handler);
        // The size and surface come from imageTransmogrifier, and display events run on the
        // background handler. OWN_CONTENT_ONLY together with PUBLIC is the flag pair passed for
        // the projection.
        virtualDisplay = mediaProjection.createVirtualDisplay(
                "andshooter",
                imageTransmogrifier.getWidth(), imageTransmogrifier.getHeight(),
                context.getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                imageTransmogrifier.getSurface(),
                null, handler);
    }
}
