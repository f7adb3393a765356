/*
 * Lets the user restyle the floating button by editing one in-memory SettingsData object loaded in
 * onCreate. Seek bars, shape tiles, colour swatches, a colour-wheel dialog and a photo
 * pick-and-crop flow each write into that object, then redraw the preview through refreshStyle,
 * updatePreview and updateFloatButtonStyle. A custom image is kept as a list of file names plus a
 * selected position: -1 shows the icon resource, and 0 shows the first stored image. Picking an
 * image runs takePhoto, then a storage permission request on older Android, the TakePhotoUtils
 * chooser, a square UCrop and finally onActivityResult. The back button leaves without calling
 * save.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.utils.FileManager;
import com.rendavo.assistivetouchscreenrecorder.utils.Utils;
import com.rendavo.takephotoutils.TakePhotoCallback;
import com.rendavo.takephotoutils.TakePhotoUtils;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits the floating button's size, opacity, idle opacity, radius, color and icon or custom image,
 * with a live preview; changes are held in settings until Done saves them or Default resets them.
 */
public class FloatButtonActivity extends AppCompatActivity{

    private static final String TAG = "FloatButtonActivity";
    /**
     * The single working copy of the settings; every handler mutates it, and nothing reaches
     * storage until save() runs in applyDefaultButton or onCloseClicked.
     */
    SettingsData settings;
    ConstraintLayout floatButtonLayout;
    SeekBar cornerRadiusSeekBar;
    SeekBar sizeSeekBar;
    ImageView previewImage;
    SeekBar alphaSeekBar, idleOpacitySeekBar;
    /**
     * The six shape tiles match shapeIds by index; noneLayout is the tile that stands for "use the
     * stored image" and is selected whenever the selected position is 0, while imageLayout shows
     * the image thumbnail and is hidden when no image exists.
     */
    ConstraintLayout shapeLayout0, shapeLayout1, shapeLayout2, shapeLayout3, shapeLayout4, shapeLayout5, noneLayout, imageLayout;
    CircleImageView imagePreviewView;
    CircleImageView thumbnailView;
    View colorSwatch0, colorSwatch1, colorSwatch2, colorSwatch3, colorSwatch4, colorSwatch5, colorSwatch6, colorSwatch7, colorSwatch8, colorSwatch9;
    /**
     * The swatch currently highlighted; it is null until a preset matches, and selectColor sets it
     * back to null when the colour comes from the wheel dialog.
     */
    View selectedSwatchView;
    TakePhotoUtils takePhotoUtils;
    /**
     * Crop destination, created just before UCrop starts and read back in onActivityResult when
     * the crop succeeds.
     */
    File selectedFile;
    /**
     * Whichever of the shape tiles or noneLayout is highlighted, so that the next selection can
     * clear it.
     */
    View selectedShapeLayout;
    int[] shapeIds;
    String[] colorHexes;

    public static Intent createIntent(Context context) {
        return new Intent(context, FloatButtonActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_float_button);
        // Must be loaded before initViews, which sizes the preview and sets seek bar progress from
        // it.
        settings = SettingsData.loadSettings(this);
        initViews();
        // Listeners are attached only after initViews has set the initial progress values, so
        // those setProgress calls do not write back into settings or redraw.
        setupListeners();
    }

    private void initViews() {
        previewImage = findViewById(R.id.float_button_preview);

        floatButtonLayout = findViewById(R.id.float_button_layout);

        // The stored size is applied directly as the preview's width and height in pixels, which
        // keeps it square.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) floatButtonLayout.getLayoutParams();
        params.width = settings.getButtonSize();
        params.height = settings.getButtonSize();
        floatButtonLayout.setLayoutParams(params);
        // The float cast comes before the division, so opacity 75 gives alpha 0.75f rather than
        // integer 0.
        floatButtonLayout.setAlpha((float) settings.getButtonOpacity() / 100);

        shapeLayout0 = findViewById(R.id.shape_layout_0);
        shapeLayout1 = findViewById(R.id.shape_layout_1);
        shapeLayout2 = findViewById(R.id.shape_layout_2);
        shapeLayout3 = findViewById(R.id.shape_layout_3);
        shapeLayout4 = findViewById(R.id.shape_layout_4);
        shapeLayout5 = findViewById(R.id.shape_layout_5);
        noneLayout = findViewById(R.id.none_layout);
        imageLayout = findViewById(R.id.image_layout);

        imagePreviewView = findViewById(R.id.image_preview);
        thumbnailView = findViewById(R.id.thumbnail_view);

        colorSwatch0 = findViewById(R.id.color_swatch_0);
        colorSwatch1 = findViewById(R.id.color_swatch_1);
        colorSwatch2 = findViewById(R.id.color_swatch_2);
        colorSwatch3 = findViewById(R.id.color_swatch_3);
        colorSwatch4 = findViewById(R.id.color_swatch_4);
        colorSwatch5 = findViewById(R.id.color_swatch_5);
        colorSwatch6 = findViewById(R.id.color_swatch_6);
        colorSwatch7 = findViewById(R.id.color_swatch_7);
        colorSwatch8 = findViewById(R.id.color_swatch_8);
        colorSwatch9 = findViewById(R.id.color_swatch_9);

        sizeSeekBar = findViewById(R.id.seekBar_size);
        // setMax must come before setProgress, or the progress would be clamped to the default max
        // of 100; for example, size 200 needs progress 150.
        sizeSeekBar.setMax(250);
        // The bar is offset by 50, so sizes run from 50 to 300. A size of 120 shows as progress
        // 70.
        sizeSeekBar.setProgress(settings.getButtonSize() - 50);

        cornerRadiusSeekBar = findViewById(R.id.seekBar_radius);
        cornerRadiusSeekBar.setMax(150);
        cornerRadiusSeekBar.setProgress(settings.getButtonRadius());

        alphaSeekBar = findViewById(R.id.seekBar_alpha);
        alphaSeekBar.setMax(100);
        alphaSeekBar.setProgress(settings.getButtonOpacity());

        idleOpacitySeekBar = findViewById(R.id.seekBar_stroke);
        idleOpacitySeekBar.setMax(100);
        idleOpacitySeekBar.setProgress(settings.getButtonIdleOpacity());

        // This first call to updateFloatButtonStyle records the layout's padding before image mode
        // can zero it out.
        updatePreview();
        refreshStyle();

        // Both arrays must be loaded before selectCurrentStyle, which looks up tiles and swatches
        // by their index in them.
        shapeIds = Utils.getIconResIds();
        colorHexes = Utils.getColorHexes();
        selectCurrentStyle();

        // Any stored image is shown as a thumbnail and its tile is made visible; otherwise the
        // tile keeps the visibility set in the layout.
        if (settings.getButtonFileNames().size() > 0){
            String fileName = settings.getButtonFileNames().get(0);
            Glide.with(this).load(fileName).into(imagePreviewView);
            imageLayout.setVisibility(View.VISIBLE);
        }

        shapeLayout0.setOnClickListener(v -> selectShapeIndex0(v));
        shapeLayout1.setOnClickListener(v -> selectShapeIndex1(v));
        shapeLayout2.setOnClickListener(v -> selectShapeIndex2(v));
        shapeLayout3.setOnClickListener(v -> selectShapeIndex3(v));
        shapeLayout4.setOnClickListener(v -> selectShapeIndex4(v));
        shapeLayout5.setOnClickListener(v -> selectShapeIndex5(v));
        noneLayout.setOnClickListener(v -> onNoneOptionClick(v));
        imageLayout.setOnClickListener(v -> onImageOptionClick(v));

        // Each swatch is painted in its own preset colour with a corner radius of 20.
        colorSwatch0.setBackground(Utils.createStrokedSelectorDrawable(this, this.colorHexes[0], 20));
        colorSwatch1.setBackground(Utils.createStrokedSelectorDrawable(this, this.colorHexes[1], 20));
        colorSwatch2.setBackground(Utils.createStrokedSelectorDrawable(this, this.colorHexes[2], 20));
        colorSwatch3.setBackground(Utils.createStrokedSelectorDrawable(this, this.colorHexes[3], 20));
        colorSwatch4.setBackground(Utils.createStrokedSelectorDrawable(this, this.colorHexes[4], 20));
        colorSwatch5.setBackground(Utils.createStrokedSelectorDrawable(this, this.colorHexes[5], 20));
        colorSwatch6.setBackground(Utils.createStrokedSelectorDrawable(this, this.colorHexes[6], 20));
        colorSwatch7.setBackground(Utils.createStrokedSelectorDrawable(this, this.colorHexes[7], 20));
        colorSwatch8.setBackground(Utils.createStrokedSelectorDrawable(this, this.colorHexes[8], 20));
        colorSwatch9.setBackground(Utils.createStrokedSelectorDrawable(this, this.colorHexes[9], 20));
        // Each handler reads colorHexes at click time, so when selectCurrentStyle overwrites the
        // last entry, swatch 9 picks that custom colour.
        colorSwatch0.setOnClickListener(v -> selectColor0(v));
        colorSwatch1.setOnClickListener(v -> selectColor1(v));
        colorSwatch2.setOnClickListener(v -> selectColor2(v));
        colorSwatch3.setOnClickListener(v -> selectColor3(v));
        colorSwatch4.setOnClickListener(v -> selectColor4(v));
        colorSwatch5.setOnClickListener(v -> selectColor5(v));
        colorSwatch6.setOnClickListener(v -> selectColor6(v));
        colorSwatch7.setOnClickListener(v -> selectColor7(v));
        colorSwatch8.setOnClickListener(v -> selectColor8(v));
        colorSwatch9.setOnClickListener(v -> selectColor9(v));
    }

    private void setupListeners() {
        cornerRadiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Radius is shared by the preview and all shape tiles, so refreshStyle redraws
                // them all.
                settings.setButtonRadius(progress);
                Log.d(TAG, "onProgressChanged: " + settings.getButtonRadius());
                refreshStyle();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts progress back to size by adding 50. Progress 250 gives 300, and only
                // the preview's layout params change, since colour and radius stay the same.
                settings.setButtonSize(progress + 50);
                Log.d(TAG, "onProgressChanged: " + settings.getButtonSize());
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) floatButtonLayout.getLayoutParams();
                params.width = settings.getButtonSize();
                params.height = settings.getButtonSize();
                floatButtonLayout.setLayoutParams(params);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Opacity is stored as 0 to 100 and shown on the preview as a 0 to 1 alpha.
                settings.setButtonOpacity(progress);
                floatButtonLayout.setAlpha((float) settings.getButtonOpacity() / 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        idleOpacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Idle opacity is only stored; the preview here does not reflect it.
                settings.setButtonIdleOpacity(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The apply button restores defaults and exits, while the close button keeps the edited
        // values and exits.
        findViewById(R.id.apply_btn).setOnClickListener(v -> applyDefaultButton(v));

        findViewById(R.id.close_btn).setOnClickListener(v -> onCloseClicked(v));

        findViewById(R.id.more_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored colour is six hex digits with no alpha, so "ff" is prefixed to make
                // it opaque. Long.parseLong is used because values from 0x80000000 up overflow
                // Integer.parseInt; for example, "ff2196f3" parses to 4280391411, which the cast
                // turns into int -14575885 with the same bits.
                com.flask.colorpicker.builder.ColorPickerDialogBuilder.with(FloatButtonActivity.this)
                        .setTitle(getString(R.string.choose_color))
                        .initialColor((int) Long.parseLong("ff"+settings.getButtonColor(),16))
                        .showAlphaSlider(false)
                        .wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER)
                        .density(12)
                        .setOnColorSelectedListener(new com.flask.colorpicker.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int selectedColor) {
                            }
                        })
                        .setPositiveButton(getString(R.string.ok),new com.flask.colorpicker.builder.ColorPickerClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedColor,Integer[] allColors) {
                                // Passes a null view because no swatch matches a wheel colour.
                                // toHexString of an opaque colour gives eight digits, which
                                // selectColor cuts down to six.
                                selectColor(null, Integer.toHexString(selectedColor));
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .build()
                        .show();
            }
        });

        setBackListener();
    }

    /**
     * Resets to defaults, then forces the position to -1 so the default icon shows instead of any
     * stored image, and saves before anything is broadcast.
     */
    private void applyDefaultButton(View v) {
        settings.initDefaultButtonSettings(this);

        settings.setButtonFileNameSelectedPosition(-1);
        settings.save();

        // Sent after save, so anything that reloads settings when it gets this action sees the new
        // values.
        Intent intent = new Intent();
        intent.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        intent.putExtra(".ACTION", "FLOAT_BUTTON");
        sendBroadcast(intent);

        Toast.makeText(this, getString(R.string.applied), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Persists every edit made on this screen, sends the same broadcast as the defaults path, then
     * closes.
     */
    private void onCloseClicked(View v) {
        settings.save();

        Intent intent = new Intent();
        intent.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        intent.putExtra(".ACTION", "FLOAT_BUTTON");
        sendBroadcast(intent);

        Toast.makeText(this, R.string.settings_updated, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * The padding the layout had before image mode set it to zero, so the shape mode can restore
     * it.
     */
    int defaultPaddingFloatButton = 0;
    private void updateFloatButtonStyle() {
        // Only a positive padding is recorded, so the zero set in image mode never overwrites the
        // saved value.
        if (floatButtonLayout.getPaddingTop() > 0) {
            defaultPaddingFloatButton = floatButtonLayout.getPaddingTop();
        }
        // Image mode needs both a position other than -1 and at least one stored file; it drops
        // the background so the picture fills the button edge to edge.
        if (settings.getButtonFileNameSelectedPosition() != -1 && settings.getButtonFileNames().size() > 0) {
            floatButtonLayout.setBackground(null);
            floatButtonLayout.setPadding(0, 0, 0, 0);

        } else {
            floatButtonLayout.setPadding(defaultPaddingFloatButton, defaultPaddingFloatButton, defaultPaddingFloatButton, defaultPaddingFloatButton);
            floatButtonLayout.setBackground(Utils.createRoundedSelectorFromHex(settings.getButtonColor(), settings.getButtonRadius()));
        }
    }

    /**
     * These ten handlers each pass their swatch and the matching colorHexes entry to selectColor.
     */
    private void selectColor0(View v) {
        selectColor(v, colorHexes[0]);
    }

    private void selectColor1(View v) {
        selectColor(v, colorHexes[1]);
    }

    private void selectColor2(View v) {
        selectColor(v, colorHexes[2]);
    }

    private void selectColor3(View v) {
        selectColor(v, colorHexes[3]);
    }

    private void selectColor4(View v) {
        selectColor(v, colorHexes[4]);
    }

    private void selectColor5(View v) {
        selectColor(v, colorHexes[5]);
    }

    private void selectColor6(View v) {
        selectColor(v, colorHexes[6]);
    }

    private void selectColor7(View v) {
        selectColor(v, colorHexes[7]);
    }

    private void selectColor8(View v) {
        selectColor(v, colorHexes[8]);
    }

    private void selectColor9(View v) {
        selectColor(v, colorHexes[9]);
    }

    /**
     * These six handlers each pass their tile and the icon id at the same index to selectShape.
     */
    private void selectShapeIndex0(View v) {
        selectShape(v, this.shapeIds[0]);
    }

    private void selectShapeIndex1(View v) {
        selectShape(v, this.shapeIds[1]);
    }

    private void selectShapeIndex2(View v) {
        selectShape(v, this.shapeIds[2]);
    }

    private void selectShapeIndex3(View v) {
        selectShape(v, this.shapeIds[3]);
    }

    private void selectShapeIndex4(View v) {
        selectShape(v, this.shapeIds[4]);
    }

    private void selectShapeIndex5(View v) {
        selectShape(v, this.shapeIds[5]);
    }

    /**
     * Indices outside 0 to 5 match no case and select nothing.
     */
    private void selectShapeLayout(int index) {
        switch (index) {
            case 0:
                selectLayout(shapeLayout0);
                break;
            case 1:
                selectLayout(shapeLayout1);
                break;
            case 2:
                selectLayout(shapeLayout2);
                break;
            case 3:
                selectLayout(shapeLayout3);
                break;
            case 4:
                selectLayout(shapeLayout4);
                break;
            case 5:
                selectLayout(shapeLayout5);
                break;
        }
    }

    /**
     * Sets the highlight without clearing any earlier one; it is used while restoring the saved
     * style at startup.
     */
    private void selectLayout(ConstraintLayout layout) {
        selectedShapeLayout = layout;
        selectedShapeLayout.setSelected(true);
    }

    private void selectSwatchAt(int index) {
        switch (index) {
            case 0:
                selectView(colorSwatch0);
                break;
            case 1:
                selectView(colorSwatch1);
                break;
            case 2:
                selectView(colorSwatch2);
                break;
            case 3:
                selectView(colorSwatch3);
                break;
            case 4:
                selectView(colorSwatch4);
                break;
            case 5:
                selectView(colorSwatch5);
                break;
            case 6:
                selectView(colorSwatch6);
                break;
            case 7:
                selectView(colorSwatch7);
                break;
            case 8:
                selectView(colorSwatch8);
                break;
            case 9:
                selectView(colorSwatch9);
                break;
        }
    }

    /**
     * Like selectLayout, this only adds a highlight; selectColor is where the previous swatch gets
     * cleared.
     */
    private void selectView(View view) {
        view.setSelected(true);
        selectedSwatchView = view;
    }

    /**
     * Restores the tile and swatch highlights from the saved settings. Position 0 marks the image
     * tile noneLayout, and any other position marks the shape tile whose id in shapeIds equals the
     * stored icon.
     */
    private void selectCurrentStyle() {
        if (settings.getButtonFileNameSelectedPosition() == 0) {
            noneLayout.setSelected(true);
            selectedShapeLayout = noneLayout;
        } else {
            for (int i = 0; i < shapeIds.length; i++) {
                int id = shapeIds[i];
                if (settings.getButtonIcon() == id) {
                    selectShapeLayout(i);
                }
            }
        }

        // Colours are matched as exact strings, so the stored hex must use the same case and
        // length as the presets.
        for (int i = 0; i < colorHexes.length; i++) {
            if (settings.getButtonColor().equals(colorHexes[i])) {
                selectSwatchAt(i);
            }
        }

        // Still null means no preset matched. Swatch 9 takes over the custom colour in both the
        // array and its drawable, so it is highlighted and clicking it reselects that colour.
        if (selectedSwatchView == null) {
            // current color is not a preset: show it in the last swatch
            colorHexes[colorHexes.length - 1] = settings.getButtonColor();
            colorSwatch9.setBackground(Utils.createRoundedSelectorFromHex(settings.getButtonColor(), 20));
            selectView(colorSwatch9);
        }
    }

    /**
     * Highlights the new swatch, clears the old one unless it is the same view, stores the colour
     * and redraws. An eight-digit colour drops its first two alpha digits, so "ff2196f3" is stored
     * as "2196f3".
     */
    private void selectColor(View targetView, String color) {
        if (targetView != null) {
            targetView.setSelected(true);
        }
        if (selectedSwatchView != null && selectedSwatchView != targetView) {
            selectedSwatchView.setSelected(false);
        }
        selectedSwatchView = targetView;
        String nColor = color.length() == 8 ? color.substring(2) : color;
        settings.setButtonColor(nColor);
        refreshStyle();
    }

    /**
     * Every shape tile is redrawn in the current colour and radius so the tiles preview the
     * result. The none and image tiles keep a fixed grey fill and only follow the radius.
     */
    private void refreshStyle() {
        updateFloatButtonStyle();
        shapeLayout0.setBackground(Utils.createLayeredStrokedSelector(this, settings.getButtonColor(), settings
                .getButtonRadius()));
        shapeLayout1.setBackground(Utils.createLayeredStrokedSelector(this, settings.getButtonColor(), settings
                .getButtonRadius()));
        shapeLayout2.setBackground(Utils.createLayeredStrokedSelector(this, settings.getButtonColor(), settings
                .getButtonRadius()));
        shapeLayout3.setBackground(Utils.createLayeredStrokedSelector(this, settings.getButtonColor(), settings
                .getButtonRadius()));
        shapeLayout4.setBackground(Utils.createLayeredStrokedSelector(this, settings.getButtonColor(), settings
                .getButtonRadius()));
        shapeLayout5.setBackground(Utils.createLayeredStrokedSelector(this, settings.getButtonColor(), settings
                .getButtonRadius()));
        noneLayout.setBackground(Utils.createInsetStrokedSelector(this, "e0e0e0", settings.getButtonRadius()));
        imageLayout.setBackground(Utils.createInsetStrokedSelector(this, "e0e0e0", settings.getButtonRadius()));
    }

    /**
     * Shows either the selected stored image or the icon drawable. Any exception, such as a
     * position past the end of the file list, falls back to the icon.
     */
    private void updatePreview() {
        try {
            updateFloatButtonStyle();
            if (settings.getButtonFileNameSelectedPosition() != -1 && settings.getButtonFileNames().size() > 0) {
                String fileName = settings.getButtonFileNames().get(settings.getButtonFileNameSelectedPosition());
                Glide.with(this).load(fileName).into(previewImage);
            } else {
                previewImage.setImageDrawable(ContextCompat.getDrawable(this, settings.getButtonIcon()));
            }
        } catch (Exception ex) {
            previewImage.setImageDrawable(ContextCompat.getDrawable(this, settings.getButtonIcon()));
            updateFloatButtonStyle();
        }
    }

    /**
     * Picking a shape moves the highlight, stores the icon id and sets the position to -1 to leave
     * image mode; the stored file names are kept so the image can be chosen again.
     */
    private void selectShape(View targetView, int resId) {
        targetView.setSelected(true);
        if (selectedShapeLayout != null && selectedShapeLayout != targetView) {
            selectedShapeLayout.setSelected(false);
        }
        selectedShapeLayout = targetView;
        settings.setButtonIcon(resId);
        settings.setButtonFileNameSelectedPosition(-1);
        updatePreview();
    }

    /**
     * Both the image tile and the none tile go to one handler, which tells them apart by view id.
     */
    private void onImageOptionClick(View v) {
        handleImageOptionClick(v);
    }

    private void onNoneOptionClick(View v) {
        handleImageOptionClick(v);
    }

    private void handleImageOptionClick(View v) {
        // Tapping a tile that is already selected always opens the photo chooser to replace the
        // image.
        if (v.isSelected()) {
            takePhoto();
            return;
        }

        // With no stored image yet (image tile hidden), the none tile starts a pick straight away;
        // otherwise it asks whether to use the existing image or go back to a shape.
        if (v.getId() == R.id.none_layout) {
            if (imageLayout.getVisibility() == View.GONE) {
                takePhoto();
            } else {
                showImageDialog();
            }
        } else if (v.getId() == R.id.image_layout) {
            takePhoto();
        }
    }

    /**
     * Choice 0 and choice 1 are handled by index in onImageChoiceSelected, so the order of these
     * add calls matters.
     */
    private void showImageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add(getString(R.string.change_image));
        arrayAdapter.add(getString(R.string.use_shape));

        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dismissDialog(dialog, which));

        builder.setAdapter(arrayAdapter,  (dialog, which) -> onImageChoiceSelected(dialog, which));

        builder.show();

    }

    /**
     * A new TakePhotoUtils is kept in the field so that onActivityResult and
     * onRequestPermissionsResult can forward results to the same instance.
     */
    private void takePhoto() {
        takePhotoUtils = new TakePhotoUtils(this, "com.rendavo.assistivetouchscreenrecorder.fileprovider");
        // From Android R on, the write permission is not checked. Below R, a missing permission on
        // M or later triggers a request and a return, and onRequestPermissionsResult calls this
        // method again if the request is granted. Before M the flow simply goes on to the chooser.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (Utils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12321);
                return;
            }
        }
        // Whatever is picked is cropped to a 1:1 square into a new file from FileManager, and the
        // crop result comes back in onActivityResult.
        takePhotoUtils.showChooser(getString(R.string.take_photo), getString(R.string.choose_from_gallery), getString(R.string.cancel))
                .setCallback(new TakePhotoCallback() {
                    @Override
                    public void onPhotoReady(String absolutePath, Bitmap bitmap, int sampleSize, int degrees, Uri uri, long timeTake) {
                        FileManager f = new FileManager(FloatButtonActivity.this);
                        selectedFile = f.createImageFile();
                        UCrop.of(Uri.fromFile(new File(absolutePath)), Uri.fromFile(selectedFile))
                                .withAspectRatio(1, 1)
                                .start(FloatButtonActivity.this);
                    }

                    @Override
                    public void onMultipleSelected(List<String> listImagesPath, ArrayList<Uri> listImagesUri, List<Long> listImagesBitmap) {
                        // When several images are picked, only the first path is cropped and used.
                        FileManager f = new FileManager(FloatButtonActivity.this);
                        selectedFile = f.createImageFile();
                        UCrop.of(Uri.fromFile(new File(listImagesPath.get(0))), Uri.fromFile(selectedFile))
                                .withAspectRatio(1, 1)
                                .start(FloatButtonActivity.this);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * The crop result is checked first. Any other result that is not a crop error goes to
     * takePhotoUtils, which produces the camera or gallery callbacks above.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            imageLayout.setVisibility(View.VISIBLE);
            String fileName = selectedFile.getAbsolutePath();
            Glide.with(this).load(fileName).into(imagePreviewView);

            // On a successful crop, the highlight moves to noneLayout, the tile that means the
            // stored image is in use.
            if (selectedShapeLayout != null) {
                selectedShapeLayout.setSelected(false);
            }
            noneLayout.setSelected(true);
            selectedShapeLayout = noneLayout;

            // The list is emptied and given only the new path at index 0, which matches the
            // selected position 0 set below.
            List<String> listFileNames = settings.getButtonFileNames();
            listFileNames.clear();
            listFileNames.add(0, selectedFile.getAbsolutePath());

            settings.setButtonFileNames(listFileNames);
            settings.setButtonFileNameSelectedPosition(0);
            updatePreview();
        } else if (resultCode == UCrop.RESULT_ERROR) {
            UCrop.getError(data);
        } else if (takePhotoUtils != null) {
            takePhotoUtils.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 12321 must match the request code used in takePhoto, which runs again only once the
        // permission is granted; other request codes are passed on to takePhotoUtils.
        if (requestCode == 12321) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            }
        } else {
            takePhotoUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Back finishes through onBackPressed without calling save, so edits on this screen are not
     * persisted.
     */
    private void setBackListener() {
        findViewById(R.id.back_btn).setOnClickListener(v->onBackClicked(v));
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Index 0 switches to the already stored image at position 0 and marks noneLayout. Any other
     * index leaves image mode.
     */
    private void onImageChoiceSelected(DialogInterface dialog, int which) {
        if (which == 0) {
            settings.setButtonFileNameSelectedPosition(0);
            selectedShapeLayout.setSelected(false);
            noneLayout.setSelected(true);
            selectedShapeLayout = noneLayout;
            updatePreview();
        } else {
            // Clears the stored images, hides the image tile and resets its thumbnail.
            // performClick then runs selectShapeIndex0, so the first shape becomes the icon and
            // the preview updates.
            settings.getButtonFileNames().clear();
            settings.setButtonFileNameSelectedPosition(-1);
            imageLayout.setVisibility(View.GONE);
            Glide.with(this).load(R.drawable.ic_image).into(imagePreviewView);
            shapeLayout0.performClick();
        }
    }
}
