/*
 * Coordinates three asynchronous sources through the shared fields adRequested, handleDone,
 * consentPending and startTime: the consent callback, the app-open ad load and a delayed handler.
 * Whichever of them runs last opens MainActivity. An ad that loads within 3000 ms of its request
 * is held until the handler fires. An ad that loads later, or after handleDone is set, is shown at
 * once. Premium users get no ad request and shorter animation and delay values.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.FormError;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.utils.GoogleMobileAdsConsentManager;
import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;
import com.rendavo.assistivetouchscreenrecorder.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Splash screen. It gathers ad consent, loads an app-open ad when allowed and the user is not
 * premium, and refreshes remote config. It then opens MainActivity either when handleDelay ends or
 * when the ad is dismissed or fails to show.
 */
public class SplashActivity extends AppCompatActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Splash timings in milliseconds, chosen in onCreate from premium state and stored
     * preferences.
     */
    long animationDuration;
    long animationOffset;
    long handleDelay;
    /**
     * Set by the load callback and reset to null on load failure, dismissal or show failure. The
     * delayed handler shows the ad when this is non-null.
     */
    private AppOpenAd appOpenAd = null;
    private final AtomicBoolean adRequested = new AtomicBoolean(false);


    /**
     * Set by the delayed handler once handleDelay has passed. Afterwards a freshly loaded ad shows
     * immediately, and the consent callback navigates directly.
     */
    boolean handleDone = false;
    /**
     * While true, the delayed handler does not navigate and leaves that to the consent callback.
     * It is cleared when an ad load starts or when consent gathering finishes.
     */
    boolean consentPending = true;
    private GoogleMobileAdsConsentManager consentManager;
    /**
     * Time of the ad request. It is reset to 0 after show(), so neither the handler nor the load
     * callback shows the same ad twice.
     */
    long startTime;

    /**
     * Copies the fetched values into preferences for later reads; the activated flag is not used.
     * onCreate reads TIME_HANDLE_SPLASH before this fetch starts, so a new value takes effect on
     * the next launch.
     */
    private static void saveRemoteConfig(FirebaseRemoteConfig remoteConfig, Boolean activated) {
        SharePreferentUtils.putPreference("TIME_HANDLE_SPLASH", remoteConfig.getLong("time_handle_splash"));
        SharePreferentUtils.putPreference("INTERVAL_SHOW_ADS", remoteConfig.getLong("interval_show_ads"));
        SharePreferentUtils.putPreference("ID_SPLASH_ADS", remoteConfig.getString("id_splash_ads"));
        SharePreferentUtils.putPreference("ID_MAIN_ADS", remoteConfig.getString("id_main_ads"));
        SharePreferentUtils.putPreference("ID_LIST_VIDEO_ADS", remoteConfig.getString("id_list_video_ads"));
        SharePreferentUtils.putPreference("ID_NATIVE_ADS", remoteConfig.getString("id_native_ads"));
        SharePreferentUtils.putPreference("PERCENT_SHOW_NATIVE_ADS", remoteConfig.getLong("percent_show_native_ads"));
        SharePreferentUtils.putPreference("MORE_THAN_COUNT", remoteConfig.getLong("more_than_count"));
        SharePreferentUtils.putPreference("MORE_THAN_RANDOM_NUMBER", remoteConfig.getLong("more_than_random_number"));
    }

    private void fetchRemoteConfig() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // With a 3600-second minimum interval, fetchAndActivate serves cached values if a fetch
        // happened within the last hour.
        remoteConfig.setConfigSettingsAsync(
                new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(3600L) //1h update 1 lan
                        .build());

        // Only success is handled. On failure the preferences keep their earlier values, and
        // readers fall back to their defaults.
        remoteConfig.fetchAndActivate()
                .addOnSuccessListener(
                        (activated) -> {
                            saveRemoteConfig(remoteConfig, activated);
                        });
    }

    private void loadAppOpenAd(){
        // One load per splash: onCreate and the consent callback may both ask for it.
        if (adRequested.getAndSet(true)) {
            return;
        }
        startTime = System.currentTimeMillis();
        // The completion listener is empty, and the ad load below does not wait for initialization
        // to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus adStatus) {

            }
        });
        // The ad unit comes from remote config saved on an earlier run, with a built-in default
        // when it is absent.
        String adUnit = (String) SharePreferentUtils.getPreference("ID_SPLASH_ADS", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        AppOpenAd.load(this,
                adUnit, adRequest,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.
                        Log.d(SplashActivity.class.getSimpleName(), loadAdError.toString());
                        appOpenAd = null;
                        // Skips navigation when the activity is already leaving, for example after
                        // the delayed handler or the consent callback has opened MainActivity.
                        if (isFinishing()) {
                            return;
                        }
                        startActivity(MainActivity.createIntent(SplashActivity.this));
                        finish();
                    }

                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        Log.i(SplashActivity.class.getSimpleName(), "onAdLoaded");
                        appOpenAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    /** Called when fullscreen content is dismissed. */
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        Log.d(TAG, "Ad dismissed fullscreen content.");
                                        appOpenAd = null;
                                        // Stamped before MainActivity opens, so the value is set
                                        // when that activity reads it.
                                        MainActivity.lastAdShownTime = System.currentTimeMillis();
                                        startActivity(MainActivity.createIntent(SplashActivity.this));
                                        finish();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        Log.e(TAG, "Ad failed to show fullscreen content.");
                                        appOpenAd = null;
                                        startActivity(MainActivity.createIntent(SplashActivity.this));
                                        finish();
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                        Log.d(TAG, "Ad showed fullscreen content.");
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        // Called when an impression is recorded for an ad.
                                        Log.d(TAG, "Ad recorded an impression.");
                                    }

                                    @Override
                                    public void onAdClicked() {
                                        // Called when ad is clicked.
                                        Log.d(TAG, "Ad was clicked.");
                                    }
                                });
                        if (isFinishing()) {
                            return;
                        }
                        // Worked case: an ad loaded 1200 ms after the request while handleDone is
                        // false is held (1200 <= 3000), and the handler shows it later. An ad
                        // loaded at 3500 ms is shown here. Once handleDone is true, it shows
                        // regardless of elapsed time.
                        if (System.currentTimeMillis() - startTime <=3000 && !handleDone) {
                            return;
                        }
                        appOpenAd.show(SplashActivity.this);
                        // Zero tells the delayed handler that this ad is already on screen.
                        startTime = 0;
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // May be null, and null is treated as a non-premium user in every check below.
        SettingsData settingsData = SettingsData.loadSettings(this);

        consentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        consentManager.gatherConsent(
                this,
                new GoogleMobileAdsConsentManager.OnConsentGatheringCompleteListener() {
                    @Override
                    public void consentGatheringComplete(FormError consentError) {
                        // Consent has been gathered.
                        Log.w(TAG, "consentGatheringComplete, isHandleDone=" + handleDone);
                        // A consent error skips both the ad and the rest of the splash wait and
                        // opens MainActivity at once.
                        if (consentError != null) {
                            Log.w(TAG, String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
                            startActivity(MainActivity.createIntent(SplashActivity.this));
                            finish();
                            return;
                        }
                        if (consentManager.canRequestAds()) {
                            // Kiểm tra xem người dùng có mua premium không
                            if (settingsData == null || (!settingsData.isPurchased() && !Utils.isTimedPremiumActive(SplashActivity.this))) {
                                // Lazy Loading: Load Ad khi đã có consent
                                loadAppOpenAd();
                                consentPending = false;
                            }
                        }
                        // If the handler already ran but held back because consent was pending,
                        // this callback performs the navigation it skipped.
                        if (handleDone) {
                            Log.w(TAG, "gatherConsent, go to mainActivity");
                            startActivity(MainActivity.createIntent(SplashActivity.this));
                            finish();
                        }
                        // Cleared even when no ad is requested, for example for premium users or
                        // when ads are not allowed. That way a handler that has not fired yet
                        // navigates on its own.
                        consentPending = false;

                    }
                });

        // Consent may already allow ads at startup, so the load can begin without waiting for the
        // callback. adRequested stops the callback from loading a second time.
        if (consentManager.canRequestAds() && (settingsData == null || (!settingsData.isPurchased() && !Utils.isTimedPremiumActive(this)))) {
            loadAppOpenAd();
            consentPending = false;
        }

        // Premium: the animation runs 1200 ms after an 800 ms offset, ending at 2000 ms, with the
        // handler at 2200 ms. Otherwise it ends at 800 + 2200 = 3000 ms, and the handler fires
        // after TIME_HANDLE_SPLASH, 4500 ms by default.
        if (settingsData != null && (settingsData.isPurchased() || Utils.isTimedPremiumActive(this))) {
            animationDuration = 1200;
            animationOffset = 800;
            handleDelay = 2200;
        } else {
            animationDuration = 2200;
            animationOffset = 800;
            // The cast relies on the preference holding a Long, which saveRemoteConfig writes from
            // getLong.
            handleDelay = (Long) SharePreferentUtils.getPreference("TIME_HANDLE_SPLASH", 4500L);
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        final int height = point.y;

        final ImageView image = findViewById(R.id.splashImage);
        image.setVisibility(View.INVISIBLE);

        // Moves the image from 500 px below its layout position to half the screen height above
        // it. On a 2340 px tall screen, that is from +500 to -1170.
        Animation animation = new TranslateAnimation(
                0, //fromXDelta
                0, //toXDelta
                500, // fromYDelta
                -height / 2); // toYDelta
        animation.setDuration(animationDuration);
        animation.setStartOffset(animationOffset);
        animation.setInterpolator(new DecelerateInterpolator());
        // Keeps the image at its end position once the animation finishes.
        animation.setFillAfter(true);

        image.startAnimation(animation);

        fetchRemoteConfig();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Set before the isFinishing check, so callbacks that arrive later always see the
                // wait as over.
                handleDone = true;

                if (isFinishing()) {
                    return;
                }
                if (appOpenAd != null) {
                    // A zero startTime means onAdLoaded already showed the ad, so it is not shown
                    // again.
                    if (startTime == 0) {
                        return;
                    }
                    appOpenAd.show(SplashActivity.this);
                    startTime = 0;
                    return;
                }
                // While consent is pending, navigation is left to the consent callback, which will
                // see handleDone set.
                if (!consentPending) {
                    startActivity(MainActivity.createIntent(SplashActivity.this));
                    finish();
                }
            }
        }, handleDelay);

    }
}
