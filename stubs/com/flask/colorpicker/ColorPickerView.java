// Stand-in for com.flask.colorpicker.ColorPickerView, the colour-picker library's wheel view, with its
// wheel-type enum WHEEL_TYPE (no registry serves that library). It draws a wheel
// of dots: hue by angle, saturation from white in the centre to full at the rim, in `density` rings, at the
// brightness set by the dialog's slider. A touch picks the nearest dot.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    public enum WHEEL_TYPE {
        FLOWER,
        CIRCLE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int density;
    private final WHEEL_TYPE wheelType;
    private final OnColorSelectedListener listener;
    private final float[] hsv = new float[3];
    private int selectedColor;

    /**
     * The library's view is built from a Context, or a Context and attributes, and is then set up
     * through setters; this one takes its colour, density, wheel type and listener once, here.
     */
    public ColorPickerView(Context context, int initialColor, int density, WHEEL_TYPE wheelType, OnColorSelectedListener listener) {
        super(context);
        this.density = Math.max(2, density);
        this.wheelType = wheelType;
        this.listener = listener;
        this.selectedColor = initialColor;
        Color.colorToHSV(initialColor, hsv);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    /** The brightness (0..1) of every dot; the selected dot's colour follows it. */
    public float getLightness() {
        return hsv[2];
    }

    public void setLightness(float lightness) {
        hsv[2] = lightness;
        selectedColor = Color.HSVToColor(hsv);
        invalidate();
        if (listener != null) {
            listener.onColorSelected(selectedColor);
        }
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f * 0.9f;
    }

    private int dotsInRing(int ring) {
        return ring == 0 ? 1 : Math.round(ring * 2f * (float) Math.PI);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (240 * getResources().getDisplayMetrics().density), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float step = radius() / (density - 1);
        float[] dot = new float[3];
        for (int ring = 0; ring < density; ring++) {
            int count = dotsInRing(ring);
            // The flower type draws the outer dots larger, the circle type all the same.
            float dotRadius = step * (wheelType == WHEEL_TYPE.FLOWER ? 0.3f + 0.15f * ring / (density - 1) : 0.4f);
            for (int i = 0; i < count; i++) {
                double angle = 2 * Math.PI * i / count;
                dot[0] = 360f * i / count;
                dot[1] = (float) ring / (density - 1);
                dot[2] = hsv[2];
                paint.setColor(Color.HSVToColor(dot));
                canvas.drawCircle(cx + (float) Math.cos(angle) * ring * step, cy - (float) Math.sin(angle) * ring * step, dotRadius, paint);
            }
        }
        double angle = Math.toRadians(hsv[0]);
        float r = hsv[1] * radius();
        markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(cx + (float) Math.cos(angle) * r, cy - (float) Math.sin(angle) * r, step * 0.5f, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        float dx = event.getX() - getWidth() / 2f;
        float dy = getHeight() / 2f - event.getY();
        float step = radius() / (density - 1);
        if (step <= 0) {
            return true;
        }
        int ring = Math.min(density - 1, Math.round((float) Math.hypot(dx, dy) / step));
        int count = dotsInRing(ring);
        double angle = Math.atan2(dy, dx);
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        int index = (int) Math.round(angle / (2 * Math.PI) * count) % count;
        hsv[0] = 360f * index / count;
        hsv[1] = (float) ring / (density - 1);
        selectedColor = Color.HSVToColor(hsv);
        invalidate();
        if (listener != null) {
            listener.onColorSelected(selectedColor);
        }
        return true;
    }
}
