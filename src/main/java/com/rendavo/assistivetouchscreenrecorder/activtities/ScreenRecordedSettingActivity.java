/*
 * Shows and edits screen-recording settings. onCreate loads SettingsData once, fills the text
 * views from its VideoSettings and the display size, and wires each row to a dialog or an intent.
 * The bitrate, frame-rate and audio dialogs write the chosen index or flag into VideoSettings,
 * refresh the matching label and call save(), so each choice is stored as soon as it is picked.
 * The folder row rebuilds the recordings path shown in folderPathText and asks the system to open
 * it through a FileProvider Uri.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.models.VideoSettings;
import com.rendavo.assistivetouchscreenrecorder.utils.Constants;
import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;

import java.io.File;

public class ScreenRecordedSettingActivity extends AppCompatActivity {

    TextView resolutionText;
    TextView frameRateText;
    TextView bitrateText;
    TextView audioText;
    TextView folderPathText;
    /**
     * Loaded once in onCreate and shared by every dialog handler, each of which mutates its
     * VideoSettings and then calls save().
     */
    SettingsData settingsData;
    /**
     * Caches what getVideoSettings() returned in onCreate. The handlers write through
     * settingsData.getVideoSettings() but read labels from this field, so both must refer to the
     * same object for a label to follow the new choice.
     */
    VideoSettings videoSettings;
    /**
     * Kept so the audio item listener can dismiss the dialog it belongs to; it is replaced on
     * every showAudioDialog call.
     */
    AlertDialog dialog;
    /**
     * Position 0 is on and position 1 is off, which the listener's switch relies on.
     */
    CharSequence[] audioOptions;

    public static Intent createIntent(Context context) {
        return new Intent(context, ScreenRecordedSettingActivity.class);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_recorded_setting);

        settingsData = SettingsData.loadSettings(this);
        videoSettings = settingsData.getVideoSettings();

        resolutionText = findViewById(R.id.resolutionText);
        frameRateText = findViewById(R.id.frameRateText);
        bitrateText = findViewById(R.id.bitrateText);
        folderPathText = findViewById(R.id.folderPathText);
        audioText = findViewById(R.id.audioText);

        // Resolution comes from the current display size, not from saved settings.
        updateResolutionText(getWindowManager());

        bitrateText.setText(videoSettings.getBitRateLabel(videoSettings.getBitRateIndex()));
        frameRateText.setText(videoSettings.getFrameRateLabel(videoSettings.getFrameRateIndex()));
        updateAudioText();
        // On API 29 (Q) and above the Movies directory is inserted, giving
        // <external>/Movies/<FOLDER_NAME>/, while below it the path is <external>/<FOLDER_NAME>/.
        // The folder click handler builds this same string separately, so both places must change
        // together.
        folderPathText.setText(Environment.getExternalStorageDirectory().getPath()+ "/"+ (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Environment.DIRECTORY_MOVIES + "/" : "") + Constants.FOLDER_NAME + "/");

        findViewById(R.id.wrapperFrameRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFrameRateDialog();
            }
        });

        findViewById(R.id.wrapperBitrate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBitrateDialog();
            }
        });

        findViewById(R.id.backView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScreenRecordedSettingActivity.this.onBackPressed();
            }
        });

        findViewById(R.id.wrapperAudio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAudioDialog();
            }
        });

        findViewById(R.id.wrapperFolderPath).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW on the folder's FileProvider Uri with a wildcard type, wrapped in a
                // chooser, lets the user pick which app opens the recordings folder.
                Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                // getUriForFile fails if the authority or the path is not covered by the app's
                // FileProvider configuration. The wildcard type lets any viewer app offer itself
                // in the chooser.
                fileIntent.setDataAndType(FileProvider.getUriForFile(ScreenRecordedSettingActivity.this, getPackageName() + ".fileprovider", new File(Environment.getExternalStorageDirectory().getPath()+ "/"+ (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Environment.DIRECTORY_MOVIES + "/" : "") + Constants.FOLDER_NAME + "/")), "*/*");
                // Lets the chosen app read the content Uri without holding storage permission
                // itself.
                fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(fileIntent, "Open Screen Recorded folder"));
            }
        });
    }

    /**
     * Writes height before width. For example, a portrait screen 1080 wide and 2340 tall shows
     * 2340x1080.
     */
    public void updateResolutionText(WindowManager w) {
        Display display = w.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        int width = point.x;
        int height = point.y;
        resolutionText.setText(height + "x" + width);
    }

    void showBitrateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The stored index preselects its radio item. A tap saves at once, and the dialog is left
        // open until Cancel is pressed.
        builder.setSingleChoiceItems(settingsData.getVideoSettings().getBitRateLabels(), settingsData.getVideoSettings().getBitRateIndex(), (dialog, which) -> {
                    onBitrateSelected(dialog, which);
                }
        );
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.setTitle(R.string.bitrate_chooser_title);
        builder.show();
    }

    void showFrameRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Same flow as the bitrate dialog: preselects the stored index, and a tap saves
        // immediately.
        builder.setSingleChoiceItems(settingsData.getVideoSettings().getFrameRateLabels(), settingsData.getVideoSettings().getFrameRateIndex(), (dialog, which) -> {
                    onFrameRateSelected(dialog, which);
                }
        );
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.setTitle(R.string.frame_rate_chooser_title);
        builder.show();
    }

    /**
     * which is a position in getBitRateLabels(), so the options and labels must share the same
     * index order.
     */
    private void onBitrateSelected(DialogInterface dialog, int which) {
        settingsData.getVideoSettings().setBitRateIndex(which);
        bitrateText.setText(videoSettings.getBitRateLabel(videoSettings.getBitRateIndex()));
        settingsData.save();
    }

    /**
     * which is a position in getFrameRateLabels(), so the options and labels must share the same
     * index order.
     */
    private void onFrameRateSelected(DialogInterface dialog, int which) {
        settingsData.getVideoSettings().setFrameRateIndex(which);
        frameRateText.setText(videoSettings.getFrameRateLabel(videoSettings.getFrameRateIndex()));
        settingsData.save();
    }

    private void updateAudioText() {
        if (videoSettings.isEnableSound()) {
            audioText.setText(R.string.on);
        } else {
            audioText.setText(R.string.off);
        }
    }

    private void showAudioDialog() {
        audioOptions = new CharSequence[]{getString(R.string.on), getString(R.string.off)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_dialog_mic));
        // Maps the stored flag to a list position: true selects 0 (on), false selects 1 (off).
        int selectedItem = settingsData.getVideoSettings().isEnableSound() ? 0 : 1;
        builder.setSingleChoiceItems(audioOptions, selectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        settingsData.getVideoSettings().setEnableSound(true);
                        settingsData.save();
                        break;
                    case 1:
                        settingsData.getVideoSettings().setEnableSound(false);
                        settingsData.save();
                        break;
                }

                updateAudioText();

                // Uses the field rather than the listener's own dialog parameter. The field is
                // assigned by create() below before show(), so it is set by the time any item is
                // tapped.
                ScreenRecordedSettingActivity.this.dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.show();
    }



}
