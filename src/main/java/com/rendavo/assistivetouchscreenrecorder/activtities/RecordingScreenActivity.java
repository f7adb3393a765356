/*
 * Gathers what screen recording needs and hands it off. It proceeds only when opened through
 * newIntent, which sets the static pendingStart flag. It asks for storage write permission before
 * Android R, then microphone permission, then the system screen-capture consent. The consent
 * result is forwarded by an app-only broadcast before the activity closes. A refused storage
 * permission or capture consent closes it with nothing sent.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class RecordingScreenActivity
        extends AppCompatActivity {
    private static String[] storagePermissions;
    /**
     * Static, so the value set in newIntent is still there when the activity is created. It is
     * reset in onDestroy, so a later launch not made through newIntent finishes at once.
     */
    static boolean pendingStart;

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, RecordingScreenActivity.class);
        pendingStart = true;
        return intent;
    }

    private void requestScreenCapture() {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = mediaProjectionManager.createScreenCaptureIntent();
        // Request code 1234 is matched in onActivityResult.
        this.startActivityForResult(intent, 1234);
    }

    public void checkPermissionsAndStart() {
        // Each missing permission ends this pass, and onRequestPermissionsResult resumes the
        // chain, so the checks always run in this fixed order.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 112);
            return;
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, 121);
            return;
        }
        this.requestScreenCapture();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (1234 == requestCode) {
            if (resultCode != RESULT_OK) {
                this.finish();
                return;
            }
            // Hands the capture permission result over to the recorder via broadcast.
            intent.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
            // The returned intent is reused, so the capture data it carries goes out with the
            // broadcast; setPackage keeps the broadcast inside this app.
            intent.setPackage(this.getPackageName());
            intent.putExtra(".ACTION", "START_RECORD_SCREEN");
            // resultCode is always RESULT_OK at this point, since any other value finished the
            // activity above.
            intent.putExtra("RESULT_CODE", resultCode);
            this.sendBroadcast(intent);
            this.finish();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (pendingStart) {
            this.checkPermissionsAndStart();
        } else {
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        pendingStart = false;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (112 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Running the whole check again after a storage grant moves on to the audio step.
                this.checkPermissionsAndStart();
            } else {
                this.finish();
            }
        }
        // Screen capture starts whether or not audio permission was granted.
        if (121 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.requestScreenCapture();
            } else {
                this.requestScreenCapture();
            }
        }
    }

    static {
        pendingStart = false;
        storagePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    }
}
