/*
 * Non-cancelable dialog for choosing a brush color and size. The color picker and a size bar from
 * 0 to 100 start from the constructor's values. The latest picked color is kept in a field, and
 * confirm passes that color and the bar's current position to the listener.
 */
package com.rendavo.assistivetouchscreenrecorder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import top.defaults.colorpicker.ColorPickerView;

public class ToolBrushDialog extends Dialog {
    private OnToolBrushListener listener;
    private int color;
    /**
     * Only seeds the bar; the confirmed size is read from the bar, not from this field.
     */
    private int size;
    private Activity activity;
    private ColorPickerView colorPicker;
    private SeekBar brushSizeBar;

    public ToolBrushDialog(@NonNull Activity activity, int color, int size) {
        super(activity);
        this.activity = activity;
        this.color = color;
        this.size = size;
    }

    public interface OnToolBrushListener {
        void onCancel();

        void onConfirm(int color, int size);
    }

    /**
     * Every picker update, including ones still in progress, overwrites the color, so confirm
     * sends the last color shown.
     */
    private void onColorChanged(@ColorInt int color, boolean fromUser, boolean stillChanging) {
        this.color = color;
    }

    private void onCancelClick(View v) {
        listener.onCancel();
    }

    private void onConfirmClick(View v) {
        listener.onConfirm(color, brushSizeBar.getProgress());
    }

    public void setListener(OnToolBrushListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2131492917);
        colorPicker = findViewById(2131296384);
        brushSizeBar = findViewById(2131296678);
        // A constructor size above 100 is clamped by the bar when set.
        brushSizeBar.setMax(100);
        brushSizeBar.setProgress(size);
        colorPicker.setInitialColor(color);
        colorPicker.subscribe((color, fromUser, stillChanging) -> onColorChanged(color, fromUser, stillChanging));
        findViewById(2131296794).setOnClickListener(v -> onCancelClick(v));
        findViewById(2131296822).setOnClickListener(v -> onConfirmClick(v));
    }
}
