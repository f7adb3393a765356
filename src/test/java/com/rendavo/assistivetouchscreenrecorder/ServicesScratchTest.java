package com.rendavo.assistivetouchscreenrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rendavo.assistivetouchscreenrecorder.models.VideoEncoder;
import com.rendavo.assistivetouchscreenrecorder.services.MainService;
import com.rendavo.assistivetouchscreenrecorder.services.ScreenShotService;
import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServicesScratchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void captureThroughService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaTestSupport.FakeMediaStore store = MediaTestSupport.setUp(app, tmp.getRoot());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        SharePreferentUtils.putPreference("OPEN_RATE_ME", false);
        MainService.recorder = null;
        MainService service = Robolectric.buildService(MainService.class).create().get();
        idle(800);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ViewGroup root = (ViewGroup) ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().get(0);
        app.sendBroadcast(new Intent("com.rendavo.assistivetouchscreenrecorder.ACTION").putExtra(".ACTION", "START_RECORD_SCREEN")
                .putExtra("RESULT_CODE", Activity.RESULT_OK).putExtras(MediaTestSupport.consentResult()));
        idle(2100);
        assertNotNull(MainService.recorder);
        String temp = MainService.recorder.getTempPath();
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'};
        Files.write(new File(temp).toPath(), clip);
        assertTrue(root.findViewById(R.id.main_menu_slot_1).performClick());
        assertNull(MainService.recorder);
        MediaTestSupport.waitUntil(() -> !store.rows.isEmpty());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(113));
        System.out.println("ROWS " + store.rows.get(0).values);

        app.sendBroadcast(new Intent("com.rendavo.assistivetouchscreenrecorder.ACTION").putExtra(".ACTION", "STOP_SCREEN_SHOT")
                .putExtra("SCREEN_SHOT_PATH", "/x/y.png"));
        idle(300);
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(ScreenShotService.class.getName(), svc.getComponent().getClassName());
        assertEquals("/x/y.png", ScreenShotService.screenshotPath);

        app.sendBroadcast(new Intent("com.rendavo.assistivetouchscreenrecorder.ACTION").putExtra(".ACTION", "START_SCREEN_SHOT")
                .putExtra("RESULT_CODE", Activity.RESULT_OK).putExtras(MediaTestSupport.consentResult()));
        idle(800);
    }
}
