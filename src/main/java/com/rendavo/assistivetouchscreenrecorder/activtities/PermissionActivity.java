/*
 * Asks for one runtime permission, named by the PERMISSION extra, and then closes. If the user
 * grants it, a broadcast limited to this app's package carries PERMISSON_GRANTED under the
 * ".ACTION" extra. Refusals, skipped requests and already-granted permissions all end without a
 * broadcast.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionActivity
        extends Activity {
    String permission;

    public static Intent newIntent(Context context, String permission) {
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra("PERMISSION", permission);
        return intent;
    }

    private void sendPermissionGranted() {
        Intent intent = new Intent();
        intent.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        intent.setPackage(this.getPackageName());
        intent.putExtra(".ACTION", "PERMISSON_GRANTED");
        this.sendBroadcast(intent);
    }

    public void requestPermission(String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the activity closes without
            // asking, so no broadcast follows in that case either.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, 10111);
            } else {
                this.finish();
            }
        } else {
            // The permission is already granted, so nothing is requested and no broadcast is sent.
            Log.e("Rowan", "granted not request anything");
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.permission = this.getIntent().getStringExtra("PERMISSION");
        // A missing or empty extra ends the activity at once, before any request is made.
        if (this.permission == null || this.permission.equals("")) {
            this.finish();
            return;
        }
        this.requestPermission(this.permission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 10111 is the request code used in requestPermission; results for other codes are
        // ignored.
        if (requestCode != 10111) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.sendPermissionGranted();
            this.finish();
        } else {
            this.finish();
        }
    }
}
