/*
 * Records the screen into a video file by pointing a VirtualDisplay at the Surface of a prepared
 * MediaRecorder, then publishes the file when recording ends. start runs initRecorder, which reads
 * the real display size and the saved video settings, picks the output paths, then configures and
 * prepares the recorder. If that fails it retries without audio, and once more after
 * applyWebmProfile; each attempt that prepares goes on to startRecording. Recording ends in
 * finishRecording, reached from the caller or from the projection's onStop callback. These methods
 * share the recording flag, virtualDisplay, mediaProjection and tempPath.
 */
package com.rendavo.assistivetouchscreenrecorder.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.models.VideoEncoder;
import com.rendavo.assistivetouchscreenrecorder.models.VideoSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the screen with a MediaRecorder fed by a VirtualDisplay that mirrors the
 * MediaProjection. setWindowManager and setMediaProjection must both be called before start,
 * because initRecorder reads windowManager and startRecording registers on mediaProjection.
 */
public class ScreenRecoredMediaRecorder {
    private static final String logTag = "ScreenRecoredMediaRecorder";

    private int densityDpi;
    /**
     * Static, so every instance shares one size. initRecorder overwrites both fields before
     * createVirtualDisplay reads them, so the defaults are replaced before any shown read.
     */
    private static int screenWidth = 720;
    private static int screenHeight = 1280;
    private Context context;
    /**
     * finishRecording also sets this to true when stop fails, and only this class's setter clears
     * it. When true, finishRecording deletes tempPath instead of publishing it.
     */
    private boolean discardOutput = false;    // true : not save video, false : save video
    private String tempPath;
    private String recordingPath;
    /**
     * Read once in the constructor. Audio is configured only when this flag and the sound setting
     * are both true.
     */
    boolean audioPermissionGranted = true;
    /**
     * True only between a successful mediaRecorder.start and the first stop attempt. It keeps
     * finishRecording and onStop from calling stop twice.
     */
    private boolean recording = false;
    private int rotation;
    private String fileName;

    private MediaProjectionManager projectionManager;
    private MediaRecorder mediaRecorder;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private WindowManager windowManager;
    private MediaProjectionCallback projectionCallback;

    /**
     * Keyed by the Surface.ROTATION_* constants. SparseIntArray.get returns 0 for any key it does
     * not hold.
     */
    private static final SparseIntArray orientationHints = new SparseIntArray();
    static {
        orientationHints.append(Surface.ROTATION_0, 90);
        orientationHints.append(Surface.ROTATION_90, 0);
        orientationHints.append(Surface.ROTATION_180, 270);
        orientationHints.append(Surface.ROTATION_270, 180);
    }

    public ScreenRecoredMediaRecorder(Context context, int rotation) {
        this.context = context;
        this.rotation = rotation;
        audioPermissionGranted = Utils.hasRecordAudioPermission(context);

        // From Q on, the finished file goes through MediaStore, so no folder is made under the
        // external storage root.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            createFolder(Constants.FOLDER_NAME);
        }
    }

    public void start() {
        initRecorder();
    }

    private void createFolder(String folderName) {
        String dir = Environment.getExternalStorageDirectory() + "/" + folderName;
        File folder = new File(dir); //folder name

        if (!folder.exists()) {
            if (!folder.mkdir()) {
                Toast.makeText(context, context.getString(R.string.create_folder_video_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * mediaRecorder.getSurface is only valid after prepare, which is why this runs from
     * startRecording, after prepare. AUTO_MIRROR makes the display show the content of the default
     * display.
     */
    private VirtualDisplay createVirtualDisplay() {
        return mediaProjection.createVirtualDisplay("MainService",
                screenWidth, screenHeight, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(), null /*Callbacks*/, null /*Handler*/);
    }

    /**
     * Only finishRecording calls this. Unregistering before stop keeps this stop from invoking
     * projectionCallback. The recorder is released whether or not a projection is held.
     */
    private void releaseResources() {
        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }

        mediaRecorder.release();
    }

    private void initRecorder() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // getRealSize gives the full display size without subtracting system decorations, so the
        // video covers the whole screen.
        display.getRealSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        densityDpi = metrics.densityDpi;

        mediaRecorder = new MediaRecorder();

        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        VideoSettings videoSettings = SharePreferentUtils.getSettings(context).getVideoSettings();
        int videoFrameRate = videoSettings.getFrameRateValue();
        int videoEncodingBitRate = videoSettings.getBitRateValue();

        String name = "video_" + new SimpleDateFormat("ddMMyyyy_HHmms", Locale.US).format(new Date()) + ".mp4";
        fileName = name;

        // Before Q, tempPath is already the final file under external storage. From Q on, it is a
        // file in the app's movies directory that finishRecording later copies into MediaStore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            recordingPath = Constants.FOLDER_NAME + "/" + name;
            tempPath = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "temp.mp4";
        } else {
            recordingPath = Constants.FOLDER_NAME + "/" + name;
            tempPath = Environment.getExternalStorageDirectory().getPath() + "/" + recordingPath;
        }

        VideoEncoder videoEncoder = VideoEncoder.load();
        Log.e(logTag, "initRecorder: " + videoEncoder.toJson());
        try {
            // Sources must be set before setOutputFormat, and encoders after it. MediaRecorder
            // throws IllegalStateException if that order is broken.
            if (videoSettings.isEnableSound() && audioPermissionGranted) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(videoEncoder.getOutputFormat());
            mediaRecorder.setVideoEncoder(videoEncoder.getVideoEncoder());
            if (videoSettings.isEnableSound() && audioPermissionGranted) {
                mediaRecorder.setAudioEncoder(videoEncoder.getAudioEncoder());
            }
            mediaRecorder.setOutputFile(tempPath);
            mediaRecorder.setVideoSize(screenWidth, screenHeight);
            mediaRecorder.setVideoEncodingBitRate(videoEncodingBitRate);
            mediaRecorder.setVideoFrameRate(videoFrameRate);

            // The hint is looked up under rotation + 90; a key the table does not hold gives 0.
            int orientation = orientationHints.get(rotation + 90);
            mediaRecorder.setOrientationHint(orientation);
            // prepare must come before startRecording, because the virtual display needs the
            // recorder surface that exists only after prepare.
            mediaRecorder.prepare();
            startRecording();
        } catch (IOException e) {
            mediaRecorder.reset();
            Log.e(logTag, "initRecorder: error 1");
            e.printStackTrace();

            try {
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                mediaRecorder.setOutputFormat(videoEncoder.getOutputFormat());
                mediaRecorder.setVideoEncoder(videoEncoder.getVideoEncoder());
                mediaRecorder.setOutputFile(tempPath);
                mediaRecorder.setVideoSize(screenWidth, screenHeight);
                mediaRecorder.setVideoEncodingBitRate(videoEncodingBitRate);
                mediaRecorder.setVideoFrameRate(videoFrameRate);

                int orientation = orientationHints.get(rotation + 90);
                mediaRecorder.setOrientationHint(orientation);
                mediaRecorder.prepare();
                startRecording();
            } catch (Exception e1) {
                mediaRecorder.reset();
                Log.e(logTag, "initRecorder: error 2");
                e1.printStackTrace();

                // Third attempt, still without audio, made after videoEncoder.applyWebmProfile().
                try {
                    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                    // applyWebmProfile runs before the output format and encoder are read, so the
                    // new values take effect.
                    videoEncoder.applyWebmProfile();
                    mediaRecorder.setOutputFormat(videoEncoder.getOutputFormat());
                    mediaRecorder.setVideoEncoder(videoEncoder.getVideoEncoder());
                    mediaRecorder.setOutputFile(tempPath);
                    mediaRecorder.setVideoSize(screenWidth, screenHeight);
                    mediaRecorder.setVideoEncodingBitRate(videoEncodingBitRate);
                    mediaRecorder.setVideoFrameRate(videoFrameRate);

                    int orientation = orientationHints.get(rotation + 90);
                    mediaRecorder.setOrientationHint(orientation);
                    mediaRecorder.prepare();
                    startRecording();
                } catch (Exception e2) {
                    // If all three attempts fail, the recorder stays reset with recording false
                    // and no start has happened.
                    mediaRecorder.reset();
                    Log.e(logTag, "initRecorder: error 3");
                    e2.printStackTrace();
                }
            }
        }

    }

    /**
     * Registers the stop callback, builds the virtual display on the prepared surface, then starts
     * encoding. If start throws IllegalStateException, recording stays false while the virtual
     * display exists, so finishRecording skips stop but still releases and tries to publish.
     */
    private void startRecording() {
        projectionCallback = new MediaProjectionCallback();
        // With a null handler, the callback runs on the looper of the calling thread.
        mediaProjection.registerCallback(projectionCallback, null);
        virtualDisplay = createVirtualDisplay();
        try {
            mediaRecorder.start();
            recording = true;
        } catch (IllegalStateException e) {
            Log.e(logTag, "Cammera already used by another app");
        }
    }

    public String getFileName() {
        return fileName;
    }

    public String getTempPath() {
        return tempPath;
    }

    public String getRecordingPath() {
        return recordingPath;
    }

    /**
     * If no virtual display exists (never created, or already released by an earlier call), only
     * the recorder and projection are released. A running recorder is stopped first, which writes
     * the file's index; a recorder that got no frames yet throws there, and its output is then
     * discarded. With discardOutput set, resources are released and the file is deleted, nothing
     * is copied.
     * Before Q the file is already in its final place, so no copy is needed.
     */
    public void finishRecording() {
        if (virtualDisplay == null) {
            releaseResources();
            return;
        }
        if (recording) {
            recording = false;
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                discardOutput = true;
            }
        }
        virtualDisplay.release();
        virtualDisplay = null;
        releaseResources();
        if (discardOutput) {
            new File(tempPath).delete();
            return;
        }

        // The insert creates an entry under Movies/FOLDER_NAME. The copy runs on a new thread, so
        // finishRecording returns before the file is filled in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            String relativeLocation = Environment.DIRECTORY_MOVIES + File.separator + Constants.FOLDER_NAME;

            values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.RELATIVE_PATH, relativeLocation);

            final Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            final Thread thread = new Thread() {
                @Override
                public void run() {
                    try (InputStream inputStream = new FileInputStream(new File(tempPath))) {
                        // Copy the temporary recording into the MediaStore entry
                        try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
                            // Copies in 1024-byte blocks until read returns -1. tempPath is
                            // deleted only after the whole copy succeeds; an exception from
                            // opening or writing the output is swallowed and leaves tempPath in
                            // place.
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = inputStream.read(buf)) > 0) {
                                outputStream.write(buf, 0, len);
                            }
                            new File(tempPath).delete();
                        } catch (Exception e) {
                        }
                    } catch (IOException e) {
                        // A missing tempPath ends up here, since FileNotFoundException is an
                        // IOException.
                        e.printStackTrace();
                    }
                }
            };

            thread.start();
        }
    }

    public void setDiscardOutput(boolean discardOutput) {
        this.discardOutput = discardOutput;
    }

    public void setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    /**
     * If still recording, stops and resets the recorder, deleting tempPath when stop fails. It
     * then clears mediaProjection so releaseResources neither unregisters nor stops it again, and
     * hands off to finishRecording, which skips stop because recording is already false.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            if(mediaProjection != null) {
                if (recording) {
                    recording = false;
                    try {
                        mediaRecorder.stop();
                        mediaRecorder.reset();
                        Log.v(logTag, "Recording Stopped");
                    } catch (RuntimeException e) {
                        File temp = new File(tempPath);
                        if (temp.exists()){
                            temp.delete();
                        }
                    }
                }
            }
            mediaProjection = null;
            finishRecording();
        }
    }
}
