/*
 * Describes one permission row by its title resource, its icon resource and a key string. The key
 * is either a manifest permission or one of two Settings action strings. isGranted and
 * requestPermission both switch on that key. The two Settings actions are checked through
 * Settings.System.canWrite and NotificationManager's policy-access flag, and are requested by
 * opening the matching system screen. Every other key goes through the runtime permission API.
 */
package com.rendavo.assistivetouchscreenrecorder.models.permission;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * One permission row. A runtime permission is asked for with requestPermissions; the two special
 * accesses (write settings, Do Not Disturb) open their system settings page.
 */
public class PermissionModel {
    /**
     * Passed with requestPermissions so the activity's result callback can recognise the answer.
     * The two settings screens are started without a request code and return no result.
     */
    public static final int REQUEST_CODE = 10112;

    private final int title;
    private final int icon;
    private final String permission;

    public PermissionModel(int title, int icon, String permission) {
        this.title = title;
        this.icon = icon;
        this.permission = permission;
    }

    public int getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isGranted(Context context) {
        switch (permission) {
            case Settings.ACTION_MANAGE_WRITE_SETTINGS:
                // Below API 23 neither special access exists as a separate grant, so both count as
                // granted.
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
            case Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS:
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        || ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted();
            default:
                // The default case covers every manifest permission in the list, such as camera,
                // microphone and notifications.
                return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public void requestPermission(Activity activity) {
        switch (permission) {
            case Settings.ACTION_MANAGE_WRITE_SETTINGS:
                // The package: Uri opens the write-settings page for this app directly, instead of
                // a list of all apps.
                activity.startActivity(new Intent(permission, Uri.parse("package:" + activity.getPackageName())));
                break;
            case Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS:
                // This page takes no package Uri, so the user has to find the app in the list of
                // apps with Do Not Disturb access.
                activity.startActivity(new Intent(permission));
                break;
            default:
                ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
                break;
        }
    }
}
