/*
 * Shows a rating prompt in a transparent, title-less window. Each opening with an action raises a
 * stored count. A nonzero rating clears the OPEN_RATE_ME preference; high ratings go on to
 * Utils.rateApp and low ones get a message. The static isActive flag tells other code whether the
 * prompt is started.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;
import com.rendavo.assistivetouchscreenrecorder.utils.Utils;

public class RateActivity
        extends Activity {
    public static boolean isActive;

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, RateActivity.class);
        intent.setAction("OPEN_RATE_ME");
        return intent;
    }

    private void onSubmitRating(RatingBar ratingBar, View view) {
        // A rating of zero means none was picked, so the prompt stays open and shows a message.
        if (ratingBar.getRating() == 0.0f) {
            Toast.makeText(this, this.getString(R.string.error_rate), Toast.LENGTH_SHORT).show();
            return;
        }
        SharePreferentUtils.putPreference("OPEN_RATE_ME", false);
        // Only ratings above 4 lead to rateApp, so a rating of exactly 4 gets the low-rating
        // message.
        if (ratingBar.getRating() > 4.0f) {
            Utils.rateApp(this);
        } else {
            Toast.makeText(this, this.getString(R.string.error_rate_bad), Toast.LENGTH_LONG).show();
        }
        this.finish();
    }

    private void onCancelClick(View view) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without an action the prompt is skipped: MainActivity opens instead, and this activity
        // closes before any layout or count change.
        if (TextUtils.isEmpty(this.getIntent().getAction())) {
            this.startActivity(MainActivity.createIntent(this));
            this.finish();
            return;
        }
        // The count defaults to 1 when unset, so the first prompt stores 2 and each later one adds
        // 1.
        SharePreferentUtils.putPreference("OPEN_RATE_ME_COUNT", (Integer)SharePreferentUtils.getPreference("OPEN_RATE_ME_COUNT", 1) + 1);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // requestWindowFeature has to come before setContentView, since the framework rejects it
        // once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_rate_me);
        final RatingBar ratingBar = this.findViewById(R.id.txtRatingBar);
        TextView textView = this.findViewById(R.id.txtCancelRate);
        this.findViewById(R.id.btnRate).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                onSubmitRating(ratingBar, view);
            }
        });
        textView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                onCancelClick(view);
            }
        });
    }

    @Override
    protected void onStart() {
        // The flag is true from onStart to onStop.
        isActive = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }

}
