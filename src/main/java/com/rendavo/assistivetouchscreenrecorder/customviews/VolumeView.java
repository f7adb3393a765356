/*
 * Draws a row of max segments, with the first current of them white and the rest dark. onMeasure
 * stores the width it is given, and onDraw splits that width among the segments. setMax and
 * setCurrent only store values and do not trigger a redraw.
 */
package com.rendavo.assistivetouchscreenrecorder.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class VolumeView extends View {
    int max = 15;
    int current = 5;
    Context context;
    int widthDesired;

    public VolumeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public float dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (dp * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint pActive = new Paint();
        pActive.setColor(Color.WHITE);
        pActive.setStyle(Paint.Style.FILL_AND_STROKE);
        Paint pDeActive = new Paint();
        pDeActive.setColor(Color.parseColor("#ff24222f"));
        pDeActive.setStyle(Paint.Style.FILL_AND_STROKE);

        // Integer division, so max must be above zero: a 300 px width and max 15 give 20 px per
        // segment, and any remainder stays blank at the right.
        int widthItem = widthDesired / max;
        int heightItem = (int) dpToPx(context, 4);
        int spacingItem = (int) dpToPx(context, 2);
        for (int i = 0; i < max; i++) {
            int left = i * widthItem;
            // The gap is cut from each segment's right edge: with 20 px segments and a 2 dp gap at
            // density 2 (4 px), segment 1 spans x 20 to 36.
            int right = left + widthItem - spacingItem;
            int top = 0;
            int bottom = top + heightItem;
            // Indices below current are lit, so current 5 lights segments 0 to 4, and a current at
            // or above max lights all of them.
            if (i < current) {
                canvas.drawRect(new Rect(left, top, right, bottom), pActive);
            } else {
                canvas.drawRect(new Rect(left, top, right, bottom), pDeActive);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used as they are, whatever the mode, and the width is kept for
        // onDraw.
        widthDesired = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthDesired, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setCurrent(int current) {
        this.current = current;
    }
}
