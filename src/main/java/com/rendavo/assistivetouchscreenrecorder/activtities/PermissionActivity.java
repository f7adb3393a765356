package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionActivity
        extends Activity {
    String permission;

    public static Intent newIntent(Context context, String string) {
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra("PERMISSION", string);
        return intent;
    }

    private void sendPermissionGranted() {
        Intent intent = new Intent();
        intent.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        intent.setPackage(this.getPackageName());
        intent.putExtra(".ACTION", "PERMISSON_GRANTED");
        this.sendBroadcast(intent);
    }

    public void requestPermission(String string) {
        if (ContextCompat.checkSelfPermission(this, string) != 0) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, string)) {
                ActivityCompat.requestPermissions(this, new String[]{string}, 10111);
            } else {
                this.finish();
            }
        } else {
            Log.e("Rowan", "granted not request anything");
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.permission = this.getIntent().getStringExtra("PERMISSION");
        if (this.permission == null || this.permission.equals("")) {
            this.finish();
            return;
        }
        this.requestPermission(this.permission);
    }

    @Override
    public void onRequestPermissionsResult(int n, String[] arrstring, int[] arrn) {
        if (n != 10111) {
            return;
        }
        if (arrn.length > 0 && arrn[0] == 0) {
            this.sendPermissionGranted();
            this.finish();
        } else {
            this.finish();
        }
    }
}
