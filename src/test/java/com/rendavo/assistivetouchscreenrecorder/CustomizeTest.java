/*
 * Robolectric tests for the customisation screens: menu slots, favourites, the menu background
 * colour, the floating button's look, and the custom button image. The image flow is followed from
 * picking through cropping to saving. Each test drives a screen with clicks, seek bars and
 * dialogs, then reloads SettingsData to check what was stored and checks that a broadcast was
 * sent. The helpers open screens the way MainActivity does, click rows in the select dialog, pick
 * a colour on the wheel and follow started-for-result intents. Two ContentProvider subclasses
 * serve cache files as gallery images for the multi-image cases.
 */
package com.rendavo.assistivetouchscreenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.idle;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.lastBroadcast;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.savePng;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.rendavo.assistivetouchscreenrecorder.activtities.ColorActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.CustomizeMenuActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.FavoriteActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.FloatButtonActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.MainActivity;
import com.rendavo.assistivetouchscreenrecorder.models.ItemAction;
import com.rendavo.assistivetouchscreenrecorder.models.ItemStructure;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.utils.Utils;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Native graphics mode gives real bitmaps, JPEG and PNG encoding and pixel reads. The fixed size
 * and density qualifiers keep pixel sizes, such as the button width checked below, the same on
 * every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CustomizeTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, so each test starts from the state TestSupport.setUp prepares
        // for the application.
        TestSupport.setUp(app);
    }

    /** Opens the screen the way the main screen does: its button, past the interstitial gate. */
    private <T extends Activity> T openFromMain(Class<T> screen, int buttonId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits through the main screen's startup work before clicking.
        idle(1500);
        // Drops any activity main started by itself, so the next started activity is the one the
        // button opened.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(buttonId).performClick();
        idle(100);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Clears the broadcasts seen so far, so lastBroadcast in a test can only match broadcasts
        // sent by the opened screen.
        shadowOf(app).clearBroadcastIntents();
        // The screen is built from the very intent main sent, so any extras main put on it reach
        // the screen.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static ItemAction actionAt(List<ItemStructure> items, int ctid) {
        for (ItemStructure item : items) {
            // Slots are matched by ctid, not by their position in the list. The action returned
            // can be null for an empty slot.
            if (item.getCtid() == ctid) return item.getItemAction();
        }
        fail("no slot " + ctid);
        // This is only reached after fail has thrown; the return satisfies the compiler.
        return null;
    }

    /** Clicks the row of the latest select dialog (action or app list) that shows this title. */
    private static void clickRow(String title) {
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rv = dialog.findViewById(R.id.rv_items);
        // Only rows the RecyclerView has laid out are searched, so the wanted row must be among
        // the visible children.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                row.performClick();
                // The idle lets the click's effects finish, such as a second dialog opening or the
                // list closing, before the caller checks anything.
                idle(100);
                return;
            }
        }
        fail("no row " + title);
    }

    private static <V extends View> V find(View root, Class<V> type) {
        // The search is depth-first and stops at the first view of the type in child order. It
        // returns null when there is none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Touches the picker's wheel at its rim (hue 0) and presses OK; returns the picked colour. */
    private static String pickColorOnWheel() {
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView wheel = find(dialog.getWindow().getDecorView(), ColorPickerView.class);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at two pixels inside the right edge and half the height. The
        // selected colour is read right after this touch, before OK is pressed.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wheel.getWidth() - 2, wheel.getHeight() / 2f, 0));
        int picked = wheel.getSelectedColor();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // For an opaque colour, toHexString gives eight digits, and substring(2) drops the alpha
        // byte. Example: ff038ff9 becomes 038ff9, the six-digit form stored in settings.
        return Integer.toHexString(picked).substring(2);
    }

    @Test
    public void customizeMenuCountAndSlotActionsAreSavedAndBroadcast() throws Exception {
        CustomizeMenuActivity screen = openFromMain(CustomizeMenuActivity.class, R.id.btnCustomizeMenu);
        savePng(screen, "customize_menu");
        TextView counter = screen.findViewById(R.id.tv_counter);
        // The menu starts with six slots.
        assertEquals("6", counter.getText().toString());

        // Each press of ib_1 adds one slot, so two presses take the count from 6 to 8.
        screen.findViewById(R.id.ib_1).performClick();
        screen.findViewById(R.id.ib_1).performClick();
        assertEquals("8", counter.getText().toString());
        View slot3 = screen.findViewById(R.id.main_menu_slot_3);
        View slot4 = screen.findViewById(R.id.main_menu_slot_4);
        assertEquals(View.VISIBLE, slot4.getVisibility());

        // Slot 3 gets the volume-up action. Slot 4 gets the my-application action, which opens a
        // second list where App 2 is chosen, and the slot's label becomes that app's name.
        slot3.performClick();
        clickRow(app.getString(R.string.action_volume_up));
        slot4.performClick();
        clickRow(app.getString(R.string.action_my_application));
        clickRow("App 2");
        assertEquals("App 2", ((TextView) screen.findViewById(R.id.tv_icon_4)).getText().toString());
        assertNull("nothing is stored before Done", SettingsData.loadSettings(app).getItemStructures().get(2).getItemAction());

        screen.findViewById(R.id.tv_done).performClick();
        List<ItemStructure> saved = SettingsData.loadSettings(app).getItemStructures();
        // The ctid numbers are the identifiers the stored items carry. The action is stored as a
        // name string, and MY_APPLICATION also keeps the chosen package.
        assertEquals("VOLUME_UP", actionAt(saved, 2131296400).getAction());
        assertEquals("MY_APPLICATION", actionAt(saved, 2131296403).getAction());
        assertEquals("com.example.app2", actionAt(saved, 2131296403).getPackageName());
        // Done both saves and sends a broadcast matched by "BUTTON", then finishes the screen.
        assertNotNull(lastBroadcast(app, "BUTTON"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void customizeMenuResetRestoresDefaultSlots() {
        CustomizeMenuActivity screen = openFromMain(CustomizeMenuActivity.class, R.id.btnCustomizeMenu);
        // Three presses of ib_2 from 6 leave the count at 4, so the third press changes nothing.
        // Slot 6 is hidden at that count.
        screen.findViewById(R.id.ib_2).performClick();
        screen.findViewById(R.id.ib_2).performClick();
        screen.findViewById(R.id.ib_2).performClick();
        assertEquals("the floor is 4", "4", ((TextView) screen.findViewById(R.id.tv_counter)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.main_menu_slot_6).getVisibility());

        // Reset stores the default slots at once and broadcasts, with no Done press. Two slots are
        // checked against their default actions.
        screen.findViewById(R.id.tv_reset).performClick();
        List<ItemStructure> saved = SettingsData.loadSettings(app).getItemStructures();
        assertEquals("FAVORITE", actionAt(saved, 2131296409).getAction());
        assertEquals("CONTROL_CENTER", actionAt(saved, 2131296412).getAction());
        assertNotNull(lastBroadcast(app, "BUTTON"));
    }

    @Test
    public void favoriteSlotsAndAppsAreSavedAndBroadcast() throws Exception {
        FavoriteActivity screen = openFromMain(FavoriteActivity.class, R.id.btnFavoriteContact);
        savePng(screen, "favorite");
        TextView counter = screen.findViewById(R.id.tv_counter);
        // The counter is checked before any change, so the value comes from the first-run fill
        // alone.
        assertEquals("nine apps fill eight slots on the first run", "8", counter.getText().toString());

        // A favourite slot opens the app list directly, and the choice is stored as a
        // MY_APPLICATION action with the package name.
        screen.findViewById(R.id.favorite_menu_slot_1).performClick();
        clickRow("App 5");
        assertEquals("App 5", ((TextView) screen.findViewById(R.id.tv_icon_1)).getText().toString());
        // ib_2 removes one slot, taking the count from 8 to 7. The slot that disappears is saved
        // with no action, as checked below.
        screen.findViewById(R.id.ib_2).performClick();
        assertEquals("7", counter.getText().toString());

        screen.findViewById(R.id.tv_done).performClick();
        List<ItemStructure> saved = SettingsData.loadSettings(app).getFavoriteItemStructures();
        assertEquals("com.example.app5", actionAt(saved, 2131296396).getPackageName());
        assertEquals("MY_APPLICATION", actionAt(saved, 2131296396).getAction());
        assertNull("the hidden slot is emptied", actionAt(saved, 2131296405));
        assertNotNull(lastBroadcast(app, "FAVORITE"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void menuBackgroundColourAndAlphaAreSavedAndBroadcast() throws Exception {
        ColorActivity screen = openFromMain(ColorActivity.class, R.id.btnColor);
        savePng(screen, "background_color");
        // On open, the swatch that matches the stored colour is marked as selected.
        assertTrue("the stored default colour is preselected", screen.findViewById(R.id.colorSwatch0).isSelected());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.main_menu_slot_1).getVisibility());

        screen.findViewById(R.id.colorSwatch6).performClick();
        ((SeekBar) screen.findViewById(R.id.brightnessSeekBar)).setProgress(128);
        // getCurrent reads the drawable the background currently shows, which a state-list
        // background would otherwise hide.
        Drawable preview = screen.findViewById(R.id.previewLayout).getBackground().getCurrent();
        // 0x80038ff9 has alpha byte 0x80, which is the seek bar's 128, and its other bytes are
        // swatch 6's colour, stored below as 038ff9.
        assertEquals(0x80038ff9, ((GradientDrawable) preview).getColor().getDefaultColor());

        screen.findViewById(R.id.txt_save).performClick();
        SettingsData saved = SettingsData.loadSettings(app);
        // The colour is stored as six hex digits without alpha; the opacity is stored separately
        // as the seek bar's 0 to 255 value.
        assertEquals("038ff9", saved.getBackground().getBackgroundColor());
        assertEquals(128, saved.getBackground().getBackgroundOpacity());
        assertNotNull(lastBroadcast(app, "BACKGROUND"));
    }

    @Test
    public void menuBackgroundFromPickerThenReset() {
        ColorActivity screen = openFromMain(ColorActivity.class, R.id.btnColor);
        screen.findViewById(R.id.ibt_custom_color_PickerView).performClick();
        String picked = pickColorOnWheel();
        // A colour taken from the picker clears the preset swatch selection.
        assertFalse(screen.findViewById(R.id.colorSwatch0).isSelected());
        screen.findViewById(R.id.txt_save).performClick();
        assertEquals(picked, SettingsData.loadSettings(app).getBackground().getBackgroundColor());

        // A second screen, started through createIntent, checks reset on its own. Broadcasts are
        // cleared first, so the check below can only match the one reset sends.
        ColorActivity again = Robolectric.buildActivity(ColorActivity.class, ColorActivity.createIntent(app)).setup().get();
        shadowOf(app).clearBroadcastIntents();
        again.findViewById(R.id.txt_reset_default).performClick();
        // Reset stores the default colour string and opacity, and broadcasts without a save press.
        assertEquals("201F20", SettingsData.loadSettings(app).getBackground().getBackgroundColor());
        assertEquals(253, SettingsData.loadSettings(app).getBackground().getBackgroundOpacity());
        assertNotNull(lastBroadcast(app, "BACKGROUND"));
    }

    @Test
    public void floatButtonLookIsSavedAndBroadcastOnClose() throws Exception {
        FloatButtonActivity screen = openFromMain(FloatButtonActivity.class, R.id.btnFloatButton);
        savePng(screen, "float_button");
        // With default settings, the first icon tile starts out selected.
        assertTrue("the default icon has its tile", screen.findViewById(R.id.shape_layout_0).isSelected());

        // Icon tile 2 is chosen. Swatch 6 is then replaced by a picker colour, so the saved colour
        // must be the picked one and not the swatch's.
        screen.findViewById(R.id.shape_layout_2).performClick();
        screen.findViewById(R.id.color_swatch_6).performClick();
        screen.findViewById(R.id.more_btn).performClick();
        String picked = pickColorOnWheel();
        assertFalse(screen.findViewById(R.id.color_swatch_6).isSelected());
        ((SeekBar) screen.findViewById(R.id.seekBar_size)).setProgress(70);
        ((SeekBar) screen.findViewById(R.id.seekBar_radius)).setProgress(20);
        ((SeekBar) screen.findViewById(R.id.seekBar_alpha)).setProgress(80);
        ((SeekBar) screen.findViewById(R.id.seekBar_stroke)).setProgress(30);
        View button = screen.findViewById(R.id.float_button_layout);
        // After the four seek bars are set, the preview button already shows the new size and the
        // alpha 80 as 0.8.
        assertEquals(120, button.getLayoutParams().width);
        assertEquals(0.8f, button.getAlpha(), 0.001f);

        // Close saves every choice, broadcasts and finishes the screen.
        screen.findViewById(R.id.close_btn).performClick();
        SettingsData saved = SettingsData.loadSettings(app);
        // The saved icon is the resource id at index 2 of Utils' icon list, the same index as the
        // tile clicked.
        assertEquals(Utils.getIconResIds()[2], saved.getButtonIcon());
        assertEquals(picked, saved.getButtonColor());
        assertEquals(120, saved.getButtonSize());
        assertEquals(20, saved.getButtonRadius());
        assertEquals(80, saved.getButtonOpacity());
        // The stroke bar's 30 is stored as the idle opacity.
        assertEquals(30, saved.getButtonIdleOpacity());
        assertNotNull(lastBroadcast(app, "FLOAT_BUTTON"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void floatButtonApplyRestoresDefaultsWithAutoMove() {
        // The stored settings are changed first, so that apply has values to restore.
        SettingsData settings = SettingsData.loadSettings(app);
        settings.setAutoMove(false);
        settings.setButtonSize(200);
        settings.save();
        FloatButtonActivity screen = openFromMain(FloatButtonActivity.class, R.id.btnFloatButton);
        screen.findViewById(R.id.apply_btn).performClick();
        SettingsData saved = SettingsData.loadSettings(app);
        assertTrue(saved.isAutoMove());
        // The default size is 50 dp converted to pixels for the xhdpi density set in the class's
        // qualifiers.
        assertEquals(Utils.dpToPx(app, 50), saved.getButtonSize());
        assertNotNull(lastBroadcast(app, "FLOAT_BUTTON"));
    }

    private File writeImage(File file, int color) throws Exception {
        // The image is a 64 by 64 JPEG of a single colour. JPEG is lossy, so pixel checks on it
        // need a tolerance.
        Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static ShadowActivity.IntentForResult nextForResult(Activity activity, String className) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(next);
        // An implicit intent has no component, so its action is compared instead. This lets one
        // helper check ACTION_PICK, ACTION_IMAGE_CAPTURE and the explicit uCrop start.
        assertEquals(className, next.intent.getComponent() == null ? next.intent.getAction() : next.intent.getComponent().getClassName());
        return next;
    }

    @Test
    public void customImageIsPickedCroppedShownAndSaved() throws Exception {
        // Granting the image read permission up front means the tile opens the chooser instead of
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        FloatButtonActivity screen = openFromMain(FloatButtonActivity.class, R.id.btnFloatButton);
        screen.findViewById(R.id.none_layout).performClick();
        android.app.AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is "Choose from gallery", as the chooser test below shows.
        shadowOf(chooser).clickOnItem(1);

        ShadowActivity.IntentForResult pick = nextForResult(screen, Intent.ACTION_PICK);
        File source = writeImage(new File(app.getCacheDir(), "source.jpg"), Color.RED);
        // The gallery answers with a file Uri, so the crop input can be the source file's own
        // path.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));

        ShadowActivity.IntentForResult crop = nextForResult(screen, UCropActivity.class.getName());
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(source.getAbsolutePath(), ((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath());
        // uCrop itself runs: its done button writes the square picture to FileManager's file.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        // This polls for up to 40 rounds, sleeping 50 ms of real time each round so uCrop's
        // background work can progress, about 2 s in all. The crop menu item is pressed on round
        // 10, which gives the image time to load first.
        for (int i = 0; i < 40 && !cropper.isFinishing(); i++) {
            Thread.sleep(50);
            idle(50);
            if (i == 10) shadowOf(cropper).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        }
        Intent cropResult = shadowOf(cropper).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Uri output = UCrop.getOutput(cropResult);
        assertTrue(new File(output.getPath()).exists());
        // The cropped file lands in files/images, the folder FileManager.createImageFile uses.
        assertTrue(output.getPath().startsWith(new File(app.getFilesDir(), "images").getAbsolutePath()));

        ImageView preview = screen.findViewById(R.id.float_button_preview);
        // The old drawable is kept, so the wait below can end only when a new bitmap has replaced
        // it, not on the earlier icon.
        Drawable icon = preview.getDrawable();
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, cropResult);
        waitUntil(() -> preview.getDrawable() instanceof BitmapDrawable && preview.getDrawable() != icon);
        assertTrue("Glide shows the picture", preview.getDrawable() instanceof BitmapDrawable && preview.getDrawable() != icon);
        // OR-ing 0x0f0f0f into both sides ignores the low four bits of each channel, which
        // tolerates JPEG's small colour shifts. Pixel (8, 8) lies well inside the picture.
        assertEquals(Color.RED | 0x0f0f0f, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(8, 8) | 0x0f0f0f);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.image_layout).getVisibility());
        assertTrue(screen.findViewById(R.id.none_layout).isSelected());
        savePng(screen, "float_button_image");

        screen.findViewById(R.id.close_btn).performClick();
        SettingsData saved = SettingsData.loadSettings(app);
        // The new image becomes entry 0 of the stored file list, and that entry is the one
        // selected.
        assertEquals(0, saved.getButtonFileNameSelectedPosition());
        assertEquals(output.getPath(), saved.getButtonFileNames().get(0));
        assertNotNull(lastBroadcast(app, "FLOAT_BUTTON"));
    }

    /** A media store stand-in: content://media.test/NAME is the cache file NAME. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, "last_modified"});
            // Every query returns one row, whatever projection is asked for. DATA is the cache
            // file named by the Uri's last segment, and last_modified is a fixed value.
            cursor.addRow(new Object[]{new File(getContext().getCacheDir(), uri.getLastPathSegment()).getAbsolutePath(), "1700000000000"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are not supported: insert returns null, and delete and update change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void photoChooserOffersCameraAndGalleryWithSeveralImages() throws Exception {
        // The photo library's label resources must resolve to the app's own strings, so the
        // chooser shows the app's texts.
        assertEquals(R.string.take_photo, com.rendavo.takephotoutils.R.string.takePhotoLabel);
        assertEquals(R.string.choose_from_gallery, com.rendavo.takephotoutils.R.string.chooseFromGalleryLabel);
        assertEquals(R.string.cancel, com.rendavo.takephotoutils.R.string.cancelLabel);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // A fake camera activity is registered for ACTION_IMAGE_CAPTURE, so a camera appears to be
        // installed and the take-photo path is used.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        FloatButtonActivity screen = openFromMain(FloatButtonActivity.class, R.id.btnFloatButton);

        screen.findViewById(R.id.none_layout).performClick();
        android.app.AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = chooser.getListView();
        assertEquals("Take photo", items.getAdapter().getItem(0));
        assertEquals("Choose from gallery", items.getAdapter().getItem(1));
        assertEquals("Cancel", chooser.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Item 0 is "Take photo". It starts the capture with an output Uri instead of reading back
        // returned data.
        shadowOf(chooser).clickOnItem(0);
        ShadowActivity.IntentForResult capture = nextForResult(screen, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri target = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The target is a FileProvider Uri under the app's authority. The test writes a JPEG
        // there, as a camera would.
        assertEquals("com.rendavo.assistivetouchscreenrecorder.fileprovider", target.getAuthority());
        try (OutputStream out = app.getContentResolver().openOutputStream(target)) {
            Bitmap bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera returns no data intent, so the screen has to read the picture from the target
        // Uri it handed out.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = nextForResult(screen, UCropActivity.class.getName());
        assertTrue(new File(((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath()).length() > 0);

        // From here on the screen is given content Uris that the Media provider above serves from
        // the cache folder.
        Robolectric.setupContentProvider(Media.class, "media.test");
        writeImage(new File(app.getCacheDir(), "first.jpg"), Color.GREEN);
        writeImage(new File(app.getCacheDir(), "second.jpg"), Color.BLUE);
        crop = pickTwoImages(screen, "content://media.test/first.jpg");
        assertEquals("the first of several images is cropped", new File(app.getCacheDir(), "first.jpg").getAbsolutePath(),
                ((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath());
    }

    /** Picks the image at first and media.test's second.jpg from the gallery; returns the crop that follows. */
    private static ShadowActivity.IntentForResult pickTwoImages(FloatButtonActivity screen, String first) {
        screen.findViewById(R.id.none_layout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = nextForResult(screen, Intent.ACTION_PICK);
        // Both images are returned as ClipData rather than setData, which is how a gallery reports
        // several picks.
        ClipData clip = ClipData.newRawUri("images", Uri.parse(first));
        clip.addItem(new ClipData.Item(Uri.parse("content://media.test/second.jpg")));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, result);
        return nextForResult(screen, UCropActivity.class.getName());
    }

    /** A gallery source whose rows carry neither a file path nor a time; it serves the cache file NAME. */
    public static class PathlessMedia extends Media {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The rows have only an _id column, so a DATA lookup finds no path and the image can
            // only be read through openFile.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            cursor.addRow(new Object[]{1});
            return cursor;
        }
        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The file is opened read-only; its content is the cache file named by the Uri's last
            // segment.
            return android.os.ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void severalImagesWithoutAPathForTheFirstStillCropTheFirst() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Robolectric.setupContentProvider(Media.class, "media.test");
        // Both providers are registered, because the second image still comes from media.test
        // while the first comes from media.pathless.
        Robolectric.setupContentProvider(PathlessMedia.class, "media.pathless");
        File first = writeImage(new File(app.getCacheDir(), "first.jpg"), Color.GREEN);
        writeImage(new File(app.getCacheDir(), "second.jpg"), Color.BLUE);
        FloatButtonActivity screen = openFromMain(FloatButtonActivity.class, R.id.btnFloatButton);
        ShadowActivity.IntentForResult crop = pickTwoImages(screen, "content://media.pathless/first.jpg");
        File input = new File(((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath());
        // The files are compared by content rather than by path, because without a DATA path the
        // crop input can only be a copy of the stream.
        org.junit.Assert.assertArrayEquals(java.nio.file.Files.readAllBytes(first.toPath()), java.nio.file.Files.readAllBytes(input.toPath()));
    }

    /** Data stored before favourites existed has no list: the counter buttons still work. */
    @Test
    public void favoriteCounterWorksWithoutAStoredFavoritesList() throws Exception {
        SettingsData settings = SettingsData.loadSettings(app);
        // The private field is set to null through reflection and then saved, so the screen loads
        // stored data that has no favourites list.
        Field favorites = SettingsData.class.getDeclaredField("favoriteItemStructures");
        favorites.setAccessible(true);
        favorites.set(settings, null);
        settings.save();
        // The screen is built directly rather than through main, because only the counter's
        // handling of the missing list is checked here.
        FavoriteActivity screen = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        screen.findViewById(R.id.ib_1).performClick();
        // One press of ib_1 leaves the counter at 1.
        assertEquals("1", ((TextView) screen.findViewById(R.id.tv_counter)).getText().toString());
    }

    /** With a stored image, the image tile's dialog: "Change to image" uses it, "Use shape" goes back to a shape. */
    @Test
    public void imageDialogEntriesDoWhatTheySay() {
        SettingsData settings = SettingsData.loadSettings(app);
        settings.setButtonFileNames(new java.util.ArrayList<>(java.util.Arrays.asList(new File(app.getFilesDir(), "button.jpg").getAbsolutePath())));
        // Position −1 keeps the file stored but not selected, so the dialog offers to switch to
        // that stored image.
        settings.setButtonFileNameSelectedPosition(-1);
        settings.save();
        FloatButtonActivity screen = Robolectric.buildActivity(FloatButtonActivity.class).setup().get();
        screen.findViewById(R.id.none_layout).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(app.getString(R.string.change_image), items.getAdapter().getItem(0));
        // The first entry switches the button to the stored image and selects the image tile.
        items.performItemClick(items.getChildAt(0), 0, 0);
        assertTrue(screen.findViewById(R.id.none_layout).isSelected());

        // Choosing a shape tile and then opening the image dialog again shows the "Use shape"
        // entry as item 1.
        screen.findViewById(R.id.shape_layout_1).performClick();
        screen.findViewById(R.id.none_layout).performClick();
        items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(app.getString(R.string.use_shape), items.getAdapter().getItem(1));
        items.performItemClick(items.getChildAt(1), 1, 1);
        // "Use shape" selects the first shape tile. After close, the stored selection is back to
        // −1, meaning no image is in use.
        assertTrue(screen.findViewById(R.id.shape_layout_0).isSelected());
        screen.findViewById(R.id.close_btn).performClick();
        assertEquals(-1, SettingsData.loadSettings(app).getButtonFileNameSelectedPosition());
    }

    /** Android 6 to 10: a refused storage permission is not asked for again at once. */
    @Test
    public void refusedStoragePermissionIsNotAskedAgain() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28, inside the range where the screen asks for storage permission.
        // finally restores the real value, so later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            FloatButtonActivity screen = Robolectric.buildActivity(FloatButtonActivity.class).setup().get();
            screen.findViewById(R.id.none_layout).performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            // 12321 is the request code the screen uses for this permission request.
            assertEquals(12321, asked.requestCode);
            screen.onRequestPermissionsResult(12321, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            // assertSame shows the last request is still the same object, so the denial did not
            // trigger another request.
            assertSame(asked, shadowOf(screen).getLastRequestedPermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
