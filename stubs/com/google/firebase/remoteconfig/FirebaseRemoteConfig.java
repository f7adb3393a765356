// Stand-in for Firebase Remote Config: no server is reachable, so fetchAndActivate's task finishes
// unsuccessfully (its success listeners never run) and every value is the static default (0, "").
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Task.succeeded(null);
    }

    public Task<Boolean> fetchAndActivate() {
        Log.w(TAG, "fetch failed: no Remote Config server in this build (stand-in)");
        // This always fails, so values never change, while Remote Config would fetch and activate
        // the server's values.
        return Task.failed();
    }

    public long getLong(String key) {
        return 0L;
    }

    public String getString(String key) {
        return "";
    }
}
