/*
 * Non-cancelable single-button alert. onCreate fills the stored title and message into the layout,
 * labels the button from a string resource, and forwards the click to the listener's onConfirm.
 * The listener must be set before the button is tapped.
 */
package com.rendavo.assistivetouchscreenrecorder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class AlertDialogOneButton extends Dialog {
    private OnDialogSelectListener listener;
    private String title;
    private String message;

    /**
     * Accepts only an Activity as its context.
     */
    public AlertDialogOneButton(Activity context, String title, String message) {
        super(context);
        this.title = title;
        this.message = message;
    }

    private void onConfirmClick(View v) {
        this.listener.onConfirm();
    }

    public void setListener(OnDialogSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // Called before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2131492930);
        TextView tvTitle = findViewById(2131296853);
        TextView tvMessage = findViewById(2131296818);
        TextView tvConfirm = findViewById(2131296822);
        tvConfirm.setText(2131755221);

        tvTitle.setText(this.title);
        tvMessage.setText(this.message);
        tvConfirm.setOnClickListener(view -> onConfirmClick(view));
    }
    public interface OnDialogSelectListener{
        void onConfirm();
    }
}
