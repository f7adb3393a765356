/*
 * Lets the user pick a background color and opacity for the floating menu, and shows the result
 * live in a preview. initViews loads SettingsData, paints the ten swatches from
 * Utils.getColorHexes, rebuilds the menu slots from the stored items and highlights the swatch
 * that matches the saved color. setupListeners must run after it, because it attaches to the views
 * that initViews found. Swatch clicks, the custom picker and the opacity seek bar all write into
 * settingsData's background and redraw the preview. Nothing is persisted until save or reset, each
 * of which writes the settings, broadcasts a BACKGROUND action and closes the screen.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.models.ItemStructure;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.utils.AppsManager;
import com.rendavo.assistivetouchscreenrecorder.utils.Utils;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

public class ColorActivity extends AppCompatActivity {

    /**
     * Hex color strings from Utils.getColorHexes. Index i both paints swatch i and is the color
     * that swatch i applies, so the array needs at least ten entries.
     */
    String[] colorValues;
    /**
     * Loaded once in initViews. Every edit on this screen changes this instance in memory, and
     * only save() persists it.
     */
    SettingsData settingsData;
    /**
     * The swatch currently shown as selected, or null after a custom color from the picker.
     * applySelection uses it to clear the previous highlight.
     */
    View selectedView;
    SeekBar opacitySeekBar;
    View colorSwatch0;
    View colorSwatch1;
    View colorSwatch2;
    View colorSwatch3;
    View colorSwatch4;
    View colorSwatch5;
    View colorSwatch6;
    View colorSwatch7;
    View colorSwatch8;
    View colorSwatch9;
    ConstraintLayout previewLayout;
    ConstraintLayout itemLayout1;
    ConstraintLayout itemLayout2;
    ConstraintLayout itemLayout3;
    ConstraintLayout itemLayout4;
    ConstraintLayout itemLayout5;
    ConstraintLayout itemLayout6;
    ConstraintLayout itemLayout7;
    ConstraintLayout itemLayout8;
    ConstraintLayout itemLayout9;
    ImageView iconView1;
    ImageView iconView2;
    ImageView iconView3;
    ImageView iconView4;
    ImageView iconView5;
    ImageView iconView6;
    ImageView iconView7;
    ImageView iconView8;
    ImageView iconView9;
    TextView labelView1;
    TextView labelView2;
    TextView labelView3;
    TextView labelView4;
    TextView labelView5;
    TextView labelView6;
    TextView labelView7;
    TextView labelView8;
    TextView labelView9;

    public static Intent createIntent(Context context) {
        return new Intent(context, ColorActivity.class);
    }

    /**
     * Swatch handlers installed by initViews. setupListeners later replaces them with the matching
     * on...SwatchClick handlers, which apply the same color index.
     */
    private void selectFirstColor(View view) {
        applySelection(view, this.colorValues[0]);
    }

    private void selectSecondColor(View view) {
        applySelection(view, this.colorValues[1]);
    }

    private void selectThirdColor(View view) {
        applySelection(view, this.colorValues[2]);
    }

    private void selectFourthColor(View view) {
        applySelection(view, this.colorValues[3]);
    }

    private void selectFifthColor(View view) {
        applySelection(view, this.colorValues[4]);
    }

    private void selectSixthColor(View view) {
        applySelection(view, this.colorValues[5]);
    }

    private void selectSeventhColor(View view) {
        applySelection(view, this.colorValues[6]);
    }

    private void selectEighthColor(View view) {
        applySelection(view, this.colorValues[7]);
    }

    private void selectNinthColor(View view) {
        applySelection(view, this.colorValues[8]);
    }

    private void selectTenthColor(View view) {
        applySelection(view, this.colorValues[9]);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Installed by setupListeners in place of the initViews handler for swatch 0, with the same
     * effect: swatch 0 is highlighted and colorValues[0] becomes the background color.
     */
    private void onFirstSwatchClick(View view) {
        applySelection(view, this.colorValues[0]);
    }

    private void onSecondSwatchClick(View view) {
        applySelection(view, this.colorValues[1]);
    }

    private void onThirdSwatchClick(View view) {
        applySelection(view, this.colorValues[2]);
    }

    private void onFourthSwatchClick(View view) {
        applySelection(view, this.colorValues[3]);
    }

    private void onFifthSwatchClick(View view) {
        applySelection(view, this.colorValues[4]);
    }

    private void onSixthSwatchClick(View view) {
        applySelection(view, this.colorValues[5]);
    }

    private void onSeventhSwatchClick(View view) {
        applySelection(view, this.colorValues[6]);
    }

    private void onEighthSwatchClick(View view) {
        applySelection(view, this.colorValues[7]);
    }

    private void onNinthSwatchClick(View view) {
        applySelection(view, this.colorValues[8]);
    }

    private void initViews() {
        // Loaded first, because the seek bar, the preview and the slot binding below all read from
        // it.
        settingsData = SettingsData.loadSettings(this);

        opacitySeekBar = findViewById(R.id.brightnessSeekBar);
        // 255 is the top of the alpha byte range, so the progress value is used directly as the
        // alpha in updatePreviewBackground.
        opacitySeekBar.setMax(255);
        opacitySeekBar.setProgress(settingsData.getBackground().getBackgroundOpacity());

        colorSwatch0 = findViewById(R.id.colorSwatch0);
        colorSwatch1 = findViewById(R.id.colorSwatch1);
        colorSwatch2 = findViewById(R.id.colorSwatch2);
        colorSwatch3 = findViewById(R.id.colorSwatch3);
        colorSwatch4 = findViewById(R.id.colorSwatch4);
        colorSwatch5 = findViewById(R.id.colorSwatch5);
        colorSwatch6 = findViewById(R.id.colorSwatch6);
        colorSwatch7 = findViewById(R.id.colorSwatch7);
        colorSwatch8 = findViewById(R.id.colorSwatch8);
        colorSwatch9 = findViewById(R.id.colorSwatch9);

        colorValues = Utils.getColorHexes();
        // previewLayout must be found before updatePreviewBackground runs, because that method
        // sets this layout's background.
        previewLayout = findViewById(R.id.previewLayout);
        updatePreviewBackground();

        colorSwatch0.setBackground(Utils.createStrokedSelectorDrawable(this, colorValues[0], 20));
        colorSwatch1.setBackground(Utils.createStrokedSelectorDrawable(this, colorValues[1], 20));
        colorSwatch2.setBackground(Utils.createStrokedSelectorDrawable(this, colorValues[2], 20));
        colorSwatch3.setBackground(Utils.createStrokedSelectorDrawable(this, colorValues[3], 20));
        colorSwatch4.setBackground(Utils.createStrokedSelectorDrawable(this, colorValues[4], 20));
        colorSwatch5.setBackground(Utils.createStrokedSelectorDrawable(this, colorValues[5], 20));
        colorSwatch6.setBackground(Utils.createStrokedSelectorDrawable(this, colorValues[6], 20));
        colorSwatch7.setBackground(Utils.createStrokedSelectorDrawable(this, colorValues[7], 20));
        colorSwatch8.setBackground(Utils.createStrokedSelectorDrawable(this, colorValues[8], 20));
        colorSwatch9.setBackground(Utils.createStrokedSelectorDrawable(this, colorValues[9], 20));

        itemLayout1 = findViewById(R.id.main_menu_slot_1);
        itemLayout2 = findViewById(R.id.main_menu_slot_2);
        itemLayout3 = findViewById(R.id.main_menu_slot_3);
        itemLayout4 = findViewById(R.id.main_menu_slot_4);
        itemLayout5 = findViewById(R.id.main_menu_slot_5);
        itemLayout6 = findViewById(R.id.main_menu_slot_6);
        itemLayout7 = findViewById(R.id.main_menu_slot_7);
        itemLayout8 = findViewById(R.id.main_menu_slot_8);
        itemLayout9 = findViewById(R.id.main_menu_slot_9);

        // All slots start hidden, and the loop below shows only those that hold an action. Slot 5
        // is INVISIBLE rather than GONE, so it still takes up its space in the ConstraintLayout
        // while empty.
        itemLayout1.setVisibility(View.GONE);
        itemLayout2.setVisibility(View.GONE);
        itemLayout3.setVisibility(View.GONE);
        itemLayout4.setVisibility(View.GONE);
        itemLayout5.setVisibility(View.INVISIBLE);
        itemLayout6.setVisibility(View.GONE);
        itemLayout7.setVisibility(View.GONE);
        itemLayout8.setVisibility(View.GONE);
        itemLayout9.setVisibility(View.GONE);
        iconView1 = findViewById(R.id.icon1);
        iconView2 = findViewById(R.id.icon2);
        iconView3 = findViewById(R.id.icon3);
        iconView4 = findViewById(R.id.icon4);
        iconView5 = findViewById(R.id.icon5);
        iconView6 = findViewById(R.id.icon6);
        iconView7 = findViewById(R.id.icon7);
        iconView8 = findViewById(R.id.icon8);
        iconView9 = findViewById(R.id.icon9);
        labelView1 = findViewById(R.id.label1);
        labelView2 = findViewById(R.id.label2);
        labelView3 = findViewById(R.id.label3);
        labelView4 = findViewById(R.id.label4);
        labelView5 = findViewById(R.id.label5);
        labelView6 = findViewById(R.id.label6);
        labelView7 = findViewById(R.id.label7);
        labelView8 = findViewById(R.id.label8);
        labelView9 = findViewById(R.id.label9);
        // Each stored item names its slot layout by view id through getCtid, and items without an
        // action leave their slot hidden. For example, an item with an action and ctid
        // main_menu_slot_2 makes slot 2 visible and binds its icon and label.
        for (int i = 0; i < settingsData.getItemStructures().size(); i++) {
            ItemStructure item = settingsData.getItemStructures().get(i);
            if (item.getItemAction() != null) {
                ConstraintLayout itemLayout = findViewById(item.getCtid());
                itemLayout.setVisibility(View.VISIBLE);
                bindItem(itemLayout, item);
            }
        }

        colorSwatch0.setOnClickListener(this::selectFirstColor);
        colorSwatch1.setOnClickListener(this::selectSecondColor);
        colorSwatch2.setOnClickListener(this::selectThirdColor);
        colorSwatch3.setOnClickListener(this::selectFourthColor);
        colorSwatch4.setOnClickListener(this::selectFifthColor);
        colorSwatch5.setOnClickListener(this::selectSixthColor);
        colorSwatch6.setOnClickListener(this::selectSeventhColor);
        colorSwatch7.setOnClickListener(this::selectEighthColor);
        colorSwatch8.setOnClickListener(this::selectNinthColor);
        colorSwatch9.setOnClickListener(this::selectTenthColor);
        // Indexed like colorValues, so a matching hex at index i maps straight to swatch i.
        View[] swatchViews = new View[]{colorSwatch0, colorSwatch1, colorSwatch2, colorSwatch3, colorSwatch4, colorSwatch5, colorSwatch6, colorSwatch7, colorSwatch8, colorSwatch9};

        // Highlights the swatch whose hex equals the saved color exactly, using case-sensitive
        // String.equals. The return stops at the first match, and a custom color with no match
        // leaves no swatch selected.
        String hex = settingsData.getBackground().getBackgroundColor();
        for (int i = 0; i < colorValues.length; i++) {
            if (colorValues[i].equals(hex)) {
                applySelection(swatchViews[i], colorValues[i]);
                return;
            }
        }
    }

    private void onTenthSwatchClick(View view) {
        applySelection(view, this.colorValues[9]);
    }

    /**
     * Restores the default background, persists it and sends the same BACKGROUND broadcast as
     * save, so receivers of that action are told of the change; then it leaves the screen.
     */
    private void resetBackgroundColor(View view) {
        settingsData.initDefaultBackground();
        settingsData.save();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        broadcastIntent.putExtra(".ACTION", "BACKGROUND");
        sendBroadcast(broadcastIntent);
        Toast.makeText(this, getString(R.string.txt_theme_reset_default), Toast.LENGTH_SHORT).show();
        onBackPressed();
    }

    /**
     * Persists the color and opacity that the swatches, picker and seek bar have put into
     * settingsData. Leaving by back without this call does not write them.
     */
    private void saveBackgroundColor(View view) {
        settingsData.save();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        broadcastIntent.putExtra(".ACTION", "BACKGROUND");
        sendBroadcast(broadcastIntent);
        Toast.makeText(this, getString(R.string.txt_save_successfully), Toast.LENGTH_SHORT).show();

        onBackPressed();
    }

    /**
     * No-op for live color changes inside the picker, so only the OK button applies a color.
     */
    private static void ignoreColorChange(int i) {
    }

    private void showColorPickerDialog(View view) {
        // Prefixing ff to the stored hex makes the initial color fully opaque. For example, 336699
        // becomes ff336699, which parseLong accepts and the int cast turns into 0xFF336699;
        // parseInt would overflow on that value.
        ColorPickerDialogBuilder.with(this)
                .setTitle(getString(R.string.text_custom_color))
                .initialColor((int) Long.parseLong("ff" + settingsData.getBackground().getBackgroundColor(), 16))
                .showAlphaSlider(false)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(ColorActivity::ignoreColorChange)
                .setPositiveButton(getString(R.string.txt_ok), new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int color, Integer[] selectedColor) {
                        // color arrives as an ARGB int, and Integer.toHexString gives eight digits
                        // for an opaque color, which applySelection trims to the RGB part. Passing
                        // null as the view removes the highlight from any swatch.
                        applySelection(null, Integer.toHexString(color));
                    }
                })
                .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                    }
                })
                .build().show();
    }

    private void bindBackButton() {
        findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
    }

    private void updatePreviewBackground() {
        // Builds the ARGB hex as the opacity digits followed by the color digits. For example,
        // opacity 128 gives 80 and color 336699 gives 80336699. Parsing as a long and then casting
        // to int keeps the top bit for alpha above 127. The corner radius is 16 dp converted to
        // pixels.
        StateListDrawable backgroundDrawable = Utils.createRoundedSelectorDrawable((int) Long.parseLong(Integer.toHexString(settingsData.getBackground().getBackgroundOpacity()) + settingsData.getBackground().getBackgroundColor(), 16), Utils.dpToPx(this, 16));
        previewLayout.setBackground(backgroundDrawable);
    }

    private void setupListeners() {
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stores the alpha in memory on every change, whether or not the user made it, and
                // redraws the preview at once.
                settingsData.getBackground().setBackgroundOpacity(progress);
                updatePreviewBackground();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Replaces the swatch listeners set in initViews. The highlight chosen there from the
        // saved color stays as it is.
        colorSwatch0.setOnClickListener(this::onFirstSwatchClick);
        colorSwatch1.setOnClickListener(this::onSecondSwatchClick);
        colorSwatch2.setOnClickListener(this::onThirdSwatchClick);
        colorSwatch3.setOnClickListener(this::onFourthSwatchClick);
        colorSwatch4.setOnClickListener(this::onFifthSwatchClick);
        colorSwatch5.setOnClickListener(this::onSixthSwatchClick);
        colorSwatch6.setOnClickListener(this::onSeventhSwatchClick);
        colorSwatch7.setOnClickListener(this::onEighthSwatchClick);
        colorSwatch8.setOnClickListener(this::onNinthSwatchClick);
        colorSwatch9.setOnClickListener(this::onTenthSwatchClick);
        findViewById(R.id.txt_reset_default).setOnClickListener(this::resetBackgroundColor);
        findViewById(R.id.txt_save).setOnClickListener(this::saveBackgroundColor);
        findViewById(R.id.ibt_custom_color_PickerView).setOnClickListener(this::showColorPickerDialog);
        bindBackButton();
    }

    /**
     * The caller has already made the layout visible, but bindAppItem may hide it again.
     */
    private void bindItem(ConstraintLayout itemLayout, ItemStructure item) {
        itemLayout.setVisibility(View.VISIBLE);

        // MY_APPLICATION items show an installed app's icon and name. Every other action uses an
        // icon and a title from Utils.
        if (item.getItemAction().getAction().equals("MY_APPLICATION")) {
            bindAppItem(itemLayout, item);
        } else {
            bindDefaultItem(itemLayout, item);
        }
    }

    private void bindDefaultItem(ConstraintLayout itemLayout, ItemStructure item) {
        // Gives every ImageView child the action icon, tinted in textColorPrimary, and every
        // TextView child the action title, so a slot with several children of one type has each of
        // them set.
        for (int i = 0; i < itemLayout.getChildCount(); i++) {
            View child = itemLayout.getChildAt(i);
            if (child instanceof ImageView) {
                int iconRes = Utils.getIconForActionWithFallback(item.getItemAction());
                ((ImageView) child).setImageDrawable(ContextCompat.getDrawable(this, iconRes));
                ImageViewCompat.setImageTintList(((ImageView) child), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.textColorPrimary)));
            } else if (child instanceof TextView) {
                String title = Utils.getActionTitle(this, item.getItemAction());
                ((TextView) child).setText(title);
            }
        }
    }

    private void bindAppItem(ConstraintLayout itemLayout, ItemStructure item) {
        // App items look up the icon and name by package. If either lookup returns null or empty,
        // the slot is hidden, though its views are still filled in.
        for (int i = 0; i < itemLayout.getChildCount(); i++) {
            View child = itemLayout.getChildAt(i);
            if (child instanceof ImageView) {
                Drawable iconDrawable = AppsManager.getAppIcon(this, item.getItemAction().getPackageName());
                if (iconDrawable == null) {
                    itemLayout.setVisibility(View.GONE);
                }
                ((ImageView) child).setImageDrawable(iconDrawable);
                // Removes tinting so the app icon shows in its own colors.
                ImageViewCompat.setImageTintList(((ImageView) child), null);
            } else if (child instanceof TextView) {
                String appName = AppsManager.getAppName(this, item.getItemAction().getPackageName());
                if (TextUtils.isEmpty(appName)) {
                    itemLayout.setVisibility(View.GONE);
                }
                ((TextView) child).setText(appName);
            }
        }
    }

    /**
     * Shared path for swatch clicks and the picker. It highlights view (null for a custom color),
     * removes the highlight from the previous selection unless it is the same view, stores the hex
     * and refreshes the preview.
     */
    private void applySelection(View view, String hex) {
        if (view != null) {
            view.setSelected(true);
        }
        if (selectedView != null && selectedView != view) {
            this.selectedView.setSelected(false);
        }
        selectedView = view;
        // Drop the alpha prefix of an 8-digit hex color
        if (hex.length() == 8) {
            hex = hex.substring(2);
        }
        // For example, ff336699 from the picker is stored as 336699; strings of other lengths pass
        // through unchanged. Alpha is kept separately as the opacity.
        settingsData.getBackground().setBackgroundColor(hex);
        updatePreviewBackground();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before the findViewById calls in initViews, and initViews must
        // come before setupListeners, which attaches listeners to the views initViews stored.
        setContentView(R.layout.activity_background_color);
        initViews();
        setupListeners();
    }
}
