// Stand-in for Google UMP's ConsentInformation: the update succeeds (on the main looper), no consent form is
// required, and ads may be requested.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final ConsentInformation INSTANCE = new ConsentInformation();

    ConsentInformation() {
    }

    static ConsentInformation get() {
        return INSTANCE;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        // Always succeeds and never calls the failure listener, unlike UMP, where the update can
        // fail.
        new Handler(Looper.getMainLooper()).post(successListener::onConsentInfoUpdateSuccess);
    }

    public boolean canRequestAds() {
        return true;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
