/*
 * Wraps the User Messaging Platform's consent information as a process-wide lazy singleton.
 * gatherConsent first refreshes the consent information and then, on success, loads and shows the
 * consent form if one is required. It reports exactly once through the listener. canRequestAds
 * passes the library's current answer straight through and can be asked at any time.
 */
package com.rendavo.assistivetouchscreenrecorder.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Gathers the user's ad consent through the User Messaging Platform, once per app process, and
 * tells whether ads may be requested.
 */
public class GoogleMobileAdsConsentManager {
    /**
     * Created on first use and kept for the life of the process. getInstance is not synchronized,
     * so it is meant to be called from one thread.
     */
    private static GoogleMobileAdsConsentManager instance;
    private final ConsentInformation consentInformation;

    private GoogleMobileAdsConsentManager(Context context) {
        // The consent information is taken from the context of the first getInstance call. Later
        // contexts are ignored.
        this.consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    public static GoogleMobileAdsConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleMobileAdsConsentManager(context);
        }
        return instance;
    }

    public interface OnConsentGatheringCompleteListener {
        /** error is null when consent was gathered (or is not required). */
        void consentGatheringComplete(FormError error);
    }

    public boolean canRequestAds() {
        // This reflects whatever consent state the library holds, so it can be true before
        // gatherConsent finishes if consent was gathered in an earlier session.
        return consentInformation.canRequestAds();
    }

    /**
     * Updates the consent information, shows the consent form if one is required, then reports.
     */
    public void gatherConsent(Activity activity, OnConsentGatheringCompleteListener listener) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        // The success path chains into the form step, and the failure path reports the update
        // error. Either way, the listener is called once, with a FormError or with null.
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        activity,
                        formError -> listener.consentGatheringComplete(formError)),
                requestConsentError -> listener.consentGatheringComplete(requestConsentError));
    }
}
