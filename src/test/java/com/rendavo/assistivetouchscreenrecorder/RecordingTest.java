package com.rendavo.assistivetouchscreenrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rendavo.assistivetouchscreenrecorder.activtities.CropScreenShotActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.RecordingScreenActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.ScreenShotActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.VideoTestActivity;
import com.rendavo.assistivetouchscreenrecorder.dialogs.AlertDialogOneButton;
import com.rendavo.assistivetouchscreenrecorder.dialogs.ToolBrushDialog;
import com.rendavo.assistivetouchscreenrecorder.dialogs.ToolTextDialog;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.services.ScreenShotService;
import com.rendavo.assistivetouchscreenrecorder.utils.ScreenRecoredMediaRecorder;
import com.rendavo.assistivetouchscreenrecorder.utils.ScreenshotUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;

/** Screen recording, screenshot, screenshot editor and the encoder test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest {
    private static final String ACTION = "com.rendavo.assistivetouchscreenrecorder.ACTION";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private MediaTestSupport.FakeMediaStore store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = MediaTestSupport.setUp(app, tmp.getRoot());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Answers the consent request the activity made; returns the broadcast it then sent. */
    private Intent grantConsent(Activity activity, int requestCode, String command) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, MediaTestSupport.consentResult());
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (ACTION.equals(sent.getAction()) && command.equals(sent.getStringExtra(".ACTION"))) {
                assertEquals(Activity.RESULT_OK, sent.getIntExtra("RESULT_CODE", 0));
                return sent;
            }
        }
        throw new AssertionError(command + " not broadcast");
    }

    @Test
    public void recordingUsesTheSavedSettingsAndLandsInTheAppFolder() throws Exception {
        SettingsData settings = SettingsData.loadSettings(app);
        settings.getVideoSettings().setFrameRateIndex(2);
        settings.getVideoSettings().setBitRateIndex(3);
        settings.getVideoSettings().setEnableSound(true);
        settings.save();

        RecordingScreenActivity consent = Robolectric.buildActivity(RecordingScreenActivity.class,
                RecordingScreenActivity.newIntent(app)).setup().get();
        Intent start = grantConsent(consent, 1234, "START_RECORD_SCREEN");
        assertTrue(consent.isFinishing());

        // what the overlay service does on START_RECORD_SCREEN, and on the stopping tap
        ScreenRecoredMediaRecorder recorder = new ScreenRecoredMediaRecorder(app, Surface.ROTATION_0);
        recorder.setWindowManager(app.getSystemService(WindowManager.class));
        recorder.setMediaProjection(app.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(start.getIntExtra("RESULT_CODE", 0), start));
        recorder.start2();
        ShadowMediaRecorder shadow = Shadow.extract(field(recorder, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(60, shadow.getVideoFrameRate());
        assertEquals(5000000, shadow.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(recorder.getTempPath(), shadow.getOutputPath());

        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'};
        Files.write(new File(recorder.getTempPath()).toPath(), clip);
        recorder.finishRecording();
        MediaTestSupport.waitUntil(() -> !new File(recorder.getTempPath()).exists());
        MediaTestSupport.FakeMediaStore.Row row = store.rows.get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString(), row.collection);
        assertEquals(recorder.getFileName(), row.values.getAsString("_display_name"));
        assertEquals("Movies/ScreenRecorder", row.values.getAsString("relative_path"));
        assertArrayEquals(clip, Files.readAllBytes(row.file.toPath()));
    }

    @Test
    public void screenshotIsSavedAsPngAndOpensTheEditor() throws Exception {
        ScreenShotActivity consent = Robolectric.buildActivity(ScreenShotActivity.class,
                ScreenShotActivity.createIntent(app)).setup().get();
        Intent start = grantConsent(consent, 59706, "START_SCREEN_SHOT");
        assertTrue(consent.isFinishing());

        // what the overlay service does on START_SCREEN_SHOT
        ScreenshotUtils shot = new ScreenshotUtils(app);
        shot.setMediaProjection(app.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(start.getIntExtra("RESULT_CODE", 0), start));
        WindowManager wm = app.getSystemService(WindowManager.class);
        shot.setWindowManager(wm);
        shot.setHandler(new Handler());
        shot.startCapture();
        // the virtual display's first frame arrives
        Object frames = field(shot, "imageTransmogrifier");
        Method onImage = frames.getClass().getMethod("onImageAvailable", ImageReader.class);
        onImage.invoke(frames, field(frames, "imageReader"));

        Intent[] stop = new Intent[1];
        MediaTestSupport.waitUntil(() -> {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("STOP_SCREEN_SHOT".equals(sent.getStringExtra(".ACTION"))) stop[0] = sent;
            }
            return stop[0] != null;
        });
        assertEquals(ACTION, stop[0].getAction());
        String path = stop[0].getStringExtra("SCREEN_SHOT_PATH");
        Bitmap png = BitmapFactory.decodeFile(path);
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        assertEquals(size.x, png.getWidth());
        assertEquals(size.y, png.getHeight());
        assertEquals("Pictures/ScreenRecorder", store.rows.get(0).values.getAsString("relative_path"));

        // what the overlay service does on STOP_SCREEN_SHOT
        ScreenShotService.screenshotPath = path;
        Robolectric.buildService(ScreenShotService.class).create().startCommand(0, 1);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(CropScreenShotActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(path, editor.getStringExtra("SCREEN_SHOT_PATH"));
    }

    @Test
    public void editorDrawsWritesTextAndSavesOverTheScreenshot() throws Exception {
        File picture = tmp.newFile("shot.png");
        Bitmap blue = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long before = picture.length();
        CropScreenShotActivity editor = Robolectric.buildActivity(CropScreenShotActivity.class,
                new Intent(app, CropScreenShotActivity.class).putExtra("SCREEN_SHOT_PATH", picture.getAbsolutePath()))
                .setup().get();
        PhotoEditorView view = editor.findViewById(R.id.photoEditorView);
        PhotoEditor photoEditor = (PhotoEditor) field(editor, "photoEditor");

        editor.findViewById(R.id.icon6).performClick();
        ToolBrushDialog brush = (ToolBrushDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) brush.findViewById(R.id.seek_bar_size)).setProgress(30);
        brush.findViewById(R.id.tv_ok).performClick();
        assertTrue(photoEditor.getBrushDrawableMode());
        assertEquals(30f, photoEditor.getBrushSize(), 0f);
        assertTrue(editor.findViewById(R.id.icon6).isSelected());

        int children = view.getChildCount();
        editor.findViewById(R.id.icon8).performClick();
        ToolTextDialog text = (ToolTextDialog) ShadowDialog.getLatestDialog();
        ((EditText) text.findViewById(R.id.edit_text)).setText(" Hello ");
        text.findViewById(R.id.tv_ok).performClick();
        assertEquals(children + 1, view.getChildCount());
        shadowOf(Looper.getMainLooper()).idle();
        MediaTestSupport.savePng(editor.getWindow().getDecorView(), "crop_screenshot");

        editor.findViewById(R.id.icon9).performClick();
        MediaTestSupport.waitUntil(editor::isFinishing);
        assertNotNull(BitmapFactory.decodeFile(picture.getAbsolutePath()));
        assertTrue(picture.length() != before);
    }

    @Test
    public void encoderTestRunsInTheServiceAndShowsItsProgressAndResult() throws Exception {
        VideoTestActivity test = Robolectric.buildActivity(VideoTestActivity.class,
                VideoTestActivity.createIntent(app)).setup().get();
        test.findViewById(R.id.btnStart).performClick();
        grantConsent(test, 1234, "TESTVIDEO_ANDROID14_ACTION");
        assertFalse(test.findViewById(R.id.btnStart).isEnabled());
        assertEquals(View.VISIBLE, test.findViewById(R.id.progressBar).getVisibility());

        // progress reports from the service's test loop
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
        local.sendBroadcast(new Intent("TESTVIDEO_ANDROID14_UPDATE_PROGRESS").putExtra("TIME_RECORD", 7));
        shadowOf(Looper.getMainLooper()).idle();
        TextView progress = test.findViewById(R.id.tv_progress);
        assertEquals("58%", progress.getText().toString());
        MediaTestSupport.savePng(test.getWindow().getDecorView(), "video_test");

        local.sendBroadcast(new Intent("TESTVIDEO_ANDROID14_UPDATE_PROGRESS")
                .putExtra("STOP_TEST", true).putExtra("TIME_RECORD", 12));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100%", progress.getText().toString());
        assertTrue(test.findViewById(R.id.btnStart).isEnabled());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged |= item.msg.contains("view_test_time") && item.msg.contains("time_12");
        }
        assertTrue(logged);
        AlertDialogOneButton result = (AlertDialogOneButton) ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        result.findViewById(R.id.tv_ok).performClick();
        assertTrue(test.isFinishing());
    }
}
