/*
 * Keeps a draggable floating bubble and its pop-up menus on screen as an overlay window, run as a
 * JobService that also puts itself in the foreground with an ongoing notification. onCreate
 * inflates the menus, dialog, countdown panel, bubble and timer label into one RelativeLayout,
 * rootView, and adds it to the WindowManager with one shared windowParams. Touches on rootView
 * drag, fling and snap the bubble, and taps, double taps and long presses run actions from the
 * saved settings through performAction. Broadcasts under one custom action string reload settings,
 * show or hide the bubble, start screenshots and recordings, and deliver permission results. The
 * static recorder field is the shared recording state: null means idle.
 */
package com.rendavo.assistivetouchscreenrecorder.services;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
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
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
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
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.RestarterBroadcastReceiver;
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
 * A JobService that behaves like a long-lived service: after onCreate it holds the overlay window,
 * the receivers and the recording state until onDestroy. The static members isRunning and recorder
 * can be read by other classes without an instance.
 */
@SuppressLint("SpecifyJobSchedulerIdRange")
public class MainService extends JobService {
    /**
     * Channel id of the ongoing service notification; initNotificationChannel creates it on
     * Android O and later, and showForegroundNotification posts on it.
     */
    final String channelId = "1";
    /**
     * Set true at the end of the notification step of onCreate and false in onDestroy.
     */
    public static boolean isRunning = false;
    /**
     * Shared recording state. handleScreenRecord starts a new recording when this is null and
     * stops the current one otherwise, the per-second timers stop once it is null, and the
     * test-recording path uses the same field with discarded output.
     */
    public static ScreenRecoredMediaRecorder recorder;
    float ratioX = 1, ratioY = 1;
    /**
     * Flags for the bubble-sized window. NOT_FOCUSABLE keeps key input with the app underneath,
     * and NOT_TOUCH_MODAL lets touches outside the small window reach other apps.
     */
    int windowFlags = (WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    /**
     * Same as windowFlags but without NOT_FOCUSABLE, so while the menu fills the screen the window
     * can take key events and rootView's dispatchKeyEvent can close the menu on Back.
     */
    int fullscreenFlags = (WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    /**
     * One listener shared by all normal menu slots; onItemClick finds the action from the clicked
     * view's id, so one instance serves every slot.
     */
    public View.OnClickListener itemClickListener = v -> onItemClick(v);
    /**
     * Stored by onStartJob so the ACTION_STOP_JOB_SEVICE broadcast can later end this job with
     * jobFinished.
     */
    JobParameters jobParams;
    /*
     * Notification Channel id for video
     * */
    String videoChannelId = "ASSISTIVE_TOUCH_VIDEO";
    /**
     * Set by showVolume on every volume press; hideVolumeViewDelayed hides the volume bar only
     * after 800 ms with no further press.
     */
    long lastVolumeChangeTime = 0;
    BroadcastReceiver actionReceiver;
    BroadcastReceiver screenOnReceiver;
    BroadcastReceiver configReceiver;
    RelativeLayout rootView;
    /**
     * The slot view that the volume bar temporarily replaces; showVolume hides it and
     * showVolumeHint shows it again.
     */
    View volumeHintView = null;
    VolumeView volumeView = null;
    /**
     * Slot that opened the device menu; the device slots fly out of and back into this view's
     * position.
     */
    View deviceAnchorView = null;
    /**
     * Last view passed to updateDndState, kept so a later call with null can still refresh the
     * do-not-disturb icon and label.
     */
    View dndSlotView;
    View favoriteAnchorView = null;
    /**
     * Added to rootView only while the recording countdown is showing.
     */
    View countdownView;
    /**
     * Added to rootView only while a dialog is showing; hideDialog removes it and clears its
     * button texts.
     */
    View dialogView;
    TextView slotLabel1;
    TextView slotLabel2;
    TextView slotLabel3;
    TextView slotLabel4;
    TextView slotLabel5;
    TextView slotLabel6;
    TextView slotLabel7;
    TextView slotLabel8;
    TextView slotLabel9;
    TextView recordingTimeLabel;
    private WindowManager windowManager;
    View mainMenuView;
    View deviceMenuView;
    ImageView slotIcon1;
    ImageView slotIcon2;
    ImageView slotIcon3;
    ImageView slotIcon4;
    ImageView slotIcon5;
    ImageView slotIcon6;
    ImageView slotIcon7;
    ImageView slotIcon8;
    ImageView slotIcon9;
    View favoriteMenuView;
    ConstraintLayout mainSlotLayout1;
    ConstraintLayout mainSlotLayout2;
    ConstraintLayout mainSlotLayout3;
    ConstraintLayout mainSlotLayout4;
    ConstraintLayout mainSlotLayout5;
    ConstraintLayout mainSlotLayout6;
    ConstraintLayout mainSlotLayout7;
    ConstraintLayout mainSlotLayout8;
    ConstraintLayout mainSlotLayout9;
    CircleImageView bubbleIcon;
    ConstraintLayout bubbleLayout;
    /**
     * Display size in pixels from updateScreenSize, used to clamp the bubble and to place the
     * menus.
     */
    int screenWidth, screenHeight;
    /**
     * Screen width minus 40 dp, set in initBubbleScale; together with scale it shrinks a closed
     * menu onto the bubble.
     */
    int menuWidth;
    RelativeLayout.LayoutParams contentLayoutParams;
    /**
     * Set true once rootView has been added to or updated in the window manager.
     */
    boolean isViewsReady = false;
    Utils utils;
    ConstraintLayout screenRecorderLayout;
    AppsManager appsManager;
    /**
     * Counts menu opens in this service instance; the rating prompt on a first run appears on the
     * second open.
     */
    int assistMenuOpenCount = 0;
    private boolean isDialogShown = false;
    private MediaProjectionManager projectionManager;
    /**
     * Window position at ACTION_DOWN; during a drag the new position is this plus how far the raw
     * pointer has moved since the down event.
     */
    private int touchStartX;
    private int touchStartY;
    /**
     * Raw screen position of the pointer at ACTION_DOWN, the other half of the drag offset.
     */
    private float touchRawX;
    private float touchRawY;
    /**
     * The one LayoutParams object for rootView. Width 0 means the bubble is hidden, MATCH_PARENT
     * means a menu is open, and any other size is the bubble window.
     */
    WindowManager.LayoutParams windowParams;
    SettingsData settings;
    /**
     * One-shot action run when the PERMISSON_GRANTED broadcast arrives, then cleared so it never
     * runs twice.
     */
    OnPermissionGranted permissionCallback;
    /**
     * Top-left of the bubble window in screen pixels; updateWindowPosition saves it and copies it
     * into windowParams.
     */
    int posX = 0;
    int posY = 0;
    /**
     * Inset of the bubble inside its window, 8 percent of the button size, set in
     * updateBubbleAppearance.
     */
    int bubbleMargin = 0;
    boolean flashOn = false;
    /**
     * Time of the latest ACTION_DOWN; the one before it is kept in previousTouchTime for
     * double-tap detection.
     */
    long lastTouchTime = 0;
    long previousTouchTime = 0;
    /**
     * Nonzero from ACTION_DOWN until the finger lifts or a long press fires; while nonzero the
     * bubble does not fade to idle opacity.
     */
    long pendingClickTime = 0;
    /**
     * Number of ACTION_MOVE events in the current gesture; checkSingleTap rejects the tap after
     * more than two.
     */
    int moveCount = 0;
    /**
     * True from showAssistMenu until showBubble; while true every touch on rootView only closes
     * the menu.
     */
    boolean isMenuOpen = false;
    /**
     * Bubble size divided by menuWidth; a closed menu is scaled down by this so its opening
     * animation grows from the bubble.
     */
    float scale = 1.0f;
    /**
     * Side length of the open main menu in portrait, screen width minus 80 dp, set in
     * showAssistMenu.
     */
    int menuSize = 0;
    /**
     * Top of a vertically centred menu, (screenHeight - menuSize) / 2, used to turn an absolute
     * menu top into a translation.
     */
    int menuOffsetY = 0;
    /**
     * Vertical translation of the open menus; showCountdownView reuses it so the countdown panel
     * lines up with the menu.
     */
    int menuTranslateY = 0;
    Handler handler = new Handler();
    /**
     * Milliseconds of inactivity after which the bubble drops to its idle opacity.
     */
    int fadeDelay = 500;
    /**
     * Seconds counted by the recording timer, shown in recordingTimeLabel.
     */
    int recordSeconds = 0;
    /**
     * Ticks of the test-recording check, one per second; the test ends at 60.
     */
    int recordCheckCount = 0;
    /**
     * How many times the test file size has changed between ticks, used to spot a file that grows
     * but stays tiny.
     */
    int sizeChangeCount = 0;
    /**
     * Test file size at the previous tick; 0 before the first tick, so the first tick never counts
     * as a change.
     */
    long lastFileSize = 0;
    Handler uiHandler = new Handler();
    /**
     * Guards the countdown: each tick and the final start check it, so dismissing the panel stops
     * the chain.
     */
    boolean isCountdownShowing = false;

    /**
     * Flash needs the CAMERA permission; without it the menu closes, PermissionActivity opens, and
     * the toggle waits in permissionCallback for the PERMISSON_GRANTED broadcast.
     */
    private void handleFlashLightClick() {
        if (!Utils.hasPermission(this, Manifest.permission.CAMERA)) {
            collapseMenu();
            startPermissionActivity(Manifest.permission.CAMERA);
            permissionCallback = new OnPermissionGranted() {
                @Override
                public void onPermissionGranted() {
                    toggleFlash();
                }
            };
        } else {
            toggleFlash();
        }
    }

    /**
     * Positive button of the control-center dialog: opens the store page, then removes the dialog
     * and closes the menu.
     */
    private void onDialogPositive(View v) {
        utils.openControlCenterStore();
        hideDialog();
        collapseMenu();
    }

    /**
     * Adds dialogView over the whole overlay and wires its buttons; hideNegativeBtn widens the yes
     * button and hides no. Empty title or content leaves the texts already in the layout.
     */
    private void showDialogView(String title, String content, View.OnClickListener positiveClickListener, View.OnClickListener negativeClickListener, boolean hideNegativeBtn) {
        if (hideNegativeBtn) {
            expandDialogButton();
        } else {
            shrinkDialogButton();
        }
        isDialogShown = true;
        // addView throws when dialogView still has a parent, so it is removed first and added
        // again.
        try {
            rootView.addView(dialogView);
        } catch (Exception e) {
            rootView.removeView(dialogView);
            rootView.addView(dialogView);
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dialogView.getLayoutParams();
        contentLayoutParams = params;
        // The dialog fills rootView, so a touch anywhere around its content reaches onDialogTouch
        // and closes it.
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        dialogView.setLayoutParams(params);

        TextView titleLabel = dialogView.findViewById(R.id.title);
        TextView descLabel = dialogView.findViewById(R.id.description);
        TextView btnYes = dialogView.findViewById(R.id.btn_yes);
        TextView btnNo = dialogView.findViewById(R.id.btn_no);
        RelativeLayout closeBtn = dialogView.findViewById(R.id.btn_close_alert);

        if (title != null && !title.equals("")) {
            titleLabel.setText(title);
        }
        if (content != null && !content.equals("")) {
            descLabel.setText(content);
        }

        btnYes.setOnClickListener(positiveClickListener);
        btnNo.setOnClickListener(negativeClickListener);

        // hideDialog clears both button texts to empty, so each show falls back to yes and no
        // unless showDialogWithButtons sets other titles afterwards.
        if (TextUtils.isEmpty(btnYes.getText().toString()))
            btnYes.setText(R.string.yes);
        if (TextUtils.isEmpty(btnNo.getText().toString()))
            btnNo.setText(R.string.no);

        dialogView.setOnTouchListener((v1, event1) -> onDialogTouch(v1, event1));
        // The close button's listener returns true, so touches on it are consumed and do not reach
        // the dialog's own touch listener.
        closeBtn.setOnTouchListener(MainService::consumeTouch);
    }

    /**
     * launchQrCodeApp returns false when no scanner app could be opened; the dialog then offers
     * the store, otherwise the menu just closes.
     */
    private void onQrCodeClick() {
        // check if qrcode app installed
        if (!utils.launchQrCodeApp()) {
            showDialogWithButtons(getString(R.string.oop), getString(R.string.dialog_qr_code_app_not_found),
                    getString(R.string.go_to_store), getString(R.string.no),
                    v -> onDialogAccept(v),
                    v -> onDialogDismiss(v));
        } else {
            collapseMenu();
        }
    }

    private void onDialogNegative(View v) {
        hideDialog();
    }

    /**
     * Shows the dialog with both buttons, then replaces the default yes and no texts with the
     * given titles when they are non-empty.
     */
    private void showDialogWithButtons(String title, String content, String positiveTitle, String negativeTitle, View.OnClickListener positiveItemClick, View.OnClickListener negativeItemClick) {
        isDialogShown = true;
        showDialogView(title, content, positiveItemClick, negativeItemClick, false);
        TextView yesBtn = dialogView.findViewById(R.id.btn_yes);
        TextView noLabel = dialogView.findViewById(R.id.btn_no);

        if (positiveTitle != null && !positiveTitle.equals("")) {
            yesBtn.setText(positiveTitle);
        }
        if (negativeTitle != null && !negativeTitle.equals("")) {
            noLabel.setText(negativeTitle);
        }
    }


    /**
     * Toggles recording through the static recorder. When idle, a pending encoder test runs
     * VideoTestActivity first; otherwise the countdown starts. When recording, the file is
     * finished, its path shows for 5 seconds, a done notification is posted and the file is handed
     * to the media scanner.
     */
    private void handleScreenRecord() {
        if (recorder == null) {
            if (VideoEncoder.load().isTestPending()) {
                collapseMenu();
                startActivity(VideoTestActivity.createIntent(this));
            } else {
                recordingTimeLabel.setVisibility(View.GONE);
                showCountdownView();
            }
        } else {
            // The path and the scan both read recorder after finishRecording, so recorder is
            // cleared only at the end of this branch.
            recorder.finishRecording();
            recordingTimeLabel.setVisibility(View.VISIBLE);
            recordingTimeLabel.setText(getString(R.string.video_creating) + "\n" + recorder.getRecordingPath());
            showRecordingNotification(null);
            Utils.setNewScreenRecordingVideo();
            // hide left time after 5 seconds
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recordingTimeLabel.setVisibility(View.GONE);
                }
            }, 5000);
            // scan the video so it shows up in the gallery
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(recorder.getTempPath())));
            sendBroadcast(intent);
            MediaScannerConnection.scanFile(this, new String[]{recorder.getTempPath()}, null, (s, uri) -> onScanCompleted(s, uri));
            recorder = null;
        }
    }

    /**
     * Update callback of animateToPosition, which animates two named values "x" and "y" together.
     * Moving the window and re-aiming the shrunken menus on each frame keeps the closed menu
     * centred on the bubble.
     */
    private void onPositionAnimUpdate(ValueAnimator animation) {
        posX = (int) animation.getAnimatedValue("x");
        posY = (int) animation.getAnimatedValue("y");

        updateWindowPosition();

        // Moves the centre of a full-screen menu onto the bubble centre. Example: screen 1080
        // wide, menuWidth 960, button 144, so scale 0.15 and scale*menuWidth/2 = 72; at posX 0 the
        // translation is 0 - 540 + 72 = -468, putting the centre at 72, half the button width.
        mainMenuView.animate().translationX(posX - (screenWidth >> 1) + scale * menuWidth / 2.0f).translationY(posY - (screenHeight >> 1) + scale * menuWidth / 2.0f).setDuration(0);
        deviceMenuView.animate().translationX(posX - (screenWidth >> 1) + scale * menuWidth / 2.0f).translationY(posY - (screenHeight >> 1) + scale * menuWidth / 2.0f).setDuration(0);
        favoriteMenuView.animate().translationX(posX - (screenWidth >> 1) + scale * menuWidth / 2.0f).translationY(posY - (screenHeight >> 1) + scale * menuWidth / 2.0f).setDuration(0);
    }

    /**
     * Shows the 3-2-1 countdown over the overlay unless it is already showing, with the menu
     * background colour and the current sound setting. Any touch on the panel or the close button
     * cancels; at the end the recording screen opens.
     */
    private void showCountdownView() {
        if (isCountdownShowing) return;
        isCountdownShowing = true;
        try {
            rootView.addView(countdownView);
        } catch (Exception e) {
            rootView.removeView(countdownView);
            rootView.addView(countdownView);
        }

        countdownView.animate().translationY(menuTranslateY).setDuration(0).start();
        // Builds an ARGB int from a hex alpha prefix plus a hex colour string, e.g. opacity 204
        // gives "cc" and colour "000000" gives 0xcc000000. It is parsed as a long because an alpha
        // of 0x80 or more overflows Integer.parseInt.
        int color = (int) Long.parseLong(Integer.toHexString(settings.getBackground().getBackgroundOpacity()) + settings.getBackground().getBackgroundColor(), 16);
        Drawable drawable = Utils.createRoundedSelectorDrawable(color, Utils.dpToPx(this, 26));
        countdownView.findViewById(R.id.background_layout).setBackground(drawable);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) countdownView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        countdownView.setLayoutParams(params);

        TextView countdownLabel = countdownView.findViewById(R.id.count_down_text);
        TextView audioText = countdownView.findViewById(R.id.audio_state);
        ImageView audioToggle = countdownView.findViewById(R.id.audio_toggle);
        // Shows the saved sound setting; onAudioToggleClick flips and saves it.
        audioToggle.setSelected(SettingsData.loadSettings(this).getVideoSettings().isEnableSound());
        audioText.setText(audioToggle.isSelected() ? R.string.audio_on : R.string.audio_off);

        // Ticks are chained: "3" now, tickCountdownTwo after 1 s, tickCountdownOne after 2 s,
        // startRecordingAfterCountdown after 3 s, each stopping if isCountdownShowing is false.
        Handler countdownHandler = new Handler();
        countdownLabel.setText("3");
        countdownHandler.postDelayed(() -> tickCountdownTwo(countdownLabel, countdownHandler), 1000);

        // Closing clears recorder and projectionManager, so the next start gets a new projection.
        countdownView.findViewById(R.id.close_btn).setOnClickListener(v -> resetRecordingState(v));
        countdownView.findViewById(R.id.audio_layout).setOnClickListener(v -> onAudioToggleClick(audioToggle, audioText, v));
        countdownView.setOnTouchListener((v, event) -> onCountdownTouch(v, event));
    }

    /**
     * Creates the channel for finished-recording notifications. It is called before every such
     * notification and always uses the same id, videoChannelId.
     */
    private void createVideoChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.assistivetouch_screenrecorder);
            String description = getString(R.string.record_screen_notification_des);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(videoChannelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void showVolumeHint() {
        volumeHintView.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the control-center app when it is installed; otherwise a dialog offers the store page.
     */
    private void onControlCenterClick() {
        if (utils.isControlCenterInstalled()) {
            utils.openControlCenter();
            collapseMenu();
        } else {
            showDialogWithButtons(getString(R.string.control_center), getString(R.string.dialog_control_center_app_not_found),
                    getString(R.string.go_to_store), getString(R.string.no),
                    v -> onDialogPositive(v),
                    v -> onDialogNegative(v));
        }
    }

    /**
     * Lowers the volume one step unless it is already at 0; showVolume always gets current - 1,
     * even when nothing changed.
     */
    private void decreaseVolume() {
        int current = utils.getCurrentVolume();
        if (current > 0) {
            utils.setVolume(current - 1);
        }
        showVolume(current - 1);
    }

    /**
     * Hides the bar only when 800 ms have passed since the latest change. Example: presses at 0
     * and 500 ms post checks at 900 and 1400; the first sees 400 ms and keeps the bar, the second
     * sees 900 ms and hides it.
     */
    private void hideVolumeViewDelayed() {
        if (System.currentTimeMillis() - lastVolumeChangeTime > 800) {
            volumeView.setVisibility(View.GONE);

            // The hint view comes back on the next frame, after the bar has been hidden.
            volumeView.post(() -> showVolumeHint());
        }
    }

    /**
     * Remembers the anchor slot, snaps all device slots onto it at zero alpha, and then shows the
     * device menu. The post on the last slot runs after layout, so animateDeviceMenuIn slides the
     * slots out from the anchor to their grid positions.
     */
    private void showDeviceMenu(View sender) {
        deviceAnchorView = sender;
        animateDeviceSlots(0);
        mainMenuView.setVisibility(View.GONE);
        favoriteMenuView.setVisibility(View.GONE);
        deviceMenuView.setVisibility(View.VISIBLE);
        View lastDeviceSlot = deviceMenuView.findViewById(R.id.device_menu_slot_9);
        lastDeviceSlot.post(this::animateDeviceMenuIn);
    }

    /**
     * All app-internal commands arrive as this one action with the command name in the ".ACTION"
     * extra, handled by createActionReceiver.
     */
    private void registerActionReceiver() {
        actionReceiver = createActionReceiver();
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        Utils.registerReceiverCompat(this, actionReceiver, actionFilter);
    }

    /**
     * Same fly-out as showDeviceMenu but for favourite apps. The deferred start is posted on a
     * device menu slot's queue, which only serves to run it after the current layout pass.
     */
    private void showFavoriteMenu(View sender) {
        favoriteAnchorView = sender;
        animateFavoriteSlots(0);
        mainMenuView.setVisibility(View.GONE);
        deviceMenuView.setVisibility(View.GONE);
        favoriteMenuView.setVisibility(View.VISIBLE);
        // play animation
        View lastSlotView = deviceMenuView.findViewById(R.id.device_menu_slot_9);
        lastSlotView.post(this::animateFavoriteMenuIn);
    }

    /**
     * Clears the flag first so pending countdown ticks stop, then removes the panel; the remove is
     * wrapped because the panel may already be detached.
     */
    private void dismissCountdownView() {
        isCountdownShowing = false;
        rootView.setVisibility(View.VISIBLE);
        try {
            rootView.removeView(countdownView);
        } catch (Exception ignored) {

        }
    }

    /**
     * Configuration changes such as rotation go to createConfigReceiver, which rebuilds the views
     * for the new screen size.
     */
    private void registerConfigReceiver() {
        configReceiver = createConfigReceiver();
        IntentFilter btnFilter = new IntentFilter();
        btnFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        Utils.registerReceiverCompat(this, configReceiver, btnFilter);

    }

    /**
     * Reverses hideBubble: makes rootView visible, lets collapseMenu restore the bubble-sized
     * window params, and switches the notification action back to Hide.
     */
    private void showRootView() {
        rootView.setVisibility(View.VISIBLE);
        collapseMenu();
        showForegroundNotification(true);
    }

    /**
     * Finds the action name for a clicked slot id, searching main menu items first and then device
     * items; the first item with a matching ctid decides. It returns null for an unknown id or an
     * item without an action, and onItemClick then ignores the click.
     */
    private String getActionNameById(int id) {
        for (int i = 0; i < settings.getItemStructures().size(); i++) {
            ItemStructure item = settings.getItemStructures().get(i);
            if (item.getCtid() == id) {
                if (item.getItemAction() != null) {
                    return item.getItemAction().getAction();
                } else {
                    return null;
                }
            }
        }
        for (int i = 0; i < settings.getDeviceItemStructures().size(); i++) {
            ItemStructure item = settings.getDeviceItemStructures().get(i);
            if (item.getCtid() == id) {
                if (item.getItemAction() != null) {
                    return item.getItemAction().getAction();
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * When the screen turns on, an open menu closes so the user finds only the bubble.
     */
    private void registerScreenOnReceiver() {
        screenOnReceiver = createScreenOnReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        Utils.registerReceiverCompat(this, screenOnReceiver, filter);
    }

    /**
     * Posts the finished-recording notification, which opens MainActivity with the video-list flag
     * as an extra. It always uses id 113, so a newer notice replaces an older one.
     */
    private void showRecordingNotification(String message) {
        createVideoChannel();
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra(ListVideoActivity.class.getSimpleName(), true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        int flags = Utils.withMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT);
        // The current time cast to int is the request code, so successive notifications get
        // distinct PendingIntents and do not overwrite each other's intent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent((int) new Date().getTime(), flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, videoChannelId)
                .setSmallIcon(R.drawable.ic_recording)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.video_screen_record_done_title))
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT);

        NotificationManagerCompat.from(this)
                .notify(113, builder.build());
    }


    /**
     * Dispatches the app's internal commands by the string in the ".ACTION" extra; a missing extra
     * is ignored. Most cases reload SettingsData first so the views show what was saved.
     */
    private BroadcastReceiver createActionReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra(".ACTION");
                if (action == null) return;
                switch (action) {
                    case "ACTION_SWIPE_DOWN":
                        collapseMenu();
                        break;
                    case "SAVED_DATA":
                        settings = SettingsData.loadSettings(MainService.this);
                        break;
                    case "SHOW_OR_HIDE":
                        // A width above 0 means the bubble is visible, because hideBubble sets it
                        // to 0; MATCH_PARENT is negative and so is also treated as hidden.
                        if (windowParams.width > 0) {
                            hideBubble();
                        } else {
                            showRootView();
                        }
                        break;

                    // Float-button settings changed: reapply icon, size and window params from the
                    // saved position; the window update is posted so it sees the new bubble
                    // layout.
                    case "FLOAT_BUTTON":
                        settings = SettingsData.loadSettings(MainService.this);
                        updateBubbleAppearance();
                        updateBubbleSize();
                        updateLayoutParams();
                        rootView.post(() -> {
                            windowManager.updateViewLayout(rootView, windowParams);
                        });
                        break;

                    case "BACKGROUND":
                        settings = SettingsData.loadSettings(MainService.this);
                        updateMenuBackground();
                        break;

                    case "FAVORITE":
                        settings = SettingsData.loadSettings(MainService.this);
                        populateFavoriteMenu();
                        break;
                    case "BUTTON":
                        settings = SettingsData.loadSettings(MainService.this);
                        populateMainMenu();
                        break;
                    // Carries the path of a captured screenshot; an empty path does nothing,
                    // otherwise the path goes into a static field of ScreenShotService and that
                    // service starts.
                    case "STOP_SCREEN_SHOT": {
                        String screenShotPath = intent.getStringExtra("SCREEN_SHOT_PATH");
                        Log.e("MainService", "onReceive: " + screenShotPath);
                        if (TextUtils.isEmpty(screenShotPath)) break;

                        ScreenShotService.screenshotPath = "" + screenShotPath;
                        Intent openShotScreen = new Intent(MainService.this, ScreenShotService.class);
                        startService(openShotScreen);
                        break;
                    }
                    // Screen-capture consent result: the broadcast intent itself is passed as
                    // result data to getMediaProjection together with RESULT_CODE. Capture starts
                    // 500 ms after the vibration.
                    case "START_SCREEN_SHOT": {
                        Intent openShotScreen = new Intent(MainService.this, ScreenShotService.class);
                        stopService(openShotScreen);
                        ScreenshotUtils screenshot = new ScreenshotUtils(MainService.this);
                        int resultCode = intent.getIntExtra("RESULT_CODE", 0);
                        // Obtain a MediaProjection object that can be used to capture the screen content
                        if (projectionManager == null) {
                            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        }
                        screenshot.setMediaProjection(projectionManager.getMediaProjection(resultCode, intent));
                        screenshot.setWindowManager(windowManager);
                        screenshot.setHandler(new Handler());
                        utils.vibrate();
                        new Handler().postDelayed(() -> {
                            screenshot.startCapture();
                        }, 500);
                        break;
                    }

                    // Starts a real recording with the current display rotation and the consent
                    // result carried in this intent, then runs a one-second timer that updates the
                    // elapsed time.
                    case "START_RECORD_SCREEN": {
                        int currentRotation = windowManager.getDefaultDisplay().getRotation();
                        recorder = new ScreenRecoredMediaRecorder(MainService.this, currentRotation);

                        int resultCode = intent.getIntExtra("RESULT_CODE", 0);
                        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        recorder.setWindowManager(windowManager);
                        recorder.setMediaProjection(projectionManager.getMediaProjection(resultCode, intent));
                        recorder.start();

                        recordSeconds = 0;
                        // The time label is shown only when the menu is open, i.e. the window is
                        // full screen.
                        if (windowParams.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                            recordingTimeLabel.setVisibility(View.VISIBLE);
                        }
                        // Ticks once per second while recorder is non-null, updating the elapsed
                        // time and setting the recorder slot's text to the stop label. When
                        // recorder becomes null it restores that slot's title and stops reposting
                        // itself.
                        Runnable timerRunnable = new Runnable() {
                            @Override
                            public void run() {
                                recordSeconds++;
                                if (recorder != null) {
                                    recordingTimeLabel.setText(String.format(getString(R.string.screen_record_notification), Utils.formatMinutesSeconds(recordSeconds)));
                                    handler.postDelayed(this, 1000);
                                    // update label demonstration
                                    if (screenRecorderLayout != null) {
                                        for (int i = 0; i < screenRecorderLayout.getChildCount(); i++) {
                                            View child = screenRecorderLayout.getChildAt(i);
                                            if (child instanceof TextView) {
                                                ((TextView) child).setText(R.string.stop_record_screen);
                                            }
                                        }
                                    }
                                } else { // recorder == null -> has finished recording video
                                    // update label demonstration
                                    if (screenRecorderLayout != null) {
                                        for (int i = 0; i < screenRecorderLayout.getChildCount(); i++) {
                                            View child = screenRecorderLayout.getChildAt(i);
                                            if (child instanceof TextView) {
                                                ((TextView) child).setText(Utils.getActionTitleForKey(MainService.this, "SCREEN_RECORDER"));
                                            }
                                        }
                                    }
                                }
                            }
                        };
                        uiHandler.postDelayed(timerRunnable, 1000);
                        break;
                    }

                    // Encoder test: records with output discarded and watches whether the temp
                    // file grows. If no projection can be obtained, the test is marked done, saved
                    // and reported as stopped.
                    case "TESTVIDEO_ANDROID14_ACTION": {
                        int currentRotation = windowManager.getDefaultDisplay().getRotation();
                        recorder = new ScreenRecoredMediaRecorder(MainService.this, currentRotation);
                        recorder.setDiscardOutput(true);
                        int resultCode = intent.getIntExtra("RESULT_CODE", 0);
                        // Obtain a MediaProjection object that can be used to capture the screen content
                        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        recorder.setWindowManager(windowManager);
                        try {
                            recorder.setMediaProjection(projectionManager.getMediaProjection(resultCode, intent));
                        } catch (Exception e) {
                            VideoEncoder videoEncoder = VideoEncoder.load();
                            videoEncoder.setTestPending(false);
                            videoEncoder.save();
                            resetTestRecording();
                            break;
                        }
                        recorder.start();

                        // check the test recording once per second
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The service stopped meanwhile and finished the recording.
                                if (recorder == null) return;
                                // One check per second for up to 59 ticks. Example: a file growing
                                // 20 KB per second has 5 counted changes and 120 KB at tick 6, so
                                // the over-100-KB rule keeps the current encoder.
                                if (++recordCheckCount < 60) {
                                    sendTestRecordingUpdate();

                                    File videoF = new File(recorder.getTempPath());
                                    if (videoF.exists()) {
                                        // Counts growth between ticks; lastFileSize is 0 before
                                        // the first tick, so tick 1 never counts.
                                        if (lastFileSize != 0 && lastFileSize != videoF.length()) {
                                            sizeChangeCount++;
                                        }
                                        // More than five growth steps while still under 50 KB
                                        // means a stalled encoder, so the WebM profile is chosen.
                                        if (sizeChangeCount > 5 && videoF.length() / 1024 < 50) {
                                            VideoEncoder videoEncoder = VideoEncoder.load();
                                            videoEncoder.setTestPending(false);
                                            videoEncoder.applyWebmProfile();
                                            stopTestRecording();
                                            return;
                                        }
                                        lastFileSize = videoF.length();
                                        // Over 100 KB means the current encoder works; the test is
                                        // cleared and saved with the current profile.
                                        if (videoF.length() / 1024 > 100) {
                                            VideoEncoder videoEncoder = VideoEncoder.load();
                                            videoEncoder.setTestPending(false);
                                            videoEncoder.save();
                                            stopTestRecording();
                                            return;
                                        }
                                        // Under 1 KB within the first four ticks also switches to
                                        // the WebM profile.
                                        if (recordCheckCount < 5 && videoF.length() / 1024 < 1) {
                                            VideoEncoder videoEncoder = VideoEncoder.load();
                                            videoEncoder.setTestPending(false);
                                            videoEncoder.applyWebmProfile();
                                            stopTestRecording();
                                            return;
                                        }
                                        // After 30 ticks still under 50 KB also switches to WebM.
                                        if (recordCheckCount > 30 && videoF.length() / 1024 < 50) {
                                            VideoEncoder videoEncoder = VideoEncoder.load();
                                            videoEncoder.setTestPending(false);
                                            videoEncoder.applyWebmProfile();
                                            stopTestRecording();
                                            return;
                                        }
                                    }
                                    handler.postDelayed(this, 1000);
                                    return;
                                }

                                // Reached at tick 60 when no rule decided: WebM is applied and
                                // saved.
                                VideoEncoder videoEncoder = VideoEncoder.load();
                                videoEncoder.setTestPending(false);
                                videoEncoder.applyWebmProfile();
                                videoEncoder.save();

                                stopTestRecording();
                            }
                        }, 1000);

                        break;
                    }

                    case "SETTING":
                        startActivity(new Intent(MainService.this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    // Runs the stored permission callback at most once, then clears it.
                    case "PERMISSON_GRANTED":
                        if (permissionCallback != null) {
                            permissionCallback.onPermissionGranted();
                            permissionCallback = null;
                        }
                        break;
                    case "ACTION_STOP_JOB_SEVICE":
                        if (jobParams != null) {
                            jobFinished(jobParams, false);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Drop after a slow drag: x snaps to the left or right edge, whichever is nearer to the bubble
     * centre, and y moves to a point extrapolated from the drag speed. Example: screen 1080,
     * window 165 wide at x 400, centre 482 < 540, so it goes to x 0.
     */
    private void animateSnapToEdge(ArrayList mEvents) {
        int targetY = calculateFlingTarget(mEvents);
        // calculateFlingTarget works in raw screen coordinates; adding touchStartY - touchRawY
        // turns that into window coordinates.
        targetY = (int) (touchStartY + (targetY - touchRawY));
        ValueAnimator animatorX;
        if (posX + windowParams.width / 2 > screenWidth / 2) {
            animatorX = ValueAnimator.ofInt(windowParams.x, screenWidth - windowParams.width);
        } else {
            animatorX = ValueAnimator.ofInt(windowParams.x, 0);
        }
        animatorX.setInterpolator(new AccelerateInterpolator(2.0f));
        animatorX.setDuration(100);
        animatorX.addUpdateListener(animation -> onAnimateX(animation));

        // Only onAnimateX moves the window; onAnimateY just stores posY and re-aims the menus.
        // Both run 100 ms, so each x frame places the window with the latest posY.
        final ValueAnimator animatorTop = ValueAnimator.ofInt(windowParams.y, targetY);
        animatorTop.setInterpolator(new DecelerateInterpolator());
        animatorTop.setDuration(100);
        animatorTop.addUpdateListener(animation -> onAnimateY(animation));
        animatorX.start();
        animatorTop.start();
    }

    /**
     * Animates the window from its current position to targetPosition[0], targetPosition[1],
     * driving "x" and "y" together through onPositionAnimUpdate.
     */
    private void animateToPosition(final int[] targetPosition, int duration) {
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("x", windowParams.x, targetPosition[0]),
                PropertyValuesHolder.ofInt("y", windowParams.y, targetPosition[1])
        );
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> onPositionAnimUpdate(animation));
        animator.start();
    }

    /**
     * If the bubble is hidden when the configuration changes, a preference records that;
     * restoreHiddenState reads it 200 ms after onCreate. On Android M and later the views are
     * rebuilt for the new size; before that the service stops itself.
     */
    private BroadcastReceiver createConfigReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (windowParams.width == 0) {
                    SharePreferentUtils.putPreference("HIDE_AFTER_CONFIGURATION_CHANGE", true);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    rebuildViews();
                } else {
                    MainService.this.stopSelf();
                }
            }
        };
    }

    /**
     * Creates the service channel with IMPORTANCE_NONE and an empty-shell blue light, then posts
     * the foreground notification with the Hide action.
     */
    private void initNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(channelId, this.getPackageName(), NotificationManager.IMPORTANCE_NONE);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        showForegroundNotification(true);
    }

    /**
     * Closes any open menu when the screen turns on, unless the bubble is hidden.
     */
    private BroadcastReceiver createScreenOnReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (windowParams.width == 0) {
                    return;
                }
                collapseMenu();
            }
        };
    }

    /**
     * Ends a test recording: finishes and deletes the temp file, sends STOP_TEST with the tick
     * count, hides the time label and clears recorder so the test check stops.
     */
    private void stopTestRecording() {
        recorder.finishRecording();
        File videoTestRecordingCapture = new File(recorder.getTempPath());
        if (videoTestRecordingCapture.exists()) {
            videoTestRecordingCapture.delete();
        }
        Intent progressIntent = new Intent("TESTVIDEO_ANDROID14_UPDATE_PROGRESS");
        progressIntent.putExtra("STOP_TEST", true);
        progressIntent.putExtra("TIME_RECORD", recordCheckCount);
        LocalBroadcastManager.getInstance(MainService.this).sendBroadcast(progressIntent);
        recordingTimeLabel.setVisibility(View.GONE);
        recorder = null;
    }

    /**
     * Fast fling to the left: continues the line from an earlier touch point through the current
     * window position until it meets x = 0. Example: window at (300, 800), earlier point mapped to
     * (600, 900); proportion = |300 / (300 - 600)| = 1, so targetY = 800 - 100 = 700.
     */
    private void flingToLeftEdge(ArrayList mEvents, boolean isFast) {
        int duration = 100;
        int fromIndex;
        float yi, xi;
        if (isFast) {
            fromIndex = 0;
        } else {
            // A slow fling uses the second-to-last event for the direction and a fast one uses the
            // first; the slow path needs at least two events.
            fromIndex = mEvents.size() - 2;
        }
        yi = touchStartY + (int) (((TouchEvent) mEvents.get(fromIndex)).getY() - touchRawY);
        xi = touchStartX + (int) (((TouchEvent) mEvents.get(fromIndex)).getX() - touchRawX);

        // windowParams.x is an int but xi is a float, so this is float division, not integer
        // division.
        float proportion = Math.abs(windowParams.x / (windowParams.x - xi));
        int targetY = (int) (windowParams.y + (windowParams.y - yi) * proportion);
        // targetY is clamped to [0, screenHeight - window height] so the bubble stays fully on
        // screen.
        if (targetY > screenHeight - windowParams.height) {
            targetY = screenHeight - windowParams.height;
        }

        int targetX = 0;
        if (targetY < 0) targetY = 0;
        int[] animatingPosition = new int[]{targetX, targetY};
        animateToPosition(animatingPosition, duration);
    }

    /**
     * Reports a stopped test after a projection failure and resets the counters; TIME_RECORD here
     * is recordSeconds, not the tick count.
     */
    private void resetTestRecording() {
        Intent progressIntent = new Intent("TESTVIDEO_ANDROID14_UPDATE_PROGRESS");
        progressIntent.putExtra("STOP_TEST", true);
        progressIntent.putExtra("TIME_RECORD", recordSeconds);
        LocalBroadcastManager.getInstance(MainService.this).sendBroadcast(progressIntent);
        recordSeconds = 0;
        recordCheckCount = 0;
        recorder = null;
    }

    /**
     * Reads the display size through getDefaultDisplay().getSize, which can exclude system bars;
     * all clamping uses these values.
     */
    private void updateScreenSize(WindowManager windowManager) {
        // get screen size
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    /**
     * Fast fling to the right: scales the drag direction by the distance still left to the right
     * edge. Example: screen 1080, window 165 wide at (700, 900), earlier point (400, 1000):
     * remaining 215, proportion 215 / 300 ≈ 0.72, targetY ≈ 900 - 72 = 828.
     */
    private void flingToRightEdge(ArrayList mEvents, boolean isFast) {
        final int duration = 100;
        int fromIndex;
        float yi, xi;
        if (isFast) {
            fromIndex = 0;
        } else {
            fromIndex = mEvents.size() - 2;
        }
        yi = touchStartY + (int) (((TouchEvent) mEvents.get(fromIndex)).getY() - touchRawY);
        xi = touchStartX + (int) (((TouchEvent) mEvents.get(fromIndex)).getX() - touchRawX);

        float proportion = Math.abs((screenWidth - windowParams.width - windowParams.x) / (windowParams.x - xi));
        int targetY = (int) (windowParams.y + (windowParams.y - yi) * proportion);

        if (targetY > screenHeight - windowParams.height) {
            targetY = screenHeight - windowParams.height;
        }

        int targetX = screenWidth - windowParams.width;
        if (targetY < 0) targetY = 0;
        int[] animatingPosition = new int[]{targetX, targetY};
        animateToPosition(animatingPosition, duration);
    }

    /**
     * Refreshes labels that depend on system state: the do-not-disturb slot and the timeout text
     * view with id 111, found in the main menu or else the device menu.
     */
    private void updateDurationLabel() {
        updateDndState(null);
        View timeoutButton = mainMenuView.findViewById(111);
        if (timeoutButton == null) {
            timeoutButton = deviceMenuView.findViewById(111);
        }
        if (timeoutButton != null) ((TextView) timeoutButton).setText(formatScreenTimeout());
    }

    /**
     * Converts the timeout from milliseconds to a short label: 30000 gives "30s", 90000 gives
     * "1m30s", 600000 gives "10m".
     */
    private String formatScreenTimeout() {
        int d = utils.getScreenTimeout();
        d = d / 1000;
        String timeoutValue;
        if (d < 60) {
            timeoutValue = d + "s";
        } else {
            timeoutValue = d / 60 + "m";
            if ((d % 60) != 0) {
                timeoutValue += (d % 60) + "s";
            }
        }
        return timeoutValue;
    }

    /**
     * On Android M and later, without notification-policy access the menu closes and the access
     * settings open. With access, the filter toggles between ALL and NONE, and any other filter
     * counts as not ALL and goes to ALL. Older versions toggle silent mode instead.
     */
    private void onDoNotDisturbClick(View item) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                collapseMenu();
                try {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            } else {
                notificationManager.setInterruptionFilter(notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL ? NotificationManager.INTERRUPTION_FILTER_NONE : NotificationManager.INTERRUPTION_FILTER_ALL);
                updateDndState(item);
            }
        } else {
            utils.toggleSilentMode();
            updateDndState(item);
        }
    }

    /**
     * Progress tick for the test screen: STOP_TEST false plus the number of checks so far.
     */
    private void sendTestRecordingUpdate() {
        Intent testIntent = new Intent("TESTVIDEO_ANDROID14_UPDATE_PROGRESS");
        testIntent.putExtra("STOP_TEST", false);
        testIntent.putExtra("TIME_RECORD", recordCheckCount);
        LocalBroadcastManager.getInstance(MainService.this).sendBroadcast(testIntent);
    }

    private void runThreeDTouchAction() {
        runAction(settings.getThreeDTouchAction());
    }

    /**
     * Returns the overlay to bubble state. A showing countdown is only dismissed and nothing else
     * changes. Otherwise all menus hide, the window shrinks to bubble size at the saved position,
     * the bubble reappears after 300 ms, and the main menu is re-scaled onto the bubble for its
     * next opening animation.
     */
    private void collapseMenu() {
        // terminate countdown view.
        if (isCountdownShowing) {
            dismissCountdownView();
            return;
        }
        // hide all menu views, make sure only the bubble is rendered
        mainMenuView.setVisibility(View.GONE);
        deviceMenuView.setVisibility(View.GONE);
        favoriteMenuView.setVisibility(View.GONE);

        updateLayoutParams();
        rootView.post(() -> updateViewLayoutSafe());
        // The window is 1.15 times the button size, so an 8 percent margin roughly centres the
        // bubble: button 100 gives a 115 px window with the bubble at 8..108.
        bubbleLayout.animate().x(bubbleMargin).y(bubbleMargin)
                .setDuration(0);
        // showBubble also clears isMenuOpen, so for these 300 ms touches still close the menu.
        handler.postDelayed(() -> showBubble(), 300);

        mainMenuView
                .animate()
                .scaleX(scale).scaleY(scale)
                .translationX(posX - (screenWidth >> 1) + scale * menuWidth / 2.0f)
                .translationY(posY - (screenHeight >> 1) + scale * menuWidth / 2.0f)
                .setDuration(0);

        updateBubbleAlpha();
        recordingTimeLabel.setVisibility(View.GONE);
        if (isDialogShown) {
            hideDialog();
        }
    }

    private void runDoubleTapAction() {
        runAction(settings.getDoubleTapAction());
    }

    /**
     * Saves the position through the Utils orientation helpers and moves the window there.
     * updateViewLayout throws when rootView is not attached to the window manager, and the
     * exception is ignored.
     */
    private void updateWindowPosition() {
        Utils.saveLandscapeOrPortraitX(this, posX);
        Utils.saveLandscapeOrPortraitY(this, posY);
        // set new position for rootView
        windowParams.x = posX;
        windowParams.y = posY;
        try {
            windowManager.updateViewLayout(rootView, windowParams);
        } catch (Exception ignored) {

        }
    }

    /**
     * Hides every main slot before populateMainMenu shows the configured ones; slot 5 is INVISIBLE
     * rather than GONE, so it keeps its space in the layout.
     */
    private void hideSlotLayouts() {
        mainSlotLayout1.setVisibility(View.GONE);
        mainSlotLayout2.setVisibility(View.GONE);
        mainSlotLayout3.setVisibility(View.GONE);
        mainSlotLayout4.setVisibility(View.GONE);
        mainSlotLayout5.setVisibility(View.INVISIBLE);
        mainSlotLayout6.setVisibility(View.GONE);
        mainSlotLayout7.setVisibility(View.GONE);
        mainSlotLayout8.setVisibility(View.GONE);
        mainSlotLayout9.setVisibility(View.GONE);
    }

    /*
     * Run the menu action with the given name
     * */
    private void performAction(String action, View sender) {
        // Runs a named action. sender is null when a tap gesture triggered it: DEVICE and FAVORITE
        // then have no anchor and their fly-in offsets are skipped, SCREEN_RECORDER leaves
        // screenRecorderLayout null, and ROTATE_SCREEN and BRIGHTNESS skip the icon update.
        // VOLUME_MUTE and LOCKSCREEN both toggle do not disturb.
        switch (action) {
            case "OPEN_ASSISTOUCH":
                showAssistMenu();
                break;
            case "VOLUME_UP":
                increaseVolume();
                break;
            case "VOLUME_DOWN":
                decreaseVolume();
                break;
            case "DEVICE": {
                showDeviceMenu(sender);
                break;
            }
            case "FAVORITE": {
                showFavoriteMenu(sender);
                break;
            }
            case "VOLUME_MUTE":
                onDoNotDisturbClick(sender);
                break;
            case "SCREENSHOT":
                onScreenshotClick();
                break;
            case "HOME":
                Utils.goToHome(this);
                collapseMenu();
                break;
            case "CONTROL_CENTER":
                onControlCenterClick();
                break;
            case "FLASH_LIGHT":
                handleFlashLightClick();
                break;
            case "QR_CODE":
                onQrCodeClick();
                break;
            case "SCREEN_RECORDER":
                screenRecorderLayout = (ConstraintLayout) sender;
                handleScreenRecord();
                break;
            case "NOTIFICATION":
                utils.expandNotifications();
                collapseMenu();
                break;
            case "ROTATE_SCREEN":
                toggleRotation((ConstraintLayout) sender);
                break;
            case "BRIGHTNESS":
                onBrightnessClick((ConstraintLayout) sender);
                break;
            case "SCREEN_TIMEOUT":
                onScreenTimeoutClick(sender);
                break;
            case "LOCKSCREEN":
                onDoNotDisturbClick(sender);
                break;
            default:

        }
    }

    /**
     * Shows the volume bar inside whichever menu is visible. With neither menu visible it reuses
     * the last bar, and returns if there has been none. Each call restamps lastVolumeChangeTime
     * and schedules a hide check 900 ms later.
     */
    private void showVolume(int currentVolume) {
        lastVolumeChangeTime = System.currentTimeMillis();
        if (mainMenuView.getVisibility() == View.VISIBLE) {
            volumeView = mainMenuView.findViewById(R.id.volume_view);
            volumeHintView = mainMenuView.findViewById(R.id.icon5);
            volumeHintView.setVisibility(View.GONE);
        } else if (deviceMenuView.getVisibility() == View.VISIBLE) {
            volumeView = deviceMenuView.findViewById(R.id.device_volume_view);
            volumeHintView = deviceMenuView.findViewById(R.id.device_volume_hint);
            volumeHintView.setVisibility(View.GONE);
        }
        if (volumeView == null) return;
        if (volumeView.getVisibility() == View.GONE) {
            volumeView.setVisibility(View.VISIBLE);
        }

        volumeView.setMax(utils.getMaxVolume());
        volumeView.setCurrent(currentVolume);
        volumeView.invalidate();

        handler.postDelayed(() -> hideVolumeViewDelayed(), 900);
    }

    /**
     * Slot 5 stays visible in the device menu because populateDeviceMenu makes it the back button.
     */
    private void hideDeviceSlots() {
        deviceMenuView.findViewById(R.id.device_menu_slot_1).setVisibility(View.GONE);
        deviceMenuView.findViewById(R.id.device_menu_slot_2).setVisibility(View.GONE);
        deviceMenuView.findViewById(R.id.device_menu_slot_3).setVisibility(View.GONE);
        deviceMenuView.findViewById(R.id.device_menu_slot_4).setVisibility(View.GONE);
        deviceMenuView.findViewById(R.id.device_menu_slot_5).setVisibility(View.VISIBLE);
        deviceMenuView.findViewById(R.id.device_menu_slot_6).setVisibility(View.GONE);
        deviceMenuView.findViewById(R.id.device_menu_slot_7).setVisibility(View.GONE);
        deviceMenuView.findViewById(R.id.device_menu_slot_8).setVisibility(View.GONE);
        deviceMenuView.findViewById(R.id.device_menu_slot_9).setVisibility(View.GONE);
    }

    private void runSingleTapAction() {
        runAction(settings.getSingleTapAction());
    }

    /**
     * Hides the bubble by making the window 0 by 0 and rootView GONE; width 0 is the hidden marker
     * the receivers check. The notification then offers Show.
     */
    private void hideBubble() {
        windowParams.width = 0;
        windowParams.height = 0;
        rootView.setVisibility(View.GONE);
        try {
            windowManager.updateViewLayout(rootView, windowParams);
        } catch (Exception ignored) {

        }
        showForegroundNotification(false);
    }

    /**
     * Apps without a launch intent are skipped and the menu stays open; otherwise the app starts
     * in a new task and the menu closes.
     */
    private void launchApp(String packageName) {
        final PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
            collapseMenu();
        }
    }

    /**
     * Raises the volume one step up to the maximum; showVolume always gets current + 1.
     */
    private void increaseVolume() {
        int currentVolume = utils.getCurrentVolume();
        if (currentVolume < utils.getMaxVolume()) {
            utils.setVolume(currentVolume + 1);
        }
        showVolume(currentVolume + 1);
    }

    /**
     * Moves each slot of the 3 by 3 device grid onto the anchor slot and fades it to 0. A slot in
     * column c and row r gets translation (anchorX - pad - c*w/3, anchorY - pad - r*w/3), where w
     * is the main menu's inner width. Duration 0 snaps them there for the fly-out; 200 animates
     * the fly-back.
     */
    public void animateDeviceSlots(int duration) {
        int slotPadding = Utils.dpToPx(this, 14);
        if (deviceAnchorView == null) return;
        float targetLeft = deviceAnchorView.getX() - slotPadding;
        float targetBottom = deviceAnchorView.getY() - slotPadding;
        float widthInner = mainMenuView.findViewById(R.id.background_layout).getWidth() - slotPadding * 2;
        animateSlotOut(deviceMenuView.findViewById(R.id.device_menu_slot_1), targetLeft, targetBottom, duration);
        animateSlotOut(deviceMenuView.findViewById(R.id.device_menu_slot_2), targetLeft - (widthInner / 3.0f), targetBottom, duration);
        animateSlotOut(deviceMenuView.findViewById(R.id.device_menu_slot_3), targetLeft - (widthInner * 2.0f / 3), targetBottom, duration);
        animateSlotOut(deviceMenuView.findViewById(R.id.device_menu_slot_4), targetLeft, targetBottom - (widthInner / 3.0f), duration);
        animateSlotOut(deviceMenuView.findViewById(R.id.device_menu_slot_5), targetLeft - (widthInner / 3.0f), targetBottom - (widthInner / 3.0f), duration);
        animateSlotOut(deviceMenuView.findViewById(R.id.device_menu_slot_6), targetLeft - (widthInner * 2.0f / 3), targetBottom - (widthInner / 3.0f), duration);
        animateSlotOut(deviceMenuView.findViewById(R.id.device_menu_slot_7), targetLeft, targetBottom - (widthInner * 2.0f / 3), duration);
        animateSlotOut(deviceMenuView.findViewById(R.id.device_menu_slot_8), targetLeft - (widthInner / 3.0f), targetBottom - (widthInner * 2.0f / 3), duration);
        animateSlotOut(deviceMenuView.findViewById(R.id.device_menu_slot_9), targetLeft - (widthInner * 2.0f / 3), targetBottom - (widthInner * 2.0f / 3), duration);
    }

    /**
     * Caches the main menu slot, icon and label views; it must run before populateMainMenu,
     * because hideSlotLayouts uses these fields.
     */
    public void bindMenuViews() {
        mainSlotLayout1 = mainMenuView.findViewById(R.id.main_menu_slot_1);
        mainSlotLayout2 = mainMenuView.findViewById(R.id.main_menu_slot_2);
        mainSlotLayout3 = mainMenuView.findViewById(R.id.main_menu_slot_3);
        mainSlotLayout4 = mainMenuView.findViewById(R.id.main_menu_slot_4);
        mainSlotLayout5 = mainMenuView.findViewById(R.id.main_menu_slot_5);
        mainSlotLayout6 = mainMenuView.findViewById(R.id.main_menu_slot_6);
        mainSlotLayout7 = mainMenuView.findViewById(R.id.main_menu_slot_7);
        mainSlotLayout8 = mainMenuView.findViewById(R.id.main_menu_slot_8);
        mainSlotLayout9 = mainMenuView.findViewById(R.id.main_menu_slot_9);

        slotIcon1 = mainMenuView.findViewById(R.id.icon1);
        slotIcon2 = mainMenuView.findViewById(R.id.icon2);
        slotIcon3 = mainMenuView.findViewById(R.id.icon3);
        slotIcon4 = mainMenuView.findViewById(R.id.icon4);
        slotIcon5 = mainMenuView.findViewById(R.id.icon5);
        slotIcon6 = mainMenuView.findViewById(R.id.icon6);
        slotIcon7 = mainMenuView.findViewById(R.id.icon7);
        slotIcon8 = mainMenuView.findViewById(R.id.icon8);
        slotIcon9 = mainMenuView.findViewById(R.id.icon9);

        slotLabel1 = mainMenuView.findViewById(R.id.label1);
        slotLabel2 = mainMenuView.findViewById(R.id.label2);
        slotLabel3 = mainMenuView.findViewById(R.id.label3);
        slotLabel4 = mainMenuView.findViewById(R.id.label4);
        slotLabel5 = mainMenuView.findViewById(R.id.label5);
        slotLabel6 = mainMenuView.findViewById(R.id.label6);
        slotLabel7 = mainMenuView.findViewById(R.id.label7);
        slotLabel8 = mainMenuView.findViewById(R.id.label8);
        slotLabel9 = mainMenuView.findViewById(R.id.label9);
    }

    /**
     * Same collapse as animateDeviceSlots for the favourite grid, also sized from the main menu's
     * background width; it returns early when no anchor was recorded.
     */
    private void animateFavoriteSlots(int duration) {
        int slotPadding = Utils.dpToPx(this, 14);
        if (favoriteAnchorView == null) return;
        float targetLeft = favoriteAnchorView.getX() - slotPadding;
        float targetBottom = favoriteAnchorView.getY() - slotPadding;
        float widthInner = mainMenuView.findViewById(R.id.background_layout).getWidth() - slotPadding * 2;
        animateSlotOut(favoriteMenuView.findViewById(R.id.favorite_menu_slot_1), targetLeft, targetBottom, duration);
        animateSlotOut(favoriteMenuView.findViewById(R.id.favorite_menu_slot_2), targetLeft - (widthInner / 3.0f), targetBottom, duration);
        animateSlotOut(favoriteMenuView.findViewById(R.id.favorite_menu_slot_3), targetLeft - (widthInner * 2.0f / 3), targetBottom, duration);
        animateSlotOut(favoriteMenuView.findViewById(R.id.favorite_menu_slot_4), targetLeft, targetBottom - (widthInner / 3.0f), duration);
        animateSlotOut(favoriteMenuView.findViewById(R.id.favorite_menu_slot_5), targetLeft - (widthInner / 3.0f), targetBottom - (widthInner / 3.0f), duration);
        animateSlotOut(favoriteMenuView.findViewById(R.id.favorite_menu_slot_6), targetLeft - (widthInner * 2.0f / 3), targetBottom - (widthInner / 3.0f), duration);
        animateSlotOut(favoriteMenuView.findViewById(R.id.favorite_menu_slot_7), targetLeft, targetBottom - (widthInner * 2.0f / 3), duration);
        animateSlotOut(favoriteMenuView.findViewById(R.id.favorite_menu_slot_8), targetLeft - (widthInner / 3.0f), targetBottom - (widthInner * 2.0f / 3), duration);
        animateSlotOut(favoriteMenuView.findViewById(R.id.favorite_menu_slot_9), targetLeft - (widthInner * 2.0f / 3), targetBottom - (widthInner * 2.0f / 3), duration);
    }

    /**
     * Moves a slot by the given translation while fading it out; flying in later resets
     * translation to 0 and alpha to 1.
     */
    public void animateSlotOut(View slotView, float targetX, float targetY, int duration) {
        slotView.animate().translationX(targetX).translationY(targetY).alpha(0f).setDuration(duration);
    }

    private void onDialogAccept(View v) {
        collapseMenu();
        utils.openQrCodeAppStore();
    }

    private void onDialogDismiss(View view) {
        hideDialog();
    }

    /**
     * Rebuilds the overlay after a configuration change: takes the new screen size, inflates every
     * view again and replaces rootView's children. The window is already attached, so it is
     * updated rather than added. The receivers stay as registered.
     */
    private void rebuildViews() {
        updateScreenSize(windowManager);
        dialogView = View.inflate(this, R.layout.alert_dialog_simple, null);
        mainMenuView = View.inflate(this, R.layout.assist_menu_layout, null);
        deviceMenuView = View.inflate(this, R.layout.device_menu_layout, null);
        favoriteMenuView = View.inflate(this, R.layout.favorite_menu_layout, null);
        countdownView = View.inflate(this, R.layout.activity_recording, null);
        bubbleLayout = (ConstraintLayout) View.inflate(this, R.layout.bubble_layout, null);
        bubbleIcon = bubbleLayout.findViewById(R.id.icon);
        recordingTimeLabel = new TextView(this);
        recordingTimeLabel.setBackground(ContextCompat.getDrawable(this, R.drawable.recording_time_label_bg));
        recordingTimeLabel.setTextColor(Color.WHITE);
        recordingTimeLabel.setGravity(Gravity.CENTER);
        recordingTimeLabel.setPadding(30, 20, 30, 10);
        recordingTimeLabel.setVisibility(View.GONE);

        rootView.removeAllViews();
        rootView.addView(mainMenuView);
        rootView.addView(deviceMenuView);
        rootView.addView(favoriteMenuView);
        bubbleLayout.setVisibility(View.INVISIBLE);
        rootView.addView(bubbleLayout);
        rootView.addView(recordingTimeLabel);

        fillMainMenuSize();
        fillDeviceMenuSize();
        fillFavoriteMenuSize();
        updateBubbleSize();
        layoutTimerLabel();
        createLayoutParams();
        windowManager.updateViewLayout(rootView, windowParams);
        isViewsReady = true;
        rootView.setOnTouchListener(createBubbleTouchListener());
        bindMenuViews();
        populateAllMenus();
        setupClickListeners();
    }

    /**
     * Called when the media scanner finishes with the finished video; clears the static recorder.
     */
    private static void onScanCompleted(String s, Uri uri) {
        recorder = null;
    }

    /**
     * Runs a configured gesture action; a missing action does nothing, and a null sender goes to
     * performAction.
     */
    private void runAction(ItemAction action) {
        if (action == null) {
            return;
        }
        performAction(action.getAction(), null);
    }

    private void updateViewLayoutSafe() {
        try {
            windowManager.updateViewLayout(rootView, windowParams);
        } catch (Exception ignored) {
        }
    }

    /**
     * Schedules this class as job 0 to run between 50 and 100 ms from now; JobScheduler then calls
     * onStartJob.
     */
    public static void scheduleJob(Context context) {
        ComponentName serviceName = new ComponentName(context, MainService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
        builder.setMinimumLatency(50);
        builder.setOverrideDeadline(100);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }

    /**
     * End of collapseMenu's 300 ms delay: the bubble becomes visible and touches count as bubble
     * gestures again.
     */
    private void showBubble() {
        bubbleLayout.setVisibility(View.VISIBLE);
        isMenuOpen = false;
    }

    /**
     * The menu collapses first and the capture screen opens 100 ms later, so the menu has time to
     * hide before the screenshot.
     */
    private void onScreenshotClick() {
        collapseMenu();
        // give the menu time to hide before the screenshot is taken
        handler.postDelayed(() -> openScreenShot(), 100);
    }

    private void onAnimateX(ValueAnimator animation) {
        posX = (int) animation.getAnimatedValue();
        updateWindowPosition();
    }

    /**
     * Shows the bubble at full configured opacity, then after fadeDelay fades it to idle opacity
     * if no touch came in between.
     */
    private void updateBubbleAlpha() {
        bubbleLayout.setAlpha(settings.getButtonOpacity() / 100.0f);
        handler.postDelayed(() -> fadeBubbleIfIdle(), fadeDelay);
    }

    private void onAnimateY(ValueAnimator animation) {
        posY = (int) animation.getAnimatedValue();

        mainMenuView.animate().translationX(posX - (screenWidth >> 1) + scale * menuWidth / 2.0f).translationY(posY - (screenHeight >> 1) + scale * menuWidth / 2.0f).setDuration(0);

        deviceMenuView.animate().translationX(posX - (screenWidth >> 1) + scale * menuWidth / 2.0f).translationY(posY - (screenHeight >> 1) + scale * menuWidth / 2.0f).setDuration(0);
        favoriteMenuView.animate().translationX(posX - (screenWidth >> 1) + scale * menuWidth / 2.0f).translationY(posY - (screenHeight >> 1) + scale * menuWidth / 2.0f).setDuration(0);
    }

    /**
     * All three receivers are registered together and unregistered together in onDestroy.
     */
    private void registerReceivers() {
        registerActionReceiver();
        registerScreenOnReceiver();
        registerConfigReceiver();
    }

    /**
     * Clicks on slots without a configured action resolve to null and are ignored.
     */
    private void onItemClick(View item) {
        String itemString = getActionNameById(item.getId());
        if (TextUtils.isEmpty(itemString)) {
            return;
        }
        performAction(itemString, item);
    }

    /**
     * Sets the icon on every ImageView child and the label on every TextView child of the slot.
     */
    private void applyIconAndLabel(ViewGroup parent, int iconResId, int titleResId) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ImageView) {
                Drawable img = ContextCompat.getDrawable(this, iconResId);
                ((ImageView) child).setImageDrawable(img);
            } else if (child instanceof TextView) {
                ((TextView) child).setText(titleResId);
            }
        }
    }

    /**
     * Consumes the hidden-after-configuration-change flag once and hides the bubble again.
     */
    private void restoreHiddenState() {
        if ((Boolean) SharePreferentUtils.getPreference("HIDE_AFTER_CONFIGURATION_CHANGE", false)) {
            SharePreferentUtils.putPreference("HIDE_AFTER_CONFIGURATION_CHANGE", false);
            hideBubble();
        }
    }

    /**
     * Needs bubbleLayout to be in rootView already, because only then does it have RelativeLayout
     * params to change.
     */
    private void updateBubbleSize() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubbleLayout.getLayoutParams();
        params.width = settings.getButtonSize();
        params.height = settings.getButtonSize();
        bubbleLayout.setLayoutParams(params);
    }

    private void openScreenShot() {
        startActivity(ScreenShotActivity.createIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    private void fillDeviceMenuSize() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) deviceMenuView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        deviceMenuView.setLayoutParams(params);

    }

    /**
     * Example with fadeDelay 500: fades only if no press is pending and more than 400 ms have
     * passed since the last ACTION_DOWN.
     */
    private void fadeBubbleIfIdle() {
        if (pendingClickTime == 0 && System.currentTimeMillis() - lastTouchTime > fadeDelay - 100) {
            bubbleLayout.setAlpha(settings.getButtonIdleOpacity() / 100.0f);
        }
    }

    private void fillFavoriteMenuSize() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) favoriteMenuView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        favoriteMenuView.setLayoutParams(params);
    }

    private void fillMainMenuSize() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainMenuView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        mainMenuView.setLayoutParams(params);
    }

    private void onDeviceMenuClick(View v) {
        collapseMenu();
    }

    /**
     * Overlay windows use TYPE_APPLICATION_OVERLAY from Android O and TYPE_PHONE before; size and
     * position come from updateLayoutParams.
     */
    private void createLayoutParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    windowFlags,
                    PixelFormat.TRANSLUCENT);
        } else {
            windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    windowFlags,
                    PixelFormat.TRANSLUCENT);
        }

        updateLayoutParams();
    }

    /**
     * Full-screen window for open menus; it drops NOT_FOCUSABLE so Back reaches rootView.
     */
    private void setFullscreenParams() {
        windowParams.gravity = Gravity.TOP | Gravity.START;
        windowParams.x = 0;
        windowParams.y = 0;
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        windowParams.flags = fullscreenFlags;
    }

    private void showMainMenuOnly() {
        deviceMenuView.setVisibility(View.GONE);
        mainMenuView.setVisibility(View.VISIBLE);
    }

    /**
     * Bubble window at 1.15 times the button size at the saved position, clamped on screen.
     * Example: screen 1080 by 2340, button 150, window 172; a saved x of 1000 becomes 908 and a
     * saved y of -20 becomes 0.
     */
    private void updateLayoutParams() {
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.width = (int) (settings.getButtonSize() * 1.15);
        windowParams.height = (int) (settings.getButtonSize() * 1.15);
        windowParams.flags = windowFlags;
        posX = Utils.getSavedX(this);
        posY = Utils.getSavedY(this);
        if (posX > screenWidth - windowParams.width) {
            posX = screenWidth - windowParams.width;
        }
        if (posX < 0) posX = 0;
        if (posY > screenHeight - windowParams.height) {
            posY = screenHeight - windowParams.height;
        }
        if (posY < 0) posY = 0;
        windowParams.x = posX;
        windowParams.y = posY;
    }

    /**
     * Flies the device slots back onto their anchor over 200 ms, then switches to the main menu 10
     * ms after that animation ends.
     */
    private void onDeviceBackClick(View slot) {
        // close the device menu and go back to the main menu
        animateDeviceSlots(200);
        new Handler().postDelayed(() -> showMainMenuOnly(), 200 + 10);
    }

    /**
     * A click on empty menu space, outside any slot, closes the menu.
     */
    private void setupClickListeners() {
        mainMenuView.setOnClickListener(v -> onMainMenuClick(v));
        deviceMenuView.setOnClickListener(v -> onDeviceMenuClick(v));
        favoriteMenuView.setOnClickListener(v -> onFavoriteMenuClick(v));
    }

    private void onMainMenuClick(View v) {
        collapseMenu();
    }

    private void onFavoriteMenuClick(View v) {
        collapseMenu();
    }

    private void showMainMenu() {
        favoriteMenuView.setVisibility(View.GONE);
        mainMenuView.setVisibility(View.VISIBLE);
        deviceMenuView.setVisibility(View.GONE);
    }

    /**
     * Builds and posts the ongoing notification with a Show or Hide action and a settings action,
     * both broadcast back to createActionReceiver. PendingIntent matching ignores extras, so the
     * two intents, which differ only in extras, need distinct request codes 12345 and 123456. Id 2
     * is reused, so each call replaces the notification.
     */
    private void showForegroundNotification(boolean showBubble) {

        Intent resultIntent = new Intent();
        resultIntent.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        resultIntent.putExtra(".ACTION", "SHOW_OR_HIDE");
        int flags = Utils.withMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent resultPendingIntent = PendingIntent.getBroadcast(this, 12345, resultIntent, flags);

        Intent intent = new Intent();
        intent.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        intent.putExtra(".ACTION", "SETTING");
        final PendingIntent settingBtn = PendingIntent.getBroadcast(this, 123456, intent, flags);

        String longText = getString(R.string.notification_description_three);
        if (showBubble) {
            longText = getString(R.string.notification_description_two);
        }

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.bubble_item_one)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(longText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .addAction(new NotificationCompat.Action(showBubble ? R.drawable.ic_eye_show : R.drawable.ic_eye_hide, getString(showBubble ? R.string.hide : R.string.show), resultPendingIntent))
                .addAction(new NotificationCompat.Action(R.drawable.ic_setting, getString(R.string.notification_setting), settingBtn))
                .build();
        // On Android 12 and later startForeground can throw when called while the app is in the
        // background; the exception is ignored and the service keeps running without the
        // foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startForeground(2, notification);
            } catch (Exception e) {
            }
        } else {
            startForeground(2, notification);
        }
    }

    /**
     * Favourite counterpart of onDeviceBackClick: fly back over 200 ms, then show the main menu.
     */
    private void onFavoriteBackClick(View slot) {
        // close the favorite menu and go back to the main menu
        animateFavoriteSlots(200);
        new Handler().postDelayed(() -> showMainMenu(), 200 + 10);
    }

    /**
     * One-button dialog: yes gets weight 2 and no is hidden; shrinkDialogButton undoes this.
     */
    private void expandDialogButton() {
        TextView okBtn = dialogView.findViewById(R.id.btn_yes);
        TextView closeBtn = dialogView.findViewById(R.id.btn_no);

        LinearLayout.LayoutParams okLayoutParams = (LinearLayout.LayoutParams) okBtn.getLayoutParams();
        okLayoutParams.weight = 2;
        okBtn.setLayoutParams(okLayoutParams);
        closeBtn.setVisibility(View.GONE);
    }

    /**
     * Sets the scale that maps a full menu onto the bubble, e.g. screen 1080 minus 120 px gives
     * menuWidth 960 and button 144 gives scale 0.15, then collapses so the menu picks up the new
     * scale.
     */
    private void initBubbleScale() {
        menuWidth = screenWidth - Utils.dpToPx(this, 40);
        scale = (float) settings.getButtonSize() / menuWidth;
        collapseMenu();
    }

    private void shrinkDialogButton() {
        TextView okBtn = dialogView.findViewById(R.id.btn_yes);
        TextView closeBtn = dialogView.findViewById(R.id.btn_no);
        closeBtn.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams okLayoutParams = (LinearLayout.LayoutParams) okBtn.getLayoutParams();
        okLayoutParams.weight = 1;
        okBtn.setLayoutParams(okLayoutParams);
    }

    private void launchItemApp(ItemStructure item, View sender) {
        launchApp(item.getItemAction().getPackageName());
    }

    /**
     * Centres the time label horizontally 120 px below the top; this needs the label to be in
     * rootView already.
     */
    private void layoutTimerLabel() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recordingTimeLabel.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = 120;
        recordingTimeLabel.setLayoutParams(params);
    }

    private void updateWindowFromRoot() {
        try {
            windowManager.updateViewLayout(rootView, windowParams);

        } catch (Exception ignored) {

        }
    }

    /**
     * Applies the saved background colour and opacity as one rounded drawable to all three menus.
     */
    private void updateMenuBackground() {
        int color = (int) Long.parseLong(Integer.toHexString(settings.getBackground().getBackgroundOpacity()) + settings.getBackground().getBackgroundColor(), 16);
        Drawable drawable = Utils.createRoundedSelectorDrawable(color, Utils.dpToPx(this, 26));
        mainMenuView.findViewById(R.id.background_layout).setBackground(drawable);
        deviceMenuView.findViewById(R.id.background_layout).setBackground(drawable);
        favoriteMenuView.findViewById(R.id.background_layout).setBackground(drawable);
    }

    /**
     * Grows the main menu from its bubble-sized state to full size at horizontal translation 0; in
     * portrait the vertical translation is the wanted top minus the centred top. Example: top 120
     * and menuOffsetY 750 give -630. The device and favourite menus move the same way so later
     * switches line up.
     */
    private void animateMenuOpen(int y) {
        mainMenuView.animate().alpha(1.0f).setDuration(40);

        menuTranslateY = 0;
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            menuTranslateY = y - menuOffsetY;
        }
        mainMenuView.animate().scaleX(1f).scaleY(1f).translationX(0).translationY(menuTranslateY).setInterpolator(new DecelerateInterpolator(0.8f)).setDuration(200);

        // animate the favorite or device popup layout
        deviceMenuView.animate().translationX(0).translationY(menuTranslateY).setInterpolator(new DecelerateInterpolator(0.8f)).setDuration(200);
        favoriteMenuView.animate().translationX(0).translationY(menuTranslateY).setInterpolator(new DecelerateInterpolator(0.8f)).setDuration(200);

        updateBubbleAlpha();
        if (recorder != null) {
            recordingTimeLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows and binds every main item that has an action; each item's ctid must be the id of a
     * slot in the main menu layout, because the slot found is used without a null check.
     */
    private void populateMainMenu() {
        hideSlotLayouts();
        for (int i = 0; i < settings.getItemStructures().size(); i++) {
            ItemStructure item = settings.getItemStructures().get(i);
            if (item.getItemAction() == null) continue;
            ConstraintLayout slot = mainMenuView.findViewById(item.getCtid());
            slot.setVisibility(View.VISIBLE);
            bindSlot(slot, item);
        }
        mainMenuView.findViewById(R.id.volume_view).setVisibility(View.GONE);
    }

    /**
     * Adds a timeout text centred over the slot's image; id 111 lets updateDurationLabel find it
     * and removeDynamicViews remove it before rebinding.
     */
    private void addTimerLabel(ConstraintLayout slot) {
        TextView label = new TextView(this);
        label.setText(formatScreenTimeout());
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setTextColor(Color.WHITE);
        label.setId(111);
        slot.addView(label);
        for (int i = 0; i < slot.getChildCount(); i++) {
            View child = slot.getChildAt(i);
            if (child instanceof ImageView) {
                ConstraintLayout.LayoutParams childParams = (ConstraintLayout.LayoutParams) label.getLayoutParams();
                childParams.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                childParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                childParams.topToTop = child.getId();
                childParams.bottomToBottom = child.getId();
                childParams.leftToLeft = child.getId();
                childParams.rightToRight = child.getId();
                label.setLayoutParams(childParams);
            }
        }
    }

    private void openRateDialog() {
        startActivity(RateActivity.newIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Looks at the first two children only; the first ImageView spins once and gets an overlay
     * with id 112 showing whether auto-rotate is on, which toggleRotation and removeDynamicViews
     * replace later.
     */
    private void addRotateIcon(ConstraintLayout slot) {
        // refresh autoRotate icon -> add rotate animations
        for (int i = 0; i < 2; i++) {
            View child = slot.getChildAt(i);
            if (child instanceof ImageView) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(child, "rotation", 0f, 360f);
                anim.setDuration(500);
                anim.start();

                ImageView rotateIcon = new ImageView(this);
                rotateIcon.setId(112);
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                params.topToTop = child.getId();
                params.bottomToBottom = child.getId();
                params.startToStart = child.getId();
                params.endToEnd = child.getId();
                slot.addView(rotateIcon);
                rotateIcon.setLayoutParams(params);
                rotateIcon.setImageResource(utils.isAutoRotateEnabled() ? R.drawable.ic_rotate_on : R.drawable.ic_rotate_off);
                return;
            }
        }
    }

    /**
     * Extrapolates where a vertical drag would land, from the last two events: target = y + dy ±
     * v/15, with speed v capped at 4000 px/s. Example: y 1200, previous 1150 16 ms earlier gives v
     * 3125, target 1200 + 50 + 208 = 1458.
     */
    private int calculateFlingTarget(ArrayList mEvents) {
        int curYQuickTarget;
        float yi = ((TouchEvent) mEvents.get(mEvents.size() - 1)).getY();
        long ti = ((TouchEvent) mEvents.get(mEvents.size() - 1)).getTime();
        float yj;
        long tj;
        try {
            yj = ((TouchEvent) mEvents.get(mEvents.size() - 2)).getY();
            tj = ((TouchEvent) mEvents.get(mEvents.size() - 2)).getTime();
        } catch (Exception ignored) {
            yj = yi;
            tj = ti - 20;
        }
        float minusY = yi - yj;

        long minusT = ti - tj;
        int initVelocityY = (int) Math.abs(1000 * minusY / minusT);
        if (initVelocityY > 4000) {
            initVelocityY = 4000;
        }

        if (minusY > 0) {
            curYQuickTarget = (int) (yi + minusY) + (initVelocityY / 15);
        } else {
            curYQuickTarget = (int) (yi + minusY) - (initVelocityY / 15);
        }
        // A target past the bottom limit returns screenHeight itself; the caller then adds the
        // drag offset.
        if (curYQuickTarget > screenHeight - windowParams.height) {
            curYQuickTarget = screenHeight;
        }
        if (curYQuickTarget < 0) curYQuickTarget = 0;
        return curYQuickTarget;
    }

    /**
     * Any touch on the dialog backdrop closes the dialog and consumes the event.
     */
    private boolean onDialogTouch(View v, MotionEvent event) {
        hideDialog();
        return true;
    }

    /**
     * Binds each device item that has an action to its slot; bindSlot ignores ids not found. Every
     * slot except 5 gets the shared listener, and slot 5 always means back.
     */
    private void populateDeviceMenu() {
        hideDeviceSlots();
        for (int i = 0; i < settings.getDeviceItemStructures().size(); i++) {
            ItemStructure item = settings.getDeviceItemStructures().get(i);
            if (item.getItemAction() == null) continue;
            bindSlot(deviceMenuView.findViewById(item.getCtid()), item);
        }
        deviceMenuView.findViewById(R.id.device_volume_view).setVisibility(View.GONE);
        // set click handlers
        deviceMenuView.findViewById(R.id.device_menu_slot_1).setOnClickListener(this.itemClickListener);
        deviceMenuView.findViewById(R.id.device_menu_slot_2).setOnClickListener(this.itemClickListener);
        deviceMenuView.findViewById(R.id.device_menu_slot_3).setOnClickListener(this.itemClickListener);
        deviceMenuView.findViewById(R.id.device_menu_slot_4).setOnClickListener(this.itemClickListener);
        deviceMenuView.findViewById(R.id.device_menu_slot_5).setOnClickListener(v -> onDeviceBackClick(v));
        deviceMenuView.findViewById(R.id.device_menu_slot_6).setOnClickListener(this.itemClickListener);
        deviceMenuView.findViewById(R.id.device_menu_slot_7).setOnClickListener(this.itemClickListener);
        deviceMenuView.findViewById(R.id.device_menu_slot_8).setOnClickListener(this.itemClickListener);
        deviceMenuView.findViewById(R.id.device_menu_slot_9).setOnClickListener(this.itemClickListener);
    }

    /**
     * Cycles brightness through three levels: below 100 goes to 100, below 200 goes to 200,
     * anything else to 50, e.g. 50 → 100 → 200 → 50.
     */
    private void onBrightnessClick(ConstraintLayout slot) {
        int currentLevel = utils.getBrightness();
        int nextLevel = 0;
        if (currentLevel < 100) {
            nextLevel = 100;
        } else if (currentLevel < 200) {
            nextLevel = 200;
        } else {
            nextLevel = 50;
        }
        utils.setBrightness(nextLevel);
        if (slot != null) updateBrightnessIcon(slot, nextLevel);
    }

    /**
     * Touch listener that swallows every event.
     */
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * Every favourite is an app launcher, so all items go through bindAppSlot; slot 5 stays
     * visible as back.
     */
    private void populateFavoriteMenu() {
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_1).setVisibility(View.GONE);
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_2).setVisibility(View.GONE);
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_3).setVisibility(View.GONE);
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_4).setVisibility(View.GONE);
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_5).setVisibility(View.VISIBLE);
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_6).setVisibility(View.GONE);
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_7).setVisibility(View.GONE);
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_8).setVisibility(View.GONE);
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_9).setVisibility(View.GONE);

        for (int i = 0; i < settings.getFavoriteItemStructures().size(); i++) {
            ItemStructure item = settings.getFavoriteItemStructures().get(i);
            if (item.getItemAction() == null) {
                continue;
            }
            ConstraintLayout slot = favoriteMenuView.findViewById(item.getCtid());
            slot.setVisibility(View.VISIBLE);
            bindAppSlot(slot, item);
        }
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_5).setOnClickListener(v -> onFavoriteBackClick(v));
    }

    /**
     * Picks the low, medium or high icon with the same 100 and 200 thresholds as
     * onBrightnessClick, and puts it on every ImageView in the slot.
     */
    private void updateBrightnessIcon(ConstraintLayout slot, int targetLevel) {
        int iconResourceId;
        if (targetLevel < 100) {
            iconResourceId = R.drawable.ic_brightness_low;
        } else if (targetLevel < 200) {
            iconResourceId = R.drawable.ic_brightness_medium;
        } else {
            iconResourceId = R.drawable.ic_brightness_high;
        }

        for (int i = 0; i < slot.getChildCount(); i++) {
            View child = slot.getChildAt(i);
            if (child instanceof ImageView) {
                ((ImageView) child).setImageDrawable(ContextCompat.getDrawable(this, iconResourceId));
            }
        }
    }

    /**
     * Last countdown step; does nothing if the countdown was cancelled or a recording already
     * exists. Otherwise it closes the overlay and starts RecordingScreenActivity.
     */
    private void startRecordingAfterCountdown() {
        if (!isCountdownShowing || recorder != null) return;
        dismissCountdownView();
        collapseMenu();
        startActivity(RecordingScreenActivity.newIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Applies bubble look from settings: a chosen custom image is loaded with Glide without
     * padding or background; otherwise the built-in icon, reset to the default and saved when the
     * stored id is unknown. initBubbleScale runs 200 ms later.
     */
    private void updateBubbleAppearance() {
        new Handler().postDelayed(() -> initBubbleScale(), 200);
        bubbleMargin = (int) (settings.getButtonSize() * 0.08);
        if (settings.getButtonFileNameSelectedPosition() != -1 && settings.getButtonFileNames().size() > 0) {
            Glide.with(this).load(settings.getButtonFileNames().get(0)).into(bubbleIcon);
            bubbleLayout.setPadding(0, 0, 0, 0);
            bubbleLayout.setBackground(null);
        } else {
            if (Utils.containsIconResId(settings.getButtonIcon())) {
                bubbleIcon.setImageResource(settings.getButtonIcon());
            } else {
                // the saved bubble image is not valid => reset bubble image
                bubbleIcon.setImageResource(R.drawable.bubble_item_one);
                settings.setButtonIcon(R.drawable.bubble_item_one);
                settings.save();
            }
            int padding = Utils.dpToPx(this, 5);
            bubbleLayout.setPadding(padding, padding, padding, padding);
            bubbleLayout.setBackground(Utils.createRoundedSelectorFromHex(settings.getButtonColor(), settings.getButtonRadius()));
        }
        bubbleLayout.setAlpha(settings.getButtonOpacity() / 100f);
    }

    /**
     * The flag flips even if the torch call fails; a failure only shows a toast.
     */
    private void toggleFlash() {
        flashOn = !flashOn;
        boolean success = utils.setFlashlight(flashOn);
        if (!success) {
            Toast.makeText(this, getString(R.string.assist_touch_does_not_support), Toast.LENGTH_SHORT).show();
        }
    }

    private void tickCountdownOne(TextView label, Handler handler) {
        if (!isCountdownShowing) return;
        label.setText("1");
        handler.postDelayed(() -> startRecordingAfterCountdown(), 1000);
    }

    /**
     * Fills the main, device and favourite menus from settings, applies the menu background and
     * styles the bubble; bindMenuViews must run before this.
     */
    private void populateAllMenus() {
        populateMainMenu();
        updateMenuBackground();
        populateDeviceMenu();
        populateFavoriteMenu();
        updateBubbleAppearance();
    }

    /**
     * Advances to the next system screen timeout and updates the timeout label if one is showing.
     */
    private void onScreenTimeoutClick(View slot) {
        utils.nextScreenTimeout();

        View timeoutButton = mainMenuView.findViewById(111);
        if (timeoutButton == null) {
            timeoutButton = deviceMenuView.findViewById(111);
        }
        if (timeoutButton != null) ((TextView) timeoutButton).setText(formatScreenTimeout());
    }

    private void tickCountdownTwo(TextView label, Handler handler) {
        if (!isCountdownShowing) return;
        label.setText("2");
        handler.postDelayed(() -> tickCountdownOne(label, handler), 1000);
    }

    /**
     * Clears earlier timeout and rotate overlays before binding, so rebinding never stacks them;
     * MY_APPLICATION items launch an app and the rest run an action.
     */
    private void bindSlot(ConstraintLayout slot, ItemStructure item) {
        if (slot == null) {
            return;
        }
        slot.setVisibility(View.VISIBLE);
        removeDynamicViews(slot);
        if (item.getItemAction().getAction().equals("MY_APPLICATION")) {
            bindAppSlot(slot, item);
        } else {
            bindNormalSlot(slot, item);
        }
    }

    /**
     * Inverts the state shown by the toggle rather than the stored one, saves it, and redraws from
     * the saved value.
     */
    private void toggleAudio(ImageView audioToggle, TextView audioText) {
        SettingsData st = SettingsData.loadSettings(this);

        st.getVideoSettings().setEnableSound(!audioToggle.isSelected());
        st.save();
        audioToggle.setSelected(st.getVideoSettings().isEnableSound());
        audioText.setText(audioToggle.isSelected() ? R.string.audio_on : R.string.audio_off);
    }

    /**
     * Cancel of the countdown: drops any recorder and projection manager so the next start asks
     * again.
     */
    private void resetRecordingState(View view) {
        recorder = null;
        projectionManager = null;
        dismissCountdownView();
    }

    /**
     * Sets icon, white tint, natural size and title on the first two children only; the timeout
     * slot also gets its live text label.
     */
    private void bindNormalSlot(ConstraintLayout slot, ItemStructure item) {
        slot.setOnClickListener(itemClickListener);
        for (int i = 0; i < 2; i++) {
            View child = slot.getChildAt(i);
            if (child instanceof ImageView) {
                if (item.getItemAction().getAction().equals("ROTATE_SCREEN")) {
                    addRotateIcon(slot);
                }
                Drawable img = ContextCompat.getDrawable(this, Utils.getIconForActionWithFallback(item.getItemAction()));
                ((ImageView) child).setImageDrawable(img);
                ImageViewCompat.setImageTintList((ImageView) child, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
                ConstraintLayout.LayoutParams oldChildLayoutParams = (ConstraintLayout.LayoutParams) child.getLayoutParams();
                oldChildLayoutParams.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                oldChildLayoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                oldChildLayoutParams.matchConstraintPercentHeight = 1.0f;
                oldChildLayoutParams.matchConstraintPercentWidth = 1.0f;
                child.setLayoutParams(oldChildLayoutParams);
                child.setPadding(0, 0, 0, 0);
            } else if (child instanceof TextView) {
                String text = Utils.getActionTitle(this, item.getItemAction());
                ((TextView) child).setText(text);
            }
        }
        if (item.getItemAction().getAction().equals("SCREEN_TIMEOUT")) {
            addTimerLabel(slot);
        }
    }

    /**
     * Flips system auto-rotate, then redraws the rotate overlay when the call came from a slot.
     */
    private void toggleRotation(ConstraintLayout slot) {
        utils.setAutoRotateEnabled(!utils.isAutoRotateEnabled());
        if (slot == null) return;
        ImageView rotateIcon = slot.findViewById(112);
        if (rotateIcon != null) slot.removeView(rotateIcon);
        addRotateIcon(slot);
    }

    private void onAudioToggleClick(ImageView audioToggle, TextView audioText, View v) {
        toggleAudio(audioToggle, audioText);
    }

    /**
     * Shows the app icon and name for a launcher slot; a slot whose icon is null or whose name is
     * empty is hidden.
     */
    private void bindAppSlot(ConstraintLayout slot, final ItemStructure item) {
        slot.setOnClickListener(v1 -> launchItemApp(item, v1));
        for (int i = 0; i < slot.getChildCount(); i++) {
            View child = slot.getChildAt(i);
            if (child instanceof ImageView) {
                Drawable imgDrawable = AppsManager.getAppIcon(this, item.getItemAction().getPackageName());
                if (imgDrawable == null) {
                    slot.setVisibility(View.GONE);
                }
                ((ImageView) child).setImageDrawable(imgDrawable);
                ImageViewCompat.setImageTintList((ImageView) child, null);
                ConstraintLayout.LayoutParams oldChildLayoutParams = (ConstraintLayout.LayoutParams) child.getLayoutParams();
                oldChildLayoutParams.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
                oldChildLayoutParams.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
                oldChildLayoutParams.matchConstraintPercentHeight = 0.55f;
                oldChildLayoutParams.matchConstraintPercentWidth = 0.55f;
                child.setLayoutParams(oldChildLayoutParams);
                int childPadding = Utils.dpToPx(this, 5);
                child.setPadding(childPadding, childPadding, childPadding, childPadding);
            } else if (child instanceof TextView) {
                String text = AppsManager.getAppName(this, item.getItemAction().getPackageName());
                if (TextUtils.isEmpty(text)) {
                    slot.setVisibility(View.GONE);
                }
                ((TextView) child).setText(text);
            }
        }
    }

    /**
     * Removes the runtime views added by addTimerLabel (id 111) and addRotateIcon (id 112).
     */
    private void removeDynamicViews(ViewGroup parent) {
        View timeoutButton = parent.findViewById(111);
        if (timeoutButton != null) {
            parent.removeView(timeoutButton);
        }

        View rotateButton = parent.findViewById(112);
        if (rotateButton != null) {
            parent.removeView(rotateButton);
        }
    }

    /**
     * Touching anywhere on the countdown panel cancels it.
     */
    private boolean onCountdownTouch(View view, MotionEvent event) {
        dismissCountdownView();
        return true;
    }

    /**
     * Opens the main menu over the full screen: the bubble hides, the window goes full screen on
     * the next frame, and the menu animates from the bubble. In portrait the menu top follows the
     * bubble; a non-purchased copy may then schedule a rating prompt.
     */
    private void showAssistMenu() {
        isMenuOpen = true;
        final int slotPadding = Utils.dpToPx(this, 80);
        bubbleLayout.setVisibility(View.GONE);
        mainMenuView.setVisibility(View.VISIBLE);
        mainMenuView.setAlpha(0);
        setFullscreenParams();
        rootView.post(() -> updateWindowFromRoot());

        int offsetY = 0;
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            menuSize = screenWidth - slotPadding;
            menuOffsetY = (screenHeight - menuSize) / 2;
            // Aligns the menu centre with the bubble centre, clamped to padding/2 at the top and
            // bottom. Example: screen 1080 by 2340, padding 240 gives menuSize 840; posY 200 and
            // bubble 150 give 200 - 420 + 75 = -145, clamped to 120.
            offsetY = posY - menuSize / 2 + bubbleLayout.getHeight() / 2;
            if (offsetY < slotPadding / 2) offsetY = slotPadding / 2;
            if (offsetY + menuSize + slotPadding > screenHeight) {
                offsetY = (screenHeight - menuSize - slotPadding / 2);
            }
        }
        final int menuTranslateY = offsetY;
        rootView.post(() -> animateMenuOpen(menuTranslateY));
        updateDurationLabel();
        // The rating prompt is considered only while not recording, so it never interrupts a
        // recording.
        if (recorder == null) {
            if (SettingsData.loadSettings(this) != null && SettingsData.loadSettings(this).isPurchased())
                return;
            assistMenuOpenCount++;
            boolean showReview = (Boolean) SharePreferentUtils.getPreference("OPEN_RATE_ME", true);
            if (showReview && !RateActivity.isActive) {
                int numberOpen = (int) SharePreferentUtils.getPreference("OPEN_RATE_ME_COUNT", 0);
                // On a first run the prompt comes on the second menu open; for counts 1 to 14 it
                // comes when nextInt(1000) > 850 + 10n, e.g. n = 5 needs 901..999, about 10
                // percent.
                if (numberOpen == 0) {
                    if (assistMenuOpenCount == 2) {
                        // show the rate dialog on the second open
                        handler.postDelayed(() -> openRateDialog(), 1000);
                    }
                } else if (numberOpen < 15) {
                    Random rand = new Random();
                    int chance = rand.nextInt(1000);
                    if (chance > 850 + numberOpen * 10) {
                        handler.postDelayed(() -> openRateDialog(), 1000);
                    }
                }
            }
        }
    }

    /**
     * Clears the flag, restores the two-button layout and empties both texts so the next
     * showDialogView starts from its defaults, then removes the dialog from rootView.
     */
    public void hideDialog() {
        isDialogShown = false;
        if (dialogView == null) return;

        shrinkDialogButton();
        TextView okBtn = dialogView.findViewById(R.id.btn_yes);
        TextView closeBtn = dialogView.findViewById(R.id.btn_no);
        okBtn.setText("");
        closeBtn.setText("");
        rootView.removeView(dialogView);
    }

    /**
     * Slides every device slot from the anchor back to its own place and fades it in over 250 ms.
     */
    public void animateDeviceMenuIn() {
        deviceMenuView.findViewById(R.id.device_menu_slot_1)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator());
        deviceMenuView.findViewById(R.id.device_menu_slot_2)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator());
        deviceMenuView.findViewById(R.id.device_menu_slot_3)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator());
        deviceMenuView.findViewById(R.id.device_menu_slot_4)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator());
        deviceMenuView.findViewById(R.id.device_menu_slot_5)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator());
        deviceMenuView.findViewById(R.id.device_menu_slot_6)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator());
        deviceMenuView.findViewById(R.id.device_menu_slot_7)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator());
        deviceMenuView.findViewById(R.id.device_menu_slot_8)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator());
        deviceMenuView.findViewById(R.id.device_menu_slot_9)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Same fly-in for the favourite grid over 220 ms.
     */
    public void animateFavoriteMenuIn() {
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_1)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator());
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_2)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator());
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_3)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator());
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_4)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator());
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_5)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator());
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_6)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator());
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_7)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator());
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_8)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator());
        favoriteMenuView.findViewById(R.id.favorite_menu_slot_9)
                .animate()
                .translationX(0)
                .translationY(0)
                .alpha(1f)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Gesture handling for the bubble window: drag, fling and snap, single tap, double tap, and
     * long press. mEvents belongs to this listener instance and is cleared on ACTION_UP.
     */
    public View.OnTouchListener createBubbleTouchListener() {
        return new View.OnTouchListener() {

            ArrayList<TouchEvent> mEvents = new ArrayList<TouchEvent>();

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // While a menu is open, or the bubble is GONE, any touch only closes the menu.
                if (bubbleLayout.getVisibility() == View.GONE || isMenuOpen) {
                    collapseMenu();
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pendingClickTime = System.currentTimeMillis();
                        previousTouchTime = lastTouchTime;
                        lastTouchTime = System.currentTimeMillis();
                        // double tap
                        if (lastTouchTime - previousTouchTime < 200) {
                            runDoubleTapAction();
                            return false;
                        }
                        touchStartX = posX;
                        touchStartY = posY;

                        touchRawX = event.getRawX();
                        touchRawY = event.getRawY();
                        mEvents.add(new TouchEvent(event.getRawX(), event.getRawY(), event.getEventTime()));

                        // Decides about a single tap after 210 ms, when a second down could have
                        // arrived.
                        new Handler().postDelayed(() -> checkSingleTap(), 210);

                        updateBubbleAlpha();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        if (isMenuOpen) return true;

                        mEvents.add(new TouchEvent(event.getRawX(), event.getRawY(), event.getEventTime()));
                        moveCount++;
                        posX = touchStartX + (int) (event.getRawX() - touchRawX);
                        posY = touchStartY + (int) (event.getRawY() - touchRawY);

                        // Clamps to the left, right and top edges; the bottom edge is not clamped
                        // while dragging.
                        if (posX > screenWidth - windowParams.width) {
                            posX = screenWidth - windowParams.width;
                        }
                        if (posX < 0) posX = 0;
                        if (posY < 0) posY = 0;

                        // set new position for rootView
                        updateWindowPosition();

                        mainMenuView.animate().translationX(posX - (screenWidth >> 1) + scale * menuWidth / 2.0f).translationY(posY - (screenHeight >> 1) + scale * menuWidth / 2.0f).setDuration(0);
                        deviceMenuView.animate().translationX(posX - (screenWidth >> 1) + scale * menuWidth / 2.0f).translationY(posY - (screenHeight >> 1) + scale * menuWidth / 2.0f).setDuration(0);
                        favoriteMenuView.animate().translationX(posX - (screenWidth >> 1) + scale * menuWidth / 2.0f).translationY(posY - (screenHeight >> 1) + scale * menuWidth / 2.0f).setDuration(0);

                        // long press without moving
                        if (pendingClickTime > 0) {
                            if (System.currentTimeMillis() - pendingClickTime > 200
                                    && Math.abs(touchStartY - posY) < 20
                                    && Math.abs(touchStartX - posX) < 20) {

                                pendingClickTime = 0;
                                new Handler().postDelayed(this::endLongPress, 130);
                            }
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        moveCount = 0;
                        pendingClickTime = 0;
                        updateBubbleAlpha();

                        // Counts as a drag when the bubble moved 20 px or more and auto-move is
                        // on. Example on a 1080 px screen: more than 270 px within 250 ms, or more
                        // than 180 px within 150 ms, is a fling to that side; anything slower
                        // snaps to the nearest edge.
                        if ((Math.abs(touchStartX - posX) >= 20 || Math.abs(touchStartY - posY) >= 20) && settings.isAutoMove()) {
                            int lastIndex = mEvents.size() - 1;
                            if (lastIndex == -1) return true;

                            float dX = Math.abs(mEvents.get(lastIndex).getX() - mEvents.get(0).getX());
                            float dT = Math.abs(mEvents.get(lastIndex).getTime() - mEvents.get(0).getTime());
                            if (((dX > screenWidth / 4 && dT < 250)
                                    || (dX > screenWidth / 6 && dT < 150))) {
                                if ((mEvents.get(lastIndex).getX() - mEvents.get(0).getX()) > 0) {
                                    flingToRightEdge(mEvents, true);
                                } else {
                                    flingToLeftEdge(mEvents, true);
                                }
                            } else {
                                // no fling -> snap to the nearest edge
                                animateSnapToEdge(mEvents);
                            }
                        }
                        mEvents.clear();
                        return true;
                }

                return false;
            }

            // Single tap when more than 200 ms passed since the latest down, with under 20 px of
            // travel and at most two move events. A second down at 150 ms makes the check at 210
            // ms see only 60 ms, so no single tap fires.
            private void checkSingleTap() {
                if (System.currentTimeMillis() - lastTouchTime > 200
                        && Math.abs(touchStartX - posX) < 20
                        && Math.abs(touchStartY - posY) < 20) {
                    if (moveCount > 2) return;
                    runSingleTapAction();
                }
            }

            // Runs the long-press action and clears the pending press.
            private void endLongPress() {
                runThreeDTouchAction();
                pendingClickTime = 0;
            }

        };
    }

    /**
     * Launches PermissionActivity from this service; its result returns as the PERMISSON_GRANTED
     * broadcast.
     */
    public void startPermissionActivity(String permission) {
        startActivity(PermissionActivity.newIntent(this, permission).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Shows the current do-not-disturb or silent state on the given view, or on the last one used
     * when given null. The read waits 500 ms so a filter just changed by onDoNotDisturbClick has
     * taken effect.
     */
    public void updateDndState(View dndView) {
        if (dndView == null) {
            if (dndSlotView == null) return;
            dndView = dndSlotView;
        } else {
            dndSlotView = dndView;
        }
        final View dndLayout = dndView;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                        applyIconAndLabel((ViewGroup) dndLayout, R.drawable.ic_dnd_on, R.string.mute_volume_on);
                    } else {
                        applyIconAndLabel((ViewGroup) dndLayout, R.drawable.ic_dnd_off, R.string.mute_volume_off);
                    }
                } else {
                    int ringerMode = utils.getRingerMode();
                    if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                        applyIconAndLabel((ViewGroup) dndLayout, R.drawable.ic_dnd_on, R.string.mute_volume_on);
                    } else {
                        applyIconAndLabel((ViewGroup) dndLayout, R.drawable.ic_dnd_off, R.string.mute_volume_off);
                    }
                }
            }
        }, 500);
    }

    /**
     * Callback kept in permissionCallback and run when the permission broadcast arrives.
     */
    interface OnPermissionGranted {
        void onPermissionGranted();
    }

    /**
     * Builds the overlay in a fixed order: foreground notification first, then settings and
     * helpers, display size, views, rootView, child params, window params, window add, touch
     * listener, content, click listeners and receivers. Child params exist only after the views
     * are added to rootView, and bindMenuViews must come before populateAllMenus.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // STEP 1: create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel();
        } else {
            showForegroundNotification(true);
        }
        // STEP 2: mark the service as running
        isRunning = true;
        // STEP 3: settings and utilities initialize
        settings = SettingsData.loadSettings(this);
        utils = new Utils(this);
        appsManager = new AppsManager(this);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        updateScreenSize(windowManager);
        // STEP 4: inflate all views
        dialogView = View.inflate(this, R.layout.alert_dialog_simple, null);
        mainMenuView = View.inflate(this, R.layout.assist_menu_layout, null);
        deviceMenuView = View.inflate(this, R.layout.device_menu_layout, null);
        favoriteMenuView = View.inflate(this, R.layout.favorite_menu_layout, null);
        countdownView = View.inflate(this, R.layout.activity_recording, null);
        bubbleLayout = (ConstraintLayout) View.inflate(this, R.layout.bubble_layout, null);
        bubbleIcon = bubbleLayout.findViewById(R.id.icon);
        recordingTimeLabel = new TextView(this);
        recordingTimeLabel.setBackground(ContextCompat.getDrawable(this, R.drawable.recording_time_label_bg));
        recordingTimeLabel.setTextColor(Color.WHITE);
        recordingTimeLabel.setGravity(Gravity.CENTER);
        recordingTimeLabel.setPadding(30, 10, 30, 10);
        recordingTimeLabel.setVisibility(View.GONE);
        // STEP 5: create rootViewLayout
        rootView = new RelativeLayout(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    collapseMenu();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }

            @Override
            public void setOnKeyListener(OnKeyListener l) {
                super.setOnKeyListener(l);
            }
        };

        rootView.addView(mainMenuView);
        rootView.addView(deviceMenuView);
        rootView.addView(favoriteMenuView);
        bubbleLayout.setVisibility(View.INVISIBLE);
        rootView.addView(bubbleLayout);
        rootView.addView(recordingTimeLabel);
        // STEP 6: layout params
        fillMainMenuSize();
        fillDeviceMenuSize();
        fillFavoriteMenuSize();
        updateBubbleSize();
        layoutTimerLabel();
        createLayoutParams();
        // From here rootView is attached; later changes use updateViewLayout and onDestroy removes
        // it.
        windowManager.addView(rootView, windowParams);
        isViewsReady = true;
        // STEP 7: setOnTouchListener for rootView
        rootView.setOnTouchListener(createBubbleTouchListener());
        // STEP 8: bind views
        bindMenuViews();
        populateAllMenus();
        // STEP 9: listeners and receivers
        setupClickListeners();
        registerReceivers();
        // Restores a hidden state left by a configuration change after a short delay.
        new Handler().postDelayed(() -> restoreHiddenState(), 200);
    }

    /**
     * Removes the overlay, schedules a restart one second later when auto-restart is on, finishes
     * any running recording, unregisters the receivers and sends an explicit broadcast to
     * RestarterBroadcastReceiver.
     */
    @Override
    public void onDestroy() {
        windowManager.removeViewImmediate(rootView);

        if (SettingsData.loadSettings(this).isAutoRestart()) {
            Intent intent = new Intent(this, this.getClass());
            intent.setPackage(getPackageName());
            PendingIntent pendingIntent = PendingIntent.getService(this, 1, intent, Utils.withMutabilityFlag(PendingIntent.FLAG_ONE_SHOT));

            AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            if (alarm != null) {
                alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);
            }
        }
        isRunning = false;
        if (recorder != null) {
            recorder.finishRecording();
            recorder = null;
        }
        unregisterReceiver(actionReceiver);
        unregisterReceiver(screenOnReceiver);
        unregisterReceiver(configReceiver);
        sendBroadcast(new Intent("YouWillNeverKillMe").setClass(this, RestarterBroadcastReceiver.class));
        super.onDestroy();
    }

    /**
     * Returning true keeps the job running until jobFinished is called from the
     * ACTION_STOP_JOB_SEVICE broadcast.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        jobParams = params;
        return SettingsData.loadSettings(getApplicationContext()).isAutoRestart();
    }

    /**
     * The return value asks JobScheduler to reschedule; that happens only when overlay drawing is
     * still allowed and auto-restart is on.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        if (MainActivity.canDrawOverlays(getApplicationContext())) {
            return SettingsData.loadSettings(getApplicationContext()).isAutoRestart();
        } else {
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY_COMPATIBILITY;
    }
}
