/*
 * The app's main settings screen. On creation it checks ad consent and starts loading an
 * interstitial ad. On first launch it saves default settings, then fills the views from
 * SettingsData, wires the listeners, starts the background service when overlay permission allows,
 * and connects to billing. Most navigation buttons go through one ad gate: the handler stores the
 * target screen in onAdClosedListener, sets pendingAdShow and calls showAdIfDue; the target opens
 * at once when no ad shows, or later from the ad's dismiss or failure callback. Each settings edit
 * is saved, then announced by broadcast, and onResume reloads settings and refreshes the
 * permission reminder panel.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.dialogs.AlertDialog2;
import com.rendavo.assistivetouchscreenrecorder.dialogs.PremiumDialog;
import com.rendavo.assistivetouchscreenrecorder.dialogs.SelectActionDialog;
import com.rendavo.assistivetouchscreenrecorder.models.ItemAction;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.models.permission.PermissionController;
import com.rendavo.assistivetouchscreenrecorder.services.MainService;
import com.rendavo.assistivetouchscreenrecorder.services.MainServiceLowerAPI;
import com.rendavo.assistivetouchscreenrecorder.utils.AppsManager;
import com.rendavo.assistivetouchscreenrecorder.utils.GoogleMobileAdsConsentManager;
import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;
import com.rendavo.assistivetouchscreenrecorder.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult when the system overlay-permission screen is
     * opened.
     */
    public static int overlayRequestCode = 5469;
    private static final String logTag = "MainActivity";
    /**
     * Current persisted settings, replaced from storage by loadSettings in onCreate and on every
     * resume; each handler that changes it calls save() before broadcasting.
     */
    SettingsData settingsData;
    SwitchCompat serviceSwitch;
    SwitchCompat autoMoveSwitch;
    TextView languageText;
    int screenWidth;
    PermissionController permissionController;
    /**
     * Number of missing permissions reported by PermissionController; 0 means none are missing,
     * and both showPermissionDialog and the reminder panel in onResume branch on it.
     */
    int permissionStatus = 0;
    private GoogleMobileAdsConsentManager consentManager;
    /**
     * The loaded ad that is ready to show, or null while loading, after a failed load, and once
     * shown or failed to show; only the load callbacks set it to an ad.
     */
    private InterstitialAd interstitialAd;
    AlertDialog languageDialog;
    CharSequence[] languageNames;
    private BillingClient billingClient;
    /**
     * Product details from the billing query, used by the random premium dialog after an ad; it
     * stays null until that query succeeds, and the dialog is skipped while it is null.
     */
    private SkuDetails premiumSkuDetails;
    /**
     * Static flag that a gated action asked for an ad; showInterstitialAd shows nothing unless it
     * is true. It stays true when no ad showed, so the next onResume can still show one before
     * clearing it.
     */
    public static boolean pendingAdShow;
    // Callback to run after ad closes
    OnAdClosedListener onAdClosedListener;

    /**
     * Deferred action run once the interstitial is dismissed or fails to show, or at once by the
     * click handler when no ad is shown.
     */
    interface OnAdClosedListener {
        void onAdClosed();
    }
    /**
     * Built in onCreate only when consent allows ads; loadInterstitialAd builds it on demand if it
     * is still null.
     */
    AdRequest adRequest;


    /**
     * True from onResume until onStop; an ad is only shown while it is true, so none appears over
     * a stopped activity.
     */
    boolean isStarted = false;
    /**
     * Static time in milliseconds of the last ad shown; 0 means none yet in this process, which
     * lets the first ad skip the interval check in showAdIfDue.
     */
    public static long lastAdShownTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The completion callback is empty; nothing here waits for initialization before loading
        // an ad.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {

            }
        });

        consentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        // Without consent no request is built and no ad is loaded; loadInterstitialAd checks
        // consent again on every later call.
        if (consentManager.canRequestAds()) {
            adRequest = new AdRequest.Builder().build();

            // When Utils reports false, adsEnabled also blocks every later loadInterstitialAd
            // call, so no interstitial is ever loaded or shown.
            adsEnabled = Utils.shouldShowNativeAds();
            if(adsEnabled) {
                loadInterstitialAd();
            }
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width in pixels of the default display at creation time.
        screenWidth = size.x;

        // check if this is the first time starts the application
        boolean isFirst = (boolean) SharePreferentUtils.getPreference("IS_FIRST", true);
        // The defaults are saved and the flag is cleared once, so later launches skip this block
        // and loadSettings below always reads back saved data.
        if (isFirst) {
            settingsData = new SettingsData();
            settingsData.initDefaults(this);
            SharePreferentUtils.putPreference("IS_FIRST", false);
            settingsData.save();
        }

        // Must come before initViews and updateViews, which read settingsData.
        loadSettings();

        // The layout has to be set before any findViewById call in initViews.
        setContentView(View.inflate(this, R.layout.activity_main, null));

        // initialize views
        initViews();

        // update views
        updateViews();

        // setup click listeners
        setupClickListeners();

        // start service
        toggleService(true);

        // open notification settings when started from the permission notification
        if(getIntent().getAction() != null) {
            // An intent action of NOTIFICATION_PERMISSION, which opens the app from the permission
            // notification, sends the user to the notification listener settings.
            switch(getIntent().getAction()) {
                case "NOTIFICATION_PERMISSION":
                    openNotificationSettings();
                    break;
            }
        }

        // Billing connects asynchronously; its callbacks later fill premiumSkuDetails and may mark
        // the app purchased and hide the premium buttons.
        setupBilling();

        // A true boolean extra keyed by ListVideoActivity's simple name opens the video list
        // directly on top of this screen, with no ad gate.
        if(getIntent().getBooleanExtra(ListVideoActivity.class.getSimpleName(), false)) {
            startActivity(ListVideoActivity.newIntent(this));
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        permissionController = new PermissionController(this);
        permissionStatus = permissionController.countMissingPermissions();
        // Passing true skips the shown-once preference, but the dialog still appears only when
        // something is missing, overlay is granted and no dialog is already up.
        showPermissionDialog(true);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    boolean adsEnabled = true;
    @Override
    protected void onResume() {
        super.onResume();
        isStarted = true;

        // reload settings
        if (settingsData != null) {
            // Picks up settings saved by other screens while this one was stopped.
            loadSettings();
        }

        // Runs before pendingAdShow is cleared, so returning from a screen opened without an ad
        // can show the pending ad now. Clearing the flag afterwards stops later resumes from
        // showing one.
        showAdIfDue();
        pendingAdShow = false;


        isResumed = true;
        // Waits one second on the main thread, then calls toggleService(false). The false keeps
        // startMainService from first stopping a service whose recorder is null.
        new Handler().postDelayed(() -> refreshService(), 1000);

        // A purchased state saved elsewhere hides both premium buttons each time the screen
        // returns.
        if (SettingsData.loadSettings(this) != null && SettingsData.loadSettings(this).isPurchased()) {
            hideShortcutButtons();
        }

        // Show new screen recording icon
        if(Utils.hasNewScreenRecordingVideo())  {
            findViewById(R.id.btnListVideo).setSelected(true);
            findViewById(R.id.dotNewScreenRecording).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnListVideo).setSelected(false);
            findViewById(R.id.dotNewScreenRecording).setVisibility(View.GONE);
        }

        boolean hasOverlay = canDrawOverlays(this);
        if(permissionController == null) {
            permissionController = new PermissionController(this);
        }
        permissionStatus = permissionController.countMissingPermissions();

        // The panel hides only when overlay is granted and no permission is missing. Otherwise
        // each of its two rows shows a check mark when that item is done, or a Go Now button when
        // it is not.
        boolean hasCenterPermissionReminder = !hasOverlay || permissionStatus != 0;
        if(!hasCenterPermissionReminder) {
            // Hide both when both overlay and permission are granted
            findViewById(R.id.llCenterPermissionReminder).setVisibility(View.GONE);
        } else {
            // Show center reminder when either overlay or permission is missing
            if(hasOverlay) {
                findViewById(R.id.tvOverlayDone).setVisibility(View.INVISIBLE);
                findViewById(R.id.ivOverlayDone).setVisibility(View.VISIBLE);
                findViewById(R.id.btnOverlayGoNow).setVisibility(View.GONE);
            } else {
                findViewById(R.id.tvOverlayDone).setVisibility(View.VISIBLE);
                findViewById(R.id.ivOverlayDone).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnOverlayGoNow).setVisibility(View.VISIBLE);
            }

            if(permissionStatus == 0) {
                findViewById(R.id.tvPermissionDone).setVisibility(View.INVISIBLE);
                findViewById(R.id.ivPermissionDone).setVisibility(View.VISIBLE);
                findViewById(R.id.btnPermissionGoNow).setVisibility(View.GONE);
            } else {
                findViewById(R.id.tvPermissionDone).setVisibility(View.VISIBLE);
                findViewById(R.id.ivPermissionDone).setVisibility(View.INVISIBLE);
                findViewById(R.id.btnPermissionGoNow).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing this stops showInterstitialAd from showing an ad while the activity is in the
        // background.
        isStarted  = false;
    }

    /**
     * Opens notification listener settings in a new task, on API 22 and above only; on older
     * versions the call does nothing.
     */
    public void openNotificationSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Shared by both permission dialogs so that neither stacks on another; it is set after a show
     * attempt and cleared by either dialog button.
     */
    boolean permissionDialogShowing = false;

    private void startPremiumActivity() {
        Intent intent = PremiumActivity.newIntent(MainActivity.this);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Ad-gated navigation, repeated by the other gated handlers below. If showAdIfDue returns
     * false the premium screen opens now and the callback is cleared. If it returns true the ad
     * callback opens it after dismissal or failure.
     */
    private void onPremiumClick(View v) {
        pendingAdShow = true;
        onAdClosedListener = this::startPremiumActivity;
        if (!showAdIfDue()) {
            // No ad shown, proceed immediately
            onAdClosedListener.onAdClosed();
            onAdClosedListener = null;
        }
    }

    /**
     * Opens the same premium screen as startPremiumActivity and serves the second premium button.
     */
    private void startPremiumActivityAfterAd() {
        Intent intentPremium = PremiumActivity.newIntent(MainActivity.this);
        startActivity(intentPremium);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void onPremiumButtonClick(View v) {
        pendingAdShow = true;
        onAdClosedListener = this::startPremiumActivityAfterAd;
        if (!showAdIfDue()) {
            // No ad shown, proceed immediately
            onAdClosedListener.onAdClosed();
            onAdClosedListener = null;
        }
    }

    /**
     * Opens the overlay settings screen directly, without the explanation dialog or the ad gate.
     */
    private void onOverlayPermissionClick(View v) {
        requestOverlayPermission();
    }

    /**
     * Saves the auto-move choice and broadcasts it so that listeners pick up the new value.
     */
    private void onAutoMoveToggled(CompoundButton buttonView, boolean isChecked) {
        settingsData.setAutoMove(isChecked);
        settingsData.save();
        broadcastSavedData();
    }

    /**
     * The permission screen opens without the ad gate.
     */
    private void onPermissionClick(View v) {
        startActivity(PermissionControllerActivity.newIntent(MainActivity.this));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void startAuthorActivity() {
        Intent intent = AuthorActivity.createIntent(this);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void onAuthorClick(View v) {
        pendingAdShow = true;
        onAdClosedListener = this::startAuthorActivity;
        if (!showAdIfDue()) {
            // No ad shown, proceed immediately
            onAdClosedListener.onAdClosed();
            onAdClosedListener = null;
        }
    }

    private void onFirstAppClick(View v) {
        launchFirstApp();
    }

    private void onSecondAppClick(View v) {
        launchSecondApp();
    }

    /**
     * Saves the chosen action, shows its label in the row, closes the dialog and then broadcasts
     * the change.
     */
    private void onSingleTapActionSelected(SelectActionDialog selectActionDialog, ItemAction action) {
        settingsData.setSingleTapAction(action);
        settingsData.save();
        ((TextView) findViewById(R.id.tvSingleTapAction)).setText(getTextByAction(action));
        selectActionDialog.dismiss();
        broadcastSavedData();
    }

    private void onSingleTapClick(View v) {
        // Each tap creates a new dialog, and the listener captures it so the selection handler can
        // dismiss that instance.
        SelectActionDialog selectActionDialog = new SelectActionDialog(this, true);
        selectActionDialog.setListener(action -> onSingleTapActionSelected(selectActionDialog, action));
        selectActionDialog.show();
    }

    private void onDoubleTapActionSelected(SelectActionDialog selectActionDialog, ItemAction action) {
        settingsData.setDoubleTapAction(action);
        settingsData.save();
        ((TextView) findViewById(R.id.tvDoubleTapAction)).setText(getTextByAction(action));
        selectActionDialog.dismiss();
        broadcastSavedData();
    }

    private void onDoubleTapClick(View v) {
        SelectActionDialog selectActionDialog = new SelectActionDialog(this, true);
        selectActionDialog.setListener(action -> onDoubleTapActionSelected(selectActionDialog, action));
        selectActionDialog.show();
    }

    private void onLongPressActionSelected(SelectActionDialog selectActionDialog, ItemAction action) {
        // The long-press row stores its choice as the ThreeDTouch action and shows it in
        // tv3DTouchAction.
        settingsData.setThreeDTouchAction(action);
        settingsData.save();
        ((TextView) findViewById(R.id.tv3DTouchAction)).setText(getTextByAction(action));
        selectActionDialog.dismiss();
        broadcastSavedData();
    }

    private void startFloatButtonActivity() {
        Intent intent = FloatButtonActivity.createIntent(this);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void onLongPressClick(View v) {
        SelectActionDialog selectActionDialog = new SelectActionDialog(this, true);
        selectActionDialog.setListener(action -> onLongPressActionSelected(selectActionDialog, action));
        selectActionDialog.show();
    }

    private void onLanguageClick(View v) {
        showLanguageDialog();
    }

    private void onFloatButtonClick(View v) {
        pendingAdShow = true;
        onAdClosedListener = this::startFloatButtonActivity;
        if (!showAdIfDue()) {
            // No ad shown, proceed immediately
            onAdClosedListener.onAdClosed();
            onAdClosedListener = null;
        }
    }

    private void startColorActivity() {
        Intent intent = ColorActivity.createIntent(this);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void onColorClick(View v) {
        pendingAdShow = true;
        onAdClosedListener = this::startColorActivity;
        if (!showAdIfDue()) {
            // No ad shown, proceed immediately
            onAdClosedListener.onAdClosed();
            onAdClosedListener = null;
        }
    }

    private void startCustomizeMenuActivity() {
        Intent intent = CustomizeMenuActivity.createIntent(this);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void onCustomizeMenuClick(View v) {
        pendingAdShow = true;
        onAdClosedListener = this::startCustomizeMenuActivity;
        if (!showAdIfDue()) {
            // No ad shown, proceed immediately
            onAdClosedListener.onAdClosed();
            onAdClosedListener = null;
        }
    }

    private void startFavoriteActivity() {
        Intent intent = FavoriteActivity.createIntent(MainActivity.this);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void onFavoriteClick(View v) {
        pendingAdShow = true;
        onAdClosedListener = this::startFavoriteActivity;
        if (!showAdIfDue()) {
            // No ad shown, proceed immediately
            onAdClosedListener.onAdClosed();
            onAdClosedListener = null;
        }
    }

    private void startScreenRecordedSettingActivity() {
        Intent intentRecord = ScreenRecordedSettingActivity.createIntent(this);
        startActivity(intentRecord);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void onScreenRecordedSettingClick(View v) {
        pendingAdShow = true;
        onAdClosedListener = this::startScreenRecordedSettingActivity;
        if (!showAdIfDue()) {
            // No ad shown, proceed immediately
            onAdClosedListener.onAdClosed();
            onAdClosedListener = null;
        }
    }

    private void startListVideoActivity() {
        startActivity(ListVideoActivity.newIntent(MainActivity.this));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void onListVideoClick(View v) {
        pendingAdShow = true;
        onAdClosedListener = this::startListVideoActivity;
        if (!showAdIfDue()) {
            // No ad shown, proceed immediately
            onAdClosedListener.onAdClosed();
            onAdClosedListener = null;
        }
    }

    /**
     * Only records the tapped row in the one-element array; the dialog stays open until OK or
     * Cancel.
     */
    private static void onLanguageItemSelected(int[] selectedIndex, DialogInterface dialog, int which) {
        selectedIndex[0] = which;
    }

    /**
     * Reads the language code at the recorded index. changeLanguage returns early when that code
     * is already current; otherwise it recreates the activity.
     */
    private void onLanguageConfirmed(ArrayList data, int[] selectedIndex, DialogInterface dialog, int which) {
        if (!isFinishing())
            changeLanguage((String) data.get(selectedIndex[0]));
    }

    private static void onLanguageCancelled(DialogInterface dialog, int which) { }

    /**
     * Sends the app's shared action with ".ACTION" set to SAVED_DATA; each settings handler calls
     * this after save() so listeners read the stored values.
     */
    private void broadcastSavedData() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        broadcastIntent.putExtra(".ACTION", "SAVED_DATA");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Settings.canDrawOverlays exists only from API 23; on an older runtime the NoSuchMethodError
     * routes to the reflection check.
     */
    public static boolean canDrawOverlays(Context context) {
        try {
            return Settings.canDrawOverlays(context);
        } catch (NoSuchMethodError e) {
            return checkOverlayPermissionLegacy(context);
        }
    }

    /**
     * What the restart receiver needs before it brings the service back: the overlay permission.
     */
    public static boolean hasRequiredPermissions(Context context) {
        // Used outside this class, so changing what counts as required here also changes when that
        // receiver restarts the service.
        return canDrawOverlays(context);
    }

    /**
     * Creates and loads a new interstitial ad request.
     */
    private void loadInterstitialAd() {
        // Loading stops when consent is missing, ads are disabled, or the user has purchased or
        // holds timed premium. Because each dismissal calls this method again, the same checks
        // also end the preload chain.
        consentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        if (consentManager.canRequestAds()) {
        }
        else
            return;

        if(!adsEnabled)
            return;

        if (SettingsData.loadSettings(this) != null && (SettingsData.loadSettings(this).isPurchased() || Utils.isTimedPremiumActive(this)))
            return;

        // Consent may have come after onCreate, which then built no request.
        if (adRequest == null)
            adRequest = new AdRequest.Builder().build();
        // The ad unit id comes from a stored preference and falls back to the built-in value when
        // none is stored.
        String adUnitId = (String) SharePreferentUtils.getPreference("ID_MAIN_ADS", "ca-app-pub-0000000000000000/0000000000");
        // Loading is asynchronous; a gated tap before onAdLoaded finds interstitialAd null, and
        // the target screen opens without an ad.
        InterstitialAd.load(this, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // The interstitialAd reference will be null until an ad is loaded.
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        // The interstitialAd reference will be null until
                        // an ad is loaded.
                        interstitialAd = ad;

                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                // Called when a click is recorded for an ad.
                                Log.d(logTag, "Ad was clicked.");
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                // Set the ad reference to null, so the ad can't be shown
                                // more than once.
                                Log.d(logTag, "Ad dismissed fullscreen content.");
                                // Cleared first so the used ad cannot be shown again;
                                // showInterstitialAd then reloads when it finds null.
                                interstitialAd = null;

                                // The callback is copied before it runs and cleared afterwards, so
                                // a later dismissal cannot open the same screen a second time.
                                OnAdClosedListener localCallback = onAdClosedListener;
                                if (localCallback != null) {
                                    localCallback.onAdClosed();
                                }
                                onAdClosedListener = null;

                                // Preload the next interstitial ad.
                                loadInterstitialAd();

                                // Randomly show the premium dialog
                                if(new Random().nextBoolean()) {
                                    if (premiumSkuDetails != null) {
                                        PremiumDialog.showPremiumDialog(getSupportFragmentManager(), premiumSkuDetails);
                                    }
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // Called when ad fails to show.
                                Log.e(logTag, "Ad failed to show fullscreen content.");
                                // Don't forget to set the ad reference to null so you
                                // don't show the ad a second time.
                                interstitialAd = null;

                                // The gated screen opens anyway.
                                OnAdClosedListener localCallback = onAdClosedListener;
                                if (localCallback != null) {
                                    localCallback.onAdClosed();
                                }
                                // Cleared as on dismissal; no new load is started on this path, so
                                // the next gated tap finds null and calls loadInterstitialAd.
                                onAdClosedListener = null;
                            }

                            @Override
                            public void onAdImpression() {
                                // Called when an impression is recorded for an ad.
                                Log.d(logTag, "Ad recorded an impression.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Log.d(logTag, "Ad showed fullscreen content.");
                            }
                        });

                    }
                });
    }

    /**
     * Pre-API-23 check that calls AppOpsManager.checkOp by reflection with a fixed op code, the
     * calling uid and this package; the result counts as granted only when it equals MODE_ALLOWED.
     * Any exception, such as a missing method, gives false.
     */
    public static boolean checkOverlayPermissionLegacy(Context context) {
        try {
            return ((Integer) AppOpsManager.class.getMethod(
                                    "checkOp",
                                    Integer.TYPE,
                                    Integer.TYPE,
                                    String.class
                            ).invoke(
                                    context.getSystemService(Context.APP_OPS_SERVICE),
                                    24,
                                    Binder.getCallingUid(),
                                    context.getApplicationContext().getPackageName()
                            )) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses the same action as broadcastSavedData, with the extra value ACTION_STOP_JOB_SEVICE
     * spelled exactly as listeners expect it.
     */
    private void broadcastStopJobService() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        broadcastIntent.putExtra(".ACTION", "ACTION_STOP_JOB_SEVICE");
        sendBroadcast(broadcastIntent);
    }

    private void setupBilling() {
        // Pending purchases are enabled and the purchase listener is empty, so purchase state here
        // comes only from the history query below.
        this.billingClient = BillingClient.newBuilder(MainActivity.this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> list) {

                    }

                })
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // The purchase history is queried whatever the setup result code is;
                // handlePurchaseHistory checks the code itself.
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingResult1, list) -> handlePurchaseHistory(billingResult1, list));
                // Product details are queried only after a successful setup, for the single
                // premium product id.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    List<String> skuList = new ArrayList<>();
                    skuList.add("assistive_touch_upgrade_to_premium");
                    SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
                    skuDetailsParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                // Each item overwrites the field, so the last returned detail
                                // wins; with one id requested that is the premium product's
                                // details.
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    premiumSkuDetails = skuDetails;
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Any history record containing either of the two premium product ids marks settings as
     * purchased, saves them and hides the premium buttons. An empty list, a null list or a failed
     * result changes nothing.
     */
    private void handlePurchaseHistory(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchaseHistoryRecordList != null) {
            for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                for (String sku : purchase.getSkus()) {
                    if (sku.equals("assistive_touch_upgrade_to_premium") || sku.equals("upgrade_premium_2_usd")) {
                        settingsData.setPurchased(true);
                        settingsData.save();
                        hideShortcutButtons();
                    }
                }
            }
        }
    }

    /**
     * Prefixing "ff" makes the color fully opaque. Long.parseLong is used because values above
     * 0x7fffffff overflow int. For example "E045B1" becomes 0xffE045B1 = 4292887985 as a long,
     * which casts to the int -2079311, the ARGB color. The background is the same hex at 0.2 alpha
     * with the given corner radius.
     */
    public void setIconColor(int imageViewId, String colorHex, int radius) {
        ImageView iconView = findViewById(imageViewId);
        iconView.setColorFilter((int) Long.parseLong("ff" + colorHex, 16));
        findViewById(imageViewId).setBackground(Utils.createAlphaSelectorFromHex(colorHex, 0.2f, radius));
    }

    /**
     * Runs after updateViews, so setting the switches' initial state there does not fire these
     * listeners or save and broadcast anything.
     */
    private void setupClickListeners() {
        serviceSwitch.setOnCheckedChangeListener(this::onServiceToggled);
        autoMoveSwitch.setOnCheckedChangeListener(this::onAutoMoveToggled);
        findViewById(R.id.btnFloatButton).setOnClickListener(this::onFloatButtonClick);
        findViewById(R.id.btnColor).setOnClickListener(this::onColorClick);
        findViewById(R.id.btnCustomizeMenu).setOnClickListener(this::onCustomizeMenuClick);
        findViewById(R.id.btnFavoriteContact).setOnClickListener(this::onFavoriteClick);
        findViewById(R.id.btnScreenRecordSettings).setOnClickListener(this::onScreenRecordedSettingClick);
        findViewById(R.id.btnListVideo).setOnClickListener(this::onListVideoClick);
        findViewById(R.id.buttonPremium1).setOnClickListener(this::onPremiumClick);
        findViewById(R.id.btnPremium).setOnClickListener(this::onPremiumButtonClick);
        findViewById(R.id.btnOverlayGoNow).setOnClickListener(this::onOverlayPermissionClick);
        findViewById(R.id.btnPermissionGoNow).setOnClickListener(this::onPermissionClick);
        findViewById(R.id.buttonAuthor).setOnClickListener(this::onAuthorClick);
        findViewById(R.id.llFirstApp).setOnClickListener(this::onFirstAppClick);
        findViewById(R.id.llSecondApp).setOnClickListener(this::onSecondAppClick);
        findViewById(R.id.clSingleTapAction).setOnClickListener(this::onSingleTapClick);
        findViewById(R.id.clDoubleTapAction).setOnClickListener(this::onDoubleTapClick);
        findViewById(R.id.cl3DTouchAction).setOnClickListener(this::onLongPressClick);
        findViewById(R.id.clLanguage).setOnClickListener(this::onLanguageClick);
    }

    boolean isResumed = false;

    private void refreshService() {
        toggleService(false);
    }

    /**
     * Stores the switch state first, because startMainService reads it back from storage. Turning
     * on starts with firstTime true; turning off stops the service.
     */
    private void onServiceToggled(CompoundButton buttonView, boolean isChecked) {
        settingsData.setTurnedOn(isChecked);
        settingsData.save();
        if (isChecked) {
            toggleService(true);
        } else {
            stopMainService();
        }
    }

    private void loadSettings() {
        settingsData = SettingsData.loadSettings(this);
    }

    private void initViews() {
        serviceSwitch = findViewById(R.id.serviceSwitcher);
        autoMoveSwitch = findViewById(R.id.optionSwitch);
        languageText = findViewById(R.id.tv_language);

        // One 8dp corner radius is shared by every icon background below.
        int radius = Utils.dpToPx(this, 8);
        setIconColor(R.id.ivActionFirstApp, "E045B1", radius);
        setIconColor(R.id.ivFloatButton, "cdaa7d", radius);
        setIconColor(R.id.ivFavoriteContact, "94CD9C", radius);
        setIconColor(R.id.ivScreenRecordSettings, "5c98e7", radius);
        setIconColor(R.id.ivColor, "3CB785", radius);
        setIconColor(R.id.ivCustomizeMenu, "ec5755", radius);
        setIconColor(R.id.ivListVideo, "29b3b3", radius);
        setIconColor(R.id.ivInfo, "ba1a4e", radius);
        setIconColor(R.id.ivPermission, "CD790F", radius);
        setIconColor(R.id.ivAuthor, "548548", radius);
        setIconColor(R.id.ivActionSecondApp, "834B92", radius);
        setIconColor(R.id.ivLanguage, "2399AB", radius);
    }

    private void startMainService(boolean firstTime) {
        // Reads settings fresh from storage rather than settingsData, so a value just saved by
        // onServiceToggled is honoured; nothing starts when the service is switched off.
        boolean isTurnedOn = SettingsData.loadSettings(this).isTurnedOn();
        if (isTurnedOn) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On the first start after launch, a null recorder means the service is stopped
                // before the job is scheduled again.
                if(firstTime && MainService.recorder == null)
                    stopMainService();

                MainService.scheduleJob(this);
            } else {
                if(firstTime && MainServiceLowerAPI.recorder == null)
                    stopMainService();

                // Below API 23 the older service class is started directly instead of through a
                // job.
                Intent in = new Intent(this, MainServiceLowerAPI.class);
                startService(in);
            }

        }
    }

    private void stopMainService() {
        // On API 23+ the stop also broadcasts a stop-job message alongside stopService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(this, MainService.class);
            stopService(intent);
            broadcastStopJobService();
        } else {
            Intent intent = new Intent(this, MainServiceLowerAPI.class);
            stopService(intent);
        }
    }

    /**
     * Flag 0 asks only whether the package exists; NameNotFoundException means it is not
     * installed.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The match is an exact string against the system's asset locales; "pt" matches only if that
     * exact entry is listed, not a regional form like "pt-BR".
     */
    private boolean isLocaleSupported(String desiredLocale) {
        AssetManager assets = Resources.getSystem().getAssets();
        List<String> locales = Arrays.asList(assets.getLocales());
        return locales.contains(desiredLocale);
    }

    /**
     * Returns early when the code equals the current language or the activity is finishing.
     * Otherwise it sets the default locale, updates the resource configuration and recreates the
     * activity so every text is inflated again.
     */
    private void changeLanguage(String language) {
        String currentLanguageCode = getResources().getConfiguration().locale.getLanguage();
        if(currentLanguageCode.equals(language)) {
            // dont change language if not change
            return;
        }

        if (isFinishing())
            return;

        Locale myLocale = new Locale(language);
        Locale.setDefault(myLocale);
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(myLocale);
        res.updateConfiguration(config, res.getDisplayMetrics());

        recreate();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    private void updateViews() {
        // These setChecked calls run before setupClickListeners, so they fire no toggle handlers.
        serviceSwitch.setChecked(settingsData.isTurnedOn());
        autoMoveSwitch.setChecked(settingsData.isAutoMove());
        ((TextView) findViewById(R.id.tvSingleTapAction)).setText(getTextByAction(settingsData.getSingleTapAction()));
        Log.e(logTag, "setUpLayout:getTextByAction(settingsData.getSingleTap()) " + getTextByAction(settingsData.getSingleTapAction()));
        ((TextView) findViewById(R.id.tvDoubleTapAction)).setText(getTextByAction(settingsData.getDoubleTapAction()));
        ((TextView) findViewById(R.id.tv3DTouchAction)).setText(getTextByAction(settingsData.getThreeDTouchAction()));

        Locale current = getResources().getConfiguration().locale;
        // Shows the current language named in that language, capitalized; for example a "ru"
        // locale shows "Русский".
        languageText.setText(Utils.capitalize(current.getDisplayLanguage(current)));
    }

    /**
     * Launches the app when it is installed and has a launch intent; an installed app without one
     * does nothing. When it is not installed, its store page opens.
     */
    private void launchFirstApp() {
        if(isPackageInstalled(getString(R.string.app_first), getPackageManager())) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.app_first));
            if (intent != null) {
                // We found the activity now start the activity
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            openFirstAppMarket();
        }
    }

    private void showPermissionDialog(boolean force) {
        // Does nothing when no permission is missing or overlay is not granted; the overlay
        // request in toggleService comes first.
        if(permissionStatus <= 0 || !canDrawOverlays(this))
            return;

        // A stored count of 0 means the dialog has never been shown. Any later call with force
        // false returns here.
        int countShowDialog = (int) SharePreferentUtils.getPreference("COUNT_SHOW_PERMISSION", 0);
        if(countShowDialog != 0 && !force) {
            return;
        }

        if(permissionDialogShowing)
            return;

        AlertDialog2 dialog = AlertDialog2.newInstance(getString(R.string.warning), getString(R.string.lamic_permission_notification_dialog), PermissionActivity.class.getSimpleName());
        dialog.setButtonTexts(getString(R.string.later), getString(R.string.ok));
        dialog.setListener(new AlertDialog2.OnDialogSelectListener() {
            @Override
            public void onCancel() {
                permissionDialogShowing = false;
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                permissionDialogShowing = false;
                dialog.dismiss();
                startActivity(PermissionControllerActivity.newIntent(MainActivity.this));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        if (!isFinishing()) {
            try {
                // If showing throws, the method returns without updating the count or the showing
                // flag, so a later call can try again.
                dialog.show(getSupportFragmentManager(), AlertDialog2.class.getSimpleName());
            } catch (Exception e) {
                return;
            }
            SharePreferentUtils.putPreference("COUNT_SHOW_PERMISSION", 1);
        }
        permissionDialogShowing = true;
    }

    private void openFirstAppMarket() {
        // Goes through openUrl, which falls back to the web store if no store app handles market
        // links.
        openUrl("market://details?id=" + getString(R.string.app_first));
    }

    /**
     * Builds the language list. The current language is preselected when one of the six codes is a
     * substring of its code. If none matches, it is put first, and defaultIndex stays 0 and points
     * to it. For example a current "de" gives de, en, pt, ar, ru, ja, vi with de selected.
     */
    private void showLanguageDialog() {
        ArrayList<String> languageCodes = new ArrayList<>();
        languageCodes.add("en");
        languageCodes.add("pt");
        languageCodes.add("ar");
        languageCodes.add("ru");
        languageCodes.add("ja");
        languageCodes.add("vi");

        String currentLanguageCode = getResources().getConfiguration().locale.getLanguage();
        int defaultIndex = 0;
        boolean isInList = false;
        for(int i = 0 ; i < languageCodes.size() ; i ++) {
            if(currentLanguageCode.contains(languageCodes.get(i))) {
                // check is current language first
                isInList = true;
                defaultIndex = i;
                break;
            }
        }

        if(!isInList) {
            // add language to list
            languageCodes.add(0, currentLanguageCode);
        }

        // check if not in list system
        for(int i = 0 ; i < languageCodes.size() ; i ++) {
            // Drops codes the system cannot load and shifts defaultIndex down when an earlier
            // entry is removed. For example, with ru at index 3, removing pt at index 1 moves it
            // to 2. Stepping i back rechecks the entry that moved into the slot.
            boolean isSupport = isLocaleSupported(languageCodes.get(i));
            if(!isSupport) {
                languageCodes.remove(i);
                if (i < defaultIndex)
                    defaultIndex--;
                i--;
            }
        }

        languageNames = new CharSequence[languageCodes.size()];
        for(int i = 0; i < languageCodes.size(); i++) {
            // Each entry is named in its own language, so users can find theirs whatever the
            // current language is.
            Locale locale = new Locale(languageCodes.get(i));
            String string = Utils.capitalize(locale.getDisplayName(locale));
            languageNames[i] = string;
        }

        // A one-element array lets the dialog lambdas update the choice, since they can only
        // capture effectively final locals.
        final int[] selectedIndex = {defaultIndex};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_language);
        builder.setSingleChoiceItems(languageNames, defaultIndex, (dialog, which) -> onLanguageItemSelected(selectedIndex, dialog, which));
        // Set the action buttons
        builder.setPositiveButton(R.string.ok, (dialog, id) -> onLanguageConfirmed(languageCodes, selectedIndex, dialog, id));
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> onLanguageCancelled(dialog, id));

        languageDialog = builder.create();
        languageDialog.show();
    }

    private void openSecondAppMarket() {
        openUrl("market://details?id=" + getString(R.string.app_second));
    }

    private void launchSecondApp() {
        // Same flow as launchFirstApp, using the app_second package name.
        if(isPackageInstalled(getString(R.string.app_second), getPackageManager())) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.app_second));
            if (intent != null) {
                // We found the activity now start the activity
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            openSecondAppMarket();
        }
    }

    /**
     * Called after a purchase is found, both from billing and on resume.
     */
    private void hideShortcutButtons() {
        findViewById(R.id.buttonPremium1).setVisibility(View.GONE);
        findViewById(R.id.btnPremium).setVisibility(View.GONE);
    }

    /* Request permissions section */
    private void requestOverlayPermission() {
        // Opens the system overlay settings for this package; nothing in onActivityResult handles
        // the result, and the next onResume rechecks the permission instead.
        startActivityForResult(new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())
        ), overlayRequestCode);
    }

    /**
     * Shows the interstitial ad when one is loaded and an ad-gated action is pending,
     * otherwise starts loading a new one.
     */
    public boolean showInterstitialAd() {
        // Returns true only when an ad was actually shown, so the caller knows the ad callback
        // will run the pending action. When no ad is loaded it starts a load and returns false, so
        // the caller proceeds without one.
        consentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        if (!consentManager.canRequestAds()) {
            return false;
        }
        if (pendingAdShow) {
            if (interstitialAd != null && isStarted && !isFinishing() && !SettingsData.loadSettings(this).isPurchased()) {
                InterstitialAd ad = interstitialAd;
                if (ad != null) {
                    ad.show(this);
                } else {
                    Log.d("TAG", "The interstitial ad wasn't ready yet.");
                }
                // The show time is recorded when show is called, so the interval in showAdIfDue
                // counts from then.
                lastAdShownTime = System.currentTimeMillis();
                return true;
            }
            if (interstitialAd == null) {
                loadInterstitialAd();
            }
        }
        return false;
    }

    public boolean showAdIfDue() {
        // The first ad in a process is never held back by the interval.
        if (lastAdShownTime == 0L) {
            return showInterstitialAd();
        }
        // Later ads need more than the stored interval to have passed, 20000 ms by default. Last
        // shown at time t, a tap at t+15s returns false and opens the screen with no ad; a tap at
        // t+25s can show one. The stored preference must be a Long for this cast.
        if (System.currentTimeMillis() - lastAdShownTime > (Long) SharePreferentUtils.getPreference("INTERVAL_SHOW_ADS", 20000L)) {
            return showInterstitialAd();
        }
        return false;
    }

    /**
     * With overlay granted it only starts the service. On API 23+ without it, a non-cancelable
     * dialog explains the need; confirming opens the overlay settings, and cancelling unchecks the
     * switch, which runs onServiceToggled and saves the service as off. Below API 23 the service
     * is started even when the check reports no overlay permission.
     */
    public void toggleService(boolean firstTime) {
        if(canDrawOverlays(MainActivity.this)) {
            startMainService(firstTime);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(this)) {
                if(permissionDialogShowing)
                    return;

                AlertDialog2 dialog = AlertDialog2.newInstance(getString(R.string.permission_required), getString(R.string.permission_required_content), Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                dialog.setCancelable(false);
                dialog.setListener(new AlertDialog2.OnDialogSelectListener() {
                    @Override
                    public void onCancel() {
                        permissionDialogShowing = false;
                        dialog.dismiss();
                        serviceSwitch.setChecked(false);
                    }

                    @Override
                    public void onConfirm() {
                        permissionDialogShowing = false;
                        dialog.dismiss();
                        requestOverlayPermission();
                    }
                });
                if (!isFinishing()) {
                    try {
                        dialog.show(getSupportFragmentManager(), AlertDialog2.class.getSimpleName());
                    } catch (Exception e) {
                        return;
                    }
                }
                // Set after the show attempt even when the activity is finishing; only the dialog
                // buttons clear it.
                permissionDialogShowing = true;
            } else {
                startMainService(firstTime);
                showPermissionDialog(false);
            }
        } else {
            startMainService(firstTime);
            showPermissionDialog(false);
        }
    }


    public String getTextByAction(ItemAction action) {
        // A null action and the NONE action both show the same "none" label.
        if (action == null) {
            return getString(R.string.none);
        }

        switch (action.getAction()) {
            case "NONE" :
                return getString(R.string.none);

            case "MY_APPLICATION" :
                // For an app action the label is the installed app's name for the stored package.
                return AppsManager.getAppName(this, action.getPackageName());

            default:
                return Utils.getActionTitle(this, action);
        }
    }

    public void openUrl(String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        // The page opens in its own new task and document and is kept out of history.
        launchBrowser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(launchBrowser);
        } catch (ActivityNotFoundException e) {
            // No store app: the same page on the store's web site.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("market://", "https://play.google.com/store/apps/"))).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

}
