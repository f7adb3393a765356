/*
 * Runs a short trial screen recording to choose the video encoder setup, then shows the result in
 * a dialog and closes. A Start tap goes through storage and microphone permission requests to the
 * screen-capture consent screen, whose result arrives in onActivityResult. From API 34 the consent
 * Intent is rebroadcast and progress comes back through a local receiver. Below API 34 the
 * activity records itself and polls the temp file each second, then either applies the WebM
 * profile or keeps the current encoder. Both paths meet in completeTestVideo, which tears down,
 * shows 100% and logs the elapsed seconds.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.dialogs.AlertDialogOneButton;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.models.VideoEncoder;
import com.rendavo.assistivetouchscreenrecorder.models.VideoSettings;
import com.rendavo.assistivetouchscreenrecorder.utils.ScreenRecoredMediaRecorder;
import com.rendavo.assistivetouchscreenrecorder.utils.Utils;

import java.io.File;
import java.util.Locale;

public class VideoTestActivity extends AppCompatActivity {
    /**
     * Assigned only on the pre-API-34 path in onActivityResult; while it is non-null,
     * onBackPressed refuses to leave.
     */
    ScreenRecoredMediaRecorder recorder;
    FirebaseAnalytics firebaseAnalytics;

    /**
     * Seconds elapsed in the test. The local poll counts it below API 34, and from API 34 it is
     * taken from TIME_RECORD broadcasts. It drives refreshProgress and is logged at the end.
     */
    int timeRecord = 0;
    TextView tvProgress;

    /**
     * Sends one analytics event with the device maker, the elapsed seconds both as a number and as
     * a key such as time_12 set to "1", the SDK level and the current output format. Any failure,
     * including one from loading the encoder, is swallowed so it cannot interrupt finishing the
     * test.
     */
    private void logTimeRecord(int timeRecord) {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString("device", Build.MANUFACTURER);
            bundle.putInt("time", timeRecord);
            bundle.putString("time_" + timeRecord, "1");
            bundle.putInt("android", Build.VERSION.SDK_INT);
            bundle.putInt("format", VideoEncoder.load().getOutputFormat());
            firebaseAnalytics.logEvent("view_test_time", bundle);
        } catch (Exception ignored) {
        }
    }

    private MediaProjectionManager projectionManager;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity Context.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, VideoTestActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_test);
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        tvProgress = findViewById(R.id.tv_progress);
        tvProgress.setVisibility(View.GONE);
        // Adjusts and saves the stored bit rate each time the screen opens, before Start can be
        // tapped.
        adjustTestScreenSetting();
        findViewById(R.id.btnStart).setOnClickListener(this::onStartClick);
        findViewById(R.id.iv_close).setOnClickListener(this::onCloseClick);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    private void onStartClick(View view) {
        startTestVideo();
    }

    private void onCloseClick(View view) {
        onBackPressed();
    }

    private void startTestVideo() {
        checkPermissionAndRecord();
    }

    private static String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};


    /**
     * Chains permission steps with request codes 112 and 121. Below API 30, write storage must be
     * granted first, and a grant re-enters this method; from API 30 the storage step is skipped.
     * Audio permission is requested if missing, but its answer never stops the flow, since
     * onRequestPermissionsResult goes on to screen capture either way.
     */
    public void checkPermissionAndRecord() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    112);
        } else {
            if (Utils.hasRecordAudioPermission(this)) {
                requestScreenCapture();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO}, 121);
            }
        }
    }

    /**
     * Both branches launch the same consent screen under REQUEST_CODE. Only the pre-API-34 branch
     * keeps the manager in projectionManager, and onActivityResult fetches it again before use
     * anyway.
     */
    private void requestScreenCapture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(captureIntent, REQUEST_CODE);
        } else {
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CODE);
        }
    }

    /**
     * Reads the default display's current height in pixels. When it exceeds 1500 and the saved
     * bit-rate value is not 3, the bit-rate index is set to 5; for example, a 2400-pixel-tall
     * screen qualifies. Settings are saved in every case.
     */
    private void adjustTestScreenSetting() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        SettingsData settingsData = SettingsData.loadSettings(this);
        VideoSettings videoSettings = settingsData.getVideoSettings();
        if (videoSettings.getBitRateValue() != 3 && height > 1500) {
            videoSettings.setBitRateIndex(5);
        }
        settingsData.save();
    }

    /**
     * Ties the consent result in onActivityResult back to requestScreenCapture.
     */
    private final int REQUEST_CODE = 1234;

    /**
     * Set only on the API 34+ path. stopRecordAndShowDetail or onDestroy unregisters it and then
     * nulls it, so the second of the two skips it.
     */
    private ScreenRecorderTestAndroid14BroadcastReceiver testReceiver;

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE == requestCode && resultCode == RESULT_OK) {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            tvProgress.setVisibility(View.VISIBLE);
            findViewById(R.id.btnStart).setEnabled(false);
            findViewById(R.id.iv_close).setVisibility(View.INVISIBLE);

            // Current display rotation; it is passed to the recorder on the pre-API-34 path only.
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Registered before the broadcast below so that progress updates sent back are not
                // missed.
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
                testReceiver = new ScreenRecorderTestAndroid14BroadcastReceiver();
                localBroadcastManager.registerReceiver(testReceiver, new IntentFilter(TESTVIDEO_ANDROID14_UPDATE_PROGRESS));
                // The consent Intent itself is reused as the broadcast, carrying the action and
                // result code to whatever in this app handles the test.
                data.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
                // Setting the package limits delivery of this broadcast to receivers in this app.
                data.setPackage(getPackageName());
                data.putExtra(".ACTION", TESTVIDEO_ANDROID14_ACTION);
                data.putExtra("RESULT_CODE", resultCode);
                sendBroadcast(data);
            } else {
                recorder = new ScreenRecoredMediaRecorder(this, rotation);
                // In discard mode the trial file is only measured, then deleted in
                // stopRecordAndShowDetail.
                recorder.setDiscardOutput(true);

                projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                recorder.setWindowManager(getWindowManager());
                // The projection is built from the exact resultCode and data the consent screen
                // returned.
                recorder.setMediaProjection(projectionManager.getMediaProjection(resultCode, data));
                recorder.start();

                // new Handler() binds to the calling thread's looper, here the UI thread, so the
                // poll can touch views directly.
                final Handler handler = new Handler();
                // Checks the size of the test recording once a second and picks the encoder setup
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Incremented before the checks, so the first tick sees 1. When it reaches
                        // 60, the outer else ends the test with WebM applied and saved.
                        timeRecord++;
                        refreshProgress();
                        if (timeRecord < 60) {
                            File input = new File(recorder.getTempPath());
                            // If the temp file does not exist yet, the poll just waits another
                            // second, and it can still time out at 60.
                            if (input.exists()) {
                                // A fileSize of 0 means no earlier sample, so the first reading
                                // never counts. Any later change in size, up or down, increments
                                // growthCount.
                                if (fileSize != 0 && fileSize != input.length()) {
                                    growthCount++;
                                }

                                // Sizes are whole KB, so 51199 bytes is 50 and passes, 51200
                                // fails. Growing for over 5 ticks while still under 50 KB ends the
                                // test with WebM profile applied.
                                if (growthCount > 5 && (input.length() / 1024) < 50) {
                                    VideoEncoder encoder = VideoEncoder.load();
                                    encoder.setTestPending(false);
                                    encoder.applyWebmProfile();
                                    completeTestVideo();
                                    return;
                                } else {
                                    // Stored only when the early WebM exit is not taken, as the
                                    // baseline for the next tick.
                                    fileSize = input.length();
                                }
                                // Over 100 KB means the current encoder is kept: only the pending
                                // flag is cleared and saved. For example, 150000 bytes at tick 4
                                // is 146 KB, which ends the test here.
                                if (input.length() / 1024 > 100) {
                                    VideoEncoder encoder = VideoEncoder.load();
                                    encoder.setTestPending(false);
                                    encoder.save();
                                    completeTestVideo();
                                    return;
                                } else if (timeRecord < 5 && input.length() / 1024 < 1) {
                                    VideoEncoder encoder = VideoEncoder.load();
                                    encoder.setTestPending(false);
                                    encoder.applyWebmProfile();
                                    completeTestVideo();
                                    return;
                                } else if (timeRecord > 30 && input.length() / 1024 < 50) {
                                    VideoEncoder encoder = VideoEncoder.load();
                                    encoder.setTestPending(false);
                                    encoder.applyWebmProfile();
                                    completeTestVideo();
                                    return;
                                } else {
                                    handler.postDelayed(this, 1000);
                                }
                            } else {
                                handler.postDelayed(this, 1000);
                            }
                        } else {
                            // Reaching 60 ticks without a decision applies WebM and saves it
                            // explicitly.
                            VideoEncoder encoder = VideoEncoder.load();
                            encoder.setTestPending(false);
                            encoder.applyWebmProfile();
                            encoder.save();
                            completeTestVideo();
                        }
                    }
                }, 1000);
            }
        }
    }

    long fileSize = 0;
    int growthCount = 0;
    public final static String TESTVIDEO_ANDROID14_UPDATE_PROGRESS = "TESTVIDEO_ANDROID14_UPDATE_PROGRESS";
    public final static String TESTVIDEO_ANDROID14_ACTION = "TESTVIDEO_ANDROID14_ACTION";

    /**
     * Receives only through LocalBroadcastManager. The sender supplies the elapsed seconds, and a
     * STOP_TEST value of true ends the test here.
     */
    public class ScreenRecorderTestAndroid14BroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equals(TESTVIDEO_ANDROID14_UPDATE_PROGRESS)) {
                boolean isCompleted = intent.getBooleanExtra("STOP_TEST", false);
                // A missing TIME_RECORD extra resets the count to 0, which shows 0% and is the
                // value later logged.
                timeRecord = intent.getIntExtra("TIME_RECORD", 0);
                if (isCompleted) {
                    completeTestVideo();
                } else {
                    refreshProgress();
                }
            }
        }
    }

    private void completeTestVideo() {
        stopRecordAndShowDetail();
    }

    /**
     * Tears down per path: API 34+ only unregisters its receiver, while the older path finishes
     * the local recording and deletes its temp file. Then, unless the activity is finishing, it
     * restores the controls, shows 100% and opens the result dialog.
     */
    private void stopRecordAndShowDetail() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            try {
                if (testReceiver != null) {
                    localBroadcastManager.unregisterReceiver(testReceiver);
                    testReceiver = null;
                }
            } catch (Exception ignored) {
            }
        } else {
            recorder.finishRecording();
            File input = new File(recorder.getTempPath());
            if (input.exists()) {
                input.delete();
            }
        }

        // Kept in a try block so that a failure while showing the dialog still lets the analytics
        // event below be logged.
        try {
            if (!isFinishing()) {
                findViewById(R.id.iv_close).setVisibility(View.VISIBLE);
                tvProgress.setText(String.format(Locale.US, TEXT_PROGRESS, 100));
                findViewById(R.id.btnStart).setEnabled(true);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                String msg = getString(R.string.test_completed_msg);
                // Below API 29 with the WebM output format the testing4k_msg text is appended.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && VideoEncoder.load().getOutputFormat() == MediaRecorder.OutputFormat.WEBM) {
                    msg = msg + "\n" + getString(R.string.testing4k_msg);
                }
                AlertDialogOneButton dialog = new AlertDialogOneButton(this, getString(R.string.result), msg);
                dialog.setListener(() -> {
                    onResultDismissed(dialog);
                });
                dialog.show();
            }

        } catch (Exception ignore) {
        }
        logTimeRecord(this.timeRecord);
    }

    /**
     * Closes through finish() directly, so onBackPressed's block on a non-null recorder does not
     * apply here.
     */
    private void onResultDismissed(AlertDialogOneButton dialog) {
        dialog.dismiss();
        finish();
    }

    /**
     * Progress text format; %% prints a literal percent sign, so 58 becomes "58%".
     */
    private final static String TEXT_PROGRESS = "%d%%";

    /**
     * Maps elapsed seconds to a percentage in three bands. Seconds 0 to 4 give 0 to 40 in steps of
     * 10, seconds 5 to 14 give 50 to 86 in steps of 4, and seconds 15 to 29 give 90 to 97 at half
     * a point per second, truncated. For example, 7 gives 58 and 20 gives 92. From 30 on the text
     * is left unchanged until completion sets 100%.
     */
    private void refreshProgress() {
        try {
            if (isFinishing()) {
                return;
            }
            int percent = 0;
            if (timeRecord < 5) {
                percent = timeRecord * 10;
                tvProgress.setText(String.format(Locale.US, TEXT_PROGRESS, percent));
            } else if (timeRecord < 15) {
                percent = (timeRecord - 5) * 4 + 50;
                tvProgress.setText(String.format(Locale.US, TEXT_PROGRESS, percent));
            } else if (timeRecord < 30) {
                percent = (int) ((timeRecord - 15) * 0.5f) + 90;
                tvProgress.setText(String.format(Locale.US, TEXT_PROGRESS, percent));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A storage grant restarts the whole check so that the audio step follows; a denial stops
        // here with no message.
        if (112 == requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkPermissionAndRecord();
        }

        if (121 == requestCode) {
            // only recording granted or denied, dont check
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestScreenCapture();
            } else {
                // cannot record audio
                requestScreenCapture();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While a local recorder exists, leaving is refused with a toast.
        if (recorder == null) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.please_complete_the_test, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Covers leaving before completion; since stopRecordAndShowDetail nulls the field, the
        // receiver is not unregistered twice.
        if (testReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(testReceiver);
            testReceiver = null;
        }
        super.onDestroy();
    }
}
