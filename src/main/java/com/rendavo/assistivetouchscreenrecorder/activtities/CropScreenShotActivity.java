/*
 * Opens a saved screenshot, whose path arrives in the SCREEN_SHOT_PATH extra, in a PhotoEditor so
 * the user can draw, add text, clear and save. onCreate reads the path before initViews loads the
 * bitmap and builds the editor, and then setupListeners wires the four tool buttons. The brush and
 * text tools share the brushColor field, and deselectTools keeps at most one tool button
 * highlighted. Saving writes back over the same file, asks the media scanner to index it and
 * closes the activity.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.dialogs.ToolBrushDialog;
import com.rendavo.assistivetouchscreenrecorder.dialogs.ToolTextDialog;

import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;

import java.io.File;

public class CropScreenShotActivity extends AppCompatActivity {

    ImageView brushToolButton;
    ImageView clearToolButton;
    ImageView textToolButton;
    ImageView saveToolButton;

    PhotoEditor photoEditor;
    PhotoEditorView photoEditorView;


    /**
     * Shared by the brush and text tools. Confirming the text dialog overwrites it, so the next
     * brush dialog opens with that color, while the active brush keeps its old color until the
     * brush dialog is confirmed again.
     */
    private int brushColor = Color.RED;
    private int brushSize = 10;

    String imagePath;
    private void initViews() {
        photoEditorView = findViewById(R.id.photoEditorView);
        brushToolButton = findViewById(R.id.icon6);
        clearToolButton = findViewById(R.id.icon7);
        textToolButton = findViewById(R.id.icon8);
        saveToolButton = findViewById(R.id.icon9);

        // If the file does not exist, the source image stays empty and the editor works on a blank
        // view.
        File imgFile = new File(imagePath);
        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            photoEditorView.getSource().setImageBitmap(myBitmap);
        }


        // Built after the source bitmap is set. Pinch scaling lets added text be resized with two
        // fingers.
        photoEditor = new PhotoEditor
                .Builder(this, photoEditorView)
                .setPinchTextScalable(true)
                .build();
    }

    /**
     * Turns on drawing mode with the current size and color. It is called only when the brush
     * dialog is confirmed.
     */
    private void applyBrushSettings() {
        photoEditor.setBrushDrawingMode(true);
        photoEditor.setBrushSize(brushSize);
        photoEditor.setBrushColor(brushColor);

    }


    private void onBrushClick(View view) {
        ToolBrushDialog toolBrushDialog = new ToolBrushDialog(this, brushColor, brushSize);
        toolBrushDialog.setListener(new ToolBrushDialog.OnToolBrushListener() {
            @Override
            public void onCancel() {
                toolBrushDialog.dismiss();
            }

            @Override
            public void onConfirm(int color, int size) {
                // Tool state changes only on confirm. Cancelling leaves the previous tool, color
                // and size untouched.
                deselectTools();
                view.setSelected(true);
                brushColor = color;
                brushSize = size;
                applyBrushSettings();
                toolBrushDialog.dismiss();
            }
        });
        toolBrushDialog.show();

    }

    private void onClearClick(View view) {
        deselectTools();
        view.setSelected(true);
        // Removes all drawn strokes and added text; the source bitmap stays.
        photoEditor.clearAllViews();
    }

    private void onTextClick(View view) {
        ToolTextDialog toolTextDialog = new ToolTextDialog(this, brushColor);
        toolTextDialog.setListener(new ToolTextDialog.OnToolTextListener() {
            @Override
            public void onCancel() {
                toolTextDialog.dismiss();
            }

            @Override
            public void onConfirm(String text, int color) {
                deselectTools();
                view.setSelected(true);
                brushColor = color;
                photoEditor.addText(text, color);
                toolTextDialog.dismiss();
            }
        });
        toolTextDialog.show();
    }

    private void onSaveClick(View view) {
        deselectTools();
        view.setSelected(true);

        // Below API 29 the permission is only checked here, never requested (the screenshot flow
        // asked for it already); without it, nothing is saved.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(CropScreenShotActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.txt_permission_denied), Toast.LENGTH_LONG).show();
        } else {
            // Writes to imagePath itself, so the edited image replaces the original screenshot
            // file.
            photoEditor.saveAsFile(imagePath, new PhotoEditor.OnSaveListener() {
                @Override
                public void onSuccess(String imagePathOutput) {
                    // Both the scanner call and the scan broadcast tell media indexers about the
                    // rewritten PNG before the activity closes.
                    MediaScannerConnection.scanFile(CropScreenShotActivity.this, new String[]{imagePath}
                            , new String[]{"image/png"}, null);

                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(new File(imagePath))));
                    finish();
                }

                @Override
                public void onFailure(Exception e) {
                    // Any save failure is reported with the permission message, and the activity
                    // stays open so the user can try again.
                    Toast.makeText(CropScreenShotActivity.this, getString(R.string.txt_permission_denied), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void deselectTools() {
        brushToolButton.setSelected(false);
        clearToolButton.setSelected(false);
        textToolButton.setSelected(false);
        saveToolButton.setSelected(false);
    }

    private void setupListeners() {
        brushToolButton.setOnClickListener(this::onBrushClick);
        clearToolButton.setOnClickListener(this::onClearClick);
        textToolButton.setOnClickListener(this::onTextClick);
        saveToolButton.setOnClickListener(this::onSaveClick);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_screenshot);
        // Must be read before initViews, which opens the file at this path.
        imagePath = getIntent().getStringExtra("SCREEN_SHOT_PATH");
        initViews();
        setupListeners();
    }
}
