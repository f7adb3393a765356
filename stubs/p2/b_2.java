// Stand-in for the colour-picker library's dialog builder (obfuscated name p2.b_2 and the members
// ColorActivity and FloatButtonActivity call on it; no registry serves that library): p(context) starts it,
// m title, g initial colour, n alpha slider (none here: colours stay opaque), o wheel type, c density,
// k colour-selected listener, l positive button, i/j negative button, b builds an AlertDialog holding the
// wheel o2.c_2 and a brightness slider. The positive button hands the picked colour to its listener.
package p2;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import o2.c_2;
import o2.d_2;

public class b_2 {
    private final AlertDialog.Builder builder;
    private final Context context;
    private int initialColor = 0xFFFFFFFF;
    private int density = 10;
    private c_2.c_3 wheelType = c_2.c_3.FLOWER;
    private d_2 selectedListener;
    private c_2 wheel;

    private b_2(Context context) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context);
    }

    public static b_2 p(Context context) {
        return new b_2(context);
    }

    public b_2 m(String title) {
        builder.setTitle(title);
        return this;
    }

    public b_2 g(int initialColor) {
        this.initialColor = initialColor;
        return this;
    }

    public b_2 n(boolean showAlphaSlider) {
        return this;
    }

    public b_2 o(c_2.c_3 wheelType) {
        this.wheelType = wheelType;
        return this;
    }

    public b_2 c(int density) {
        this.density = density;
        return this;
    }

    public b_2 k(d_2 listener) {
        this.selectedListener = listener;
        return this;
    }

    public b_2 l(String text, a_2 listener) {
        builder.setPositiveButton(text, (dialog, which) -> {
            int color = wheel.getSelectedColor();
            listener.a(dialog, color, new Integer[]{color});
        });
        return this;
    }

    public b_2 i(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    public b_2 j(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public AlertDialog b() {
        wheel = new c_2(context, initialColor | 0xFF000000, density, wheelType, selectedListener);
        SeekBar lightness = new SeekBar(context);
        lightness.setMax(100);
        lightness.setProgress(Math.round(wheel.getLightness() * 100));
        lightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    wheel.setLightness(progress / 100f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, 0);
        layout.addView(wheel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(lightness, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        builder.setView(layout);
        return builder.create();
    }
}
