/*
 * Restarts the app's background service when a broadcast arrives, but only if the saved settings
 * have it turned on and the required permissions are still granted.
 */
package com.rendavo.assistivetouchscreenrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.rendavo.assistivetouchscreenrecorder.activtities.MainActivity;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.services.MainService;
import com.rendavo.assistivetouchscreenrecorder.services.MainServiceLowerAPI;

public class RestarterBroadcastReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // Settings are loaded on each broadcast rather than cached in this receiver.
        if (SettingsData.loadSettings(context).isTurnedOn() && MainActivity.hasRequiredPermissions(context)) {
            // API 23+ uses MainService, older versions use MainServiceLowerAPI
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The static isRunning flag is checked first, so scheduleJob is skipped while the
                // service is already up.
                if (!MainService.isRunning) {
                    MainService.scheduleJob(context);
                    return;
                }
                return;
            }
            Intent service = new Intent(context, MainServiceLowerAPI.class);
            // The flag check skips startService when the older-API service already reports itself
            // running.
            if (!MainServiceLowerAPI.isRunning) {
                context.startService(service);
            }
        }
    }
}
