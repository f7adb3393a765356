/*
 * Robolectric tests that drive the overlay service's menu into each capture flow: the recording
 * countdown and its saved result, cancelled consent, the screenshot saved as a PNG and handed to
 * the editor, the editor's tools, and the encoder test that stores an output format. Each test
 * starts from TestSupport.setUp with fresh preferences and an in-memory MediaStore whose files
 * live in a temporary folder. Consent is answered with a fake projection Intent; the activity then
 * broadcasts a command that the service acts on. Time moves forward by idling the main looper, and
 * waitUntil polls for work that finishes off the main thread.
 */
package com.rendavo.assistivetouchscreenrecorder;

import static com.rendavo.assistivetouchscreenrecorder.TestSupport.click;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.idle;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.lastBroadcast;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.savePng;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rendavo.assistivetouchscreenrecorder.activtities.CropScreenShotActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.RecordingScreenActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.ScreenShotActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.VideoTestActivity;
import com.rendavo.assistivetouchscreenrecorder.dialogs.AlertDialogOneButton;
import com.rendavo.assistivetouchscreenrecorder.dialogs.ToolBrushDialog;
import com.rendavo.assistivetouchscreenrecorder.dialogs.ToolTextDialog;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.models.VideoEncoder;
import com.rendavo.assistivetouchscreenrecorder.services.MainService;
import com.rendavo.assistivetouchscreenrecorder.services.ScreenShotService;
import com.rendavo.assistivetouchscreenrecorder.utils.ScreenRecoredMediaRecorder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;

/** Screen recording, screenshot and the encoder test, each from its menu slot in the overlay; the screenshot editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordingTest {
    /**
     * A fresh directory for each test holds the fake MediaStore's files, so rows saved by one test
     * never show up in the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * Rows are kept newest first, so rows.get(0) is always the most recently saved item.
     */
    private TestSupport.FakeMediaStore store;
    /**
     * Set only by openMenu; tests that never open the menu leave it null.
     */
    private ViewGroup root;

    @Before
    public void setUp() throws Exception {
        // TestSupport.setUp must run before anything loads settings, because it resets the
        // preference store that SettingsData reads.
        app = RuntimeEnvironment.getApplication();
        TestSupport.setUp(app);
        store = TestSupport.mediaStore(tmp.getRoot());
        // Granting RECORD_AUDIO on the shadow application makes permission checks for the
        // microphone succeed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Reads only fields declared on the runtime class itself, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Starts the overlay service as the app does and opens its menu with a tap on the bubble. */
    private void openMenu() throws Exception {
        // This resets MainService.recorder and isRunning, and overlayRoot then requires exactly
        // one overlay view.
        TestSupport.startMainService(app);
        root = TestSupport.overlayRoot(app);
        TestSupport.openMenu(root);
    }

    /** Taps these slots of the overlay menu; returns the screen the service then opened. */
    private <T extends Activity> T openFromMenu(Class<T> screen, int... slots) throws Exception {
        openMenu();
        // Each click idles 600 ms, so the panel opened by one slot is showing before the next slot
        // is tapped.
        for (int slot : slots) click(root, slot);
        // getNextStartedActivity consumes the start, so a later call sees only activities started
        // after this one.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The activity is built from the service's own Intent, so whatever extras the service put
        // on it reach the screen.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Answers the consent request the activity made; its broadcast then reaches the service. */
    private void grantConsent(Activity activity, int requestCode, String command) {
        // The activity must already have asked for consent during setup(); the check on
        // requestCode pins which request it made.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, TestSupport.consentResult());
        // The result only counts if the activity turned it into a broadcast with this command,
        // RESULT_OK and this package as its only receiver.
        Intent sent = lastBroadcast(app, command);
        assertNotNull(command + " not broadcast", sent);
        assertEquals(Activity.RESULT_OK, sent.getIntExtra("RESULT_CODE", 0));
        assertEquals("the grant goes to this app only", app.getPackageName(), sent.getPackage());
    }

    @Test
    public void screenRecorderCountsDownThenRecordsWithTheSavedSettingsIntoTheAppFolder() throws Exception {
        // Settings are saved before the menu opens, so the service reads them when it starts
        // recording; this test expects index 2 to mean 60 fps and index 3 to mean 5000000 bps.
        SettingsData settings = SettingsData.loadSettings(app);
        settings.getVideoSettings().setFrameRateIndex(2);
        settings.getVideoSettings().setBitRateIndex(3);
        settings.getVideoSettings().setEnableSound(false);
        settings.save();
        VideoEncoder encoder = VideoEncoder.load();
        // With the encoder test marked done, slot 1 starts the countdown; the encoder test below
        // skips this step and gets VideoTestActivity from the same slot.
        encoder.setTestPending(false);
        encoder.save();
        openMenu();
        assertTrue(root.findViewById(R.id.main_menu_slot_1).performClick());
        TextView count = root.findViewById(R.id.count_down_text);
        assertEquals("3", count.getText().toString());
        // Tapping the audio toggle during the countdown turns sound back on and saves it, which is
        // why MIC is asserted later despite setEnableSound(false).
        assertTrue(root.findViewById(R.id.audio_layout).performClick());
        assertTrue(SettingsData.loadSettings(app).getVideoSettings().isEnableSound());
        // After 1000 ms the countdown shows "2"; 2100 ms more removes its view and opens the
        // consent screen.
        idle(1000);
        assertEquals("2", count.getText().toString());
        idle(2100);
        assertNull(root.findViewById(R.id.count_down_text));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordingScreenActivity.class.getName(), next.getComponent().getClassName());
        RecordingScreenActivity consent = Robolectric.buildActivity(RecordingScreenActivity.class, next).setup().get();
        grantConsent(consent, 1234, "START_RECORD_SCREEN");
        assertTrue(consent.isFinishing());

        // the service records until the next tap on the slot
        idle(2100);
        ScreenRecoredMediaRecorder recorder = MainService.recorder;
        // The shadow is extracted from the recorder's private MediaRecorder, so the test sees the
        // settings that were actually applied to it.
        ShadowMediaRecorder shadow = Shadow.extract(field(recorder, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(60, shadow.getVideoFrameRate());
        assertEquals(5000000, shadow.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(recorder.getTempPath(), shadow.getOutputPath());
        // The shadow recorder writes nothing, so the test writes known bytes into the temp file
        // and later checks that they reach the stored file unchanged.
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'};
        Files.write(new File(recorder.getTempPath()).toPath(), clip);
        assertTrue(root.findViewById(R.id.main_menu_slot_1).performClick());
        // The static recorder is cleared at once on stop; copying and deleting the temp file
        // finish later, hence waitUntil.
        assertNull(MainService.recorder);
        waitUntil(() -> !new File(recorder.getTempPath()).exists());
        TestSupport.FakeMediaStore.Row row = store.rows.get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString(), row.collection);
        assertEquals(recorder.getFileName(), row.values.getAsString("_display_name"));
        assertEquals("Movies/ScreenRecorder", row.values.getAsString("relative_path"));
        assertArrayEquals(clip, Files.readAllBytes(row.file.toPath()));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(113));
    }

    @Test
    public void cancelledConsentClosesBothCaptureScreensWithoutStarting() throws Exception {
        // Both consent screens go through the same loop; each activity class is taken from its
        // Intent's component.
        for (Intent start : new Intent[]{RecordingScreenActivity.newIntent(app), ScreenShotActivity.createIntent(app)}) {
            Activity consent = Robolectric.buildActivity(Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
            ShadowActivity.IntentForResult request = shadowOf(consent).getNextStartedActivityForResult();
            // A cancel comes with null data, and the screen must still finish.
            shadowOf(consent).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            assertTrue(consent.isFinishing());
        }
        // Neither command may be broadcast, so the service never starts a capture.
        assertNull(lastBroadcast(app, "START_RECORD_SCREEN"));
        assertNull(lastBroadcast(app, "START_SCREEN_SHOT"));
    }

    @Test
    public void screenshotIsCapturedSavedAsPngAndOpensTheEditor() throws Exception {
        // Installed before the service creates its virtual display, so the display's surface is
        // captured.
        List<Surface> screens = TestSupport.virtualDisplaySurfaces();
        // main slot 9 is DEVICE, device slot 7 SCREENSHOT
        ScreenShotActivity consent = openFromMenu(ScreenShotActivity.class, R.id.main_menu_slot_9, R.id.device_menu_slot_7);
        grantConsent(consent, 59706, "START_SCREEN_SHOT");
        assertTrue(consent.isFinishing());

        // the service mirrors the screen into a virtual display; its first frame arrives
        idle(600);
        // Exactly one virtual display must have been created by then.
        assertEquals(1, screens.size());
        // Posting an empty canvas delivers one frame to whatever reads the surface.
        screens.get(0).unlockCanvasAndPost(screens.get(0).lockCanvas(null));
        waitUntil(() -> lastBroadcast(app, "STOP_SCREEN_SHOT") != null);
        // The STOP_SCREEN_SHOT broadcast carries the saved file's path; the image there must match
        // the real display size.
        String path = lastBroadcast(app, "STOP_SCREEN_SHOT").getStringExtra("SCREEN_SHOT_PATH");
        Bitmap png = BitmapFactory.decodeFile(path);
        Point size = new Point();
        app.getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(size);
        assertEquals(size.x, png.getWidth());
        assertEquals(size.y, png.getHeight());
        assertEquals("Pictures/ScreenRecorder", store.rows.get(0).values.getAsString("relative_path"));

        // the service hands the saved file to ScreenShotService, which opens the editor
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScreenShotService.class.getName(), started.getComponent().getClassName());
        // The service is run by hand with flags 0 and startId 1, because Robolectric only records
        // the start request.
        Robolectric.buildService(ScreenShotService.class, started).create().startCommand(0, 1);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(CropScreenShotActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(path, editor.getStringExtra("SCREEN_SHOT_PATH"));
    }

    @Test
    public void editorDrawsWritesTextAndSavesOverTheScreenshot() throws Exception {
        // A solid 360x640 blue PNG is written as the picture to edit; its size before editing
        // shows later whether the file was rewritten.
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
        // The editor object is private to the activity, so it is read by reflection to check brush
        // mode and size.
        PhotoEditor photoEditor = (PhotoEditor) field(editor, "photoEditor");

        editor.findViewById(R.id.icon6).performClick();
        ToolBrushDialog brush = (ToolBrushDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) brush.findViewById(R.id.seek_bar_size)).setProgress(30);
        brush.findViewById(R.id.tv_ok).performClick();
        assertTrue(photoEditor.getBrushDrawableMode());
        assertEquals(30f, photoEditor.getBrushSize(), 0f);
        assertTrue(editor.findViewById(R.id.icon6).isSelected());

        // Adding text must put exactly one new child view into the editor view.
        int children = view.getChildCount();
        editor.findViewById(R.id.icon8).performClick();
        ToolTextDialog text = (ToolTextDialog) ShadowDialog.getLatestDialog();
        ((EditText) text.findViewById(R.id.edit_text)).setText(" Hello ");
        text.findViewById(R.id.tv_ok).performClick();
        assertEquals(children + 1, view.getChildCount());
        // Writes a snapshot to target/screens for visual checks; it asserts nothing.
        savePng(editor, "crop_screenshot");

        // icon9 saves and closes; the file must still decode as an image and its length must have
        // changed.
        editor.findViewById(R.id.icon9).performClick();
        waitUntil(editor::isFinishing);
        assertNotNull(BitmapFactory.decodeFile(picture.getAbsolutePath()));
        assertTrue(picture.length() != before);
    }

    @Test
    public void encoderTestRunsInTheServiceShowsItsProgressAndStoresTheResult() throws Exception {
        // Without the encoder test marked done, slot 1 opens VideoTestActivity instead of the
        // countdown.
        VideoTestActivity test = openFromMenu(VideoTestActivity.class, R.id.main_menu_slot_1);
        test.findViewById(R.id.btnStart).performClick();
        grantConsent(test, 1234, "TESTVIDEO_ANDROID14_ACTION");
        // While the test runs, the start button is disabled and the progress bar shows.
        assertFalse(test.findViewById(R.id.btnStart).isEnabled());
        assertEquals(View.VISIBLE, test.findViewById(R.id.progressBar).getVisibility());

        // the service checks its test recording once a second and reports each check
        idle(7500);
        TextView progress = test.findViewById(R.id.tv_progress);
        // The percentage expected after 7500 ms of looper time.
        assertEquals("58%", progress.getText().toString());
        savePng(test, "video_test");

        // no file grows under the host's MediaRecorder: after 60 checks the WebM profile is chosen
        idle(54000);
        assertEquals("100%", progress.getText().toString());
        assertTrue(test.findViewById(R.id.btnStart).isEnabled());
        VideoEncoder encoder = VideoEncoder.load();
        assertFalse(encoder.isTestPending());
        assertEquals(MediaRecorder.OutputFormat.WEBM, encoder.getOutputFormat());
        // The test recorder is released, so a later recording starts from no recorder.
        assertNull(MainService.recorder);
        boolean logged = false;
        // The result is also logged under the analytics tag with the event name and the check
        // count 60.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged |= item.msg.contains("view_test_time") && item.msg.contains("time_60");
        }
        assertTrue(logged);
        AlertDialogOneButton result = (AlertDialogOneButton) ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        // Confirming the result dialog finishes the activity.
        result.findViewById(R.id.tv_ok).performClick();
        assertTrue(test.isFinishing());
    }

    /** Counts stop() on the host's recorder: on a device only stop() writes a recording's index. */
    @org.robolectric.annotation.Implements(MediaRecorder.class)
    public static class CountingMediaRecorder extends ShadowMediaRecorder {
        /**
         * Static, so it survives between tests; the test that reads it sets it to 0 first.
         */
        static int stops;

        @org.robolectric.annotation.Implementation
        @Override
        protected void stop() {
            stops++;
            super.stop();
        }
    }

    /** Whether this process still holds the file open (a deleted one too). */
    private static boolean isOpen(File file) {
        // Lists this process's open descriptors under /proc/self/fd; on a host without /proc,
        // listFiles returns null and the method answers false.
        File[] fds = new File("/proc/self/fd").listFiles();
        for (File fd : fds == null ? new File[0] : fds) {
            try {
                // A prefix match, because Linux shows a deleted file's link as its path followed
                // by " (deleted)".
                if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(file.getAbsolutePath())) return true;
            } catch (Exception closedMeanwhile) {
            }
        }
        return false;
    }

    /** The service starts a recording with the consent the system handed back; its file gets a few bytes. */
    private ScreenRecoredMediaRecorder record(String command) throws Exception {
        // Sends the broadcast a consent screen would send, with the projection token, the command
        // and RESULT_OK; the service must already be running to receive it.
        app.sendBroadcast(TestSupport.consentResult().setAction(TestSupport.ACTION)
                .putExtra(".ACTION", command).putExtra("RESULT_CODE", Activity.RESULT_OK));
        // Lets the receiver create MainService.recorder before the file is written.
        idle(100);
        // Eight bytes, so the saved file's length can be checked as 8.
        Files.write(new File(MainService.recorder.getTempPath()).toPath(), new byte[]{0, 0, 0, 8, 'f', 'r', 'e', 'e'});
        return MainService.recorder;
    }

    @Test
    @Config(shadows = CountingMediaRecorder.class)
    public void recordingIsStoppedOnceAndSavedOnceWithItsFilesClosed() throws Exception {
        CountingMediaRecorder.stops = 0;
        openMenu();
        File temp = new File(record("START_RECORD_SCREEN").getTempPath());
        // One tap on slot 1 stops the recording; the recorder's stop() must have been called
        // exactly once.
        assertTrue(root.findViewById(R.id.main_menu_slot_1).performClick());
        assertEquals(1, CountingMediaRecorder.stops);
        // Waits until the temp file is gone and neither it nor the stored file is still held open
        // by this process.
        waitUntil(() -> !temp.exists() && !isOpen(temp) && !isOpen(store.rows.get(0).file));
        assertEquals(8, store.rows.get(0).file.length());

        // the system ends the projection (its own stop control), then the user taps stop as well
        ScreenRecoredMediaRecorder recorder = record("START_RECORD_SCREEN");
        ((android.media.projection.MediaProjection.Callback) field(recorder, "projectionCallback")).onStop();
        waitUntil(() -> !temp.exists());
        assertTrue(root.findViewById(R.id.main_menu_slot_1).performClick());
        // The tap after the system stop must neither stop again nor save again: two stop calls and
        // two rows across both recordings.
        assertEquals(2, CountingMediaRecorder.stops);
        assertEquals(2, store.rows.size());
    }

    @Test
    public void encoderTestRecordingIsDeletedWhenTheServiceStops() throws Exception {
        // The controller is kept so the service can be destroyed directly.
        org.robolectric.android.controller.ServiceController<MainService> service = TestSupport.startMainService(app);
        File temp = new File(record("TESTVIDEO_ANDROID14_ACTION").getTempPath());
        service.destroy();
        // Checked straight after destroy, so deleting the encoder test's file must happen within
        // destroy itself.
        assertFalse(temp.exists());
        idle(1500); // the test's next check finds no recorder
    }
}
