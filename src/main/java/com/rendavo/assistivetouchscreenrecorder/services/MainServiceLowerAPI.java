/*
 * Draws a floating assistive-touch bubble in a system overlay window and expands it into
 * full-screen menus that run the actions stored in SettingsData. The menus are a main menu, a
 * device menu and a favourites menu. onCreate inflates every view into one RootLayout, adds that
 * layout to the WindowManager, fills the menus and registers the receivers. From then on the touch
 * listener on the root drives dragging, tap, double-tap and long-press gestures and edge snapping,
 * while the action broadcast receiver reloads settings and starts screen recording or screenshots.
 * All of these paths share windowParams together with windowX and windowY, and a window width of 0
 * is the marker for the hidden state. The static recorder is non-null only while a recording runs,
 * and the timer label and the recorder slot's text follow it.
 */
package com.rendavo.assistivetouchscreenrecorder.services;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.bumptech.glide.Glide;
import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.activtities.ListVideoActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.MainActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.PermissionActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.RateActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.RecordingScreenActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.ScreenShotActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.SplashActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.VideoTestActivity;
import com.rendavo.assistivetouchscreenrecorder.customviews.VolumeView;
import com.rendavo.assistivetouchscreenrecorder.models.ItemAction;
import com.rendavo.assistivetouchscreenrecorder.models.ItemStructure;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.models.TouchEvent;
import com.rendavo.assistivetouchscreenrecorder.models.VideoEncoder;
import com.rendavo.assistivetouchscreenrecorder.utils.AppsManager;
import com.rendavo.assistivetouchscreenrecorder.utils.HomeWatcher;
import com.rendavo.assistivetouchscreenrecorder.utils.ScreenRecoredMediaRecorder;
import com.rendavo.assistivetouchscreenrecorder.utils.ScreenshotUtils;
import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;
import com.rendavo.assistivetouchscreenrecorder.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * A JobIntentService that does its work in onCreate, in its receivers and in view callbacks;
 * nothing is done per enqueued job.
 */
public class MainServiceLowerAPI extends JobIntentService {

    /**
     * Set by the START_RECORD_SCREEN broadcast and cleared when recording stops, when the service
     * is destroyed and when the media scan completes. openAssistiveTouch, animateMenuOpen and the
     * timer runnable test it for null to know whether a recording is running.
     */
    public static ScreenRecoredMediaRecorder recorder;
    /**
     * True from onCreate until onDestroy; being static, it is readable without a service instance.
     */
    public static boolean isRunning = false;
    /**
     * The same id names the channel made in createForegroundChannel and the builder in
     * updateForegroundNotification, so the channel must exist before the first foreground
     * notification on Android O and later.
     */
    final String channelId = "1";
    Utils utils;
    AppsManager appsManager;
    SettingsData settings;
    RelativeLayout rootLayout;
    View mainMenu;
    View deviceMenu;
    View favoriteMenu;
    View confirmPanel;
    RelativeLayout.LayoutParams confirmParams;
    ConstraintLayout menuItem1;
    ConstraintLayout menuItem2;
    ConstraintLayout menuItem3;
    ConstraintLayout menuItem4;
    ConstraintLayout menuItem5;
    ConstraintLayout menuItem6;
    ConstraintLayout menuItem7;
    ConstraintLayout menuItem8;
    ConstraintLayout menuItem9;
    ImageView menuIcon1;
    ImageView menuIcon2;
    ImageView menuIcon3;
    ImageView menuIcon4;
    ImageView menuIcon5;
    ImageView menuIcon6;
    ImageView menuIcon7;
    ImageView menuIcon8;
    ImageView menuIcon9;
    TextView menuLabel1;
    TextView menuLabel2;
    TextView menuLabel3;
    TextView menuLabel4;
    TextView menuLabel5;
    TextView menuLabel6;
    TextView menuLabel7;
    TextView menuLabel8;
    TextView menuLabel9;
    WindowManager.LayoutParams windowParams;
    /**
     * Flags for the collapsed bubble. NOT_FOCUSABLE keeps key input with the app underneath, and
     * NOT_TOUCH_MODAL lets touches outside the small window reach that app.
     */
    int windowFlags = (WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    /**
     * Flags for the open full-screen menu. Dropping NOT_FOCUSABLE lets the window take focus, so
     * RootLayout can receive the Back key.
     */
    int touchFlags = (WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    /**
     * Kept in fields so onDestroy can unregister the same receiver instances.
     */
    BroadcastReceiver actionReceiver;
    BroadcastReceiver screenOnReceiver;
    BroadcastReceiver configReceiver;
    HomeWatcher homeWatcher;
    OnPermissionGranted permissionCallback;
    CircleImageView bubbleIcon;
    ConstraintLayout bubbleLayout;
    TextView timerLabel;
    boolean isAttached = false;
    /**
     * Counts how many times the menu opened during this service's life; the rate prompt reads it
     * when no rate prompt has been shown yet.
     */
    int assistOpenCount = 0;
    String videoChannelId = "ASSISTIVE_TOUCH_VIDEO";
    /**
     * hideVolumeView compares against this time, so each new volume step pushes back the hiding of
     * the bar.
     */
    long lastVolumeChangeTime = 0;
    VolumeView volumeView = null;
    View volumeLabel;
    /**
     * Together with previousDownTime, compared on each ACTION_DOWN: two downs less than 200 ms
     * apart count as a double tap.
     */
    long lastDownTime = 0;
    long previousDownTime = 0;
    /**
     * Non-zero while a press may still become a long press. It is zeroed on ACTION_UP and when the
     * long press fires, and fadeBubbleIfIdle fades the bubble only while it is zero.
     */
    long pressStartTime = 0;
    /**
     * ACTION_MOVE events since the last ACTION_UP; a single tap allows at most 2.
     */
    int moveCount = 0;
    /**
     * While true, ACTION_MOVE events are ignored, so the bubble cannot be dragged while the menu
     * is open.
     */
    boolean menuOpen = false;
    /**
     * Both height fields are read from the default display's size in onCreate: this one in
     * measureScreenSize, displayHeight a few steps later.
     */
    int screenHeight;
    int displayHeight;
    private WindowManager windowManager;
    private float touchStartRawY;
    private float touchStartRawX;
    private boolean dialogShowing = false;
    /**
     * Window position at ACTION_DOWN; during a drag, the finger's raw offset from touchStartRawX/Y
     * is added to it.
     */
    private int startWindowX;
    private int startWindowY;
    /**
     * The bubble's intended position. It is clamped by updateWindowParams and during dragging,
     * then copied into windowParams.x/y.
     */
    int windowX = 0;
    int windowY = 0;
    int screenWidth;
    int displayWidth;
    /**
     * 8% of the button size, used as the bubble's x/y inside a window that is 115% of the button.
     * A 120 px button gives a 138 px window and an offset of 9, so the 18 px spare is split 9 on
     * each side.
     */
    int edgeOffset = 0;
    boolean flashOn = false;
    /**
     * menuWidth and scale are set by initBubbleScale and used to shrink the main menu onto the
     * bubble while it is collapsed.
     */
    int menuWidth;
    float scale = 1.0f;
    Handler delayHandler = new Handler();
    /**
     * Delay after which scheduleFadeBubble checks whether to fade the bubble; fadeBubbleIfIdle
     * also requires the last down to be older than this minus 100 ms.
     */
    int animationDuration = 500;
    ConstraintLayout recorderButton;
    int recordSeconds = 0;
    /**
     * Posts only the first recording-timer tick; the runnable reposts later ticks on delayHandler.
     */
    Handler timerHandler = new Handler();
    private MediaProjectionManager projectionManager;
    /**
     * The last DND slot passed to updateDndIcon, remembered so updateTimeLabel can refresh it with
     * a null view when the menu opens.
     */
    View dndSlotView;

    /**
     * Completion callback of the media scan started when a recording stops; it clears the shared
     * recorder.
     */
    private static void onMediaScanned(String path, Uri uri) {
        recorder = null;
    }

    /**
     * Installed on the dialog container so touches inside the dialog are consumed there and never
     * reach confirmPanel's listener, which dismisses the dialog.
     */
    private static boolean consumeTouch(View v, MotionEvent e) {
        return true;
    }

    /**
     * Reads the default display's current size into screenWidth and screenHeight.
     */
    private void measureScreenSize(WindowManager wm) {
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    /**
     * The cast needs mainMenu to already be a child of the RelativeLayout root, so onCreate calls
     * this only after addView. The same holds for the device and favourite variants.
     */
    private void fillMainMenuParent() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainMenu.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mainMenu.setLayoutParams(params);
    }

    /**
     * Converts the system timeout from milliseconds. 30000 gives "30s", 120000 gives "2m" and
     * 90000 gives "1m30s", because the seconds part is appended only when it is non-zero.
     */
    private String formatScreenTimeout() {
        int totalSeconds = utils.getScreenTimeout() / 1000;
        String timeText;
        if (totalSeconds < 60) {
            timeText = totalSeconds + "s";
        } else {
            int minutes = totalSeconds / 60;
            timeText = minutes + "m";
            int seconds = totalSeconds % 60;
            if (seconds != 0) {
                timeText = timeText + seconds + "s";
            }
        }
        return timeText;
    }

    /**
     * Android O and later allows only TYPE_APPLICATION_OVERLAY for app overlay windows, while
     * older releases use TYPE_PHONE. updateWindowParams then gives the window the bubble's size
     * and position.
     */
    private void createWindowParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    windowFlags,
                    PixelFormat.TRANSLUCENT
            );
        } else {
            windowParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    windowFlags,
                    PixelFormat.TRANSLUCENT
            );
        }
        updateWindowParams();
    }

    /**
     * Turns the overlay into a full-screen focusable window at the origin, which the open menu
     * needs to show and to receive Back.
     */
    private void setFullscreenParams() {
        windowParams.gravity = Gravity.TOP | Gravity.START;
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        windowParams.flags = touchFlags;
    }

    /**
     * Returns to the bubble state. It hides all three menus and shrinks and clamps windowParams,
     * then posts the window update so it runs after the current layout pass. The bubble is placed
     * at edgeOffset at once but shown 50 ms later. The main menu is left scaled and translated
     * onto the bubble so the next open can animate out of it.
     */
    private void collapseToBubble() {
        menuOpen = false;

        mainMenu.setVisibility(View.GONE);
        deviceMenu.setVisibility(View.GONE);
        favoriteMenu.setVisibility(View.GONE);
        updateWindowParams();
        Handler handler = new Handler();
        // Uses refreshWindow, which swallows the exception thrown when rootLayout is no longer
        // attached.
        rootLayout.post(() -> MainServiceLowerAPI.this.refreshWindow());
        bubbleLayout.animate().x(edgeOffset).y(edgeOffset).setDuration(0);
        handler.postDelayed(() -> MainServiceLowerAPI.this.showBubbleLayout(), 50L);
        // Moves the centre of the full-screen menu onto the bubble's centre, at scale = button
        // size / menuWidth.
        mainMenu.animate().scaleX(scale).scaleY(scale).translationX(-(displayWidth >> 1) + windowX + (scale * menuWidth / 2)).translationY(-(displayHeight >> 1) + windowY + (scale * menuWidth / 2)).setDuration(0);
        // Resets the bubble to full opacity and schedules the idle fade.
        scheduleFadeBubble();
        timerLabel.setVisibility(View.GONE);
        // An open confirm dialog is removed, so it does not reappear over the next menu.
        if (dialogShowing) {
            dismissConfirmDialog();
        }
    }

    /**
     * Sizes the window to 115% of the button and clamps windowX to [0, screenWidth - width] and
     * windowY to [0, displayHeight - height]. For example, screenWidth 1080 and a 120 px button
     * give width 138, so windowX 1000 becomes 942. The upper bound is applied first, so the lower
     * bound wins if the window were wider than the screen.
     */
    private void updateWindowParams() {
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.width = (int) (settings.getButtonSize() * 1.15);
        windowParams.height = (int) (settings.getButtonSize() * 1.15);
        windowParams.flags = windowFlags;
        if (windowX > screenWidth - windowParams.width) {
            windowX = screenWidth - windowParams.width;
        }
        if (windowX < 0) {
            windowX = 0;
        }
        if (windowY > displayHeight - windowParams.height) {
            windowY = displayHeight - windowParams.height;
        }
        if (windowY < 0) {
            windowY = 0;
        }
        windowParams.x = windowX;
        windowParams.y = windowY;
    }

    /**
     * Slot 5 is made INVISIBLE rather than GONE, so it keeps its space in the layout while the
     * unused slots collapse; populateMainMenu then shows only the configured slots.
     */
    private void hideAllMenuItems() {
        menuItem1.setVisibility(View.GONE);
        menuItem2.setVisibility(View.GONE);
        menuItem3.setVisibility(View.GONE);
        menuItem4.setVisibility(View.GONE);
        menuItem5.setVisibility(View.INVISIBLE);
        menuItem6.setVisibility(View.GONE);
        menuItem7.setVisibility(View.GONE);
        menuItem8.setVisibility(View.GONE);
        menuItem9.setVisibility(View.GONE);
    }

    /**
     * Slot 5 stays VISIBLE here because populateDeviceMenu turns it into the button that returns
     * to the main menu.
     */
    private void hideDeviceMenuItems() {
        deviceMenu.findViewById(R.id.device_menu_slot_1).setVisibility(View.GONE);
        deviceMenu.findViewById(R.id.device_menu_slot_2).setVisibility(View.GONE);
        deviceMenu.findViewById(R.id.device_menu_slot_3).setVisibility(View.GONE);
        deviceMenu.findViewById(R.id.device_menu_slot_4).setVisibility(View.GONE);
        deviceMenu.findViewById(R.id.device_menu_slot_5).setVisibility(View.VISIBLE);
        deviceMenu.findViewById(R.id.device_menu_slot_6).setVisibility(View.GONE);
        deviceMenu.findViewById(R.id.device_menu_slot_7).setVisibility(View.GONE);
        deviceMenu.findViewById(R.id.device_menu_slot_8).setVisibility(View.GONE);
        deviceMenu.findViewById(R.id.device_menu_slot_9).setVisibility(View.GONE);
    }

    /**
     * A click on the bare menu background collapses to the bubble. Clicks on slots are handled by
     * the slots' own listeners and do not reach these.
     */
    private void setupListeners() {
        setupHomeWatcher();
        mainMenu.setOnClickListener(this::onMainMenuClick);
        deviceMenu.setOnClickListener(this::onDeviceMenuClick);
        favoriteMenu.setOnClickListener(this::onFavoriteMenuClick);
    }

    /**
     * Builds the persistent notification and (re)starts foreground with the same id, so each call
     * replaces the previous notification. initial true means the bubble is shown: the text and the
     * toggle icon then offer hiding. Both actions are broadcasts handled by createActionReceiver
     * through the ".ACTION" extra.
     */
    private void updateForegroundNotification(boolean initial) {
        Intent hideIntent = new Intent();
        hideIntent.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        hideIntent.putExtra(".ACTION", "SHOW_OR_HIDE");
        // The two PendingIntents differ only in extras, and extras are not part of PendingIntent
        // matching. Distinct request codes keep FLAG_UPDATE_CURRENT from merging them into one.
        PendingIntent showOrHideAction = PendingIntent.getBroadcast(this, 12345, hideIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent settingsIntent = new Intent();
        settingsIntent.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        settingsIntent.putExtra(".ACTION", "SETTING");
        PendingIntent settingsAction = PendingIntent.getBroadcast(this, 123456, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String hideTitle = getString(R.string.hide);
        String subtitle = initial ? getString(R.string.service_notification_content_shown) : hideTitle;
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_assistive_touch)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(subtitle)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .addAction(new NotificationCompat.Action((initial ? R.drawable.ic_marked_off_24dp : R.drawable.ic_marked_24dp), (initial ? getString(R.string.switch_state_hide) : getString(R.string.switch_state_show)), showOrHideAction))
                .addAction(new NotificationCompat.Action(R.drawable.ic_settings_white_24dp, getString(R.string.run_setting), settingsAction))
                .build();
        startForeground(2, notification);
    }

    /**
     * Hides by giving the window zero size. The receivers and the home watcher test
     * windowParams.width == 0 to detect this state, and restoreWindow undoes it.
     */
    private void hideWindow() {
        windowParams.width = 0;
        windowParams.height = 0;
        rootLayout.setVisibility(View.GONE);
        windowManager.updateViewLayout(rootLayout, windowParams);
        updateForegroundNotification(false);
    }

    /**
     * Single-action mode: the negative button is removed and the positive one takes weight 2, so
     * it spans the row. restoreConfirmButtons reverses this.
     */
    private void expandConfirmButton() {
        TextView positive = confirmPanel.findViewById(R.id.confirm_positive);
        TextView negative = confirmPanel.findViewById(R.id.confirm_negative);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) positive.getLayoutParams();
        params.weight = 2;
        positive.setLayoutParams(params);
        negative.setVisibility(View.GONE);
    }

    private void restoreConfirmButtons() {
        TextView positive = confirmPanel.findViewById(R.id.confirm_positive);
        TextView negative = confirmPanel.findViewById(R.id.confirm_negative);
        negative.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) positive.getLayoutParams();
        params.weight = 1;
        positive.setLayoutParams(params);
    }

    /**
     * Raises the volume by one step, but not above the maximum, then draws the bar in whichever
     * menu is visible.
     */
    private void volumeUp() {
        int current = utils.getCurrentVolume();
        if (current < utils.getMaxVolume()) {
            utils.setVolume(current + 1);
        }
        showVolumeView(current + 1);
    }

    /**
     * The timer label is centred horizontally, 80 px below the top of the full-screen root.
     */
    private void layoutTimerLabel() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timerLabel.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = 80;
        timerLabel.setLayoutParams(params);
    }

    /**
     * The ARGB value is built as text: the hex of the opacity followed by the colour string, then
     * parsed as hex. For opacity 204 and "1E1E1E" this gives "cc1E1E1E", which is 0xCC1E1E1E.
     * Long.parseLong is needed because such values exceed Integer.MAX_VALUE; the int cast keeps
     * the low 32 bits as the colour.
     */
    private void applyMenuBackground() {
        int menuColor = (int) Long.parseLong(Integer.toHexString(settings.getBackground().getBackgroundOpacity()) + settings.getBackground().getBackgroundColor(), 16);
        Drawable menuDrawable = Utils.createRoundedSelectorDrawable(menuColor, Utils.dpToPx(this, 16));
        // One drawable instance is set on all three menu panels.
        mainMenu.findViewById(R.id.menu_panel).setBackground(menuDrawable);
        deviceMenu.findViewById(R.id.menu_panel).setBackground(menuDrawable);
        favoriteMenu.findViewById(R.id.menu_panel).setBackground(menuDrawable);
    }

    /**
     * updateViewLayout throws if rootLayout is not attached to the window manager, and that
     * exception is discarded here.
     */
    private void refreshWindow() {
        try {
            windowManager.updateViewLayout(rootLayout, windowParams);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Each item's ctid is the view id of its slot. Items without an action are skipped and leave
     * their slot hidden. The volume bar stays GONE until showVolumeView needs it.
     */
    private void populateMainMenu() {
        hideAllMenuItems();
        for (int i = 0; i < settings.getItemStructures().size(); i++) {
            ItemStructure item = settings.getItemStructures().get(i);
            if (item.getItemAction() == null) {
                continue;
            }
            ConstraintLayout layout = mainMenu.findViewById(item.getCtid());
            layout.setVisibility(View.VISIBLE);
            bindItem(layout, item);
        }
        mainMenu.findViewById(R.id.menu_update).setVisibility(View.GONE);
    }

    private void showBubbleLayout() {
        bubbleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Spins the first ImageView among the first two children through a full turn in 500 ms. It
     * then lays a new ImageView with id 112 over it, using the same layout params, to show whether
     * auto-rotate is on. removeDynamicViews and toggleRotation find that overlay by the id 112.
     */
    private void addRotateAnimation(ConstraintLayout layout) {
        for (int i = 0; i < 2; i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ImageView) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(child, "rotation", 0f, 360f);
                animator.setDuration(500);
                animator.start();
                ImageView autoRotateIcon = new ImageView(this);
                autoRotateIcon.setId(112);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) child.getLayoutParams();
                layout.addView(autoRotateIcon);
                autoRotateIcon.setLayoutParams(params);
                autoRotateIcon.setImageResource(!utils.isAutoRotateEnabled() ? R.drawable.ic_portrait_locked_24dp : R.drawable.ic_portrait_unlocked_24dp);
                break;
            }
        }
    }

    /**
     * Drives the horizontal snap; each frame it also persists and applies the latest windowY set
     * by the vertical animator.
     */
    private void onWindowXAnimated(ValueAnimator animation) {
        windowX = (int) animation.getAnimatedValue();
        saveAndMoveWindow();
    }

    /**
     * Every slot except 5 is then given buttonClickListener, which looks up the slot's action by
     * its view id. Slot 5 leads back to the main menu.
     */
    private void populateDeviceMenu() {
        hideDeviceMenuItems();
        for (int i = 0; i < settings.getDeviceItemStructures().size(); i++) {
            ItemStructure item = settings.getDeviceItemStructures().get(i);
            if (item.getItemAction() == null) {
                continue;
            }
            ConstraintLayout layout = deviceMenu.findViewById(item.getCtid());
            bindItem(layout, item);
        }
        deviceMenu.findViewById(R.id.device_menu_update).setVisibility(View.GONE);
        deviceMenu.findViewById(R.id.device_menu_slot_1).setOnClickListener(buttonClickListener);
        deviceMenu.findViewById(R.id.device_menu_slot_2).setOnClickListener(buttonClickListener);
        deviceMenu.findViewById(R.id.device_menu_slot_3).setOnClickListener(buttonClickListener);
        deviceMenu.findViewById(R.id.device_menu_slot_4).setOnClickListener(buttonClickListener);
        deviceMenu.findViewById(R.id.device_menu_slot_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceMenu.setVisibility(View.GONE);
                mainMenu.setVisibility(View.VISIBLE);
            }
        });
        deviceMenu.findViewById(R.id.device_menu_slot_6).setOnClickListener(buttonClickListener);
        deviceMenu.findViewById(R.id.device_menu_slot_7).setOnClickListener(buttonClickListener);
        deviceMenu.findViewById(R.id.device_menu_slot_8).setOnClickListener(buttonClickListener);
        deviceMenu.findViewById(R.id.device_menu_slot_9).setOnClickListener(buttonClickListener);
    }

    /**
     * Stores y only. It reaches the window when the X animator's next frame calls
     * saveAndMoveWindow; both animators run 100 ms and start together.
     */
    private void onWindowYAnimated(ValueAnimator animation) {
        windowY = (int) animation.getAnimatedValue();
    }

    /**
     * Favourite slots always show apps, so bindAppItem is used directly. Slot 5 is kept visible as
     * the way back to the main menu.
     */
    private void populateFavoriteMenu() {
        favoriteMenu.findViewById(R.id.favorite_menu_slot_1).setVisibility(View.GONE);
        favoriteMenu.findViewById(R.id.favorite_menu_slot_2).setVisibility(View.GONE);
        favoriteMenu.findViewById(R.id.favorite_menu_slot_3).setVisibility(View.GONE);
        favoriteMenu.findViewById(R.id.favorite_menu_slot_4).setVisibility(View.GONE);
        favoriteMenu.findViewById(R.id.favorite_menu_slot_5).setVisibility(View.VISIBLE);
        favoriteMenu.findViewById(R.id.favorite_menu_slot_6).setVisibility(View.GONE);
        favoriteMenu.findViewById(R.id.favorite_menu_slot_7).setVisibility(View.GONE);
        favoriteMenu.findViewById(R.id.favorite_menu_slot_8).setVisibility(View.GONE);
        favoriteMenu.findViewById(R.id.favorite_menu_slot_9).setVisibility(View.GONE);
        for (int i = 0; i < settings.getFavoriteItemStructures().size(); i++) {
            ItemStructure item = settings.getFavoriteItemStructures().get(i);
            if (item.getItemAction() == null) {
                continue;
            }
            ConstraintLayout layout = favoriteMenu.findViewById(item.getCtid());
            layout.setVisibility(View.VISIBLE);
            bindAppItem(layout, item);
        }
        favoriteMenu.findViewById(R.id.favorite_menu_slot_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoriteMenu.setVisibility(View.GONE);
                mainMenu.setVisibility(View.VISIBLE);
                deviceMenu.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Resolves the slot's view id to an action code through the main and device item lists; ids
     * with no action do nothing.
     */
    private void onItemClicked(View v) {
        String actionCode = findActionForId(v.getId());
        if (TextUtils.isEmpty(actionCode)) {
            return;
        }
        performAction(actionCode, v);
    }

    /**
     * Schedules initBubbleScale after 200 ms, because it reads displayWidth, which onCreate
     * assigns after this method runs. A custom image loads the first stored file name and drops
     * padding and background. Otherwise an unknown icon resource is replaced by the default and
     * saved. Opacity is a percentage, so 80 becomes alpha 0.8.
     */
    private void setupBubbleIcon() {
        new Handler().postDelayed(() -> MainServiceLowerAPI.this.initBubbleScale(), 200L);
        edgeOffset = (int) (settings.getButtonSize() * 0.08);
        if (settings.getButtonFileNameSelectedPosition() != -1 && settings.getButtonFileNames().size() > 0) {
            Glide.with(this).load(settings.getButtonFileNames().get(0)).into(bubbleIcon);
            bubbleLayout.setPadding(0, 0, 0, 0);
            bubbleLayout.setBackground(null);
        } else {
            if (Utils.containsIconResId(settings.getButtonIcon())) {
                bubbleIcon.setImageResource(settings.getButtonIcon());
            } else {
                bubbleIcon.setImageResource(R.drawable.ic_assistive_touch);
                settings.setButtonIcon(R.drawable.ic_assistive_touch);
                settings.save();
            }
            int padding = Utils.dpToPx(this, 5);
            bubbleLayout.setPadding(padding, padding, padding, padding);
            bubbleLayout.setBackground(Utils.createRoundedSelectorFromHex(settings.getButtonColor(), settings.getButtonRadius()));
        }
        bubbleLayout.setAlpha(settings.getButtonOpacity() / 100f);
    }

    /**
     * The flag is written by the configuration receiver when the service stops while hidden. It is
     * cleared before hiding, so it applies to one start only. onCreate runs this 200 ms after its
     * own work.
     */
    private void restoreHiddenState() {
        Boolean hidden = (Boolean) SharePreferentUtils.getPreference("HIDE_AFTER_CONFIGURATION_CHANGE", false);
        if (hidden) {
            SharePreferentUtils.putPreference("HIDE_AFTER_CONFIGURATION_CHANGE", false);
            hideWindow();
        }
    }

    /**
     * Rebuilds every menu from the current settings and restyles the bubble; onCreate calls it
     * once after findMenuViews.
     */
    private void refreshAllMenus() {
        populateMainMenu();
        applyMenuBackground();
        populateDeviceMenu();
        populateFavoriteMenu();
        setupBubbleIcon();
    }

    /**
     * NEW_TASK is required to start an activity from a service context; CLEAR_TASK starts the
     * activity in a fresh task.
     */
    private void startScreenShotActivity() {
        Intent intent = ScreenShotActivity.createIntent(this);
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * layout is null when the item's ctid is not a view in this menu. Any time label (111) or
     * rotate overlay (112) from an earlier binding is removed first, so rebinding does not stack
     * copies.
     */
    private void bindItem(ConstraintLayout layout, ItemStructure item) {
        if (layout == null) {
            return;
        }
        layout.setVisibility(View.VISIBLE);
        removeDynamicViews(layout);
        if (item.getItemAction().getAction().equals("MY_APPLICATION")) {
            bindAppItem(layout, item);
        } else {
            bindActionItem(layout, item);
        }
    }

    /**
     * Runs 500 ms after scheduleFadeBubble. It fades only if no press is in progress and the last
     * down was more than 400 ms ago; a touch in the meantime postpones the fade to that touch's
     * own check.
     */
    private void fadeBubbleIfIdle() {
        if (pressStartTime == 0 && System.currentTimeMillis() - lastDownTime > animationDuration - 100) {
            bubbleLayout.setAlpha(settings.getButtonIdleOpacity() / 100f);
        }
    }

    /**
     * Only the first two children are inspected: the icon is set and tinted dark, and the label
     * comes from the action title. ROTATE_SCREEN adds the spinning lock overlay, and
     * SCREEN_TIMEOUT adds the timeout text over the icon.
     */
    private void bindActionItem(ConstraintLayout layout, ItemStructure item) {
        layout.setOnClickListener(this.buttonClickListener);
        for (int j = 0; j < 2; j++) {
            View child = layout.getChildAt(j);
            if (child instanceof ImageView) {
                if (item.getItemAction().getAction().equals("ROTATE_SCREEN")) {
                    addRotateAnimation(layout);
                }
                int iconRes = Utils.getIconForActionWithFallback(item.getItemAction());
                ImageView img = (ImageView) child;
                img.setImageDrawable(ContextCompat.getDrawable(this, iconRes));
                ImageViewCompat.setImageTintList(img, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.md_dark_background)));
            } else if (child instanceof TextView) {
                String label = Utils.getActionTitle(this, item.getItemAction());
                ((TextView) child).setText(label);
            }
        }
        if (item.getItemAction().getAction().equals("SCREEN_TIMEOUT")) {
            addTimeLabel(layout);
        }
    }

    private void onMainMenuClick(View view) {
        collapseToBubble();
    }

    /**
     * Scans every child. A missing app icon or an empty app name hides the slot, which covers
     * uninstalled packages. The tint is cleared so the app icon keeps its own colours, and 9 dp
     * padding is added around it.
     */
    private void bindAppItem(ConstraintLayout layout, ItemStructure item) {
        layout.setOnClickListener(v -> MainServiceLowerAPI.this.onAppItemClicked(item, v));
        for (int j = 0; j < layout.getChildCount(); j++) {
            View child = layout.getChildAt(j);
            if (child instanceof ImageView) {
                Drawable icon = AppsManager.getAppIcon(this, item.getItemAction().getPackageName());
                if (icon == null) {
                    layout.setVisibility(View.GONE);
                }
                ImageView img = (ImageView) child;
                img.setImageDrawable(icon);
                ImageViewCompat.setImageTintList(img, null);
                int padding = Utils.dpToPx(this, 9);
                child.setPadding(padding, padding, padding, padding);
            } else if (child instanceof TextView) {
                String label = AppsManager.getAppName(this, item.getItemAction().getPackageName());
                if (TextUtils.isEmpty(label)) {
                    layout.setVisibility(View.GONE);
                }
                ((TextView) child).setText(label);
            }
        }
    }

    private void onDeviceMenuClick(View view) {
        collapseToBubble();
    }

    private void fillDeviceMenuParent() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) deviceMenu.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        deviceMenu.setLayoutParams(params);
    }

    private void fillFavoriteMenuParent() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) favoriteMenu.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        favoriteMenu.setLayoutParams(params);
    }

    /**
     * Shows the main menu fully transparent and switches the window to full screen. The window
     * update and the grow animation are posted, so they run after this layout pass; the animation
     * starts from the transform that collapseToBubble left on the menu.
     */
    private void openAssistiveTouch() {
        menuOpen = true;
        bubbleLayout.setVisibility(View.GONE);
        mainMenu.setVisibility(View.VISIBLE);
        mainMenu.setAlpha(0);
        setFullscreenParams();
        rootLayout.post(() -> MainServiceLowerAPI.this.refreshWindowLater());
        rootLayout.post(() -> MainServiceLowerAPI.this.animateMenuOpen());
        updateTimeLabel();
        // Occasionally ask the user to rate the app while no recording is running
        if (recorder == null && (SettingsData.loadSettings(this) == null || !SettingsData.loadSettings(this).isPurchased())) {
            assistOpenCount++;
            if ((Boolean) SharePreferentUtils.getPreference("OPEN_RATE_ME", Boolean.TRUE) && !RateActivity.isActive) {
                int rateShownCount = (Integer) SharePreferentUtils.getPreference("OPEN_RATE_ME_COUNT", 0);
                // If no rate prompt has been shown yet, it appears on exactly the second open.
                // Otherwise it needs nextInt(1000) above count * 10 + 850: with 5 prompts shown
                // that is 901 to 999 (99 in 1000), with 14 it is 991 to 999, and from 15 on it
                // never appears.
                if (rateShownCount == 0 ? assistOpenCount == 2 : rateShownCount < 15 && new Random().nextInt(1000) > rateShownCount * 10 + 850) {
                    delayHandler.postDelayed(() -> MainServiceLowerAPI.this.openRateActivity(), 1000L);
                }
            }
        }
    }

    private void onFavoriteMenuClick(View view) {
        collapseToBubble();
    }

    /**
     * addView throws if confirmPanel already has a parent, so the catch removes the panel and adds
     * it again. A null or empty title or message keeps the text already in the panel. Empty button
     * texts, which dismissConfirmDialog leaves, get the default confirm and cancel labels.
     */
    private void showConfirmDialog(final String title, final String message, final View.OnClickListener positiveAction, final View.OnClickListener negativeAction, boolean singleAction) {
        if (singleAction) {
            expandConfirmButton();
        } else {
            restoreConfirmButtons();
        }
        dialogShowing = true;
        try {
            rootLayout.addView(confirmPanel);
        } catch (Exception e) {
            rootLayout.removeView(confirmPanel);
            rootLayout.addView(confirmPanel);
        }
        confirmParams = (RelativeLayout.LayoutParams) confirmPanel.getLayoutParams();
        confirmParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        confirmParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        confirmPanel.setLayoutParams(confirmParams);
        TextView titleView = confirmPanel.findViewById(R.id.confirm_title);
        TextView messageView = confirmPanel.findViewById(R.id.confirm_message);
        TextView positiveView = confirmPanel.findViewById(R.id.confirm_positive);
        TextView negativeView = confirmPanel.findViewById(R.id.confirm_negative);
        RelativeLayout dialogContainer = confirmPanel.findViewById(R.id.confirm_dialog_container);
        if (title != null && !title.equals("")) {
            titleView.setText(title);
        }
        if (message != null && !message.equals("")) {
            messageView.setText(message);
        }
        positiveView.setOnClickListener(positiveAction);
        negativeView.setOnClickListener(negativeAction);
        if (TextUtils.isEmpty(positiveView.getText().toString())) {
            positiveView.setText(R.string.confirm_action);
        }
        if (TextUtils.isEmpty(negativeView.getText().toString())) {
            negativeView.setText(R.string.cancel_action);
        }
        // A touch anywhere on the panel outside the dialog container dismisses the dialog.
        confirmPanel.setOnTouchListener(MainServiceLowerAPI.this::onConfirmTouch);
        dialogContainer.setOnTouchListener(MainServiceLowerAPI::consumeTouch);
    }

    private boolean onConfirmTouch(View view, MotionEvent event) {
        dismissConfirmDialog();
        return true;
    }

    /**
     * Example: a 1080 px screen where 40 dp is 120 px gives menuWidth 960, and a 120 px button
     * then gives scale 0.125.
     */
    private void initBubbleScale() {
        menuWidth = displayWidth - Utils.dpToPx(this, 40);
        scale = (float) settings.getButtonSize() / menuWidth;
        collapseToBubble();
    }

    /**
     * Opens the control centre if it is installed; otherwise a two-button dialog offers the store
     * page (onPositiveClick) or cancel.
     */
    private void showControlCenter() {
        if (utils.isControlCenterInstalled()) {
            utils.openControlCenter();
            collapseToBubble();
        } else {
            showConfirmDialog(getString(R.string.app_name), getString(R.string.post_notification_confirm),
                    MainServiceLowerAPI.this::onPositiveClick,
                    MainServiceLowerAPI.this::onNegativeClick, false);
        }
    }

    private void onAppItemClicked(ItemStructure item, View view) {
        launchPackage(item.getItemAction().getPackageName());
    }

    private void showDeviceMenu() {
        mainMenu.setVisibility(View.GONE);
        favoriteMenu.setVisibility(View.GONE);
        deviceMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Posted from openAssistiveTouch to apply the full-screen params; failures from a detached
     * view are discarded.
     */
    private void refreshWindowLater() {
        try {
            windowManager.updateViewLayout(rootLayout, windowParams);
        } catch (Exception e) {
            // ignore
        }
    }

    private void showFavoriteMenu() {
        mainMenu.setVisibility(View.GONE);
        deviceMenu.setVisibility(View.GONE);
        favoriteMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Animates the menu from the scaled, translated bubble state back to full size at the origin,
     * so it appears to grow out of the bubble. The timer label returns only while a recording
     * runs.
     */
    private void animateMenuOpen() {
        mainMenu.animate().alpha(1).setDuration(40);
        mainMenu.animate().scaleX(1).scaleY(1).translationX(0).translationY(0).setInterpolator(new DecelerateInterpolator(0.8f)).setDuration(200);
        scheduleFadeBubble();
        if (recorder != null) {
            timerLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * collapseToBubble recomputes windowParams through updateWindowParams, which gives the window
     * a non-zero width again, so the next SHOW_OR_HIDE hides it.
     */
    private void restoreWindow() {
        rootLayout.setVisibility(View.VISIBLE);
        collapseToBubble();
        updateForegroundNotification(true);
    }

    private void openRateActivity() {
        startActivity(RateActivity.newIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * When the package has no launch intent, nothing happens and the menu stays open.
     */
    private void launchPackage(String packageName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            collapseToBubble();
        }
    }

    /**
     * Lowers the volume by one step, but not below zero, then shows the bar.
     */
    private void decreaseVolume() {
        int current = utils.getCurrentVolume();
        if (current > 0) {
            utils.setVolume(current - 1);
        }
        showVolumeView(current - 1);
    }

    /**
     * Gesture actions pass a null view. cycleBrightness and toggleRotation skip their slot update,
     * toggleDoNotDisturb falls back to dndSlotView, and SCREEN_RECORDER stores a null
     * recorderButton, which the timer checks.
     */
    private void runAction(ItemAction action) {
        if (action == null) {
            return;
        }
        performAction(action.getAction(), null);
    }

    /**
     * The menu collapses first, and the screenshot activity starts 100 ms later.
     */
    private void takeScreenshot() {
        collapseToBubble();
        delayHandler.postDelayed(() -> MainServiceLowerAPI.this.startScreenShotActivity(), 100);
    }

    /**
     * Restores full opacity at once and queues the idle-fade check after animationDuration.
     */
    private void scheduleFadeBubble() {
        bubbleLayout.setAlpha(settings.getButtonOpacity() / 100f);
        delayHandler.postDelayed(() -> MainServiceLowerAPI.this.fadeBubbleIfIdle(), animationDuration);
    }

    /**
     * Searches the main items first, then the device items; the first matching ctid decides the
     * result. Favourites are not searched because their slots launch apps directly. Returns null
     * for no match or for a slot with no action.
     */
    private String findActionForId(int id) {
        for (int i = 0; i < settings.getItemStructures().size(); i++) {
            ItemStructure item = settings.getItemStructures().get(i);
            if (item.getCtid() == id) {
                if (item.getItemAction() != null) {
                    return item.getItemAction().getAction();
                }
                return null;
            }
        }

        for (int i = 0; i < settings.getDeviceItemStructures().size(); i++) {
            ItemStructure item = settings.getDeviceItemStructures().get(i);
            if (item.getCtid() == id) {
                if (item.getItemAction() != null) {
                    return item.getItemAction().getAction();
                }
                return null;
            }
        }

        return null;
    }

    private void setupReceivers() {
        registerActionReceiver();
        registerScreenOnReceiver();
        registerConfigReceiver();
    }

    /**
     * Dispatches on the ".ACTION" string extra; intents without it are ignored. Several cases
     * reload SettingsData before refreshing the part of the UI that changed.
     */
    private BroadcastReceiver createActionReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra(".ACTION");
                if (action == null) {
                    return;
                }
                switch (action) {
                    case "SAVED_DATA":
                        settings = SettingsData.loadSettings(MainServiceLowerAPI.this);
                        break;
                    case "BUTTON":
                        settings = SettingsData.loadSettings(MainServiceLowerAPI.this);
                        populateMainMenu();
                        break;
                    case "FAVORITE":
                        settings = SettingsData.loadSettings(MainServiceLowerAPI.this);
                        populateFavoriteMenu();
                        break;
                    // The result code and this same intent together make up the MediaProjection
                    // grant. The display rotation at start is given to the recorder.
                    case "START_RECORD_SCREEN":
                        int rotation = windowManager.getDefaultDisplay().getRotation();
                        recorder = new ScreenRecoredMediaRecorder(MainServiceLowerAPI.this, rotation);
                        int resultCode = intent.getIntExtra("RESULT_CODE", 0);
                        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                        recorder.setWindowManager(windowManager);
                        recorder.setMediaProjection(projectionManager.getMediaProjection(resultCode, intent));
                        recorder.start();

                        recordSeconds = 0;
                        // The timer label is shown only if the menu is open (full-screen width);
                        // otherwise animateMenuOpen shows it later.
                        if (windowParams.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                            timerLabel.setVisibility(View.VISIBLE);
                        }
                        // Ticks once a second while recorder is non-null, updating the elapsed
                        // time and setting the recorder slot's label to stop. After recording
                        // stops, the next tick restores the slot's original title and stops
                        // reposting.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                recordSeconds++;
                                if (recorder != null) {
                                    timerLabel.setText(String.format(getString(R.string.recording_time), Utils.formatMinutesSeconds(recordSeconds)));
                                    delayHandler.postDelayed(this, 1000);

                                    if (recorderButton != null) {
                                        for (int i = 0; i < recorderButton.getChildCount(); i++) {
                                            View child = recorderButton.getChildAt(i);
                                            if (child instanceof TextView) {
                                                ((TextView) child).setText(R.string.stop);
                                            }
                                        }
                                    }
                                } else {
                                    if (recorderButton != null) {
                                        for (int i = 0; i < recorderButton.getChildCount(); i++) {
                                            View child = recorderButton.getChildAt(i);
                                            if (child instanceof TextView) {
                                                ((TextView) child).setText(Utils.getActionTitleForKey(MainServiceLowerAPI.this, "SCREEN_RECORDER"));
                                            }
                                        }
                                    }
                                }
                            }
                        };
                        timerHandler.postDelayed(runnable, 1000);
                        break;
                    // An empty or missing path ends handling. Otherwise the path is handed to
                    // ScreenShotService through its static field before the service starts.
                    case "STOP_SCREEN_SHOT":
                        String screenShotPath = intent.getStringExtra("SCREEN_SHOT_PATH");
                        if (TextUtils.isEmpty(screenShotPath)) {
                            return;
                        }
                        ScreenShotService.screenshotPath = "" + screenShotPath;
                        Intent intentService = new Intent(MainServiceLowerAPI.this, ScreenShotService.class);
                        startService(intentService);
                        break;
                    // Stops ScreenShotService first, then builds the capture from the projection
                    // grant in this intent. It reuses projectionManager if a recording already
                    // obtained it and starts capturing 500 ms later.
                    case "START_SCREEN_SHOT":
                        Intent intentService1 = new Intent(MainServiceLowerAPI.this, ScreenShotService.class);
                        stopService(intentService1);
                        final ScreenshotUtils screenshot = new ScreenshotUtils(MainServiceLowerAPI.this);
                        int rc = intent.getIntExtra("RESULT_CODE", 0);
                        if (projectionManager == null) {
                            projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                        }
                        screenshot.setMediaProjection(projectionManager.getMediaProjection(rc, intent));
                        screenshot.setWindowManager(windowManager);
                        screenshot.setHandler(new Handler());
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                screenshot.startCapture();
                            }
                        }, 500);
                        break;
                    case "ACTION_STOP_JOB_SEVICE":
                        stopSelf();
                        break;
                    case "ACTION_SWIPE_DOWN":
                        collapseToBubble();
                        break;
                    case "BACKGROUND":
                        settings = SettingsData.loadSettings(MainServiceLowerAPI.this);
                        applyMenuBackground();
                        break;
                    case "SETTING":
                        Intent intentSetting = new Intent(MainServiceLowerAPI.this, SplashActivity.class);
                        startActivity(intentSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    // A positive width means the bubble or the menu is showing; only the hidden
                    // state has width 0.
                    case "SHOW_OR_HIDE":
                        if (windowParams.width > 0) {
                            hideWindow();
                        } else {
                            restoreWindow();
                        }
                        break;
                    // Reapplies the button's look and size, recomputes and clamps the window
                    // bounds, and posts the window update.
                    case "FLOAT_BUTTON":
                        settings = SettingsData.loadSettings(MainServiceLowerAPI.this);
                        setupBubbleIcon();
                        resizeBubble();
                        updateWindowParams();
                        rootLayout.post(() -> refreshWindowParams());
                        break;
                }
            }

            private void refreshWindowParams() {
                windowManager.updateViewLayout(rootLayout, windowParams);
            }
        };
    }

    /**
     * Sets every ImageView child to the drawable and every TextView child to the string resource.
     */
    private void applyIconAndLabel(ViewGroup view, int iconRes, int labelRes) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof ImageView) {
                ((ImageView) child).setImageDrawable(ContextCompat.getDrawable(this, iconRes));
            } else if (child instanceof TextView) {
                ((TextView) child).setText(labelRes);
            }
        }
    }

    /**
     * On any configuration change, such as rotation, the service stops itself. If it was hidden,
     * it first records that so restoreHiddenState hides the window again on the next start.
     */
    private BroadcastReceiver createConfigReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (windowParams.width == 0) {
                    SharePreferentUtils.putPreference("HIDE_AFTER_CONFIGURATION_CHANGE", true);
                }
                stopSelf();
            }
        };
    }

    /**
     * The bubble is exactly the button size; the window around it is 15% larger, with edgeOffset
     * centring the bubble.
     */
    private void resizeBubble() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubbleLayout.getLayoutParams();
        params.width = settings.getButtonSize();
        params.height = settings.getButtonSize();
        bubbleLayout.setLayoutParams(params);
    }

    /**
     * When the screen turns on, a hidden window stays hidden and an open menu closes back to the
     * bubble.
     */
    private BroadcastReceiver createScreenOnReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (windowParams.width == 0) {
                    return;
                }
                collapseToBubble();
            }
        };
    }

    /**
     * Root of the overlay window. Back collapses the menu, and it is delivered only while the
     * window is focusable, that is with touchFlags while the menu is open.
     */
    public class RootLayout extends RelativeLayout {
        public RootLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                collapseToBubble();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        public void setOnKeyListener(OnKeyListener l) {
            super.setOnKeyListener(l);
        }
    }

    interface OnPermissionGranted {
    }

    @Override
    protected void onHandleWork(Intent intent) {

    }

    /**
     * Order matters here. The foreground notification comes first. The views are added to
     * rootLayout before the fill and resize helpers cast their LayoutParams. The window is added
     * before the menus bind, because collapseToBubble later updates that window.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the channel has to exist before startForeground;
            // createForegroundChannel creates it and then posts the notification.
            createForegroundChannel();
        } else {
            updateForegroundNotification(true);
        }
        isRunning = true;
        settings = SettingsData.loadSettings(MainServiceLowerAPI.this);
        utils = new Utils(this);
        appsManager = new AppsManager(this);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        measureScreenSize(windowManager);
        // The confirm panel is inflated but not attached; showConfirmDialog adds it and
        // dismissConfirmDialog removes it.
        confirmPanel = View.inflate(this, R.layout.confirm_dialog, null);
        mainMenu = View.inflate(this, R.layout.menu_main_assistivetouch, null);
        deviceMenu = View.inflate(this, R.layout.menu_device_assistivetouch, null);
        favoriteMenu = View.inflate(this, R.layout.menu_favorite_assistivetouch, null);
        bubbleLayout = (ConstraintLayout) View.inflate(this, R.layout.assistive_touch_bubble, null);
        bubbleIcon = bubbleLayout.findViewById(R.id.assistive_touch_icon);
        timerLabel = new TextView(this);
        timerLabel.setBackground(ContextCompat.getDrawable(this, R.drawable.border_background));
        timerLabel.setTextColor(Color.WHITE);
        timerLabel.setPadding(30, 10, 30, 10);
        timerLabel.setVisibility(View.GONE);
        // RelativeLayout draws later children on top, so the bubble and the timer label are drawn
        // above the three menus.
        rootLayout = new RootLayout(this);
        rootLayout.addView(mainMenu);
        rootLayout.addView(deviceMenu);
        rootLayout.addView(favoriteMenu);
        rootLayout.addView(bubbleLayout);
        rootLayout.addView(timerLabel);
        fillMainMenuParent();
        fillDeviceMenuParent();
        fillFavoriteMenuParent();
        resizeBubble();
        layoutTimerLabel();
        createWindowParams();
        windowManager.addView(rootLayout, windowParams);
        isAttached = true;
        rootLayout.setOnTouchListener(createTouchListener());
        findMenuViews();
        refreshAllMenus();
        setupListeners();
        setupReceivers();
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        display.getSize(outPoint);
        // These are assigned after refreshAllMenus. That still works because initBubbleScale reads
        // displayWidth from a 200 ms delayed post, and that post can only run after onCreate has
        // returned.
        displayWidth = outPoint.x;
        displayHeight = outPoint.y;
        // Delayed so it runs after the initial collapse that initBubbleScale posts at 200 ms,
        // which would otherwise reset the window to the bubble's size.
        new Handler().postDelayed(() -> MainServiceLowerAPI.this.restoreHiddenState(), 200);
    }

    /**
     * Registered as not exported, so this receiver takes only broadcasts sent from this app's own
     * uid.
     */
    private void registerActionReceiver() {
        actionReceiver = createActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        ContextCompat.registerReceiver(this, actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The label gets id 111 so onScreenTimeoutClick, updateTimeLabel and removeDynamicViews can
     * find it. Its LayoutParams are cast only after addView, which gives it ConstraintLayout
     * params. Constraining all four sides to the icon centres the text on it.
     */
    private void addTimeLabel(ConstraintLayout layout) {
        TextView timeLabel = new TextView(this);
        timeLabel.setText(formatScreenTimeout());
        timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        timeLabel.setTextColor(Color.WHITE);
        timeLabel.setId(111);
        layout.addView(timeLabel);

        for (int j = 0; j < layout.getChildCount(); j++) {
            View child = layout.getChildAt(j);
            if (child instanceof ImageView) {
                ConstraintLayout.LayoutParams labelParams = (ConstraintLayout.LayoutParams) timeLabel.getLayoutParams();
                labelParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                labelParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                labelParams.topToTop = child.getId();
                labelParams.bottomToBottom = child.getId();
                labelParams.leftToLeft = child.getId();
                labelParams.rightToRight = child.getId();
                timeLabel.setLayoutParams(labelParams);
            }
        }
    }

    /**
     * ACTION_CONFIGURATION_CHANGED reaches only receivers registered at runtime, not ones declared
     * in the manifest.
     */
    private void registerConfigReceiver() {
        configReceiver = createConfigReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(configReceiver, filter);
    }

    /**
     * Predicts where a vertical fling ends, as a raw screen y. With samples y 460 at t 1000 and y
     * 500 at t 1010, dY is 40 and dT is 10, so the speed is 4000 px/s (the cap), giving toY = 540
     * + 266 = 806. A lone sample falls into the catch with dY 0 and dT 20, which yields endY.
     * Values beyond screenHeight minus the window height become screenHeight, and negatives become
     * 0.
     */
    private int computeFlingY(ArrayList<TouchEvent> moveEvents) {
        float endY = moveEvents.get(moveEvents.size() - 1).getY();
        long endTime = moveEvents.get(moveEvents.size() - 1).getTime();
        float startY;
        long startTime;
        try {
            startY = moveEvents.get(moveEvents.size() - 2).getY();
            startTime = moveEvents.get(moveEvents.size() - 2).getTime();
        } catch (Exception e) {
            startY = endY;
            startTime = endTime - 20;
        }
        float dY = endY - startY;
        long dT = endTime - startTime;
        int velocityY = (int) (Math.abs(dY * 1000 / dT));
        if (velocityY > 4000) {
            velocityY = 4000;
        }
        int toY;
        if (dY > 0) {
            toY = (int) (endY + dY) + (velocityY / 15);
        } else {
            toY = (int) (endY + dY) - (velocityY / 15);
        }
        if (toY > screenHeight - windowParams.height) {
            toY = screenHeight;
        }
        if (toY < 0) {
            toY = 0;
        }
        return toY;
    }

    /**
     * ACTION_SCREEN_ON is delivered only to runtime-registered receivers.
     */
    private void registerScreenOnReceiver() {
        screenOnReceiver = createScreenOnReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenOnReceiver, filter);
    }

    /**
     * Cycles the brightness through 50, 100 and 200: below 100 goes to 100, 100 to 199 goes to
     * 200, and 200 or more goes back to 50. For example, 150 becomes 200.
     */
    private void cycleBrightness(ConstraintLayout layout) {
        int current = utils.getBrightness();
        int next;
        if (current < 100) {
            next = 100;
        } else if (current < 200) {
            next = 200;
        } else {
            next = 50;
        }
        utils.setBrightness(next);
        if (layout != null) updateBrightnessIcon(layout, next);
    }

    /**
     * Converts the predicted raw finger y into a window y by adding the difference between the
     * window's start and the touch's start. X goes to whichever edge holds the window's centre: on
     * a 1080 px screen a 138 px window at x 500 has its centre at 569, past 540, so it animates to
     * 942.
     */
    private void animateToNearestEdge(ArrayList<TouchEvent> moveEvents) {
        int finalY = computeFlingY(moveEvents);
        int targetY = (int) (startWindowY + (finalY - touchStartRawY));

        ValueAnimator flingX;
        if (windowX + windowParams.width / 2 > screenWidth / 2) {
            flingX = ValueAnimator.ofInt(windowParams.x, screenWidth - windowParams.width);
        } else {
            flingX = ValueAnimator.ofInt(windowParams.x, 0);
        }
        flingX.setInterpolator(new AccelerateInterpolator(2f));
        flingX.setDuration(100);
        flingX.addUpdateListener(MainServiceLowerAPI.this::onWindowXAnimated);

        ValueAnimator flingY = ValueAnimator.ofInt(windowParams.y, targetY);
        flingY.setInterpolator(new DecelerateInterpolator());
        flingY.setDuration(100);
        flingY.addUpdateListener(MainServiceLowerAPI.this::onWindowYAnimated);

        flingX.start();
        flingY.start();
    }

    /**
     * The thresholds match cycleBrightness, so 50 shows low, 100 medium and 200 high.
     */
    private void updateBrightnessIcon(ConstraintLayout layout, int level) {
        int iconRes;
        if (level < 100) {
            iconRes = R.drawable.ic_brightness_low_24dp;
        } else if (level < 200) {
            iconRes = R.drawable.ic_brightness_medium_24dp;
        } else {
            iconRes = R.drawable.ic_brightness_high_24dp;
        }
        for (int j = 0; j < layout.getChildCount(); j++) {
            View child = layout.getChildAt(j);
            if (child instanceof ImageView) {
                ((ImageView) child).setImageDrawable(ContextCompat.getDrawable(this, iconRes));
            }
        }
    }

    /**
     * With snapStart, the first sample maps back to the window's start position. The line from
     * there through the current position is extended to x = 0. Starting at (600,400) and now at
     * (300,500), the ratio is 300/300 = 1, so endY = 500 + 100 = 600. The result is clamped to the
     * screen.
     */
    private void animateToLeftEdge(ArrayList<TouchEvent> moveEvents, boolean snapStart) {
        float targetY, targetX;
        if (snapStart) {
            targetY = startWindowY + (int) (moveEvents.get(0).getY() - touchStartRawY);
            targetX = startWindowX + (int) (moveEvents.get(0).getX() - touchStartRawX);
        } else {
            targetY = startWindowY + (int) (moveEvents.get(moveEvents.size() - 2).getY() - touchStartRawY);
            targetX = startWindowX + (int) (moveEvents.get(moveEvents.size() - 2).getX() - touchStartRawX);
        }
        int distX = windowParams.x;
        float ratio = Math.abs(distX / (distX - targetX));
        int endY = (int) (windowParams.y + (windowParams.y - targetY) * ratio);
        if (endY > screenHeight - windowParams.height) {
            endY = screenHeight - windowParams.height;
        }
        animateWindowPosition(new int[]{0, endY < 0 ? 0 : endY}, 100);
    }

    /**
     * The on/off state is tracked locally in flashOn; utils.setFlashlight reports failure by
     * returning false, which is shown as a toast.
     */
    private void toggleFlash() {
        flashOn = !flashOn;
        if (!utils.setFlashlight(flashOn)) {
            Toast.makeText(this, getString(R.string.cannot_enable_sound), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same extrapolation toward x = screenWidth - width. On a 1080 px screen with a 138 px window,
     * starting at (300,400) and now at (600,500), distX is 342 and the ratio is 342/300 = 1.14.
     * That gives endY = 500 + 100 * 1.14 = 614, which is the line's y at x 942.
     */
    private void animateToRightEdge(ArrayList<TouchEvent> moveEvents, boolean snapStart) {
        float targetY, targetX;
        if (snapStart) {
            targetY = startWindowY + (int) (moveEvents.get(0).getY() - touchStartRawY);
            targetX = startWindowX + (int) (moveEvents.get(0).getX() - touchStartRawX);
        } else {
            targetY = startWindowY + (int) (moveEvents.get(moveEvents.size() - 2).getY() - touchStartRawY);
            targetX = startWindowX + (int) (moveEvents.get(moveEvents.size() - 2).getX() - touchStartRawX);
        }
        int distX = screenWidth - windowParams.width - windowParams.x;
        float ratio = Math.abs(distX / (windowParams.x - targetX));
        int endX = screenWidth - windowParams.width;
        int endY = (int) (windowParams.y + (windowParams.y - targetY) * ratio);
        if (endY > screenHeight - windowParams.height) {
            endY = screenHeight - windowParams.height;
        }
        animateWindowPosition(new int[]{endX, endY >= 0 ? endY : 0}, 100);
    }

    /**
     * Moves to the next system timeout and updates the time label, looking first in the main menu
     * and then in the device menu.
     */
    private void onScreenTimeoutClick(View view) {
        utils.nextScreenTimeout();
        TextView timeLabel = mainMenu.findViewById(111);
        if (timeLabel == null) {
            timeLabel = deviceMenu.findViewById(111);
        }
        if (timeLabel != null) timeLabel.setText(formatScreenTimeout());
    }

    /**
     * From Android M, changing the interruption filter needs notification-policy access. Without
     * it the menu closes and the access settings screen opens. With it, ALL switches to NONE, and
     * any other filter, including NONE, switches to ALL. Older releases toggle silent mode through
     * utils instead.
     */
    private void toggleDoNotDisturb(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (!nm.isNotificationPolicyAccessGranted()) {
                collapseToBubble();
                try {
                    Intent permissionIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(permissionIntent);
                } catch (Exception e) {
                    // ignore
                }
            } else {
                nm.setInterruptionFilter(
                        nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL
                                ? NotificationManager.INTERRUPTION_FILTER_NONE
                                : NotificationManager.INTERRUPTION_FILTER_ALL);
                updateDndIcon(view);
            }
        } else {
            utils.toggleSilentMode();
            updateDndIcon(view);
        }
    }

    /**
     * Flips auto-rotate, then replaces the lock overlay: the old id-112 view is removed, and
     * addRotateAnimation spins the icon and adds a new overlay showing the new state.
     */
    private void toggleRotation(ConstraintLayout layout) {
        utils.setAutoRotateEnabled(!utils.isAutoRotateEnabled());
        if (layout == null) return;
        ImageView icon = layout.findViewById(112);
        if (icon != null) {
            layout.removeView(icon);
        }
        addRotateAnimation(layout);
    }

    private void runThreeDTouchAction() {
        runAction(settings.getThreeDTouchAction());
    }

    /**
     * Removes the views that bindActionItem adds at run time, found by their ids 111 and 112.
     */
    private void removeDynamicViews(ViewGroup layout) {
        View timeLabel = layout.findViewById(111);
        if (timeLabel != null) {
            layout.removeView(timeLabel);
        }
        View rotateIcon = layout.findViewById(112);
        if (rotateIcon != null) {
            layout.removeView(rotateIcon);
        }
    }

    private void runDoubleTapAction() {
        runAction(settings.getDoubleTapAction());
    }

    /**
     * Without camera permission the menu closes and the permission activity opens. The flashlight
     * toggles only when the permission is already held at the time of the tap.
     */
    private void toggleFlashlight() {
        boolean hasCamera = Utils.hasPermission(this, Manifest.permission.CAMERA);
        if (!hasCamera) {
            collapseToBubble();
            requestPermission(Manifest.permission.CAMERA);
            permissionCallback = new OnPermissionGranted() {
            };
        } else {
            toggleFlash();
        }
    }

    /**
     * Initialised when the object is constructed, so it already exists when onCreate binds the
     * slots.
     */
    public View.OnClickListener buttonClickListener = MainServiceLowerAPI.this::onItemClicked;

    /**
     * button is the tapped slot, or null for a gesture's action. BRIGHTNESS, ROTATE_SCREEN and
     * SCREEN_RECORDER cast it to ConstraintLayout to update that slot. Unknown codes do nothing.
     */
    private void performAction(String action, View button) {
        // VOLUME_MUTE and LOCKSCREEN both toggle do-not-disturb. The volume cases leave the menu
        // open so the bar stays visible.
        switch (action) {
            case "BRIGHTNESS":
                cycleBrightness((ConstraintLayout) button);
                break;
            case "DEVICE":
                showDeviceMenu();
                break;
            case "FAVORITE":
                showFavoriteMenu();
                break;
            case "VOLUME_MUTE":
                toggleDoNotDisturb(button);
                break;
            case "FLASH_LIGHT":
                toggleFlashlight();
                break;
            case "LOCKSCREEN":
                toggleDoNotDisturb(button);
                break;
            case "NOTIFICATION":
                utils.expandNotifications();
                collapseToBubble();
                break;
            case "OPEN_ASSISTOUCH":
                openAssistiveTouch();
                break;
            case "CONTROL_CENTER":
                showControlCenter();
                break;
            case "ROTATE_SCREEN":
                toggleRotation((ConstraintLayout) button);
                break;
            case "HOME":
                Utils.goToHome(this);
                collapseToBubble();
                break;
            case "SCREEN_RECORDER":
                recorderButton = (ConstraintLayout) button;
                toggleScreenRecording();
                break;
            case "SCREENSHOT":
                takeScreenshot();
                break;
            case "SCREEN_TIMEOUT":
                onScreenTimeoutClick(button);
                break;
            case "VOLUME_DOWN":
                decreaseVolume();
                break;
            case "VOLUME_UP":
                volumeUp();
                break;
        }
    }

    /**
     * With no recording running, it opens either the encoder test or RecordingScreenActivity;
     * recorder itself is created only when START_RECORD_SCREEN arrives. With a recording running,
     * it finishes it, shows the saved path for 5 seconds, posts the finished-video notification
     * and requests a media scan. It then clears recorder, which lets the timer's next tick restore
     * the slot label.
     */
    private void toggleScreenRecording() {
        if (recorder == null) {
            if (VideoEncoder.load().isTestPending()) {
                collapseToBubble();
                startActivity(VideoTestActivity.createIntent(this));
            } else {
                timerLabel.setVisibility(View.GONE);
                collapseToBubble();
                Intent intent = RecordingScreenActivity.newIntent(this);
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                boolean supported = utils.isSupported(SharePreferentUtils.getSettings(this).getVideoSettings());
                if (!supported) {
                    Toast.makeText(this, R.string.recording_notice, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            recorder.finishRecording();
            timerLabel.setVisibility(View.VISIBLE);
            timerLabel.setText(getString(R.string.recording_normal) + "\n" + recorder.getRecordingPath());
            showRecordingNotification(recorder.getFileName());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    timerLabel.setVisibility(View.GONE);
                }
            };
            delayHandler.postDelayed(runnable, 5000);
            // The file is announced twice: through the media-scanner broadcast and through
            // MediaScannerConnection, whose callback also clears recorder.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(recorder.getTempPath()))));
            MediaScannerConnection.scanFile(MainServiceLowerAPI.this, new String[]{recorder.getTempPath()}, null, (path, uri) -> {
                onMediaScanned(path, uri);
            });
            recorder = null;
        }
    }

    private void runSingleTapAction() {
        runAction(settings.getSingleTapAction());
    }

    /**
     * Called before every finished-video notification; creating a channel that already exists with
     * the same id does not make a second one.
     */
    private void createVideoChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String nameChannel = getString(R.string.video_notification_channel);
            String description = getString(R.string.video_notification_channel_content);
            int important = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(videoChannelId, nameChannel, important);
            channel.setDescription(description);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Persists the position through Utils and applies it at once. Unlike refreshWindow, it does
     * not catch a failure from a detached view.
     */
    private void saveAndMoveWindow() {
        Utils.saveLandscapeOrPortraitX(this, windowX);
        Utils.saveLandscapeOrPortraitY(this, windowY);
        windowParams.x = windowX;
        windowParams.y = windowY;
        windowManager.updateViewLayout(rootLayout, windowParams);
    }

    private void onNegativeClick(View view) {
        dismissConfirmDialog();
    }

    /**
     * A null view means the slot remembered from an earlier call; if none is remembered, nothing
     * happens. The state is read 500 ms later, after the change requested by toggleDoNotDisturb.
     * From Android M the interruption filter decides the icon; before that, the ringer mode does.
     */
    public void updateDndIcon(View view) {
        if (view == null) {
            if (dndSlotView == null) {
                return;
            }
            view = dndSlotView;
        } else {
            dndSlotView = view;
        }
        final View finalView = view;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NotificationManager nm = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
                    int filter = nm.getCurrentInterruptionFilter();
                    if (filter != NotificationManager.INTERRUPTION_FILTER_ALL) {
                        applyIconAndLabel((ViewGroup) finalView, R.drawable.ic_do_not_disturb_on_24dp, R.string.sound_on);
                    } else {
                        applyIconAndLabel((ViewGroup) finalView, R.drawable.ic_do_not_disturb_off_24dp, R.string.sound_off);
                    }
                } else {
                    if (utils.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                        applyIconAndLabel((ViewGroup) finalView, R.drawable.ic_do_not_disturb_on_24dp, R.string.sound_on);
                    } else {
                        applyIconAndLabel((ViewGroup) finalView, R.drawable.ic_do_not_disturb_off_24dp, R.string.sound_off);
                    }
                }
            }
        }, 500);
    }

    /**
     * Called on every menu open, so the DND slot and the timeout text reflect changes made outside
     * the menu.
     */
    private void updateTimeLabel() {
        updateDndIcon(null);
        TextView timeLabel = mainMenu.findViewById(111);
        if (timeLabel == null) {
            timeLabel = deviceMenu.findViewById(111);
        }
        if (timeLabel != null) timeLabel.setText(formatScreenTimeout());
    }

    /**
     * Opens the store page for the control centre, then closes the dialog and the menu.
     */
    private void onPositiveClick(View view) {
        utils.openControlCenterStore();
        dismissConfirmDialog();
        collapseToBubble();
    }

    /**
     * Each volume step posts this check 900 ms later, and it hides the bar only if 800 ms have
     * passed since the latest step. With steps at 0 ms and 500 ms, the check at 900 ms sees 400 ms
     * and keeps the bar, and the check at 1400 ms sees 900 ms and hides it.
     */
    private void hideVolumeView() {
        if (System.currentTimeMillis() - lastVolumeChangeTime > 800) {
            volumeView.setVisibility(View.GONE);
            volumeLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the bar in whichever menu is visible and hides the slot-5 view beneath it. If neither
     * menu is visible, the bar from the previous call is reused; with none ever found, it returns.
     */
    private void showVolumeView(int current) {
        lastVolumeChangeTime = System.currentTimeMillis();

        if (mainMenu.getVisibility() == View.VISIBLE) {
            volumeView = mainMenu.findViewById(R.id.menu_update);
            volumeLabel = mainMenu.findViewById(R.id.item_5_icon);
            volumeLabel.setVisibility(View.GONE);
        } else if (deviceMenu.getVisibility() == View.VISIBLE) {
            volumeView = deviceMenu.findViewById(R.id.device_menu_update);
            volumeLabel = deviceMenu.findViewById(R.id.device_5_label);
            volumeLabel.setVisibility(View.GONE);
        }

        if (volumeView == null) return;
        if (volumeView.getVisibility() == View.GONE) {
            volumeView.setVisibility(View.VISIBLE);
        }

        volumeView.setMax(utils.getMaxVolume());
        volumeView.setCurrent(current);
        volumeView.invalidate();

        delayHandler.postDelayed(() -> {
            hideVolumeView();
        }, 900);
    }

    /**
     * Update callback for animateWindowPosition; each frame stores both coordinates, then persists
     * and applies them.
     */
    private void onPositionAnimated(ValueAnimator animation) {
        windowX = (int) animation.getAnimatedValue("x");
        windowY = (int) animation.getAnimatedValue("y");
        saveAndMoveWindow();
    }

    /**
     * Animates the window from its current windowParams position to the given x and y over the
     * given duration.
     */
    private void animateWindowPosition(int[] endPosition, int duration) {
        PropertyValuesHolder holderX = PropertyValuesHolder.ofInt("x", windowParams.x, endPosition[0]);
        PropertyValuesHolder holderY = PropertyValuesHolder.ofInt("y", windowParams.y, endPosition[1]);
        ValueAnimator animation = ValueAnimator.ofPropertyValuesHolder(holderX, holderY);
        animation.setDuration(duration);
        animation.addUpdateListener(MainServiceLowerAPI.this::onPositionAnimated);
        animation.start();
    }


    /**
     * The request code is the current time in milliseconds cast to int, so each notification gets
     * its own PendingIntent. The fixed id 113 makes a newer notification replace the older one.
     * The back stack is built from MainActivity's declared parents.
     */
    private void showRecordingNotification(String filePath) {
        createVideoChannel();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(ListVideoActivity.class.getSimpleName(), true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent((int) (new Date().getTime()), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, videoChannelId)
                .setSmallIcon(R.drawable.ic_video_record_done_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.video_notification_content))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);
        notificationManager.notify(113, builder.build());
    }

    /**
     * The overlay is removed first. If auto restart is enabled, an alarm restarts this service
     * about one second later on the ELAPSED_REALTIME clock. A recording still running is finished.
     * The three receivers registered in onCreate are unregistered.
     */
    @Override
    public void onDestroy() {
        windowManager.removeViewImmediate(rootLayout);

        if (SettingsData.loadSettings(MainServiceLowerAPI.this).isAutoRestart()) {
            Intent intent = new Intent(this, getClass());
            intent.setPackage(getPackageName());
            PendingIntent pendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmService != null) {
                alarmService.set(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 1000,
                        pendingIntent);
            }
        }

        isRunning = false;
        homeWatcher.stopWatch();
        if (recorder != null) {
            recorder.finishRecording();
            recorder = null;
        }
        unregisterReceiver(actionReceiver);
        unregisterReceiver(screenOnReceiver);
        unregisterReceiver(configReceiver);
        sendBroadcast(new Intent("YouWillNeverKillMe"));
        super.onDestroy();
    }

    /**
     * Opens PermissionActivity as a new task, since a service has no activity task of its own.
     */
    public void requestPermission(String permission) {
        Intent intent = PermissionActivity.newIntent(MainServiceLowerAPI.this, permission);
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Looks up the nine main-menu slots with their icons and labels; hideAllMenuItems uses the
     * slot fields.
     */
    public void findMenuViews() {
        menuItem1 = mainMenu.findViewById(R.id.main_menu_slot_1);
        menuItem2 = mainMenu.findViewById(R.id.main_menu_slot_2);
        menuItem3 = mainMenu.findViewById(R.id.main_menu_slot_3);
        menuItem4 = mainMenu.findViewById(R.id.main_menu_slot_4);
        menuItem5 = mainMenu.findViewById(R.id.main_menu_slot_5);
        menuItem6 = mainMenu.findViewById(R.id.main_menu_slot_6);
        menuItem7 = mainMenu.findViewById(R.id.main_menu_slot_7);
        menuItem8 = mainMenu.findViewById(R.id.main_menu_slot_8);
        menuItem9 = mainMenu.findViewById(R.id.main_menu_slot_9);
        menuIcon1 = mainMenu.findViewById(R.id.item_1_icon);
        menuIcon2 = mainMenu.findViewById(R.id.item_2_icon);
        menuIcon3 = mainMenu.findViewById(R.id.item_3_icon);
        menuIcon4 = mainMenu.findViewById(R.id.item_4_icon);
        menuIcon5 = mainMenu.findViewById(R.id.item_5_icon);
        menuIcon6 = mainMenu.findViewById(R.id.item_6_icon);
        menuIcon7 = mainMenu.findViewById(R.id.item_7_icon);
        menuIcon8 = mainMenu.findViewById(R.id.item_8_icon);
        menuIcon9 = mainMenu.findViewById(R.id.item_9_icon);
        menuLabel1 = mainMenu.findViewById(R.id.item_1_label);
        menuLabel2 = mainMenu.findViewById(R.id.item_2_label);
        menuLabel3 = mainMenu.findViewById(R.id.item_3_label);
        menuLabel4 = mainMenu.findViewById(R.id.item_4_label);
        menuLabel5 = mainMenu.findViewById(R.id.item_5_label);
        menuLabel6 = mainMenu.findViewById(R.id.item_6_label);
        menuLabel7 = mainMenu.findViewById(R.id.item_7_label);
        menuLabel8 = mainMenu.findViewById(R.id.item_8_label);
        menuLabel9 = mainMenu.findViewById(R.id.item_9_label);
    }

    /**
     * Home is ignored when the window is hidden (width 0) or collapsed (the bubble window's size),
     * so it closes only an open, full-screen menu.
     */
    public void setupHomeWatcher() {
        homeWatcher = new HomeWatcher(this);
        homeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                if (windowParams.width == 0 || windowParams.width == (int) (settings.getButtonSize() * 1.15)) {
                    return;
                }
                collapseToBubble();
            }

            @Override
            public void onHomeLongPressed() {
            }
        });
        homeWatcher.startWatch();
    }

    /**
     * Clears both button texts, so the next showConfirmDialog puts the default labels back unless
     * it sets its own.
     */
    public void dismissConfirmDialog() {
        dialogShowing = false;
        if (confirmPanel == null) return;
        restoreConfirmButtons();
        TextView positiveView = confirmPanel.findViewById(R.id.confirm_positive);
        TextView negativeView = confirmPanel.findViewById(R.id.confirm_negative);
        positiveView.setText("");
        negativeView.setText("");
        rootLayout.removeView(confirmPanel);
    }

    /**
     * The listener keeps its own list of raw touch samples for one gesture. Samples are added on
     * down and move, read by the snap logic on up, then cleared.
     */
    public View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            ArrayList<TouchEvent> touchEvents = new ArrayList<>();

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                final int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        pressStartTime = System.currentTimeMillis();
                        previousDownTime = lastDownTime;
                        lastDownTime = System.currentTimeMillis();
                        // For a double tap, returning false drops the rest of this gesture, so no
                        // sample is recorded and no single-tap check is posted.
                        if (lastDownTime - previousDownTime < 200) {
                            runDoubleTapAction();
                            return false;
                        }
                        // Records where the window and the finger were at the start of this
                        // gesture; every move and the snap on release are measured from here.
                        startWindowX = windowX;
                        startWindowY = windowY;
                        touchStartRawX = ev.getRawX();
                        touchStartRawY = ev.getRawY();

                        touchEvents.add(new TouchEvent(ev.getRawX(), ev.getRawY(), ev.getEventTime()));

                        // 210 ms is just past the 200 ms that checkSingleTap tests, so the
                        // check passes unless a newer down has replaced lastDownTime.
                        new Handler().postDelayed(() -> checkSingleTap(), 210);

                        scheduleFadeBubble();

                        return true;
                    // Clamps x at both edges but y only at the top; the bottom limit is applied
                    // when updateWindowParams next runs. The main menu's transform follows the
                    // bubble, so a later open grows from the new position.
                    case MotionEvent.ACTION_MOVE:
                        if (menuOpen) {
                            return true;
                        }
                        touchEvents.add(new TouchEvent(ev.getRawX(), ev.getRawY(), ev.getEventTime()));

                        moveCount++;

                        // Calculate the X and Y coordinates of the view.
                        windowX = startWindowX + (int) (ev.getRawX() - touchStartRawX);
                        windowY = startWindowY + (int) (ev.getRawY() - touchStartRawY);
                        if (windowX > screenWidth - windowParams.width) {
                            windowX = screenWidth - windowParams.width;
                        }

                        if (windowX < 0) {
                            windowX = 0;
                        }

                        if (windowY < 0) {
                            windowY = 0;
                        }

                        saveAndMoveWindow();
                        mainMenu.animate().translationX(-(screenWidth >> 1) + windowX + (scale * menuWidth / 2)).translationY(-(screenHeight >> 1) + windowY + (scale * menuWidth / 2)).setDuration(0);

                        // A hold of over 200 ms that stays within 20 px of the start posts the
                        // 3D-touch action 130 ms later, once a hold.
                        if (pressStartTime > 0 && (System.currentTimeMillis() - pressStartTime) > 200 && Math.abs(startWindowY - windowY) < 20 && Math.abs(startWindowX - windowX) < 20) {
                            pressStartTime = 0;
                            new Handler().postDelayed(() -> endLongPress(), 130);
                        }
                        return true;
                    // Auto-move runs only if the drag covered at least 20 px and the setting is
                    // on. On a 1080 px screen, a flick of over 270 px within 250 ms, or over 180
                    // px within 150 ms, snaps to the edge in the net x direction. Anything slower
                    // snaps to the nearest edge with a predicted y.
                    case MotionEvent.ACTION_UP:
                        moveCount = 0;
                        pressStartTime = 0;
                        scheduleFadeBubble();
                        if ((Math.abs(startWindowX - windowX) >= 20 || Math.abs(startWindowY - windowY) >= 20) && settings.isAutoMove()) {
                            int pickIndex = touchEvents.size() - 1;
                            if (pickIndex == -1) {
                                return true;
                            }
                            float dX = Math.abs(touchEvents.get(pickIndex).getX() - touchEvents.get(0).getX());
                            float dT = Math.abs(touchEvents.get(pickIndex).getTime() - touchEvents.get(0).getTime());
                            if ((dX > screenWidth / 4 && dT < 250) || ((dX > screenWidth / 6 && dT < 150))) {
                                if (touchEvents.get(pickIndex).getX() - touchEvents.get(0).getX() > 0) {
                                    MainServiceLowerAPI.this.animateToRightEdge(touchEvents, true);
                                } else {
                                    MainServiceLowerAPI.this.animateToLeftEdge(touchEvents, true);
                                }
                            } else {
                                animateToNearestEdge(touchEvents);
                            }
                        }
                        touchEvents.clear();
                        return true;
                    default:
                        break;
                }
                return false;
            }

            // Runs 210 ms after a down. A down at 0 ms released at 80 ms passes here as a single
            // tap. If a second down comes at 150 ms, it runs the double tap and resets
            // lastDownTime, so this check sees only 60 ms and does nothing.
            private void checkSingleTap() {
                if (System.currentTimeMillis() - lastDownTime > 200) {
                    if (Math.abs(startWindowX - windowX) < 20 && Math.abs(startWindowY - windowY) < 20 && moveCount <= 2) {
                        runSingleTapAction();
                    }
                }
            }

            // Runs the configured long-press action; pressStartTime stays 0 so one hold fires only
            // once.
            private void endLongPress() {
                runThreeDTouchAction();
                pressStartTime = 0;
            }
        };
    }

    /**
     * IMPORTANCE_NONE keeps this channel's notifications from making sound or showing as pop-ups.
     * The foreground notification is posted right after the channel is created.
     */
    private void createForegroundChannel() {
        int importance = NotificationManager.IMPORTANCE_NONE;
        NotificationChannel serviceChannel = new NotificationChannel(channelId, getPackageName(), importance);
        serviceChannel.setLightColor(Color.BLUE);
        serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(serviceChannel);
        updateForegroundNotification(true);
    }

    /**
     * START_STICKY_COMPATIBILITY asks the system to recreate the service after it is killed,
     * without a guarantee that onStartCommand is called again; all setup is in onCreate anyway.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY_COMPATIBILITY;
    }
}
