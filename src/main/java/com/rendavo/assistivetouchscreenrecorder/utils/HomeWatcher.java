/*
 * Watches for the Home key by listening for ACTION_CLOSE_SYSTEM_DIALOGS. Its reason extra is
 * compared with the "homekey" value. The caller sets a listener, then pairs startWatch with
 * stopWatch. The receiver, filter and listener live in fields, so the same receiver instance is
 * the one registered and unregistered.
 */
package com.rendavo.assistivetouchscreenrecorder.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Reports the Home key. The system closes its dialogs with ACTION_CLOSE_SYSTEM_DIALOGS and names
 * the cause in the "reason" extra; "homekey" means Home was pressed.
 */
public class HomeWatcher {
    static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    private final Context context;
    private final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    /**
     * This may be null. Broadcasts received without a listener are dropped.
     */
    private OnHomePressedListener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            // The constant is on the left, so a broadcast with no reason extra compares as false
            // instead of throwing.
            if (listener != null && SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                listener.onHomePressed();
            }
        }
    };

    public HomeWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        this.listener = listener;
    }

    /**
     * The broadcast comes from the system, which reaches a not-exported receiver as well.
     */
    public void startWatch() {
        // Each startWatch must be matched by one stopWatch. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void stopWatch() {
        context.unregisterReceiver(receiver);
    }

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }
}
