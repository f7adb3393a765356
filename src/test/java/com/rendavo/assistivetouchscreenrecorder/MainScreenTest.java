/*
 * Robolectric tests that drive the app's screens from the user's side: the splash with its
 * app-open ad, the main screen's switches, pickers, language dialog and sister-app rows, the
 * permission screens, the premium purchase flow and the rating screen. Each test builds a real
 * activity, clicks its views, calls TestSupport.idle with a number of milliseconds before checking
 * anything that happens later, and then inspects shadows for started activities, stopped services,
 * broadcasts, dialogs and toasts. It also reads SettingsData and SharePreferentUtils back to see
 * what was saved. Several tests read or reset the static MainActivity.lastAdShownTime, which
 * decides whether an interstitial gate opens a screen at once.
 */
package com.rendavo.assistivetouchscreenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.idle;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.lastBroadcast;
import static com.rendavo.assistivetouchscreenrecorder.TestSupport.savePng;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.StandInAd;
import com.rendavo.assistivetouchscreenrecorder.activtities.AuthorActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.FloatButtonActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.ListVideoActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.MainActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.PermissionActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.PermissionControllerActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.PremiumActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.RateActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.SplashActivity;
import com.rendavo.assistivetouchscreenrecorder.dialogs.PremiumDialog;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.services.MainService;
import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;
import com.rendavo.assistivetouchscreenrecorder.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * Native graphics and a fixed 360x640dp xhdpi screen give every run the same layout, so savePng
 * screenshots and the RatingBar width check in the rate test stay comparable between runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {
    /**
     * Robolectric's application for the current test, fetched again in setUp before every test.
     */
    private Application app;

    /**
     * TestSupport.setUp needs the application, so it is fetched first. The no-argument purchase
     * history means no product is owned; a test that needs an owned product sets its own history
     * before starting any activity.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.setUp(app);
        BillingClient.testOnlySetPurchaseHistory();
    }

    /**
     * setup() carries MainActivity through its lifecycle to resumed. The 1500 ms idle comes before
     * the result is returned so that startup work that shows up later, such as reminder dialogs or
     * a restored purchase, is already there when the caller asserts.
     */
    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1500);
        return main;
    }

    /**
     * Returns the target class name, or null when nothing was started or the intent has no
     * component. This lets assertEquals and assertNull report a clear mismatch instead of throwing
     * NullPointerException.
     */
    private static String componentOf(Intent intent) {
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    // Splash: consent, app-open ad shown and dismissed, then the main screen with first-run settings.
    @Test
    public void splashShowsAdThenOpensMainWithFirstRunSettings() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(1000);
        savePng(splash, "splash");
        // One second in, the ad has loaded but no activity has started yet.
        assertNull("the loaded ad is held until the splash delay", shadowOf(splash).getNextStartedActivity());
        // Four more seconds, five in all, pass the splash delay, so the ad is shown and dismissed
        // and only then is MainActivity started.
        idle(4000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), componentOf(next));
        assertTrue(splash.isFinishing());
        // A nonzero time proves MainActivity was reached through the ad path; the premium path in
        // the next test leaves it at 0.
        assertTrue("MainActivity opened after the ad was dismissed", MainActivity.lastAdShownTime > 0);
        // Reading back the default of -1 proves no value was stored under TIME_HANDLE_SPLASH.
        assertEquals("the remote config fetch saved nothing", -1L, (long) (Long) SharePreferentUtils.getPreference("TIME_HANDLE_SPLASH", -1L));

        // MainActivity is built from the very intent the splash sent, so any extras it carried
        // reach the main screen as in a real launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(1500);
        // The first run clears IS_FIRST and leaves the service turned on in the saved settings.
        assertFalse((Boolean) SharePreferentUtils.getPreference("IS_FIRST", true));
        assertTrue(SettingsData.loadSettings(app).isTurnedOn());
        savePng(main, "main");
    }

    // A premium user gets no app-open ad: the main screen opens after the short delay.
    @Test
    public void splashForPremiumUserSkipsAd() {
        // The purchase must be saved before the splash is built, so its startup already sees a
        // premium user.
        SettingsData settings = SettingsData.loadSettings(app);
        settings.setPurchased(true);
        settings.save();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 2300 ms is enough for the short delay but well short of the five seconds the ad path
        // took above, so a started MainActivity here proves the ad was skipped.
        idle(2300);
        assertEquals(MainActivity.class.getName(), componentOf(shadowOf(splash).getNextStartedActivity()));
        // Zero means no ad was shown on the way to the main screen.
        assertEquals(0L, MainActivity.lastAdShownTime);
    }

    private String getString(int id) {
        return app.getString(id);
    }

    @Test
    public void serviceSwitchSchedulesAndStopsService() {
        MainActivity main = startMain();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        SwitchCompat serviceSwitch = main.findViewById(R.id.serviceSwitcher);
        // The first-run settings leave the service on, so the switch starts out checked.
        assertTrue(serviceSwitch.isChecked());

        // setChecked runs the switch's listener at once, so the saved setting, the stopped service
        // and the broadcast can be checked without idling.
        serviceSwitch.setChecked(false);
        assertFalse(SettingsData.loadSettings(app).isTurnedOn());
        assertEquals(MainService.class.getName(), componentOf(shadowOf(app).getNextStoppedService()));
        assertNotNull(lastBroadcast(app, "ACTION_STOP_JOB_SEVICE"));

        // Clearing the jobs first means the single pending job counted below is the one this
        // switch scheduled, not one left from startup.
        jobs.cancelAll();
        serviceSwitch.setChecked(true);
        assertTrue(SettingsData.loadSettings(app).isTurnedOn());
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertEquals(MainService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
    }

    @Test
    public void autoMoveSwitchIsSavedAndBroadcast() {
        MainActivity main = startMain();
        SwitchCompat option = main.findViewById(R.id.optionSwitch);
        // Flipping whatever the current state is keeps the test valid whichever default is saved
        // for auto move.
        boolean wanted = !option.isChecked();
        // Broadcasts from startup are cleared so the SAVED_DATA found below can only come from
        // this change.
        shadowOf(app).clearBroadcastIntents();
        option.setChecked(wanted);
        assertEquals(wanted, SettingsData.loadSettings(app).isAutoMove());
        assertNotNull(lastBroadcast(app, "SAVED_DATA"));
    }

    @Test
    public void singleTapPickerSavesLabelsAndBroadcasts() {
        MainActivity main = startMain();
        main.findViewById(R.id.clSingleTapAction).performClick();
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.rv_items);
        // The picker lists nine actions; the view holders it uses exist only once the list is laid
        // out, which the 100 ms idle above allows.
        assertEquals(9, list.getAdapter().getItemCount());
        shadowOf(app).clearBroadcastIntents();
        list.findViewHolderForAdapterPosition(6).itemView.performClick(); // HOME
        idle(100);
        // One pick updates three things: the saved action key, the row's label, which must match
        // the title Utils gives that key, and the dialog, which closes.
        assertEquals("HOME", SettingsData.loadSettings(app).getSingleTapAction().getAction());
        assertEquals(Utils.getActionTitleForKey(app, "HOME"), ((TextView) main.findViewById(R.id.tvSingleTapAction)).getText().toString());
        assertFalse(dialog.isShowing());
        assertNotNull(lastBroadcast(app, "SAVED_DATA"));
    }

    @Test
    public void languageDialogChangesLocaleAndRecreates() throws Exception {
        // The controller is kept because applying a language recreates the screen; later reads go
        // through controller.get() to reach the screen shown after the change, not the old main.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1500);
        MainActivity main = controller.get();
        main.findViewById(R.id.clLanguage).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        int count = dialog.getListView().getAdapter().getCount();
        assertTrue(count > 1);
        // The last language in the list is chosen, and its label is kept to compare with the
        // locale applied afterwards.
        String last = dialog.getListView().getAdapter().getItem(count - 1).toString();
        // Selecting the row alone applies nothing; the locale only changes after the positive
        // button is pressed.
        dialog.getListView().performItemClick(null, count - 1, count - 1);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The applied locale's language name, written in that language, must match the chosen
        // label; both are lowercased so a difference in capital letters does not fail the test.
        String language = app.getResources().getConfiguration().locale.getDisplayLanguage(app.getResources().getConfiguration().locale);
        assertEquals(last.toLowerCase(), language.toLowerCase());
        // the recreated main screen shows its texts in that language
        assertEquals("Đi ngay", ((TextView) controller.get().findViewById(R.id.btnOverlayGoNow)).getText().toString());
        savePng(controller.get(), "main_vi");
    }

    @Test
    public void sisterAppRowOpensStoreOrLaunchesApp() {
        MainActivity main = startMain();
        // Activities started during startup are cleared so the next one read comes from this
        // click.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.llFirstApp).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        // The first sister app is not installed, so its row opens the app's store page by market
        // URI.
        assertEquals("market://details?id=" + getString(R.string.app_first), store.getData().toString());

        // Once the second app is added as a launcher app, its row starts that app's package
        // instead of the store.
        TestSupport.addLauncherApp(app, getString(R.string.app_second), getString(R.string.app_second));
        main.findViewById(R.id.llSecondApp).performClick();
        Intent launch = shadowOf(main).getNextStartedActivity();
        assertEquals(getString(R.string.app_second), launch.getComponent().getPackageName());
    }

    // Feature screens open after the interstitial closes; within the ad interval they open at once.
    @Test
    public void featureScreensOpenBehindInterstitialGate() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clearNextStartedActivities();
        // The click does not open the screen straight away; it waits for the interstitial.
        main.findViewById(R.id.btnFloatButton).performClick();
        assertNull("waits for the ad", shadowOf(main).getNextStartedActivity());
        // After 100 ms the ad has closed, FloatButtonActivity has started and lastAdShownTime
        // holds the time the ad was shown.
        idle(100);
        assertEquals(FloatButtonActivity.class.getName(), componentOf(shadowOf(main).getNextStartedActivity()));
        assertTrue(MainActivity.lastAdShownTime > 0);

        // The last ad was shown moments ago, so this click opens the author screen immediately,
        // with no idle in between.
        main.findViewById(R.id.buttonAuthor).performClick();
        Intent author = shadowOf(main).getNextStartedActivity();
        assertEquals("no second ad within the interval", AuthorActivity.class.getName(), componentOf(author));
        AuthorActivity authorActivity = Robolectric.buildActivity(AuthorActivity.class, author).setup().get();
        savePng(authorActivity, "author");
        // The back image finishes the author screen.
        authorActivity.findViewById(R.id.imgBack).performClick();
        assertTrue(authorActivity.isFinishing());
    }

    @Test
    public void newRecordingDotAndNotificationOpenVideoList() {
        // Marks a new recording before start; the intent extra keyed by ListVideoActivity's simple
        // name is what a notification tap sends.
        Utils.setNewScreenRecordingVideo();
        Intent fromNotification = new Intent(app, MainActivity.class).putExtra(ListVideoActivity.class.getSimpleName(), true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fromNotification).setup().get();
        // The main screen shows the new-recording dot, marks the video button selected and opens
        // the video list during setup itself.
        assertEquals(View.VISIBLE, main.findViewById(R.id.dotNewScreenRecording).getVisibility());
        assertTrue(main.findViewById(R.id.btnListVideo).isSelected());
        assertEquals(ListVideoActivity.class.getName(), componentOf(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void overlayReminderGoNowOpensOverlaySettings() {
        // Overlay permission is denied before the screen starts, so startup shows the
        // permission-required dialog and the overlay Go-now button.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = startMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(getString(R.string.permission_required), ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnOverlayGoNow).getVisibility());
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.btnOverlayGoNow).performClick();
        // The Go-now button opens the system overlay permission settings by action, not by a named
        // component.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
    }

    // Missing permissions: the warning dialog (Later / OK) and the Go-now button open the controller.
    @Test
    public void permissionReminderOpensPermissionController() {
        // No runtime permissions are granted here, so startup shows the warning dialog with Later
        // as its cancel text.
        MainActivity main = startMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(getString(R.string.warning), ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals(getString(R.string.later), ((TextView) dialog.findViewById(R.id.tv_cancel)).getText().toString());
        shadowOf(main).clearNextStartedActivities();
        dialog.findViewById(R.id.tv_dialog_confirm).performClick();
        // Each getNextStartedActivity call takes one intent off the queue, so the second check
        // sees only what the Go-now button started.
        assertEquals(PermissionControllerActivity.class.getName(), componentOf(shadowOf(main).getNextStartedActivity()));
        main.findViewById(R.id.btnPermissionGoNow).performClick();
        assertEquals(PermissionControllerActivity.class.getName(), componentOf(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void permissionControllerListsAndGrants() throws Exception {
        // CAMERA is granted before the screen is built so the rows show a mix of granted and
        // missing permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionControllerActivity activity = Robolectric.buildActivity(PermissionControllerActivity.class).setup().get();
        idle(100);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Five rows. The first, already granted, hides its grant button; the second shows its
        // button, and clicking it requests RECORD_AUDIO.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_grant).getVisibility());
        View micGrant = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.button_grant);
        assertEquals(View.VISIBLE, micGrant.getVisibility());
        savePng(activity, "permission_controller");
        micGrant.performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void permissionActivityReportsGrantOnTheOneAction() {
        // The intent names CAMERA, which is not yet granted, so the screen asks for it as soon as
        // it is created.
        Intent intent = PermissionActivity.newIntent(app, Manifest.permission.CAMERA);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The shadow grant is made before the result arrives so any check of the permission agrees
        // with the granted result that follows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered by calling the callback directly with request code 10111 and a
        // granted entry; the screen then broadcasts PERMISSON_GRANTED and finishes.
        activity.onRequestPermissionsResult(10111, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(lastBroadcast(app, "PERMISSON_GRANTED"));
        assertTrue(activity.isFinishing());
        // already granted, or a rationale due: nothing to ask, it closes at once
        assertTrue(Robolectric.buildActivity(PermissionActivity.class, intent).setup().get().isFinishing());
        // With a rationale due for RECORD_AUDIO, the screen asks nothing and closes.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertTrue(Robolectric.buildActivity(PermissionActivity.class, PermissionActivity.newIntent(app, Manifest.permission.RECORD_AUDIO)).setup().get().isFinishing());
        // started with no permission to ask for, it closes at once
        assertTrue(Robolectric.buildActivity(PermissionActivity.class).setup().get().isFinishing());
    }

    @Test
    public void premiumShowsPriceAndPurchaseFlowEndsUnpaid() throws Exception {
        // After 100 ms the message text carries the product's price.
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        idle(100);
        String price = ((TextView) premium.findViewById(R.id.txtMessage)).getText().toString();
        assertTrue(price, price.contains("$1.99"));
        savePng(premium, "premium");
        // Without testOnlyPurchaseOnNextFlow the purchase flow ends unpaid, so the premium flag
        // stays off and the screen stays open.
        premium.findViewById(R.id.txtUpdatePremium).performClick();
        idle(100);
        assertFalse(SettingsData.loadSettings(app).isPurchased());
        assertFalse(premium.isFinishing());
    }

    @Test
    public void purchaseByTestHookGivesThankYouAndSetsPurchased() {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        idle(100);
        // The purchase is armed before the click so this flow completes as bought.
        BillingClient.testOnlyPurchaseOnNextFlow();
        premium.findViewById(R.id.txtUpdatePremium).performClick();
        idle(100);
        assertTrue(SettingsData.loadSettings(app).isPurchased());
        // A completed purchase saves the premium flag and shows the thank-you dialog; its OK
        // button finishes the premium screen.
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertEquals(getString(R.string.thankyou_msg), ((TextView) thanks.findViewById(R.id.tv_title)).getText().toString());
        thanks.findViewById(R.id.tv_ok).performClick();
        assertTrue(premium.isFinishing());
    }

    @Test
    public void purchaseHistoryRestoresPremiumAtStart() {
        // The owned product must be in the history before startup, because the main screen checks
        // the history at start, saves the purchase and hides the premium button.
        BillingClient.testOnlySetPurchaseHistory("assistive_touch_upgrade_to_premium");
        MainActivity main = startMain();
        assertTrue(SettingsData.loadSettings(app).isPurchased());
        assertEquals(View.GONE, main.findViewById(R.id.btnPremium).getVisibility());
    }

    // After an interstitial, the random upsell shows the price and starts the purchase, which ends unpaid.
    @Test
    public void premiumDialogAfterInterstitialStartsPurchase() {
        MainActivity main = startMain();
        PremiumDialog shown = null;
        // The upsell appears at random after an interstitial, so the color button is clicked up to
        // 30 times. The dialog is looked up by the tag PremiumDialog's simple name, and each round
        // stops as soon as it is found.
        for (int i = 0; i < 30 && shown == null; i++) {
            main.findViewById(R.id.btnColor).performClick();
            idle(100);
            shown = (PremiumDialog) main.getSupportFragmentManager().findFragmentByTag(PremiumDialog.class.getSimpleName());
            MainActivity.lastAdShownTime = 0; // as if the ad interval had passed
        }
        assertNotNull(shown);
        // The dialog shows the price and the buy label, and its buy button opens PremiumActivity
        // with the action PURCHARSE, spelled as the code uses it.
        assertTrue(((TextView) shown.getView().findViewById(R.id.tv_price)).getText().toString().contains("$1.99"));
        assertEquals(getString(R.string.premium_buy), ((TextView) shown.getView().findViewById(R.id.tv_go_premium)).getText().toString());
        shadowOf(main).clearNextStartedActivities();
        shown.getView().findViewById(R.id.tv_go_premium).performClick();
        Intent purchase = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), componentOf(purchase));
        assertEquals("PURCHARSE", purchase.getAction());
        // Building PremiumActivity from that intent starts the purchase at creation; with no
        // purchase armed it ends unpaid and the screen stays open.
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, purchase).setup().get();
        idle(100);
        assertFalse(SettingsData.loadSettings(app).isPurchased());
        assertFalse(premium.isFinishing());
    }

    /**
     * Builds the rate screen from its own newIntent so it receives whatever extras that factory
     * adds.
     */
    private RateActivity startRate() {
        return Robolectric.buildActivity(RateActivity.class, RateActivity.newIntent(app)).setup().get();
    }

    @Test
    public void rateNoStarsAndFewerStarsShowToasts() throws Exception {
        RateActivity rate = startRate();
        // The count of rate-screen opens is saved at start and reads 2 right after this start.
        assertEquals(2, (int) (Integer) SharePreferentUtils.getPreference("OPEN_RATE_ME_COUNT", 0));
        savePng(rate, "rate");
        // all five stars fit on the card
        RatingBar stars = rate.findViewById(R.id.txtRatingBar);
        // The laid-out width must equal the width the bar asks for when unconstrained, which shows
        // the card does not squeeze or clip any star.
        int width = stars.getWidth();
        stars.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(stars.getMeasuredWidth(), width);
        // With no rating the button only shows the error toast and the screen stays open.
        rate.findViewById(R.id.btnRate).performClick();
        assertEquals(getString(R.string.error_rate), ShadowToast.getTextOfLatestToast());
        assertFalse(rate.isFinishing());

        ((RatingBar) rate.findViewById(R.id.txtRatingBar)).setRating(3);
        // Three stars shows the poor-rating toast, opens no store page, saves OPEN_RATE_ME as
        // false so the prompt is not offered again, and closes.
        rate.findViewById(R.id.btnRate).performClick();
        assertEquals(getString(R.string.error_rate_bad), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(rate).getNextStartedActivity());
        assertFalse((Boolean) SharePreferentUtils.getPreference("OPEN_RATE_ME", true));
        assertTrue(rate.isFinishing());
    }

    @Test
    public void rateFiveStarsOpensStoreAndCancelCloses() {
        RateActivity rate = startRate();
        ((RatingBar) rate.findViewById(R.id.txtRatingBar)).setRating(5);
        // Five stars opens the store page for this app's own package and also saves OPEN_RATE_ME
        // as false.
        rate.findViewById(R.id.btnRate).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(rate).getNextStartedActivity().getData().toString());
        assertFalse((Boolean) SharePreferentUtils.getPreference("OPEN_RATE_ME", true));

        // A fresh instance checks that the cancel text alone closes the screen.
        RateActivity second = startRate();
        second.findViewById(R.id.txtCancelRate).performClick();
        assertTrue(second.isFinishing());
    }

    // The splash loads one app-open ad; if that ad fails to show, the main screen opens all the same.
    @Test
    public void splashLoadsOneAdAndGoesOnWhenItFailsToShow() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(1000);
        // After one second exactly one onAdLoaded line is logged under the SplashActivity tag,
        // showing the splash asked for only one ad.
        assertEquals(1, ShadowLog.getLogsForTag("SplashActivity").stream().filter(log -> log.msg.equals("onAdLoaded")).count());
        // The private ad field and the splash's original callback are read by reflection, so the
        // test can send a show failure into the splash's own handling.
        StandInAd ad = (StandInAd) field(SplashActivity.class, splash, "appOpenAd");
        FullScreenContentCallback splashCallback = (FullScreenContentCallback) field(StandInAd.class, ad, "callback");
        // The new callback turns the dismissal into a failed-to-show call on the splash's
        // callback, so the splash must still open the main screen after a failure.
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                splashCallback.onAdFailedToShowFullScreenContent(new AdError(0, "not shown"));
            }
        });
        idle(4000);
        assertEquals(MainActivity.class.getName(), componentOf(shadowOf(splash).getNextStartedActivity()));
        assertTrue(splash.isFinishing());
    }

    /**
     * Reads a private field by name. getDeclaredField looks only at fields declared on the given
     * class, not inherited ones, and throws NoSuchFieldException if the name does not exist there.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    // With no store app on the phone, a sister app's row opens its page on the store's web site.
    @Test
    public void sisterAppRowWithoutStoreAppOpensStoreWebPage() {
        MainActivity main = startMain();
        // Adds a browser that handles https VIEW intents, so only the web fallback can resolve.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With activity checks on, starting an intent that no activity handles throws, so the
        // market URI fails and the row falls back to the store's web page.
        shadowOf(app).checkActivities(true);
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.llFirstApp).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + getString(R.string.app_first),
                shadowOf(main).getNextStartedActivity().getData().toString());
    }
}
