package com.rendavo.assistivetouchscreenrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendavo.assistivetouchscreenrecorder.activtities.PermissionActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.RateActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.RecordingScreenActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.ScreenShotActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.SplashActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.VideoTestActivity;
import com.rendavo.assistivetouchscreenrecorder.models.ItemAction;
import com.rendavo.assistivetouchscreenrecorder.models.ItemStructure;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.models.VideoEncoder;
import com.rendavo.assistivetouchscreenrecorder.services.MainService;
import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;
import com.rendavo.assistivetouchscreenrecorder.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainServiceTest {
    private static final String ACTION = "com.rendavo.assistivetouchscreenrecorder.ACTION";
    private Application app;
    private ServiceController<MainService> controller;
    private MainService service;
    private ViewGroup root;
    private MediaTestSupport.FakeMediaStore store;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // this test's preferences, eight launchable apps, a MediaStore
        store = MediaTestSupport.setUp(app, tmp.getRoot());
        MainService.recorder = null;
        MainService.isRunning = false;
        ShadowSettings.setCanDrawOverlays(true);
        // the rate prompt was answered
        SharePreferentUtils.putPreference("OPEN_RATE_ME", false);
    }

    private void addLauncherApp(String pkg) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private JobScheduler jobs() { return app.getSystemService(JobScheduler.class); }

    private void assertJobScheduled() {
        assertEquals(MainService.class.getName(), jobs().getAllPendingJobs().get(0).getService().getClassName());
    }

    /** A JobParameters as the system hands one to onStartJob (its constructor is hidden). */
    private static JobParameters jobParams() throws Exception {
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

    /** Schedules the job as MainActivity does, then runs it as JobScheduler would. */
    private void start() throws Exception {
        MainService.scheduleJob(app);
        assertJobScheduled();
        controller = Robolectric.buildService(MainService.class).create();
        service = controller.get();
        assertTrue("the job keeps running while the feature is on", service.onStartJob(jobParams()));
        idle(800);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        assertEquals(1, views.size());
        root = (ViewGroup) views.get(0);
    }

    private WindowManager.LayoutParams window() { return (WindowManager.LayoutParams) root.getLayoutParams(); }

    private View bubble() { return (View) root.findViewById(R.id.icon).getParent(); }

    private View menuOf(int slotId) {
        return (View) root.findViewById(slotId).getParent().getParent().getParent();
    }

    private int shown(int slotId) { return menuOf(slotId).getVisibility(); }

    private int setting(String name) { return Settings.System.getInt(app.getContentResolver(), name, 0); }

    private void touch(int action, float x, float y, long time) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap() throws Exception {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 40, 40, t);
        touch(MotionEvent.ACTION_UP, 40, 40, t + 50);
        // a single tap is told from a double tap by the wall clock
        Thread.sleep(260);
        idle(300);
    }

    private void openMenu() throws Exception {
        tap();
        idle(600);
        assertEquals(View.VISIBLE, shown(R.id.main_menu_slot_1));
    }

    private void click(int id) {
        assertTrue(root.findViewById(id).performClick());
        idle(600);
    }

    private void broadcast(String what) {
        app.sendBroadcast(new Intent(ACTION).putExtra(".ACTION", what));
        idle(600);
    }

    private Intent nextActivity() { return shadowOf(app).getNextStartedActivity(); }

    private void assertStarted(Class<?> activity) {
        assertEquals(activity.getName(), nextActivity().getComponent().getClassName());
    }

    private void doubleTap() {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 40, 40, t);
        touch(MotionEvent.ACTION_UP, 40, 40, t + 40);
        touch(MotionEvent.ACTION_DOWN, 40, 40, t + 80);
    }

    private ItemStructure favorite(SettingsData settings, int slotId) {
        for (ItemStructure item : settings.getFavoriteItemStructures()) if (item.getCtid() == slotId) return item;
        return null;
    }

    private String label(int slotId) {
        return ((TextView) ((ViewGroup) root.findViewById(slotId)).getChildAt(1)).getText().toString();
    }

    private void savePng(int width, int height, int x, int y, String name) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF90A4AE);
        Canvas canvas = new Canvas(bmp);
        canvas.translate(x, y);
        root.draw(canvas);
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void scheduledJobShowsBubbleFromSavedLookInOverlay() throws Exception {
        start();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull("foreground notification first", n);
        assertEquals(2, n.actions.length);
        SettingsData settings = SettingsData.loadSettings(app);
        int size = settings.getButtonSize();
        assertEquals((int) (size * 1.15), window().width);
        assertEquals(View.VISIBLE, bubble().getVisibility());
        assertNotNull(((ImageView) root.findViewById(R.id.icon)).getDrawable());
        assertNotNull(bubble().getBackground());
        // idle: faded from the full opacity to the idle opacity
        assertEquals(settings.getButtonIdleOpacity() / 100f, bubble().getAlpha(), 0.01f);
        assertEquals(View.GONE, shown(R.id.main_menu_slot_1));
        savePng(window().width, window().height, 40, 200, "service_bubble");

        settings.setTurnedOn(false);
        settings.save();
        assertFalse(service.onStartJob(jobParams()));
    }

    @Test
    public void customImageBubbleIsLoadedWithGlide() throws Exception {
        File image = new File("src/main/res/drawable/ic_audio_on.png");
        SettingsData settings = SettingsData.loadSettings(app);
        settings.setButtonFileNames(Collections.singletonList(image.getAbsolutePath()));
        settings.setButtonFileNameSelectedPosition(0);
        settings.save();
        start();
        ImageView icon = root.findViewById(R.id.icon);
        for (int i = 0; i < 100 && icon.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertNotNull(icon.getDrawable());
        assertNull(bubble().getBackground());
    }

    @Test
    public void dragMovesBubbleSavesPositionAndSnapsToEdge() throws Exception {
        start();
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 50, 50, t);
        touch(MotionEvent.ACTION_MOVE, 200, 200, t + 500);
        touch(MotionEvent.ACTION_MOVE, 400, 300, t + 1000);
        assertEquals(350, window().x);
        assertEquals(350, (int) (Integer) SharePreferentUtils.getPreference("X_PORTRAIT", 0));
        touch(MotionEvent.ACTION_UP, 400, 300, t + 1000);
        idle(500);
        // auto-move is on by default: the bubble snaps to the nearer (right) edge
        assertEquals(720 - window().width, window().x);
        assertEquals(720 - window().width, (int) (Integer) SharePreferentUtils.getPreference("X_PORTRAIT", 0));
    }

    @Test
    public void singleTapOpensMainMenuAndBackOrOutsideTapCloses() throws Exception {
        SharePreferentUtils.putPreference("OPEN_RATE_ME", true);
        start();
        openMenu();
        assertEquals(View.GONE, bubble().getVisibility());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window().width);
        assertEquals(Utils.getActionTitleForKey(app, "SCREEN_RECORDER"), label(R.id.main_menu_slot_1));
        assertEquals(Utils.getActionTitleForKey(app, "DEVICE"), label(R.id.main_menu_slot_9));
        assertEquals(View.GONE, root.findViewById(R.id.main_menu_slot_3).getVisibility());
        savePng(720, 1280, 0, 0, "service_main_menu");

        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(600);
        assertEquals(View.GONE, shown(R.id.main_menu_slot_1));
        assertEquals(View.VISIBLE, bubble().getVisibility());
        assertEquals(window().height, window().width);

        openMenu();
        // the second opening asks for a rating
        idle(1000);
        assertStarted(RateActivity.class);
        assertTrue(menuOf(R.id.main_menu_slot_1).performClick());
        idle(600);
        assertEquals(View.GONE, shown(R.id.main_menu_slot_1));
        assertEquals(View.VISIBLE, bubble().getVisibility());
    }

    @Test
    public void doubleTapGoesHome() throws Exception {
        start();
        doubleTap();
        Intent home = nextActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void longPressFlashLightAsksCameraThenTurnsTorchOn() throws Exception {
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        start();
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 40, 40, t);
        Thread.sleep(250);
        // a held finger still reports small moves
        for (int i = 1; i <= 3; i++) touch(MotionEvent.ACTION_MOVE, 40 + i, 41, t + 250 + i * 20);
        idle(300);
        Intent ask = nextActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(Manifest.permission.CAMERA, ask.getStringExtra("PERMISSION"));

        // the user grants it on the permission screen, which reports back to the service
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, ask).create().get();
        screen.onRequestPermissionsResult(10111, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        idle(300);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void deviceMenuVolumeButtonsShowTheBarAndBackReturns() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        start();
        openMenu();
        click(R.id.main_menu_slot_9);
        assertEquals(View.VISIBLE, shown(R.id.device_menu_slot_1));
        assertEquals(View.GONE, shown(R.id.main_menu_slot_1));
        assertTrue(root.findViewById(R.id.device_menu_slot_6).performClick());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, root.findViewById(R.id.device_volume_view).getVisibility());
        Thread.sleep(900);
        idle(1000);
        assertEquals(View.GONE, root.findViewById(R.id.device_volume_view).getVisibility());
        click(R.id.device_menu_slot_4);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        click(R.id.device_menu_slot_5);
        assertEquals(View.VISIBLE, shown(R.id.main_menu_slot_1));
        assertEquals(View.GONE, shown(R.id.device_menu_slot_1));
    }

    @Test
    public void deviceMenuSystemSettingsDoNotDisturbAndScreenshot() throws Exception {
        start();
        openMenu();
        click(R.id.main_menu_slot_9);
        click(R.id.device_menu_slot_3);
        assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
        click(R.id.device_menu_slot_2);
        assertEquals(100, setting(Settings.System.SCREEN_BRIGHTNESS));
        click(R.id.device_menu_slot_1);
        assertEquals(10000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals("10s", ((TextView) root.findViewById(R.id.device_menu_slot_1).findViewById(111)).getText().toString());

        // VOLUME_MUTE: without policy access the grant screen opens; with it do-not-disturb toggles
        click(R.id.device_menu_slot_9);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextActivity().getAction());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        openMenu();
        click(R.id.main_menu_slot_9);
        click(R.id.device_menu_slot_9);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());
        assertEquals(app.getString(R.string.mute_volume_on), label(R.id.device_menu_slot_9));

        click(R.id.device_menu_slot_7);
        assertStarted(ScreenShotActivity.class);
    }

    @Test
    public void mainMenuHomeNotificationAndControlCenter() throws Exception {
        start();
        openMenu();
        click(R.id.main_menu_slot_8);
        assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(View.GONE, shown(R.id.main_menu_slot_1));

        openMenu();
        click(R.id.main_menu_slot_2);
        assertEquals(View.GONE, shown(R.id.main_menu_slot_1));

        // not installed: the in-window dialog leads to the store
        openMenu();
        click(R.id.main_menu_slot_7);
        assertEquals(app.getString(R.string.control_center), ((TextView) root.findViewById(R.id.title)).getText().toString());
        click(R.id.btn_yes);
        assertEquals("market://details?id=com.rendavo.controlcenterios", nextActivity().getDataString());
        assertNull(root.findViewById(R.id.title));

        addLauncherApp("com.rendavo.controlcenterios");
        openMenu();
        click(R.id.main_menu_slot_7);
        assertEquals("com.rendavo.controlcenterios.activtities.ShowActivity", nextActivity().getComponent().getClassName());
    }

    @Test
    public void favoriteMenuLaunchesAnAppAndBackReturns() throws Exception {
        start();
        openMenu();
        click(R.id.main_menu_slot_6);
        assertEquals(View.VISIBLE, shown(R.id.favorite_menu_slot_1));
        click(R.id.favorite_menu_slot_5);
        assertEquals(View.VISIBLE, shown(R.id.main_menu_slot_1));
        click(R.id.main_menu_slot_6);
        click(R.id.favorite_menu_slot_1);
        assertEquals(favorite(SettingsData.loadSettings(app), R.id.favorite_menu_slot_1).getItemAction().getPackageName(), nextActivity().getComponent().getPackageName());
        assertEquals(View.GONE, shown(R.id.favorite_menu_slot_1));
    }

    @Test
    public void screenRecorderOpensEncoderTestThenCountdownAndRecords() throws Exception {
        start();
        openMenu();
        click(R.id.main_menu_slot_1);
        assertStarted(VideoTestActivity.class);

        VideoEncoder encoder = VideoEncoder.load();
        encoder.setEnabled(false);
        encoder.save();
        openMenu();
        assertTrue(root.findViewById(R.id.main_menu_slot_1).performClick());
        TextView count = root.findViewById(R.id.count_down_text);
        assertEquals("3", count.getText().toString());
        boolean sound = SettingsData.loadSettings(app).getVideoSettings().isEnableSound();
        assertTrue(root.findViewById(R.id.audio_layout).performClick());
        assertEquals(!sound, SettingsData.loadSettings(app).getVideoSettings().isEnableSound());
        idle(1000);
        assertEquals("2", count.getText().toString());
        idle(2100);
        assertStarted(RecordingScreenActivity.class);
        assertNull(root.findViewById(R.id.count_down_text));
        // the consent screen hands the projection to the service, which records until the next tap
        app.sendBroadcast(new Intent(ACTION).putExtra(".ACTION", "START_RECORD_SCREEN")
                .putExtra("RESULT_CODE", Activity.RESULT_OK).putExtras(MediaTestSupport.consentResult()));
        idle(2100);
        File clip = new File(MainService.recorder.getTempPath());
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        assertTrue(root.findViewById(R.id.main_menu_slot_1).performClick());
        assertNull(MainService.recorder);
        MediaTestSupport.waitUntil(() -> !store.rows.isEmpty());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(113));
    }

    @Test
    public void notificationHidesShowsAndOpensSettings() throws Exception {
        start();
        Notification n = shadowOf(service).getLastForegroundNotification();
        n.actions[0].actionIntent.send();
        idle(300);
        assertEquals(0, window().width);
        assertEquals(View.GONE, root.getVisibility());
        n = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.show), n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        idle(600);
        assertEquals(View.VISIBLE, root.getVisibility());
        assertTrue(window().width > 0);
        n.actions[1].actionIntent.send();
        idle(300);
        assertStarted(SplashActivity.class);
    }

    @Test
    public void settingsBroadcastsRefreshTheOverlay() throws Exception {
        start();
        SettingsData settings = SettingsData.loadSettings(app);
        // BUTTON: QR_CODE (no app: the dialog leads to the store) and LOCKSCREEN (do-not-disturb)
        settings.getItemStructures().get(2).setItemAction(new ItemAction("QR_CODE"));
        settings.getItemStructures().get(3).setItemAction(new ItemAction("LOCKSCREEN"));
        settings.save();
        broadcast("BUTTON");
        openMenu();
        assertEquals(Utils.getActionTitleForKey(app, "QR_CODE"), label(R.id.main_menu_slot_3));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        click(R.id.main_menu_slot_4);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        click(R.id.main_menu_slot_3);
        click(R.id.btn_yes);
        assertEquals("market://details?id=" + app.getString(R.string.qrcode_applisting), nextActivity().getDataString());

        favorite(settings, R.id.favorite_menu_slot_1).setItemAction(new ItemAction("MY_APPLICATION", "com.example.app7"));
        settings.setDoubleTapAction(new ItemAction("VOLUME_UP"));
        // FAVORITE: another app; SAVED_DATA: double tap turns the volume up; BACKGROUND; FLOAT_BUTTON
        settings.getBackground().setBackgroundColor("FF0000");
        settings.getBackground().setBackgroundOpacity(255);
        settings.setButtonSize(200);
        settings.save();
        broadcast("FAVORITE");
        broadcast("BACKGROUND");
        View panel = (View) root.findViewById(R.id.main_menu_slot_1).getParent();
        GradientDrawable bg = (GradientDrawable) panel.getBackground().getCurrent();
        assertEquals(0xFFFF0000, bg.getColor().getDefaultColor());
        click(R.id.main_menu_slot_6);
        click(R.id.favorite_menu_slot_1);
        assertEquals("com.example.app7", nextActivity().getComponent().getPackageName());

        openMenu();
        broadcast("ACTION_SWIPE_DOWN");
        assertEquals(View.GONE, shown(R.id.main_menu_slot_1));

        broadcast("FLOAT_BUTTON");
        assertEquals((int) (200 * 1.15), window().width);
        broadcast("SAVED_DATA");
        AudioManager audio = app.getSystemService(AudioManager.class);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        doubleTap();
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void bootReceiverSchedulesWhenTurnedOnAndOverlayAllowed() {
        SettingsData.loadSettings(app);
        ShadowSettings.setCanDrawOverlays(false);
        new BootDeviceReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(jobs().getAllPendingJobs().isEmpty());
        ShadowSettings.setCanDrawOverlays(true);
        new BootDeviceReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertJobScheduled();
    }

    @Test
    public void destroyedServiceIsRestartedThroughRestarterReceiver() throws Exception {
        start();
        jobs().cancelAll();
        controller.destroy();
        assertFalse(MainService.isRunning);
        Intent restart = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getComponent() != null && sent.getComponent().getClassName().equals(RestarterBroadcastReceiver.class.getName())) restart = sent;
        }
        assertNotNull(restart);
        new RestarterBroadcastReceiver().onReceive(app, restart);
        assertJobScheduled();
    }

    @Test
    public void pushWithRestartStopsTheJobAndSchedulesItAgain() throws Exception {
        start();
        jobs().cancelAll();
        Intent push = new Intent(app, MyFirebase.class).putExtra("restart", "1");
        Robolectric.buildService(MyFirebase.class, push).create().startCommand(0, 1);
        idle(300);
        assertTrue(((ShadowJobService) Shadow.extract(service)).getIsJobFinished());
        assertJobScheduled();
    }
}
