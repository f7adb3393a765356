/*
 * Collects device-control and UI helpers for an assistive-touch screen recorder. Instance methods
 * read and change volume, ringer mode, brightness, screen timeout, auto-rotate and the torch
 * through the context and system services held by one object. Static methods format durations,
 * build rounded selector backgrounds from hex colors, map action keys to icons and titles, and
 * keep flags and per-orientation positions through SharePreferentUtils. On Marshmallow and later,
 * settings writes first check WRITE_SETTINGS; without it they open the grant screen instead of
 * applying the value, so the caller must call again after the grant. The legacy torch path keeps
 * one Camera open from an on call until the matching off call.
 */
package com.rendavo.assistivetouchscreenrecorder.utils;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.models.ItemAction;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.models.VideoSettings;

import java.util.Calendar;
import java.util.Random;

public class Utils {
    /**
     * Used for every service lookup, settings write, string resource and activity start made by
     * the instance methods.
     */
    private final Context context;
    /**
     * Fetched once in the constructor; the volume and ringer methods all go through it, and each
     * volume call acts on the music stream.
     */
    private final AudioManager audioManager;
    /**
     * Held only by the pre-Marshmallow torch path: opened by the first call, kept while the torch
     * is on, then released and set back to null when it is turned off.
     */
    private Camera camera;

    public Utils(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    // Hàm format thời gian từ millis sang HH:mm:ss
    public static String formatDuration(long durationMillis) {
        // Hours are shown only when non-zero: 125000 ms gives "02:05" and 3725000 ms gives
        // "1:02:05".
        int [] parts = splitDuration(durationMillis);
        int hours = parts[0];
        int minutes = parts[1];
        int seconds = parts[2];

        String formattedTime;
        if (hours == 0) {
            formattedTime = String.format("%02d:%02d", minutes, seconds);
        } else {
            formattedTime = String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return formattedTime;
    }

    public static boolean containsIconResId(int iconResId) {
        // Linear scan over a freshly built array, so the answer tracks exactly the icons listed in
        // getIconResIds.
        int[] iconResIds = getIconResIds();
        for (int resId : iconResIds) {
            if (resId == iconResId) return true;
        }
        return false;
    }

    public static boolean isNotificationListenerEnabled(Context ctx) {
        try {
            String packageName = ctx.getPackageName();
            // The secure setting holds flattened component names joined by ':'. A match on package
            // name alone is enough, whichever listener class of this app is enabled.
            String flat = Settings.Secure.getString(ctx.getContentResolver(), "enabled_notification_listeners");
            if (!TextUtils.isEmpty(flat)) {
                String[] names = flat.split(":");
                for (String name : names) {
                    ComponentName cn = ComponentName.unflattenFromString(name);
                    if (cn != null && TextUtils.equals(packageName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
        }
        // Reached on a missing or empty setting, when no entry matches, or after any throwable
        // while reading it.
        return false;
    }

    public static boolean shouldShowNativeAds() {
        Random rand = new Random();
        // percent runs from 0 to 99. A stored threshold of 0 always shows the ad, 30 shows it on
        // about 70 in 100 calls, and 100 or more never does.
        int percent = rand.nextInt(100);
        return percent >= (long) SharePreferentUtils.getPreference("PERCENT_SHOW_NATIVE_ADS", 0L);
    }

    public static boolean hasNewScreenRecordingVideo() {
        // False until setNewScreenRecordingVideo sets it, and false again after
        // clearNewScreenRecordingVideo.
        return (boolean) SharePreferentUtils.getPreference("HAS_NEW_SCREEN_RECORDING_VIDEO", false);
    }

    private boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Flags 0 asks for no extra package details; only whether the lookup throws
            // NameNotFoundException matters.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isTimedPremiumActive(Context context) {
        Calendar calendar = Calendar.getInstance();
        SettingsData settingsData = SettingsData.loadSettings(context);
        // An expiry more than three days ahead (3*24*3600*1000 = 259,200,000 ms, within int range)
        // is rejected. It is cleared and saved, and premium is reported off.
        if (settingsData.getAdsRemoveTo() > 0 && settingsData.getAdsRemoveTo() - calendar.getTime().getTime() > 3 * 24 * 3600 * 1000) {
            settingsData.setAdsRemoveTo(0);
            settingsData.save();
            return false;
        }
        // Otherwise premium holds only while a set expiry is still in the future; 0 means never
        // granted or already cleared.
        return settingsData.getAdsRemoveTo() > 0 && settingsData.getAdsRemoveTo() > calendar.getTime().getTime();
    }

    public static void rateApp(Context context) {
        // Tries the store app's market scheme first and falls back to the web listing when no
        // activity handles it.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    public static void goToHome(Context context) {
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK lets this start from a non-activity context such as a service.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(homeIntent);
    }

    public static void clearNewScreenRecordingVideo() {
        SharePreferentUtils.putPreference("HAS_NEW_SCREEN_RECORDING_VIDEO", false);
    }

    private void sendActionBroadcast(String action) {
        Intent intent = new Intent();
        // All requests share this one intent action, so receivers tell them apart by the string
        // extra under the key ".ACTION".
        intent.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        intent.putExtra(".ACTION", action);
        context.sendBroadcast(intent);
    }

    private void setAutoRotateLegacy(boolean enabled) {
        // Writes without checking WRITE_SETTINGS; only setAutoRotateEnabled reaches it, and only
        // below Marshmallow.
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
    }

    public static void setNewScreenRecordingVideo() {
        // The flag stays true until clearNewScreenRecordingVideo resets it.
        SharePreferentUtils.putPreference("HAS_NEW_SCREEN_RECORDING_VIDEO", true);
    }

    private boolean setFlashlightLegacy(boolean on) {
        try {
            // Reusing the Camera kept from the on call lets the off call stop and release that
            // same instance. An off call with no camera held opens one only to release it.
            if (camera == null) {
                camera = Camera.open();
            }
            Camera.Parameters params = camera.getParameters();
            if (on) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                // Torch mode lights only while the preview runs, so the camera stays open until
                // the off branch.
                camera.startPreview();
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                camera.stopPreview();
                camera.release();
                // Clearing the field makes the next on call open a fresh camera.
                camera = null;
            }
            return true;
        } catch (RuntimeException e) {
            // A failure to open or configure the camera is reported as false.
            return false;
        }
    }

    public static void saveLandscapeOrPortraitX(Context context, int x) {
        // Portrait and landscape keep separate coordinates; getSavedX reads the same two keys back
        // by the current orientation.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            SharePreferentUtils.putPreference("X_PORTRAIT", x);
        } else {
            SharePreferentUtils.putPreference("X_LANDSCAPE", x);
        }
    }

    public static void saveLandscapeOrPortraitY(Context context, int y) {
        // Same per-orientation split as the X coordinate; getSavedY reads these keys.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            SharePreferentUtils.putPreference("Y_PORTRAIT", y);
        } else {
            SharePreferentUtils.putPreference("Y_LANDSCAPE", y);
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Scales by display density, then truncates: 2 dp at a density of 2.75 gives 5.5, returned
        // as 5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static String formatMinutesSeconds(int duration) {
        // The input is in seconds: 65 gives "01:05", 605 gives "10:05", and 3700 gives "61:40",
        // since minutes are not folded into hours.
        int second = duration % 60;
        int minute = (duration / 60);
        String time = minute + ":" + (second < 10 ? "0" + second : second);
        return (minute < 10 ? "0" + time : time);
    }

    private void setBrightnessLegacy(int brightness) {
        // Values outside 0 to 255 are dropped with no error; the Marshmallow path in setBrightness
        // writes its value without this check.
        if (brightness >= 0 && brightness <= 255) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
        }
    }

    public int getCurrentVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void openControlCenterStore() {
        openAppStoreListing("com.rendavo.controlcenterios");
    }

    public void openAppStoreListing(String packageName) {
        // NEW_TASK is set on both intents because the context may be a service rather than an
        // activity.
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)).
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void openQrCodeAppStore() {
        // The listing opened is the package named by the qrcode_applisting string resource.
        openAppStoreListing(context.getString(R.string.qrcode_applisting));
    }

    public boolean isAutoRotateEnabled() {
        try {
            // A value of 1 means the accelerometer rotates the screen; a missing setting prints
            // the trace and reports off.
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION) == 1;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isQrCodeAppInstalled() {
        // Looks up the package named by the qrcode_masid string resource.
        return isPackageInstalled(context.getString(R.string.qrcode_masid), context.getPackageManager());
    }

    public void setAutoRotateEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without WRITE_SETTINGS, the requested state is not applied. The grant screen opens
            // and ACTION_SWIPE_DOWN is broadcast, so the caller must call again once the user
            // grants it.
            if (!Settings.System.canWrite(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                sendActionBroadcast("ACTION_SWIPE_DOWN");
            } else {
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
            }
        } else {
            // Below Marshmallow this write needs no runtime grant.
            setAutoRotateLegacy(enabled);
        }
    }

    public boolean setFlashlight(boolean on) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                    // Uses the first listed camera. An empty list throws
                    // ArrayIndexOutOfBoundsException, which the outer catch sends to the legacy
                    // path.
                    String cameraId = cameraManager.getCameraIdList()[0];
                    cameraManager.setTorchMode(cameraId, on);
                    return true;
                } catch (IllegalArgumentException e) {
                    // IllegalArgumentException, which setTorchMode raises for a camera without a
                    // flash unit, returns false without trying the legacy path.
                    return false;
                }
            } else {
                return setFlashlightLegacy(on);
            }
        } catch (Exception e) {
            // Fallback to legacy on any other exception
            return setFlashlightLegacy(on);
        }
    }

    public boolean launchQrCodeApp() {
        try {
            // Both the install check and the launch use the package named by qrcode_applisting,
            // and the launch names its main activity directly.
            boolean installed = isPackageInstalled(context.getString(R.string.qrcode_applisting), context.getPackageManager());
            if (installed) {
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.setClassName(context.getString(R.string.qrcode_applisting), "com.rendavo.qrcode.MainActivity");
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // If the direct launch throws, the package's own launcher intent is tried; false means
            // neither route started anything.
            try {
                PackageManager pm = context.getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(context.getString(R.string.qrcode_applisting));
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return true;
                }
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getRingerMode() {
        return audioManager.getRingerMode();
    }

    public void toggleSilentMode() {
        try {
            // Only silent switches to normal; normal and vibrate both switch to silent.
            if (getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            } else {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
        } catch (SecurityException e) {
        }
    }

    public int getBrightness() {
        // Returns 0 when the setting is missing.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    public int nextScreenTimeout() {
        // Steps through 5, 10, 15, 30, 60, 120 and 300 seconds, then wraps. 30000 ms reads as 30
        // and moves to 60 s, and any value under 10 s, including 5 s, moves to 10 s.
        int currentTimeout = getScreenTimeout() / 1000;
        if (currentTimeout < 10) {
            return setScreenTimeout(10 * 1000);
        } else if (currentTimeout < 15) {
            return setScreenTimeout(15 * 1000);
        } else if (currentTimeout < 30) {
            return setScreenTimeout(30 * 1000);
        } else if (currentTimeout < 60) {
            return setScreenTimeout(60 * 1000);
        } else if (currentTimeout < 120) {
            return setScreenTimeout(120 * 1000);
        } else if (currentTimeout < 300) {
            return setScreenTimeout(300 * 1000);
        }
        // Reached for 300 s and above, closing the cycle back at 5 s.
        return setScreenTimeout(5 * 1000);
    }

    public void setBrightness(int brightness) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                sendActionBroadcast("ACTION_SWIPE_DOWN");
            } else {
                ContentResolver cResolver = context.getContentResolver();
                // Switching to manual first keeps automatic brightness from overriding the value
                // written next.
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
            }
        } else {
            setBrightnessLegacy(brightness);
        }
    }

    public int getScreenTimeout() {
        // In milliseconds; 0 when the setting is missing, which nextScreenTimeout treats as under
        // 10 s.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
    }

    public int setScreenTimeout(int timeout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the grant, this returns 0 instead of the timeout. Unlike the rotation and
            // brightness setters, it sends no broadcast.
            if (!Settings.System.canWrite(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return 0;
            } else {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
            }
        } else {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
        }
        return timeout;
    }

    public boolean setVolume(int volume) {
        try {
            // Flag 0 changes the level without showing the system volume UI or playing a sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    public void openControlCenter() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // Starts an activity of a separate app. If that app is absent,
            // ActivityNotFoundException sends the user to its store listing.
            intent.setClassName("com.rendavo.controlcenterios",
                    "com.rendavo.controlcenterios.activtities.ShowActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // App Control Center chưa được cài, mở Play Store
            openControlCenterStore();
        }
    }

    public void expandNotifications() {
        try {
            // StatusBarManager.expandNotificationsPanel is reached by reflection on the
            // "statusbar" service. Any failure, such as a missing method or a denied permission,
            // is only printed.
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            java.lang.reflect.Method expandNotifications = statusBarManager.getMethod("expandNotificationsPanel");
            expandNotifications.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void vibrate() {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A 50 ms pulse at default strength; the older call uses the same length.
            v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(50);
        }
    }

    public static void registerReceiverCompat(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Tiramisu, the exported flag is passed explicitly, so broadcasts from other apps
            // can reach the receiver.
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter);
        }
    }

    public static StateListDrawable createAlphaSelectorDrawable(int bgColor, float alpha, int radius) {
        StateListDrawable sl = new StateListDrawable();
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setColor(bgColor);
        // alpha is expected from 0 to 1 and is scaled to 0 to 255 with truncation: 0.5 gives 127.
        normal.setAlpha((int)(alpha * 255));
        normal.setCornerRadius(radius);

        // An empty state set matches every state, so the drawable looks the same whether pressed,
        // selected or idle.
        sl.addState(new int[] {}, normal);
        return sl;
    }

    public static StateListDrawable createRoundedSelectorDrawable(int bgColor, int radius) {
        StateListDrawable sl = new StateListDrawable();
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setColor(bgColor);
        normal.setCornerRadius(radius);
        sl.addState(new int[] {}, normal);
        return sl;
    }

    public static StateListDrawable createStrokedSelectorDrawable(Context context, String colorHex, int radius) {
        // Six digits get an opaque ff alpha, so "323c4d" becomes ff323c4d. It is parsed as a long
        // and cast into the signed ARGB int. Eight digits keep their own alpha, and other lengths
        // are parsed as given.
        if (colorHex.length() == 6) {
            colorHex = "ff" + colorHex;
        }
        int bgColor = (int) Long.parseLong(colorHex, 16);

        // The selected entry must be added before the empty-set entry, because StateListDrawable
        // uses the first entry that matches. Reversed, the stroke would never show.
        StateListDrawable sl = new StateListDrawable();

        // A 2 dp stroke in the m3_surface_container_low color, drawn only in the selected state.
        int selectedStroke = Utils.dpToPx(context, 2);

        // Vẽ ko viền
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setColor(bgColor);
        normal.setCornerRadius(radius);

        // Vẽ viền bao quanh
        GradientDrawable selected = new GradientDrawable();
        selected.setShape(GradientDrawable.RECTANGLE);
        selected.setColor(bgColor);
        selected.setCornerRadius(radius);
        selected.setStroke(selectedStroke, ContextCompat.getColor(context, R.color.m3_surface_container_low));

        // Set viền
        sl.addState(new int[]{android.R.attr.state_selected}, selected);
        // Bỏ viền
        sl.addState(new int[]{}, normal);

        return sl;
    }

    /**
     * Selector có viền nằm TRONG phạm vi view.
     * Cách làm: LayerDrawable [fill] thụt vào bằng độ dày viền; khi selected thêm 1 lớp [stroke outline] bên dưới.
     */
    public static StateListDrawable createLayeredStrokedSelector(Context context, String colorHex, int radius) {
        // Same hex rule as createStrokedSelectorDrawable: six digits gain an ff alpha.
        if (colorHex.length() == 6) colorHex = "ff" + colorHex;
        int bgColor = (int) Long.parseLong(colorHex, 16);

        StateListDrawable sl = new StateListDrawable();
        // Both states inset their fill by this stroke width. The fill keeps the same size when
        // selection toggles, and the outline fills the ring left around it.
        int stroke = dpToPx(context, 2);

        // Lớp fill (nền)
        GradientDrawable fill = new GradientDrawable();
        fill.setShape(GradientDrawable.RECTANGLE);
        fill.setColor(bgColor);
        fill.setCornerRadius(radius);

        LayerDrawable fillLayer = new LayerDrawable(new Drawable[]{ fill });
        // bình thường: nền cũng thụt vào bằng độ dày viền
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fillLayer.setLayerInsetLeft(0, stroke);
            fillLayer.setLayerInsetTop(0, stroke);
            fillLayer.setLayerInsetRight(0, stroke);
            fillLayer.setLayerInsetBottom(0, stroke);
        }

        // --- State selected: 2 lớp ---
        // (1) outline ngoài: chỉ stroke, KHÔNG fill => đường viền nằm trong bounds
        GradientDrawable outline = new GradientDrawable();
        outline.setShape(GradientDrawable.RECTANGLE);
        outline.setStroke(stroke, ContextCompat.getColor(context, R.color.m3_surface_container_low));
        // These corners use twice the stroke width, not radius, so they can differ from the fill
        // corners.
        outline.setCornerRadius(stroke * 2); // bo mềm cho strokes

        // (2) fill lớp trong: inset để chừa đúng độ dày viền
        GradientDrawable fillInner = new GradientDrawable();
        fillInner.setShape(GradientDrawable.RECTANGLE);
        fillInner.setColor(bgColor);
        fillInner.setCornerRadius(radius);

        LayerDrawable fillInnerLayer = new LayerDrawable(new Drawable[]{ fillInner });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fillInnerLayer.setLayerInsetLeft(0, stroke);
            fillInnerLayer.setLayerInsetTop(0, stroke);
            fillInnerLayer.setLayerInsetRight(0, stroke);
            fillInnerLayer.setLayerInsetBottom(0, stroke);
        }

        // Thứ tự lớp: outline (nằm dưới), fillInner (nằm trên)
        LayerDrawable selectedLayer = new LayerDrawable(new Drawable[]{ outline, fillInnerLayer });

        // Selected entry first, because the empty set after it matches any state.
        sl.addState(new int[]{ android.R.attr.state_selected }, selectedLayer);
        sl.addState(new int[]{}, fillLayer);

        return sl;
    }

    public static StateListDrawable createInsetStrokedSelector(Context context, String colorHex, int radius) {
        // Same hex rule: six digits gain an ff alpha.
        if (colorHex.length() == 6) colorHex = "ff" + colorHex;
        int bgColor = (int) Long.parseLong(colorHex, 16);

        StateListDrawable sl = new StateListDrawable();
        int stroke = dpToPx(context, 2);

        // Nền bình thường
        GradientDrawable normalBg = new GradientDrawable();
        normalBg.setShape(GradientDrawable.RECTANGLE);
        normalBg.setColor(bgColor);
        normalBg.setCornerRadius(radius);

        // Ở trạng thái normal: thụt vào bằng độ dày viền
        LayerDrawable normalLayer = new LayerDrawable(new Drawable[]{ normalBg });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            normalLayer.setLayerInsetLeft(0, stroke);
            normalLayer.setLayerInsetTop(0, stroke);
            normalLayer.setLayerInsetRight(0, stroke);
            normalLayer.setLayerInsetBottom(0, stroke);
        }

        // Viền (chỉ stroke, không fill) nằm TRONG bounds
        GradientDrawable outline = new GradientDrawable();
        outline.setShape(GradientDrawable.RECTANGLE);
        outline.setStroke(stroke, ContextCompat.getColor(context, R.color.m3_surface_container_low));
        outline.setCornerRadius(stroke * 2); // cho bo dễ nhìn

        // Khi selected: chỉ có lớp viền
        sl.addState(new int[]{ android.R.attr.state_selected }, outline);
        // When selected, only the outline is drawn, with no fill, so the background color shows
        // only when not selected.
        sl.addState(new int[]{}, normalLayer);

        return sl;
    }

    public static StateListDrawable createAlphaSelectorFromHex(String colorHex, float alpha, int radius) {
        if (colorHex.length() == 6) colorHex = "ff" + colorHex;
        // Applies the same hex rule, then delegates; alpha 0.5 gives 127.
        int bgColor = (int) Long.parseLong(colorHex, 16);
        return createAlphaSelectorDrawable(bgColor, alpha, radius);
    }

    public static StateListDrawable createRoundedSelectorFromHex(String colorHex, int radius) {
        if (colorHex.length() == 6) colorHex = "ff" + colorHex;
        // Applies the same hex rule, then delegates.
        int bgColor = (int) Long.parseLong(colorHex, 16);
        return createRoundedSelectorDrawable(bgColor, radius);
    }
    public static String capitalize(String str) {
        // Null or empty gives "". Otherwise only the first character is upper-cased: "video clip"
        // gives "Video clip".
        if(str == null || str.equals("")) {
            return "";
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public static int [] splitDuration(long durationMillis ) {
        // Returns {hours, minutes, seconds}. Fractional seconds are dropped, so 1999 ms counts as
        // 1 s, and hours are not capped at 24.
        int[] parts = new int[3];
        // Tính tổng số giây từ milliseconds
        int totalSeconds = (int) (durationMillis / 1000);

        // Tính giờ, phút, giây
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
         int seconds = totalSeconds % 60;
        parts[0] = hours; parts[1] = minutes; parts[2] = seconds;
        return parts;
    }

    /**
     * Maps ItemAction.getAction() -> drawable resource.
     * Falls back to 0 if no mapping found.
     */
    public static int getIconForAction(ItemAction itemAction) {
        // The key must not be null, since a switch on a null String throws NullPointerException.
        // Some keys share icons: VOLUME_MUTE with LOCKSCREEN, OPEN_ASSISTOUCH with HOME, and
        // ROTATE_SCREEN with SCREEN_TIMEOUT.
        String action = itemAction.getAction();
        switch (action) {
            case "VOLUME_UP":
                return R.drawable.ic_volume_up_black_24dp;
            case "VOLUME_MUTE":
            case "LOCKSCREEN":
                return R.drawable.sf_lock_symbol;
            case "VOLUME_DOWN":
                return R.drawable.ic_volume_down_black_24dp;
            case "OPEN_ASSISTOUCH":
            case "HOME":
                return R.drawable.ic_home_black_24dp;
            case "SCREEN_RECORDER":
                return R.drawable.sf_recording_symbol;
            case "SCREENSHOT":
                return R.drawable.sf_screenshot_symbol;
            case "ROTATE_SCREEN":
            case "SCREEN_TIMEOUT":
                return R.drawable.sf_screen_rotation_symbol;
            case "QR_CODE":
                return R.drawable.sf_qr_code_symbol;
            case "FLASH_LIGHT":
                return R.drawable.sf_flashlight_symbol;
            case "CONTROL_CENTER":
                return R.drawable.sf_flat_internal_drive_symbol;
            case "NOTIFICATION":
                return R.drawable.sf_bell_symbol;
            case "MY_APPLICATION":
                return R.drawable.sf_apps_symbol;
            case "FAVORITE":
                return R.drawable.sf_favorite_symbol;
            case "CUSTOM":
                return R.drawable.sf_gear_symbol;
            case "DEVICE":
                return R.drawable.sf_dock_rectangle_symbol;
            case "MORE":
                return R.drawable.sf_ellipsis_symbol;
            case "BRIGHTNESS":
                return R.drawable.ic_brightness_1_black_24dp;
            default:
                // 0 is never a valid resource id, so callers can test for it.
                return 0;
        }
    }
    
    /**
     * Uses dedicated icons for ROTATE_SCREEN and SCREEN_TIMEOUT and falls back
     * to the action mapping for everything else.
     */
    public static int getIconForActionWithFallback(ItemAction itemAction) {
        // Only these two keys differ from getIconForAction; each other key, including unknown ones
        // that give 0, goes through it.
        String action = itemAction.getAction();
      
            switch (action) {
                case "SCREEN_TIMEOUT":
                    return R.drawable.sf_timer_symbol;
                case "ROTATE_SCREEN":
                    return R.drawable.sf_clock_portrait_symbol;
            }
            return getIconForAction(itemAction);
    }

    public static int[] getIconResIds() {
        // A new array on each call, so a caller may change it without affecting later calls.
        return new int[]{
                R.drawable.ic_round_lightbulb_white_48dp,
                R.drawable.landscape_mode,
                R.drawable.screen_rotation,
                R.drawable.sf_paintbrush_fill_symbol,
                R.drawable.sf_paintbrush_fill_symbol_bw,
                R.drawable.sf_contrast_symbol,
        };
    }

    public static int getSavedX(Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Same keys as saveLandscapeOrPortraitX; 0 until a position is saved for this
            // orientation.
            return (int) SharePreferentUtils.getPreference("X_PORTRAIT", 0);
        } else
            return (int) SharePreferentUtils.getPreference("X_LANDSCAPE", 0);
    }

    public static int getSavedY(Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Same keys as saveLandscapeOrPortraitY; 100 until a position is saved for this
            // orientation.
            return (int) SharePreferentUtils.getPreference("Y_PORTRAIT", 100);
        } else
            return (int) SharePreferentUtils.getPreference("Y_LANDSCAPE", 100);
    }

    /**
     * Returns the text after the last '.': "a.b.mp4" gives "mp4". No dot or a trailing dot gives
     * "".
     */
    public static String getFileExtension(String fileName) {
        // A leading dot counts too: ".nomedia" gives "nomedia".
        int lastDot = fileName.lastIndexOf('.');
        return lastDot == -1 ? "" : fileName.substring(lastDot + 1);
    }

    // API 31–33: FLAG_MUTABLE, API 34+: FLAG_IMMUTABLE
    public static int withMutabilityFlag(int flags) {
        // Below S, the flags come back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            } else {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
        }
        return flags;
    }

    public static String[] getColorHexes() {
        // Six-digit values with no alpha, so the hex selector builders above make each one opaque.
        return new String[]{
                "201F20",
                "323c4d",
                "8397b3",
                "f8988b",
                "731d1d",
                "008080",
                "038ff9",
                "ccffff",
                "c0e2e1",
                "9c6eb2"
        };
    }

    public static String getActionTitleForKey(Context context, String action) {
        // Unknown keys give the literal "None" rather than a resource string. LOCKSCREEN and
        // VOLUME_MUTE share one title, as they share an icon.
        switch (action) {
            case "VOLUME_UP":
                return context.getString(R.string.action_volume_up);
            case "BRIGHTNESS":
                return context.getString(R.string.action_brightness);
            case "VOLUME_DOWN":
                return context.getString(R.string.action_volume_down);
            case "HOME":
                return context.getString(R.string.action_home);
            case "SCREEN_RECORDER":
                return context.getString(R.string.action_screen_recorder);
            case "SCREENSHOT":
                return context.getString(R.string.action_screenshot);
            case "ROTATE_SCREEN":
                return context.getString(R.string.action_rotate_screen);
            case "SCREEN_TIMEOUT":
                return context.getString(R.string.action_screen_timeout);
            case "QR_CODE":
                return context.getString(R.string.action_qr_code);
            case "FLASH_LIGHT":
                return context.getString(R.string.action_flash_light);
            case "CONTROL_CENTER":
                return context.getString(R.string.action_control_center);
            case "NOTIFICATION":
                return context.getString(R.string.action_notification);
            case "MY_APPLICATION":
                return context.getString(R.string.action_my_application);
            case "FAVORITE":
                return context.getString(R.string.action_favorite);
            case "OPEN_ASSISTOUCH":
                return context.getString(R.string.action_assistive_controls);
            case "CUSTOM":
                return context.getString(R.string.action_custom);
            case "DEVICE":
                return context.getString(R.string.action_device);
            case "LOCKSCREEN":
            case "VOLUME_MUTE":
                return context.getString(R.string.action_lock_screen);
            case "MORE":
                return context.getString(R.string.action_more);
            default:
                return "None";
        }
    }

    public static String getActionTitle(Context context, ItemAction itemAction) {
        // The same non-null rule as getIconForAction applies to the action key.
        return getActionTitleForKey(context, itemAction.getAction());
    }

    /**
     * The Control Center that openControlCenter starts is an app of its own.
     */
    public boolean isControlCenterInstalled() {
        return isPackageInstalled("com.rendavo.controlcenterios", context.getPackageManager());
    }

    /**
     * Whether a recording can follow these settings: the recorder takes sound only while the
     * microphone permission is held.
     */
    public boolean isSupported(VideoSettings videoSettings) {
        // With sound off, the permission does not matter, so the settings are always supported.
        return !videoSettings.isEnableSound() || hasRecordAudioPermission(context);
    }
}
