/*
 * Drives the recording list, its row menu, the player and the recording settings screen under
 * Robolectric, against a fake MediaStore provider rooted in a temporary folder. Each test seeds
 * rows through addVideo or writes files under external storage, builds an activity, waits for the
 * asynchronously filled list through TestSupport.waitUntil, then clicks views and checks started
 * intents, toasts, stored rows and saved settings. The started intents carry the inner view or
 * send intent under EXTRA_INTENT, so tests read it from there. Two tests change global state, the
 * gate latches and SDK_INT, and restore it in finally blocks so later tests start unaffected.
 */
package com.rendavo.assistivetouchscreenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.rendavo.assistivetouchscreenrecorder.activtities.ListVideoActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.ScreenRecordedSettingActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.VideoViewActivity;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.models.VideoSettings;
import com.rendavo.assistivetouchscreenrecorder.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Video list, row menu, player and recording settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {
    /**
     * The fake store is given this per-test folder as its root, and JUnit deletes the folder after
     * each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * The gated test replaces this with a GatedMediaStore, and addVideo writes into whichever
     * store was set last.
     */
    private TestSupport.FakeMediaStore store;

    /**
     * Runs before each test, so every test gets the prepared application and a new, empty store
     * over its own folder.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.setUp(app);
        store = TestSupport.mediaStore(tmp.getRoot());
    }

    /**
     * Adds one row to the external video table with a 65000 ms duration, a 720x1280 size and a
     * fixed modification time. The folder goes into relative_path as Movies/<folder>/, which lets
     * the first test tell app recordings (ScreenRecorder) from others (Camera).
     */
    private void addVideo(String name, String folder) {
        ContentValues v = new ContentValues();
        v.put("_display_name", name);
        v.put("relative_path", "Movies/" + folder + "/");
        v.put("duration", 65000L);
        v.put("width", 720);
        v.put("height", 1280);
        v.put("date_modified", 1700000000L);
        store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * Waits until the adapter holds exactly rows items and the RecyclerView has as many laid-out
     * children, because the list fills asynchronously and getChildAt only finds bound rows after
     * that.
     */
    private RecyclerView openList(int rows) throws Exception {
        ListVideoActivity list = Robolectric.buildActivity(ListVideoActivity.class).setup().get();
        RecyclerView recycler = list.findViewById(R.id.videoRecycler);
        TestSupport.waitUntil(() -> recycler.getAdapter() != null
                && recycler.getAdapter().getItemCount() == rows && recycler.getChildCount() == rows);
        return recycler;
    }

    @Test
    public void listShowsRecordingsOfTheAppFolderAndOpensThePlayer() throws Exception {
        // The Camera row must not be listed, which proves the folder filter; marking a new
        // recording first lets the test see the list clear that flag.
        addVideo("video_01012026_10305.mp4", "ScreenRecorder");
        addVideo("other.mp4", "Camera");
        Utils.setNewScreenRecordingVideo();

        RecyclerView recycler = openList(1);
        View row = recycler.getChildAt(0);
        assertEquals("video_01012026_10305.mp4", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The details line is width x height, then the duration formatted by Utils; here 720x1280
        // and 65000 ms.
        assertEquals("720x1280 - " + Utils.formatDuration(65000L),
                ((TextView) row.findViewById(R.id.video_details)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.video_date)).getText().toString().isEmpty());
        assertFalse(Utils.hasNewScreenRecordingVideo());
        TestSupport.savePng(recycler.getRootView(), "list_video");

        row.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), next.getComponent().getClassName());
        // The only inserted row gets id 1 in the fake store, so the player receives
        // EXTERNAL_CONTENT_URI/1 as a string extra.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1", next.getStringExtra("VIDEO_URI"));
    }

    @Test
    public void rowMenuOpensWithAViewerAndDeletesTheRow() throws Exception {
        addVideo("a.mp4", "ScreenRecorder");
        RecyclerView recycler = openList(1);

        recycler.getChildAt(0).findViewById(R.id.menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Menu items are found by id: item 1 opens a viewer and item 3 deletes, the latter only
        // after the confirm dialog's OK button.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
        Intent viewer = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1", viewer.getData().toString());
        // The viewer must carry a read grant, since the receiving app cannot otherwise open the
        // content Uri.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(3));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // Deletion finishes after the click returns, so the test waits for the adapter to empty
        // before checking the store and the toast.
        TestSupport.waitUntil(() -> recycler.getAdapter().getItemCount() == 0);
        assertTrue(store.rows.isEmpty());
        assertEquals(app.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerPlaysSharesAndDeletesTheFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "ScreenRecorder");
        dir.mkdirs();
        File video = new File(dir, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Writes a non-empty file so that available() on the shared stream can be compared
            // with the file length below.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // createIntent gets the absolute file path and null; the VideoView must then be set to
        // that same path.
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class,
                VideoViewActivity.createIntent(app, video.getAbsolutePath(), null)).setup().get();
        VideoView videoView = player.findViewById(R.id.video_view);
        assertEquals(video.getAbsolutePath(), shadowOf(videoView).getVideoPath());
        TestSupport.savePng(player, "video_view");

        player.findViewById(R.id.textViewShare).performClick();
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing goes through the app's FileProvider authority, and the stream opened through the
        // test's own content resolver must expose the whole file.
        assertEquals("com.rendavo.assistivetouchscreenrecorder.fileprovider", stream.getAuthority());
        assertEquals(video.length(), app.getContentResolver().openInputStream(stream).available());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        player.findViewById(R.id.textViewDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // After OK in the confirm dialog the file is gone from disk, a deleted toast is shown and
        // the player finishes.
        assertFalse(video.exists());
        assertEquals(app.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    /**
     * Clicks the item at position in the latest AlertDialog's list, then idles the main looper so
     * the click's saving and label update have run before the test reads them.
     */
    private void pick(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        items.performItemClick(items.getChildAt(position), position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsSaveEachChoiceForTheRecorder() throws Exception {
        ScreenRecordedSettingActivity screen = Robolectric.buildActivity(ScreenRecordedSettingActivity.class).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.resolutionText)).getText().toString().matches("\\d+x\\d+"));
        assertTrue(((TextView) screen.findViewById(R.id.folderPathText)).getText().toString().endsWith("/Movies/ScreenRecorder/"));

        screen.findViewById(R.id.wrapperFrameRate).performClick();
        // Positions map to entries in the app's choice lists: frame rate index 2 gives 60 fps,
        // bitrate index 9 gives 80000000 (shown as 80 Mbps) and audio index 0 turns sound on, as
        // the asserts below check.
        pick(2);
        screen.findViewById(R.id.wrapperBitrate).performClick();
        pick(9);
        screen.findViewById(R.id.wrapperAudio).performClick();
        pick(0);

        // Reading back through SettingsData.loadSettings checks that each pick was stored, not
        // only shown on screen.
        VideoSettings saved = SettingsData.loadSettings(app).getVideoSettings();
        assertEquals(60, saved.getFrameRateValue());
        assertEquals(80000000, saved.getBitRateValue());
        assertTrue(saved.isEnableSound());
        assertEquals("60 fps", ((TextView) screen.findViewById(R.id.frameRateText)).getText().toString());
        assertEquals("80 Mbps", ((TextView) screen.findViewById(R.id.bitrateText)).getText().toString());
        assertEquals(app.getString(R.string.on), ((TextView) screen.findViewById(R.id.audioText)).getText().toString());
        TestSupport.savePng(screen, "screen_recorded_setting");

        screen.findViewById(R.id.wrapperFolderPath).performClick();
        Intent browse = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("com.rendavo.assistivetouchscreenrecorder.fileprovider", browse.getData().getAuthority());
        // The opened path ends without the trailing slash that the folder label shows.
        assertTrue(browse.getData().getPath().endsWith("/Movies/ScreenRecorder"));
        assertTrue((browse.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** A MediaStore whose folder queries wait at the gate while one is set. */
    public static class GatedMediaStore extends TestSupport.FakeMediaStore {
        /**
         * entered is counted down when a gated query arrives, telling the test that the reload has
         * started; gate holds that query until it is counted down or 5 seconds pass. Both are
         * static because Robolectric creates the provider instance, and volatile so a query on
         * another thread sees what the test set.
         */
        static volatile CountDownLatch entered;
        static volatile CountDownLatch gate;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            CountDownLatch wait = gate;
            // Only queries with selection args are held, and those without args pass straight
            // through; after the 5 second timeout the query goes on rather than hanging.
            if (wait != null && args != null) {
                entered.countDown();
                try {
                    wait.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return super.query(uri, projection, selection, args, sort);
        }
    }

    /** Coming back to the list reloads it; the shown rows stay in the adapter until the new list is in. */
    @Test
    public void reloadOnResumeKeepsTheShownRowsUntilTheNewListIsIn() throws Exception {
        // Registers the gated subclass under the media authority in place of the usual store and
        // points it at the temp folder, since TestSupport.mediaStore is not used here.
        store = Robolectric.setupContentProvider(GatedMediaStore.class, "media");
        store.dir = tmp.getRoot();
        addVideo("a.mp4", "ScreenRecorder");
        ActivityController<ListVideoActivity> controller = Robolectric.buildActivity(ListVideoActivity.class).setup();
        RecyclerView recycler = controller.get().findViewById(R.id.videoRecycler);
        TestSupport.waitUntil(() -> recycler.getAdapter() != null && recycler.getChildCount() == 1);
        // The latches are set only after the first load, so that load is never held.
        GatedMediaStore.entered = new CountDownLatch(1);
        GatedMediaStore.gate = new CountDownLatch(1);
        try {
            // Pausing and resuming starts a reload; once its query is parked at the gate, the
            // adapter must still hold the one shown row rather than having been cleared.
            controller.pause().resume();
            assertTrue(GatedMediaStore.entered.await(5, TimeUnit.SECONDS));
            assertEquals(1, recycler.getAdapter().getItemCount());
        } finally {
            // Opens and clears the gate even when an assert failed, so neither the parked query
            // nor later tests are held.
            GatedMediaStore.gate.countDown();
            GatedMediaStore.gate = null;
        }
        // After release the reload completes with the same single row bound.
        TestSupport.waitUntil(() -> recycler.getAdapter().getItemCount() == 1 && recycler.getChildCount() == 1);
    }

    /** Android 9: the permission button asks for what the list needs; the app folder's file opens with a readable Uri. */
    @Test
    public void belowAndroid11PermissionButtonListsTheFolderAndOpensAFileWithAGrant() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forces the pre-Android 11 code path; the real value is put back in finally because
        // SDK_INT is static and shared by every test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "ScreenRecorder");
            dir.mkdirs();
            // An empty file is enough here, since only its name and place are checked.
            new FileOutputStream(new File(dir, "clip.mp4")).close();
            ListVideoActivity list = Robolectric.buildActivity(ListVideoActivity.class).setup().get();
            RecyclerView recycler = list.findViewById(R.id.videoRecycler);
            list.findViewById(R.id.permissionButton).performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(list).getLastRequestedPermission();
            // Grants whatever the button asked for, then delivers the result by hand because
            // Robolectric does not answer the request itself; the zero-filled array means every
            // entry is PERMISSION_GRANTED, which is 0.
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            list.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            TestSupport.waitUntil(() -> recycler.getAdapter() != null && recycler.getChildCount() == 1);

            recycler.getChildAt(0).findViewById(R.id.menu_button).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // On this path viewer item 1 gives a FileProvider Uri for the file instead of a
            // MediaStore content Uri.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
            Intent viewer = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals("com.rendavo.assistivetouchscreenrecorder.fileprovider", viewer.getData().getAuthority());
            assertTrue(viewer.getData().getPath().endsWith("/ScreenRecorder/clip.mp4"));
            assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
