package com.rendavo.assistivetouchscreenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;



import com.rendavo.assistivetouchscreenrecorder.services.MainServiceLowerAPI;
import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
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

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The preference store is a static future: point it at this test's application.
        Field future = SharePreferentUtils.class.getDeclaredField("preferencesFuture");
        future.setAccessible(true);
        future.set(null, null);
        SharePreferentUtils.init(app);
        // First-run favourites need at least eight launchable apps.
        for (int i = 0; i < 9; i++) {
            String pkg = "com.example.app" + i;
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
            ComponentName cn = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the service as its starters do, and returns the one view it put in the overlay. */
    private View startService() {
        Robolectric.buildService(MainServiceLowerAPI.class, new Intent(app, MainServiceLowerAPI.class))
                .create().startCommand(0, 1);
        idle(600);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        assertEquals(1, views.size());
        return views.get(0);
    }

    private static void savePng(View root, int width, int height, String name) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF607D8B);
        root.draw(new Canvas(bmp));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void touch(View root, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 40, 40, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void startShowsBubbleInOverlay() throws Exception {
        View root = startService();
        assertTrue(MainServiceLowerAPI.isRunning);
        View icon = root.findViewById(R.id.assistive_touch_icon);
        assertNotNull(icon);
        assertEquals(View.VISIBLE, ((View) icon.getParent()).getVisibility());
        // The main menu waits, hidden, until the bubble is tapped.
        assertEquals(View.GONE, ((View) root.findViewById(R.id.menu_panel).getParent()).getVisibility());
        // The foreground notification (id 2) is up.
        assertNotNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(2));
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        savePng(root, lp.width, lp.height, "lowerapi_bubble");
    }

    @Test
    public void tapOpensMenuAndDeviceVolumeUpRaisesVolume() throws Exception {
        View root = startService();
        // A tap on the bubble runs the single-tap action, OPEN_ASSISTOUCH.
        touch(root, MotionEvent.ACTION_DOWN);
        touch(root, MotionEvent.ACTION_UP);
        // The service times the press with System.currentTimeMillis, which runs on the real clock.
        Thread.sleep(250);
        idle(700);
        View mainSlot9 = root.findViewById(R.id.main_menu_slot_9);
        View mainMenu = (View) mainSlot9.getParent().getParent().getParent();
        assertEquals(View.VISIBLE, mainMenu.getVisibility());
        savePng(root, 720, 1280, "lowerapi_menu");

        // Main slot 9 is DEVICE; device slot 6 is VOLUME_UP.
        mainSlot9.performClick();
        View deviceSlot6 = root.findViewById(R.id.device_menu_slot_6);
        assertEquals(View.VISIBLE, ((View) deviceSlot6.getParent().getParent().getParent()).getVisibility());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        deviceSlot6.performClick();
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, root.findViewById(R.id.device_menu_update).getVisibility());
    }
}
