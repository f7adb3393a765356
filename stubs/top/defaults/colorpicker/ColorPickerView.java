// Stand-in for top.defaults.colorpicker.ColorPickerView (no registry serves that library), named as its
// callers call it: setInitialColor(int) and subscribe(ColorObserver). A palette view: hue runs left to
// right; the upper half fades from white to the full hue, the lower half from the full hue to black. A strip
// at the bottom shows the current colour. A touch picks the colour under the finger and tells the observers.
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {
    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};

    private final List<ColorObserver> observers = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setInitialColor(int color) {
        this.color = color;
        invalidate();
    }

    /** Subscribes an observer to the colours the user picks. */
    public void subscribe(ColorObserver observer) {
        observers.add(observer);
    }

    private float paletteHeight() {
        return getHeight() * 0.8f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (200 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = paletteHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        paint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(new LinearGradient(0, 0, 0, h / 2, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h / 2, paint);
        paint.setShader(new LinearGradient(0, h / 2, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(0, h / 2, w, h, paint);
        paint.setShader(null);
        paint.setColor(color);
        canvas.drawRect(0, h, w, getHeight(), paint);

        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float x = hsv[0] / 360f * w;
        float y = hsv[2] < 1f ? h / 2 + (1f - hsv[2]) * h / 2 : hsv[1] * h / 2;
        markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        float w = getWidth();
        float h = paletteHeight();
        if (w <= 0 || h <= 0) {
            return true;
        }
        float x = Math.max(0f, Math.min(event.getX(), w));
        float y = Math.max(0f, Math.min(event.getY(), h));
        float[] hsv = {Math.min(x / w * 360f, 359.9f), 1f, 1f};
        if (y < h / 2) {
            hsv[1] = y / (h / 2);
        } else {
            hsv[2] = 1f - (y - h / 2) / (h / 2);
        }
        color = Color.HSVToColor(hsv);
        invalidate();
        boolean stillChanging = action != MotionEvent.ACTION_UP;
        for (ColorObserver observer : observers) {
            observer.onColor(color, true, stillChanging);
        }
        return true;
    }
}
