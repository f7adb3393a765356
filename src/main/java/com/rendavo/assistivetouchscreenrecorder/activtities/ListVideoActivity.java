/*
 * Lists recorded videos and shows interstitial ads between viewings. Each resume scans for videos
 * on a background executor and builds a new VideoAdapter off the main thread, then refills the
 * list and swaps in the adapter on the main thread. Opening a video sets pendingInterstitial. On
 * the way back, onResume checks a 20-second gap against MainActivity.lastAdShownTime, which is
 * shared with other screens, and shows a preloaded ad if consent allows and the user hasn't
 * purchased. Before Android R, reading storage needs a runtime permission; without it the scan
 * returns early and a prompt is shown instead.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.rendavo.assistivetouchscreenrecorder.adapters.VideoAdapter;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.utils.Constants;
import com.rendavo.assistivetouchscreenrecorder.utils.GoogleMobileAdsConsentManager;
import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;
import com.rendavo.assistivetouchscreenrecorder.utils.Utils;

import java.util.ArrayList;

public class ListVideoActivity
        extends AppCompatActivity {
    private static final String logTag = "ListVideoActivity";
    /**
     * Set when a video is opened and cleared once maybeShowInterstitial has acted on it, so an ad
     * is only attempted on the return from a video, not on every resume.
     */
    boolean pendingInterstitial = false;
    private RecyclerView videoRecycler;
    private TextView emptyView;
    private ProgressBar loadingIndicator;
    private TextView permissionMessage;
    private TextView permissionButton;
    /**
     * Shared with every VideoAdapter built in loadVideos; it is only emptied and refilled on the
     * main thread.
     */
    private ArrayList videos = new ArrayList();
    private VideoAdapter videoAdapter;
    private GoogleMobileAdsConsentManager consentManager;
    /**
     * Null until an ad loads, and reset to null after the ad is dismissed or fails to show, which
     * lets maybeShowInterstitial request a new one.
     */
    private InterstitialAd interstitialAd;
    public static Intent newIntent(Context context) {
        return new Intent(context, ListVideoActivity.class);
    }

    private void showLoading() {
        this.loadingIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * The adapter calls this when a video is picked; the flag is set before leaving so the next
     * onResume can show an ad.
     */
    private void openVideo(String path, Uri uri) {
        this.pendingInterstitial = true;
        startActivity(VideoViewActivity.createIntent(this, path, uri));
    }

    private void refreshAdapter() {
        this.videoAdapter.notifyDataSetChanged();
    }

    /**
     * The adapter may call back from a background thread, and notifyDataSetChanged has to run on
     * the main thread.
     */
    private void refreshAdapterOnUiThread() {
        this.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                refreshAdapter();
            }
        });
    }

    /**
     * The layout manager is only attached when there is at least one video. With an empty list the
     * empty view shows and the adapter is attached on its own.
     */
    private void updateListView() {
        this.loadingIndicator.setVisibility(View.GONE);
        if (this.videos.size() != 0) {
            this.emptyView.setVisibility(View.GONE);
            this.videoRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        } else {
            this.emptyView.setVisibility(View.VISIBLE);
        }
        this.videoRecycler.setAdapter(this.videoAdapter);
    }

    // Runs on a background thread; UI updates are posted back to the main thread.
    private void loadVideos() {
        // Same permission test as showPermissionPrompt: before Android R without read permission
        // no scan runs, and the screen stays as the prompt set it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        this.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                showLoading();
            }
        });
        final ArrayList found;
        // The adapter gets the shared list reference, which is only refilled later on the main
        // thread. Picked videos go to openVideo, and refresh requests are posted to the UI thread.
        final VideoAdapter adapter = new VideoAdapter(this, this.videos, (path, uri) -> openVideo(path, uri), () -> refreshAdapterOnUiThread());
        // From Android Q the videos come from the adapter's MediaStore query; before that they
        // come from its local-file listing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            found = adapter.listMediaStoreVideos();
        } else {
            found = adapter.listLocalVideos();
        }
        // The list the shown adapter reads is changed on the main thread only.
        this.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                videos.clear();
                videos.addAll(found);
                // The new adapter replaces the old one in the same main-thread step that refills
                // the list, and updateListView then attaches it.
                videoAdapter = adapter;
                updateListView();
            }
        });
    }

    private void onBackClick(View view) {
        this.onBackPressed();
    }

    private void onBrowseClick(View view) {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        // Points the picker at the app's folder under external storage with any MIME type; how the
        // folder is honoured depends on the app the user picks in the chooser.
        intent.setDataAndType(Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/" + Constants.FOLDER_NAME + "/"), "*/*");
        this.startActivity(Intent.createChooser(intent, this.getString(R.string.select_file)));
    }

    private void loadInterstitialAd() {
        // Purchased users and users with active timed premium get no ad loaded, so interstitialAd
        // stays null for them. A null settings object does not block loading.
        if (SettingsData.loadSettings(this) != null && (SettingsData.loadSettings(this).isPurchased() || Utils.isTimedPremiumActive(this))) {
            return;
        }
        MobileAds.initialize(this, new OnInitializationCompleteListener(){

            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad unit ID is read from a stored preference, with a built-in fallback when none is
        // stored.
        InterstitialAd.load(this, (String)SharePreferentUtils.getPreference("ID_LIST_VIDEO_ADS", "ca-app-pub-0000000000000000/0000000000"), adRequest, new InterstitialAdLoadCallback(){

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d(ListVideoActivity.class.getSimpleName(), loadAdError.toString());
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                Log.i(ListVideoActivity.class.getSimpleName(), "onAdLoaded");
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){

                    @Override
                    public void onAdClicked() {
                        Log.d(logTag, "Ad was clicked.");
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d(logTag, "Ad dismissed fullscreen content.");
                        // Clearing the reference after a dismissal means each ad object is shown
                        // at most once. The next maybeShowInterstitial call without a pending
                        // video then loads a fresh one.
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.e(logTag, "Ad failed to show fullscreen content.");
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdImpression() {
                        Log.d(logTag, "Ad recorded an impression.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d(logTag, "Ad showed fullscreen content.");
                    }
                });
            }
        });
    }

    private void checkConsentAndLoadAd() {
        this.consentManager = GoogleMobileAdsConsentManager.getInstance(this.getApplicationContext());
        // Ads are requested only when the consent manager allows it. Otherwise interstitialAd
        // stays null and maybeShowInterstitial does nothing.
        if (this.consentManager.canRequestAds()) {
            this.loadInterstitialAd();
        }
    }

    private void bindBackButton() {
        this.findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                onBackClick(view);
            }
        });
    }

    private void setupListeners() {
        this.findViewById(R.id.txtBrowse).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                onBrowseClick(view);
            }
        });
        this.permissionButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                requestStoragePermission();
            }
        });
        this.bindBackButton();
        // Runs from onCreate, so consentManager is set before the first onResume reaches
        // maybeShowInterstitial.
        this.checkConsentAndLoadAd();
        Utils.clearNewScreenRecordingVideo();
    }

    private void showPermissionPrompt() {
        // The prompt button and message are shown only before Android R and without read
        // permission. The loading spinner is hidden because no scan will run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        this.permissionButton.setVisibility(View.VISIBLE);
        this.permissionMessage.setVisibility(View.VISIBLE);
        this.loadingIndicator.setVisibility(View.GONE);
    }

    private void startLoadingVideos() {
        // AsyncTask.execute runs loadVideos on a background executor, so the storage scan never
        // blocks the main thread.
        AsyncTask.execute(new Runnable(){

            @Override
            public void run() {
                loadVideos();
            }
        });
    }

    /**
     * There are three cases. A pending return from a video shows the ad if one is loaded and the
     * user hasn't purchased, then clears the flag. With nothing pending and no ad loaded, it
     * preloads one. With an ad loaded and nothing pending, it does nothing.
     */
    public void maybeShowInterstitial() {
        if (this.consentManager.canRequestAds()) {
            if (this.pendingInterstitial) {
                if (this.interstitialAd != null && !this.isFinishing() && !SettingsData.loadSettings(this).isPurchased()) {
                    this.interstitialAd.show(this);
                } else {
                    Log.d("TAG", "The interstitial ad wasn't ready yet.");
                }
                this.pendingInterstitial = false;
                // The time is recorded even when no ad was shown, so the 20-second wait in
                // showInterstitialIfDue counts from this attempt.
                MainActivity.lastAdShownTime = System.currentTimeMillis();
            } else if (this.interstitialAd == null) {
                this.loadInterstitialAd();
            }
        }
    }

    public void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Request code 112 must match the check in onRequestPermissionsResult; read and write
            // storage are asked for together.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 112);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_list_video);
        this.videoRecycler = this.findViewById(R.id.videoRecycler);
        this.loadingIndicator = this.findViewById(R.id.loadingIndicator);
        this.emptyView = this.findViewById(R.id.nodataView);
        this.permissionMessage = this.findViewById(R.id.permissionText);
        this.permissionButton = this.findViewById(R.id.permissionButton);
        TextView textView = this.findViewById(R.id.txtProblem);
        String storageName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Videos" : "Internal storage";
        // Builds a hint that tells the user where to find recordings by hand. The location segment
        // reads "Videos" from Android Q on and "Internal storage" before.
        textView.setText(Html.fromHtml(this.getString(R.string.error_list_video) + "<br/>" + this.getString(2131755115) + " <font color=#0336FF>File Manager</font> -> <font color=#0336FF>" + storageName + "</font> -> <font color=#0336FF>" + Constants.FOLDER_NAME + "</font>"));
        this.showPermissionPrompt();
        this.setupListeners();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (112 == requestCode) {
            // Only the first result, the read permission, is checked. Once it is granted the
            // prompt is hidden and the scan starts without waiting for the next resume.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.permissionButton.setVisibility(View.GONE);
                this.permissionMessage.setVisibility(View.GONE);
                this.startLoadingVideos();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up recordings made while this screen was in the
        // background.
        this.startLoadingVideos();
        this.showInterstitialIfDue();
    }

    // Interstitials are shown at most once every 20 seconds.
    public void showInterstitialIfDue() {
        // Zero is treated as no attempt yet, so the gap check is skipped. Otherwise, a last
        // attempt 15000 ms ago skips the ad, and one 25000 ms ago calls maybeShowInterstitial.
        if (MainActivity.lastAdShownTime == 0L) {
            this.maybeShowInterstitial();
        } else if (System.currentTimeMillis() - MainActivity.lastAdShownTime > 20000L) {
            this.maybeShowInterstitial();
        }
    }
}
