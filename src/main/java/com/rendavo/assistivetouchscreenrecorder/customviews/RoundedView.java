/*
 * Paints a filled pill in the color field, sized by the values passed to setHeight and setWidth
 * rather than by the measured size.
 */
package com.rendavo.assistivetouchscreenrecorder.customviews;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class RoundedView extends View {
    int height;
    int width;
    int color;

    protected RoundedView() {
        super(null);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);

        // With height 40 and width 200, circles of radius 20 are centred at x 20 and x 180, joined
        // by a rectangle spanning x 20 to 180.
        int radius = height / 2;
        canvas.drawCircle(radius, radius, radius, paint);
        canvas.drawCircle(width - radius, radius, radius, paint);
        canvas.drawRect(radius, 0, width - radius, height, paint);
        super.onDraw(canvas);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
