/*
 * Obtains MediaProjection consent for a screenshot and hands the result to a broadcast receiver in
 * the same app. createIntent raises the static pendingCapture flag, onCreate proceeds only while
 * it is set, and onDestroy clears it. A launch not made through createIntent therefore finishes at
 * once. Before Android 11 it first requests WRITE_EXTERNAL_STORAGE and resumes capture from
 * onRequestPermissionsResult.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class ScreenShotActivity extends AppCompatActivity {

    static boolean pendingCapture = false;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ScreenShotActivity.class);
        pendingCapture = true;
        return intent;
    }

    private MediaProjectionManager projectionManager;

    private void startCapture() {
        // The consent Intent from createScreenCaptureIntent shows the system screen-capture
        // prompt, and its result returns to onActivityResult under the same request code.
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureForResultIntent = projectionManager.createScreenCaptureIntent();
        // noinspection deprecation
        startActivityForResult(captureForResultIntent, 59706);
    }

    public void requestProjection() {
        // Storage permission is only requested below API 30 (R). From R onward, capture starts
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
            return;
        }
        startCapture();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A denied or cancelled prompt also finishes, but without broadcasting, so the activity
        // never stays on screen.
        if (requestCode == 59706 && resultCode == RESULT_OK) {
            // The consent result Intent itself is broadcast, to this app only, so the receiver gets
            // the projection grant data together with the action and result-code extras.
            data.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
            data.setPackage(getPackageName());
            data.putExtra(".ACTION", "START_SCREEN_SHOT");
            // Always RESULT_OK (-1) here, since this branch runs only on success.
            data.putExtra("RESULT_CODE", resultCode);
            sendBroadcast(data);
            finish();
        } else if (requestCode == 59706) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (pendingCapture) {
            requestProjection();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        pendingCapture = false;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 112:
                // An empty grantResults, which happens when the request is interrupted, counts as
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCapture();
                } else {
                    // On denial the activity waits 500 ms before finishing instead of closing
                    // immediately.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 500);
                }
        }
    }

}
