/*
 * Handles push messages that can restart the recording service. A message whose data carries a
 * "restart" key loads the saved settings. When recording is turned on and the matching service's
 * static recorder is null, it first stops the service and then starts it again: a scheduled job on
 * API 23 and up, a direct service start below that. Token refreshes are ignored.
 */
package com.rendavo.assistivetouchscreenrecorder;

import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.services.MainService;
import com.rendavo.assistivetouchscreenrecorder.services.MainServiceLowerAPI;

import java.util.Map;

public class MyFirebase extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String restart = data.get("restart");
        // Only the key's presence matters, and its value, even an empty one, is never read.
        if (restart != null) {
            startServiceIfEnabled();
        }
    }

    private void sendStopBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        intent.putExtra(".ACTION", "ACTION_STOP_JOB_SEVICE");
        sendBroadcast(intent);
    }

    @Override
    public void onNewToken(String newToken) {

    }

    private void stopServices() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent i = new Intent(MyFirebase.this, MainService.class);
            stopService(i);
            // On API 23 and up the job side is also told to stop, through a broadcast carrying the
            // app's ACTION action and a stop extra.
            sendStopBroadcast();
        } else {
            Intent i = new Intent(MyFirebase.this, MainServiceLowerAPI.class);
            stopService(i);
        }
    }

    private void startServiceIfEnabled() {
        SettingsData settings = SettingsData.loadSettings(this);
        if (settings.isTurnedOn()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (MainService.recorder == null) {
                    stopServices();
                    MainService.scheduleJob(this);
                }
            } else {
                if (MainServiceLowerAPI.recorder == null) {
                    stopServices();
                    startService(new Intent(MyFirebase.this, MainServiceLowerAPI.class));
                }
            }
        }
    }
}
