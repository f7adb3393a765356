/*
 * Relaunches recording when a broadcast arrives, if saved settings have it turned on and overlay
 * drawing is permitted. API 23 and up schedule a job through MainService, while older releases
 * start MainServiceLowerAPI directly.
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

public class BootDeviceReceiver extends BroadcastReceiver {
    /**
     * Used only on pre-M devices, where the service is started plainly rather than through a
     * scheduled job.
     */
    private void startLowerApiService(Context context) {
        Intent intent = new Intent(context, MainServiceLowerAPI.class);
        context.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SettingsData settings = SettingsData.loadSettings(context);
        if (settings.isTurnedOn() && MainActivity.canDrawOverlays(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A non-null static recorder is taken as already running, so no second job is
                // scheduled.
                if (MainService.recorder == null) {
                    MainService.scheduleJob(context);
                }
            } else {
                if (MainServiceLowerAPI.recorder == null) {
                    startLowerApiService(context);
                }
            }
        }
    }
}
