/*
 * Gives static access to one SharedPreferences file that SharedPreferencesLoader loads in the
 * background. init starts the load once and keeps its future. getPreference and putPreference
 * block on that future and choose the typed getter or setter from the runtime type of the default
 * or the value. getSettings calls init on first use and parses the JSON stored under SAVED_DATA
 * with Gson.
 */
package com.rendavo.assistivetouchscreenrecorder.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class SharePreferentUtils {
    private static final SharedPreferencesLoader loader = new SharedPreferencesLoader();
    private static Future preferencesFuture;
    private static Context context;

    public static SettingsData getSettings(Context context) {
        if (SharePreferentUtils.context == null) {
            SharePreferentUtils.init(context);
        }
        // An empty or absent entry, or a null from getPreference, makes Gson return null, so
        // callers can receive a null SettingsData.
        String jsonSaved = (String) getPreference("SAVED_DATA", "");
        Gson gson = new Gson();
        return gson.fromJson(jsonSaved, SettingsData.class);
    }

    public static Object getPreference(String key, Object defaultValue) {
        SharedPreferences preferences;
        try {
            // Blocks until the background load finishes. Any failure, including a
            // ClassCastException when the stored type differs from the default's type, returns
            // null.
            preferences = (SharedPreferences) preferencesFuture.get();
            if (defaultValue instanceof String) {
                return preferences.getString(key, (String) defaultValue);
            } else if (defaultValue instanceof Integer) {
                return preferences.getInt(key, (Integer) defaultValue);
            } else if (defaultValue instanceof Float) {
                return preferences.getFloat(key, (Float) defaultValue);
            } else if (defaultValue instanceof Boolean) {
                return preferences.getBoolean(key, (Boolean) defaultValue);
            } else if (defaultValue instanceof Long) {
                return preferences.getLong(key, (Long) defaultValue);
            }
        } catch (Exception e) {
            return null;
        }
        // A default of any other type, including null, gives null.
        return null;
    }


    public static void init(Context context) {
        SharePreferentUtils.context = context;
        // Each call replaces the stored context, but the load starts only once, so the file is
        // opened through the first context given.
        if (preferencesFuture == null) {
            preferencesFuture = loader.load(context, "com.example.assistivetouchios.ReferralInfo", null);
        }
    }

    public static void putPreference(String key, Object value) {
        try {
            // preferencesFuture must already be set by init. A NullPointerException here is not
            // among the caught exceptions.
            SharedPreferences.Editor editor = ((SharedPreferences) preferencesFuture.get()).edit();
            if (value == null) return;
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            }
            // A value of an unsupported type is skipped and the empty edit is applied; apply
            // writes to disk asynchronously.
            editor.apply();
        } catch (InterruptedException | ExecutionException e) {
        }
    }
}
