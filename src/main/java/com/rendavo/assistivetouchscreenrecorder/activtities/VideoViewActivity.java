/*
 * Plays a single recording and lets the user share or delete it. The caller passes a file path
 * and, optionally, a content URI. When the URI is present it is used for playback, sharing and
 * deletion; otherwise the file path is used. A successful delete leaves through onBackPressed,
 * while a failed one keeps the screen open with an error toast.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.dialogs.AlertDialog;
import com.rendavo.assistivetouchscreenrecorder.models.OnDeleteFileListener;

import java.io.File;

public class VideoViewActivity extends AppCompatActivity {

    /**
     * The path is always stored under the "String" key. The URI is added as text only when it is
     * non-null, and its absence makes playVideo fall back to the path.
     */
    public static Intent createIntent(Context context, String videoPath, Uri videoUri) {
        Intent intent = new Intent(context, VideoViewActivity.class);
        intent.putExtra("String", videoPath);
        if (videoUri != null)
            intent.putExtra("VIDEO_URI", videoUri.toString());
        return intent;
    }

    VideoView videoView;
    String videoPath;
    /**
     * Non-null only when a URI was passed; share and delete check it to choose between the content
     * URI and the file path.
     */
    Uri videoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        videoView = findViewById(R.id.video_view);
        playVideo();
        findViewById(R.id.btn_REVIEWED).setOnClickListener(this::onBackClick);
        findViewById(R.id.textViewShare).setOnClickListener(this::onShareClick);
        findViewById(R.id.textViewDelete).setOnClickListener(this::onDeleteClick);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onShareClick(View view) {
        shareVideo();
    }

    private void onDeleteClick(View view) {
        confirmDelete(this::onBackPressed);
    }

    /**
     * Attaches the media controls before choosing a source, and an empty or missing URI string
     * falls back to videoPath. Errors from setting the source or starting playback are swallowed.
     */
    private void playVideo() {
        videoPath = getIntent().getStringExtra("String");
        String videoUriString = getIntent().getExtras().getString("VIDEO_URI");
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        try {
            if (TextUtils.isEmpty(videoUriString)) {
                videoView.setVideoPath(videoPath);
            } else {
                videoUri = Uri.parse(videoUriString);
                videoView.setVideoURI(videoUri);
            }
            videoView.requestFocus();
            videoView.start();
        } catch (Exception ignored) {
        }
    }


    /**
     * Without a URI, from API 24 the file is wrapped in a FileProvider content URI whose authority
     * is the package name plus ".fileprovider", because plain file URIs cannot be passed to other
     * apps there. The read grant lets the chosen app open it, and the type is always video/mp4.
     */
    private void shareVideo() {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        if (videoUri == null) {
            File file = new File(videoPath);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            share.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            share.putExtra(Intent.EXTRA_STREAM, videoUri);
        }
        share.setType("video/mp4");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getResources()
                .getText(R.string.send_to)));
    }

    /**
     * On confirm, a URI is deleted through the content resolver and counts as success only when
     * exactly one row is removed, while a file path uses File.delete. Success shows a toast and
     * calls the listener. A different count, a false return or an exception all end at the failure
     * toast. The dialog is not shown if the activity is already finishing.
     */
    private void confirmDelete(OnDeleteFileListener listener) {
        AlertDialog dialog = new AlertDialog(this, getString(R.string.delete), getString(R.string.delete_msg));
        dialog.setListener(new AlertDialog.OnDialogSelectListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                dialog.dismiss();
                if (videoUri != null) {
                    try {
                        int count = getContentResolver().delete(videoUri, null, null);
                        if (count == 1) {
                            Toast.makeText(VideoViewActivity.this, getString(R.string.deleted),
                                    Toast.LENGTH_LONG).show();
                            listener.onFileDeleted();
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    File f = new File(videoPath);
                    if (f.delete()) {
                        Toast.makeText(VideoViewActivity.this, getString(R.string.deleted),
                                Toast.LENGTH_LONG).show();
                        listener.onFileDeleted();
                        return;
                    }
                }
                Toast.makeText(VideoViewActivity.this, getString(R.string.delete_false),
                        Toast.LENGTH_LONG).show();
            }
        });
        if (!isFinishing()) {
            dialog.show();
        }
    }

}
