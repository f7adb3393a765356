/*
 * Builds the list of permission rows and answers, row by row, whether each is granted.
 * loadPermissions rebuilds the list from scratch for the running API level. getPermissions hands
 * out that same list object, and getViewType indexes into it, so a position is only meaningful
 * after a load and until the next one. countMissingPermissions always reloads first, then counts
 * the rows whose isGranted is false.
 */
package com.rendavo.assistivetouchscreenrecorder.models.permission;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.rendavo.assistivetouchscreenrecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions the features need besides the overlay one (which MainActivity handles):
 * camera (flashlight), microphone (recording sound), notifications (API 33+), modify system
 * settings (rotation, brightness, timeout) and Do Not Disturb access (mute).
 */
public class PermissionController {
    private final Context context;
    /**
     * The same list instance is reused on every load, so a caller holding it from getPermissions
     * sees the refreshed contents.
     */
    private final List<PermissionModel> permissions = new ArrayList<>();

    public PermissionController(Context context) {
        this.context = context;
    }

    public void loadPermissions() {
        // The list is cleared first, so repeated loads, including the one in
        // countMissingPermissions, never add duplicate rows.
        permissions.clear();
        permissions.add(new PermissionModel(R.string.permission_camera, R.drawable.ic_permission_camera, Manifest.permission.CAMERA));
        permissions.add(new PermissionModel(R.string.permission_record_audio, R.drawable.ic_permission_mic, Manifest.permission.RECORD_AUDIO));
        // POST_NOTIFICATIONS only exists as a runtime permission from API 33, so older devices get
        // one row fewer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(new PermissionModel(R.string.permission_post_notifications, R.drawable.ic_permission_notification, Manifest.permission.POST_NOTIFICATIONS));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Here the key is a Settings action string, not a manifest permission. PermissionModel
            // switches on it to choose the special check and the settings screen.
            permissions.add(new PermissionModel(R.string.permission_write_settings, R.drawable.ic_permission_settings, Settings.ACTION_MANAGE_WRITE_SETTINGS));
            permissions.add(new PermissionModel(R.string.permission_notification_policy, R.drawable.ic_permission_dnd, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        }
    }

    public List<PermissionModel> getPermissions() {
        return permissions;
    }

    /** 0 = still missing (PermissionAdapter shows Grant), 1 = granted. */
    public int getViewType(int position) {
        // isGranted is asked again on every call, so a grant made in a settings screen shows up
        // the next time the row is bound. An out-of-range position throws.
        return permissions.get(position).isGranted(context) ? 1 : 0;
    }

    /** The number of permissions still missing; 0 when everything is granted. */
    public int countMissingPermissions() {
        // Reloading makes the count reflect the current API level even if getPermissions was never
        // called.
        loadPermissions();
        int missing = 0;
        for (PermissionModel permission : permissions) {
            if (!permission.isGranted(context)) {
                missing++;
            }
        }
        return missing;
    }
}
