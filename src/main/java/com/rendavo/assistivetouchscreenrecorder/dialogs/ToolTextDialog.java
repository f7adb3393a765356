/*
 * Non-cancelable dialog for entering text and picking its color. The picker starts at the
 * constructor's color, and each picker update replaces the stored color. Confirm passes the
 * trimmed input and that color to the listener; cancel only calls onCancel.
 */
package com.rendavo.assistivetouchscreenrecorder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import top.defaults.colorpicker.ColorPickerView;

public class ToolTextDialog extends Dialog {
    private OnToolTextListener listener;
    private int color;
    private Activity activity;
    private ColorPickerView colorPicker;
    private EditText input;

    public ToolTextDialog(@NonNull Activity activity, int color) {
        super(activity);
        this.activity = activity;
        this.color = color;
    }

    public interface OnToolTextListener {
        void onCancel();
        void onConfirm(String text, int color);
    }

    /**
     * Updates arrive during dragging too, so the field holds the last color shown.
     */
    private void onColorChanged(@ColorInt int color, boolean fromUser, boolean stillChanging) {
        this.color = color;
    }
    private void onCancelClick(View v) {
        listener.onCancel();
    }
    private void onConfirmClick(View v) {
        // Trimmed, so input made only of spaces arrives as an empty string, which the listener
        // must handle.
        listener.onConfirm(input.getText().toString().trim(), color);
    }
    public void setListener(OnToolTextListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // Made transparent so only the layout's background is drawn; like the title flag, it is
        // set before setContentView.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2131492918);
        colorPicker = findViewById(2131296384);
        input = findViewById(2131296468);
        colorPicker.setInitialColor(color);
        colorPicker.subscribe((color, fromUser, stillChanging) -> onColorChanged(color, fromUser, stillChanging));
        findViewById(2131296794).setOnClickListener(v -> onCancelClick(v));
        findViewById(2131296822).setOnClickListener(v -> onConfirmClick(v));
    }
}
