/*
 * Non-cancelable two-button dialog. The constructor stores the title and message. onCreate puts
 * them into the layout, labels the buttons from string resources, and forwards each button click
 * to the listener given to setListener. setListener must be called before either button is tapped,
 * because the handlers call the listener directly.
 */
package com.rendavo.assistivetouchscreenrecorder.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class AlertDialog extends Dialog {
    private OnDialogSelectListener listener;
    private String title;
    private String message;

    public AlertDialog(Context context, String title, String message) {
        super(context);
        this.title = title;
        this.message = message;
    }

    private void onConfirmClick(View v) {
        this.listener.onConfirm();
    }

    private void onCancelClick(View v) {
        this.listener.onCancel();
    }

    public void setListener(OnDialogSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and taps outside the dialog will not close it.
        setCancelable(false);
        // Called before setContentView, as Android requires window features to be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2131492928);
        TextView tvTitle = findViewById(2131296853);

        TextView tvMessage = findViewById(2131296818);
        TextView tvCancel = findViewById(2131296794);
        TextView tvConfirm = findViewById(2131296822);
        tvCancel.setText(2131755053);
        tvConfirm.setText(2131755221);

        tvTitle.setText(this.title);
        tvMessage.setText(this.message);
        tvConfirm.setOnClickListener(view -> onConfirmClick(view));
        tvCancel.setOnClickListener(view -> onCancelClick(view));
    }

    public interface OnDialogSelectListener {
        void onCancel();

        void onConfirm();
    }
}
