/*
 * Drives MainServiceLowerAPI under Robolectric the way its starters do, with startService, and
 * checks what appears in the overlay window that TestSupport exposes. Each test starts the service
 * through startService and then acts on the returned overlay root with taps, holds and broadcasts
 * that carry an .ACTION extra. It reads back views, system settings, audio volume and started
 * intents. Some tests override Build.VERSION.SDK_INT by reflection to reach the below-23 and API
 * 26 paths, and each test's captured value is written back afterwards so the override never leaks.
 * Settings are saved through SettingsData before the start, or followed by a SAVED_DATA broadcast
 * so the running service reloads them.
 */
package com.rendavo.assistivetouchscreenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.idle;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.savePng;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.rendavo.assistivetouchscreenrecorder.activtities.PermissionActivity;
import com.rendavo.assistivetouchscreenrecorder.models.ItemAction;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.services.MainServiceLowerAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The service that MainActivity, BootDeviceReceiver, MyFirebase and RestarterBroadcastReceiver
 * start below API 23, started here the same way (startService) on the SDK Robolectric runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainServiceLowerAPITest {
    private Application app;
    /**
     * Read when JUnit builds the test instance, before any test body overrides SDK_INT, so it
     * holds the runner's real level.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    /**
     * Kept so tests can destroy the same service instance they started.
     */
    private ServiceController<MainServiceLowerAPI> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.setUp(app);
    }

    /**
     * SDK_INT is a static field, so a value forced by one test would stay in place for later tests
     * unless it is put back here.
     */
    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** Starts the service as its starters do, and returns the one view it put in the overlay. */
    private View startService() {
        // Flags 0 and start id 1 mimic a single plain startService call after onCreate.
        controller = Robolectric.buildService(MainServiceLowerAPI.class, new Intent(app, MainServiceLowerAPI.class))
                .create().startCommand(0, 1);
        idle(600);
        // The caller expects exactly one view in the overlay, the root holding both bubble and
        // menus.
        return TestSupport.overlayRoot(app);
    }

    @Test
    public void startShowsBubbleInOverlay() throws Exception {
        View root = startService();
        assertTrue(MainServiceLowerAPI.isRunning);
        // The icon's parent is the bubble container, whose visibility is what shows or hides the
        // bubble.
        View icon = root.findViewById(R.id.assistive_touch_icon);
        assertNotNull(icon);
        assertEquals(View.VISIBLE, ((View) icon.getParent()).getVisibility());
        // The main menu waits, hidden, until the bubble is tapped.
        assertEquals(View.GONE, ((View) root.findViewById(R.id.menu_panel).getParent()).getVisibility());
        // The foreground notification (id 2) is up.
        assertNotNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(2));
        // The overlay's window size comes from its layout params, so the snapshot is cropped to
        // the bubble window.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        savePng(root, lp.width, lp.height, 40, 200, "lowerapi_bubble");
    }

    /**
     * On the devices it is for, with the permissions an install grants (those the manifest
     * requests), the service shows its bubble; its restart broadcast starts it again.
     */
    @Test
    public void belowApi23StartsWithManifestPermissionsAndRestartsAfterDestroy() throws Exception {
        // Forced before the start so the service reads a below-23 level from onCreate on.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        // GET_PERMISSIONS fills requestedPermissions with the manifest's list, and granting all of
        // them mirrors an install on a pre-23 device.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        View icon = startService().findViewById(R.id.assistive_touch_icon);
        assertEquals(View.VISIBLE, ((View) icon.getParent()).getVisibility());

        controller.destroy();
        // the service's implicit restart broadcast matches RestarterBroadcastReceiver in the manifest
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The restart broadcast is taken as the last one sent, since destroy is the latest step
        // that broadcasts.
        Intent restart = sent.get(sent.size() - 1);
        // Resolving the implicit intent against the manifest proves it reaches
        // RestarterBroadcastReceiver without naming a component.
        assertEquals(RestarterBroadcastReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(restart, 0).get(0).activityInfo.name);
        // The receiver is invoked directly with that intent; the next started service must be
        // MainServiceLowerAPI again.
        new RestarterBroadcastReceiver().onReceive(app, restart);
        assertEquals(MainServiceLowerAPI.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tapOpensMenuAndDeviceVolumeUpRaisesVolume() throws Exception {
        View root = startService();
        // A tap on the bubble runs the single-tap action, OPEN_ASSISTOUCH.
        TestSupport.openMenu(root);
        savePng(root, 720, 1280, 0, 0, "lowerapi_menu");

        // Main slot 9 is DEVICE; device slot 6 is VOLUME_UP.
        root.findViewById(R.id.main_menu_slot_9).performClick();
        // Read before the click, which runs the VOLUME_UP action for this slot.
        View deviceSlot6 = root.findViewById(R.id.device_menu_slot_6);
        assertEquals(View.VISIBLE, TestSupport.menuOf(root, R.id.device_menu_slot_6).getVisibility());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        deviceSlot6.performClick();
        // Starting from the current volume, one click must raise STREAM_MUSIC by exactly one step,
        // for example 5 to 6.
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, root.findViewById(R.id.device_menu_update).getVisibility());
    }

    /** On API 26 the service makes its notification channel and, as on any level, hears its broadcasts. */
    @Test
    public void api26MakesTheChannelAndHearsTheShowOrHideBroadcast() throws Exception {
        // Forced to 26 so the service takes its notification channel branch.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        View root = startService();
        // The channel is looked up by id "1".
        assertNotNull(app.getSystemService(android.app.NotificationManager.class).getNotificationChannel("1"));
        app.sendBroadcast(new Intent(TestSupport.ACTION).putExtra(".ACTION", "SHOW_OR_HIDE"));
        idle(300);
        // A window width of 0 is how the hidden state shows in the layout params after
        // SHOW_OR_HIDE.
        assertEquals(0, ((WindowManager.LayoutParams) root.getLayoutParams()).width);
        controller.destroy();
        // isRunning is static, so destroy must clear it for later starts to see a stopped service.
        assertFalse(MainServiceLowerAPI.isRunning);
    }

    /**
     * A hold that reports small moves runs the long-press action (FLASH_LIGHT asks for the camera)
     * once; gesture actions on no slot and a menu without a screen-timeout slot work.
     */
    @Test
    public void holdRunsLongPressOnceAndGesturesNeedNoSlot() throws Exception {
        SettingsData settings = SettingsData.loadSettings(app);
        // Clearing device slot 0's action leaves the device menu without its screen-timeout entry.
        settings.getDeviceItemStructures().get(0).setItemAction(null);
        settings.setDoubleTapAction(new ItemAction("ROTATE_SCREEN"));
        settings.save();
        View root = startService();
        // The default long-press action is FLASH_LIGHT; without camera permission it opens
        // PermissionActivity.
        hold(root);
        assertEquals(PermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity consumes the queue, so null here means the three reported moves
        // did not start a second request.
        assertNull("one hold asks once", shadowOf(app).getNextStartedActivity());
        settings.setThreeDTouchAction(new ItemAction("BRIGHTNESS"));
        settings.save();
        // Without this broadcast the running service would keep the long-press action it loaded at
        // start.
        app.sendBroadcast(new Intent(TestSupport.ACTION).putExtra(".ACTION", "SAVED_DATA"));
        hold(root);
        // 100 is the value the BRIGHTNESS action writes.
        assertEquals(100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));

        // Real time between the hold's lift and the double tap, because the hold itself slept on
        // the wall clock.
        Thread.sleep(300);
        long t = SystemClock.uptimeMillis();
        TestSupport.touch(root, MotionEvent.ACTION_DOWN, 40, 40, t);
        TestSupport.touch(root, MotionEvent.ACTION_UP, 40, 40, t + 40);
        TestSupport.touch(root, MotionEvent.ACTION_DOWN, 40, 40, t + 80);
        // Checked after the second down and before its up: the double-tap action has already run
        // at that point.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
        TestSupport.touch(root, MotionEvent.ACTION_UP, 40, 40, t + 120);
        Thread.sleep(300);
        // Opening the menu must still work with the cleared timeout slot.
        TestSupport.openMenu(root);
    }

    /** A finger held on the bubble, still reporting small moves, then lifted. */
    private void hold(View root) throws Exception {
        long t = SystemClock.uptimeMillis();
        TestSupport.touch(root, MotionEvent.ACTION_DOWN, 40, 40, t);
        Thread.sleep(250);
        for (int i = 1; i <= 3; i++) TestSupport.touch(root, MotionEvent.ACTION_MOVE, 40 + i, 41, t + 250 + i * 20);
        idle(300);
        TestSupport.touch(root, MotionEvent.ACTION_UP, 43, 41, t + 600);
    }
}
