/*
 * Exercises MainService, the job service that shows the floating bubble and its menus in an
 * overlay window, started through TestSupport.startMainService. Each test reads the overlay root
 * and drives it with synthetic touches, clicks on menu slots and broadcasts whose .ACTION extra
 * names what changed. It then checks window params, view visibility, system settings, audio
 * volume, torch state, notifications, scheduled jobs and started activities. Settings edits go
 * through SettingsData.save followed by the matching broadcast so the running service reloads
 * them. Receivers that restart the service (BootDeviceReceiver, RestarterBroadcastReceiver,
 * MyFirebase) are checked by whether a job ends up scheduled.
 */
package com.rendavo.assistivetouchscreenrecorder;

import static org.junit.Assert.*;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.assertJobScheduled;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.idle;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.menuOf;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.savePng;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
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
import com.rendavo.assistivetouchscreenrecorder.activtities.SplashActivity;
import com.rendavo.assistivetouchscreenrecorder.models.ItemAction;
import com.rendavo.assistivetouchscreenrecorder.models.ItemStructure;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.services.MainService;
import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;
import com.rendavo.assistivetouchscreenrecorder.utils.Utils;

import org.junit.Before;
import org.junit.Test;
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

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainServiceTest {
    private Application app;
    private ServiceController<MainService> controller;
    /**
     * The started MainService, used for its foreground notification and the job methods.
     */
    private MainService service;
    /**
     * The overlay root holding the bubble and every menu; the helpers below read from it.
     */
    private ViewGroup root;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.setUp(app);
        // the rate prompt was answered
        SharePreferentUtils.putPreference("OPEN_RATE_ME", false);
    }

    /**
     * Cancelling all pending jobs here before a restart path lets assertJobScheduled prove that
     * the path scheduled a new one.
     */
    private JobScheduler jobs() { return app.getSystemService(JobScheduler.class); }

    private void start() throws Exception {
        controller = TestSupport.startMainService(app);
        service = controller.get();
        root = TestSupport.overlayRoot(app);
    }

    /**
     * The overlay window's params carry the bubble's position and size: x, width and height.
     */
    private WindowManager.LayoutParams window() { return (WindowManager.LayoutParams) root.getLayoutParams(); }

    /**
     * The icon's parent is the bubble container, which owns its visibility, alpha and background.
     */
    private View bubble() { return (View) root.findViewById(R.id.icon).getParent(); }

    /**
     * Visibility of the whole menu panel that contains the given slot, not of the slot itself.
     */
    private int shown(int slotId) { return menuOf(root, slotId).getVisibility(); }

    /**
     * Returns 0 when the setting was never written.
     */
    private int setting(String name) { return Settings.System.getInt(app.getContentResolver(), name, 0); }

    private void touch(int action, float x, float y, long time) { TestSupport.touch(root, action, x, y, time); }

    private void openMenu() throws Exception { TestSupport.openMenu(root); }

    private void click(int id) { TestSupport.click(root, id); }

    /**
     * The service reads what to reload from the .ACTION extra; the idle afterwards gives it time
     * to act before the test checks.
     */
    private void broadcast(String what) {
        app.sendBroadcast(new Intent(TestSupport.ACTION).putExtra(".ACTION", what));
        idle(600);
    }

    /**
     * Each call takes the next started activity off the queue, so a second call returns the one
     * after it or null.
     */
    private Intent nextActivity() { return shadowOf(app).getNextStartedActivity(); }

    private void assertStarted(Class<?> activity) {
        assertEquals(activity.getName(), nextActivity().getComponent().getClassName());
    }

    /**
     * Ends on the second down with no final up, because the double-tap action runs on that down:
     * down at t, up at t+40, down at t+80.
     */
    private void doubleTap() {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 40, 40, t);
        touch(MotionEvent.ACTION_UP, 40, 40, t + 40);
        touch(MotionEvent.ACTION_DOWN, 40, 40, t + 80);
    }

    /**
     * Matches a favorite item by its ctid, which equals the slot's view id; null if no item has
     * that id.
     */
    private ItemStructure favorite(SettingsData settings, int slotId) {
        for (ItemStructure item : settings.getFavoriteItemStructures()) if (item.getCtid() == slotId) return item;
        return null;
    }

    /**
     * A slot is a group whose second child is the TextView holding its title.
     */
    private String label(int slotId) {
        return ((TextView) ((ViewGroup) root.findViewById(slotId)).getChildAt(1)).getText().toString();
    }

    @Test
    public void scheduledJobShowsBubbleFromSavedLookInOverlay() throws Exception {
        start();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull("foreground notification first", n);
        // Two notification actions: index 0 hides or shows the overlay, index 1 opens the app.
        assertEquals(2, n.actions.length);
        SettingsData settings = SettingsData.loadSettings(app);
        int size = settings.getButtonSize();
        // The window is 15% larger than the saved button size, truncated: a size of 100 gives 115.
        assertEquals((int) (size * 1.15), window().width);
        assertEquals(View.VISIBLE, bubble().getVisibility());
        assertNotNull(((ImageView) root.findViewById(R.id.icon)).getDrawable());
        assertNotNull(bubble().getBackground());
        // idle: faded from the full opacity to the idle opacity
        assertEquals(settings.getButtonIdleOpacity() / 100f, bubble().getAlpha(), 0.01f);
        assertEquals(View.GONE, shown(R.id.main_menu_slot_1));
        savePng(root, window().width, window().height, 40, 200, "service_bubble");

        settings.setTurnedOn(false);
        settings.save();
        // With the bubble turned off in saved settings, a new job start is declined.
        assertFalse(service.onStartJob(TestSupport.jobParams()));
    }

    @Test
    public void customImageBubbleIsLoadedWithGlide() throws Exception {
        // Any image file on disk serves as the custom bubble picture.
        File image = new File("src/main/res/drawable/ic_audio_on.png");
        SettingsData settings = SettingsData.loadSettings(app);
        settings.setButtonFileNames(Collections.singletonList(image.getAbsolutePath()));
        settings.setButtonFileNameSelectedPosition(0);
        settings.save();
        start();
        ImageView icon = root.findViewById(R.id.icon);
        // Glide loads off the calling thread, so the drawable is polled for instead of read at
        // once.
        waitUntil(() -> icon.getDrawable() != null);
        assertNotNull(icon.getDrawable());
        // A custom image replaces the default bubble background entirely.
        assertNull(bubble().getBackground());
    }

    @Test
    public void dragMovesBubbleSavesPositionAndSnapsToEdge() throws Exception {
        start();
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 50, 50, t);
        touch(MotionEvent.ACTION_MOVE, 200, 200, t + 500);
        touch(MotionEvent.ACTION_MOVE, 400, 300, t + 1000);
        // x follows the finger's horizontal travel from the down point, 400 - 50 = 350, and the
        // same value is saved under X_PORTRAIT during the move.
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
        // With the prompt still unanswered, a later menu opening is expected to start
        // RateActivity.
        SharePreferentUtils.putPreference("OPEN_RATE_ME", true);
        start();
        openMenu();
        assertEquals(View.GONE, bubble().getVisibility());
        // While a menu is open the window spans the screen; once it closes it goes back to a
        // square bubble window.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window().width);
        assertEquals(Utils.getActionTitleForKey(app, "SCREEN_RECORDER"), label(R.id.main_menu_slot_1));
        assertEquals(Utils.getActionTitleForKey(app, "DEVICE"), label(R.id.main_menu_slot_9));
        // Slot 3 is hidden in the default main menu.
        assertEquals(View.GONE, root.findViewById(R.id.main_menu_slot_3).getVisibility());
        savePng(root, 720, 1280, 0, 0, "service_main_menu");

        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(600);
        assertEquals(View.GONE, shown(R.id.main_menu_slot_1));
        assertEquals(View.VISIBLE, bubble().getVisibility());
        assertEquals(window().height, window().width);

        openMenu();
        // the second opening asks for a rating
        idle(1000);
        // The rating screen starts on the second opening only, after a further idle.
        assertStarted(RateActivity.class);
        // A click on the menu panel itself, outside any slot, closes the menu and brings the
        // bubble back.
        assertTrue(menuOf(root, R.id.main_menu_slot_1).performClick());
        idle(600);
        assertEquals(View.GONE, shown(R.id.main_menu_slot_1));
        assertEquals(View.VISIBLE, bubble().getVisibility());
    }

    @Test
    public void doubleTapGoesHome() throws Exception {
        start();
        doubleTap();
        // The default double-tap action sends an ACTION_MAIN intent with CATEGORY_HOME.
        Intent home = nextActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void longPressFlashLightAsksCameraThenTurnsTorchOn() throws Exception {
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // A camera with id "0" is needed for the torch to have a target.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        start();
        // The default long-press action is FLASH_LIGHT; without camera permission it starts
        // PermissionActivity naming the CAMERA permission in its PERMISSION extra.
        hold(3);
        Intent ask = nextActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(Manifest.permission.CAMERA, ask.getStringExtra("PERMISSION"));
        assertNull("one hold asks once", nextActivity());

        // the user grants it on the permission screen, which reports back to the service
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, ask).create().get();
        // 10111 is the request code the screen reports with; a granted result makes the service
        // turn the torch on.
        screen.onRequestPermissionsResult(10111, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(300);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // one hold toggles the torch once, however many moves it reports
        hold(4);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void flashLightAfterCameraDeniedOnceLeavesNoScreenOnTop() throws Exception {
        start();
        hold(3);
        PermissionActivity first = Robolectric.buildActivity(PermissionActivity.class, nextActivity()).setup().get();
        first.onRequestPermissionsResult(10111, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial closes the permission screen straight away.
        assertTrue(first.isFinishing());
        // denied once: a rationale is due now, so the screen does not ask again and closes
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        hold(3);
        PermissionActivity second = Robolectric.buildActivity(PermissionActivity.class, nextActivity()).setup().get();
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertTrue(second.isFinishing());
    }

    /** A finger held on the bubble, still reporting small moves, then lifted. */
    private void hold(int moves) throws Exception {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 40, 40, t);
        Thread.sleep(250);
        for (int i = 1; i <= moves; i++) touch(MotionEvent.ACTION_MOVE, 40 + i, 41, t + 250 + i * 20);
        idle(300);
        touch(MotionEvent.ACTION_UP, 40 + moves, 41, t + 600);
    }

    @Test
    public void deviceMenuVolumeButtonsShowTheBarAndBackReturns() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Volume starts at 5 so the up and down steps can be checked as 6 and then 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        start();
        openMenu();
        click(R.id.main_menu_slot_9);
        assertEquals(View.VISIBLE, shown(R.id.device_menu_slot_1));
        assertEquals(View.GONE, shown(R.id.main_menu_slot_1));
        assertTrue(root.findViewById(R.id.device_menu_slot_6).performClick());
        // Device slot 6 raises STREAM_MUSIC by one step, and the volume bar appears.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, root.findViewById(R.id.device_volume_view).getVisibility());
        // The bar hides after a delay on the wall clock, so real time has to pass before the
        // looper runs.
        Thread.sleep(900);
        idle(1000);
        assertEquals(View.GONE, root.findViewById(R.id.device_volume_view).getVisibility());
        // Device slot 4 lowers the volume back to 5; slot 5 is back to the main menu.
        click(R.id.device_menu_slot_4);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        click(R.id.device_menu_slot_5);
        assertEquals(View.VISIBLE, shown(R.id.main_menu_slot_1));
        assertEquals(View.GONE, shown(R.id.device_menu_slot_1));
    }

    @Test
    public void deviceMenuSystemSettingsAndDoNotDisturb() throws Exception {
        start();
        openMenu();
        click(R.id.main_menu_slot_9);
        click(R.id.device_menu_slot_3);
        // Slot 3 turns auto-rotation on, slot 2 writes brightness 100, and slot 1 writes a 10000
        // ms screen timeout.
        assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
        click(R.id.device_menu_slot_2);
        assertEquals(100, setting(Settings.System.SCREEN_BRIGHTNESS));
        click(R.id.device_menu_slot_1);
        assertEquals(10000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        // The timeout slot's label is a TextView with id 111, showing the new value in seconds.
        assertEquals("10s", ((TextView) root.findViewById(R.id.device_menu_slot_1).findViewById(111)).getText().toString());

        // VOLUME_MUTE: without policy access the grant screen opens; with it do-not-disturb toggles
        click(R.id.device_menu_slot_9);
        // Without notification-policy access the mute slot opens the grant screen instead of
        // acting.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextActivity().getAction());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        // Opening the grant screen closed the menu, so it is opened again.
        openMenu();
        click(R.id.main_menu_slot_9);
        click(R.id.device_menu_slot_9);
        // With access granted, mute moves the filter from ALL to NONE and relabels the slot.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());
        assertEquals(app.getString(R.string.mute_volume_on), label(R.id.device_menu_slot_9));
    }

    @Test
    public void mainMenuHomeNotificationAndControlCenter() throws Exception {
        start();
        openMenu();
        click(R.id.main_menu_slot_8);
        assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
        // Slot 8 goes home and closes the menu; slot 2 also leaves the menu closed.
        assertEquals(View.GONE, shown(R.id.main_menu_slot_1));

        openMenu();
        click(R.id.main_menu_slot_2);
        assertEquals(View.GONE, shown(R.id.main_menu_slot_1));

        // not installed: the in-window dialog leads to the store
        openMenu();
        // Slot 7 opens the companion app; when it is not installed an in-window dialog appears
        // instead.
        click(R.id.main_menu_slot_7);
        assertEquals(app.getString(R.string.control_center), ((TextView) root.findViewById(R.id.title)).getText().toString());
        click(R.id.btn_yes);
        assertEquals("market://details?id=com.rendavo.controlcenterios", nextActivity().getDataString());
        // Confirming the dialog opens its store page and removes the dialog from the overlay.
        assertNull(root.findViewById(R.id.title));

        TestSupport.addLauncherApp(app, "com.rendavo.controlcenterios", "Control Center");
        openMenu();
        click(R.id.main_menu_slot_7);
        // Once the app is a launcher entry, slot 7 starts its activity directly.
        assertEquals("com.rendavo.controlcenterios.activtities.ShowActivity", nextActivity().getComponent().getClassName());
    }

    @Test
    public void favoriteMenuLaunchesAnAppAndBackReturns() throws Exception {
        start();
        openMenu();
        // Main slot 6 opens the favorites menu; favorite slot 5 goes back to the main menu.
        click(R.id.main_menu_slot_6);
        assertEquals(View.VISIBLE, shown(R.id.favorite_menu_slot_1));
        click(R.id.favorite_menu_slot_5);
        assertEquals(View.VISIBLE, shown(R.id.main_menu_slot_1));
        click(R.id.main_menu_slot_6);
        click(R.id.favorite_menu_slot_1);
        // Favorite slot 1 launches the package saved for that slot and closes the menu.
        assertEquals(favorite(SettingsData.loadSettings(app), R.id.favorite_menu_slot_1).getItemAction().getPackageName(), nextActivity().getComponent().getPackageName());
        assertEquals(View.GONE, shown(R.id.favorite_menu_slot_1));
    }

    @Test
    public void notificationHidesShowsAndOpensSettings() throws Exception {
        start();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Action 0 hides the overlay: window width 0 and root GONE, then the rebuilt notification
        // offers Show.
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
        // Action 1 opens SplashActivity.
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
        // With policy access granted, LOCKSCREEN turns do-not-disturb off, moving the filter from
        // NONE to ALL.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        click(R.id.main_menu_slot_3);
        // QR_CODE with no app installed leads through the dialog to the store listing.
        click(R.id.btn_yes);
        assertEquals("market://details?id=" + app.getString(R.string.qrcode_applisting), nextActivity().getDataString());

        favorite(settings, R.id.favorite_menu_slot_1).setItemAction(new ItemAction("MY_APPLICATION", "com.example.app7"));
        settings.setDoubleTapAction(new ItemAction("VOLUME_UP"));
        // FAVORITE: another app; SAVED_DATA: double tap turns the volume up; BACKGROUND; FLOAT_BUTTON
        settings.getBackground().setBackgroundColor("FF0000");
        settings.getBackground().setBackgroundOpacity(255);
        settings.setButtonSize(200);
        settings.save();
        // Each broadcast reloads only its part: FAVORITE the favorite slots, BACKGROUND the panel
        // look.
        broadcast("FAVORITE");
        broadcast("BACKGROUND");
        View panel = (View) root.findViewById(R.id.main_menu_slot_1).getParent();
        // getCurrent unwraps the panel background to the drawable in use; colour FF0000 at opacity
        // 255 must read as 0xFFFF0000.
        GradientDrawable bg = (GradientDrawable) panel.getBackground().getCurrent();
        assertEquals(0xFFFF0000, bg.getColor().getDefaultColor());
        click(R.id.main_menu_slot_6);
        click(R.id.favorite_menu_slot_1);
        assertEquals("com.example.app7", nextActivity().getComponent().getPackageName());

        openMenu();
        // ACTION_SWIPE_DOWN closes an open menu.
        broadcast("ACTION_SWIPE_DOWN");
        assertEquals(View.GONE, shown(R.id.main_menu_slot_1));

        broadcast("FLOAT_BUTTON");
        // FLOAT_BUTTON applies the new size: 200 * 1.15 gives a 230 px window.
        assertEquals((int) (200 * 1.15), window().width);
        // SAVED_DATA reloads the gesture actions, so the double tap now raises the volume by one
        // step.
        broadcast("SAVED_DATA");
        AudioManager audio = app.getSystemService(AudioManager.class);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        doubleTap();
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void bootReceiverSchedulesWhenTurnedOnAndOverlayAllowed() {
        // Loads, and so sets up, the saved settings that the receiver reads.
        SettingsData.loadSettings(app);
        ShadowSettings.setCanDrawOverlays(false);
        new BootDeviceReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Without overlay permission the boot receiver schedules nothing; with it, a job is
        // scheduled.
        assertTrue(jobs().getAllPendingJobs().isEmpty());
        ShadowSettings.setCanDrawOverlays(true);
        new BootDeviceReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertJobScheduled(app);
    }

    @Test
    public void destroyedServiceIsRestartedThroughRestarterReceiver() throws Exception {
        start();
        // Pending jobs are cleared first so that a scheduled job afterwards can only come from the
        // restart path.
        jobs().cancelAll();
        controller.destroy();
        assertFalse(MainService.isRunning);
        Intent restart = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // The loop keeps the last broadcast addressed explicitly to
            // RestarterBroadcastReceiver.
            if (sent.getComponent() != null && sent.getComponent().getClassName().equals(RestarterBroadcastReceiver.class.getName())) restart = sent;
        }
        assertNotNull(restart);
        new RestarterBroadcastReceiver().onReceive(app, restart);
        assertJobScheduled(app);
    }

    @Test
    public void pushWithRestartStopsTheJobAndSchedulesItAgain() throws Exception {
        start();
        // Cleared so the scheduled job checked at the end comes from the push handling.
        jobs().cancelAll();
        Intent push = new Intent(app, MyFirebase.class).putExtra("restart", "1");
        Robolectric.buildService(MyFirebase.class, push).create().startCommand(0, 1);
        idle(300);
        // A push carrying restart "1" finishes the running job before a new one is scheduled.
        assertTrue(((ShadowJobService) Shadow.extract(service)).getIsJobFinished());
        assertJobScheduled(app);
    }

    @Test
    public void rotationToggleLeavesAdaptiveBrightnessOn() throws Exception {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        start();
        openMenu();
        click(R.id.main_menu_slot_9);
        click(R.id.device_menu_slot_3);
        assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
        // Toggling rotation must leave the brightness mode as it was, automatic here.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    /** Gestures set to a slot's action run with no slot, and a menu with no screen-timeout slot opens. */
    @Test
    public void gestureSlotActionsRunAndMenuOpensWithoutTimeoutSlot() throws Exception {
        SettingsData settings = SettingsData.loadSettings(app);
        // Clearing device slot 0's action removes the screen-timeout slot from the device menu,
        // while the gestures still name slot actions.
        settings.getDeviceItemStructures().get(0).setItemAction(null);
        settings.setDoubleTapAction(new ItemAction("ROTATE_SCREEN"));
        settings.setThreeDTouchAction(new ItemAction("BRIGHTNESS"));
        settings.save();
        start();
        doubleTap();
        assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
        // Real time between the double tap and the following hold, which itself relies on
        // wall-clock sleeps.
        Thread.sleep(300);
        hold(3);
        assertEquals(100, setting(Settings.System.SCREEN_BRIGHTNESS));
        settings.setThreeDTouchAction(new ItemAction("SCREEN_TIMEOUT"));
        settings.save();
        broadcast("SAVED_DATA");
        hold(3);
        // After the reload, the long-press runs SCREEN_TIMEOUT without a slot and writes 10000 ms.
        assertEquals(10000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        Thread.sleep(300);
        // The menu must still open with no screen-timeout slot present.
        openMenu();
    }
}
