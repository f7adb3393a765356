/*
 * Holds an output format, video encoder and audio encoder as MediaRecorder constants and persists
 * them as JSON under the key VIDEO_ENCODER. load returns the stored choice, or applies the MP4
 * profile on first use. Each apply method sets all three values and saves at once, and the
 * testPending flag is stored with them and is true for a new instance.
 */
package com.rendavo.assistivetouchscreenrecorder.models;

import android.media.MediaRecorder;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;

import java.io.Serializable;

public class VideoEncoder implements Serializable {

    /**
     * Stored keys are "run" and single letters; renaming any of them would make previously stored
     * JSON lose that value on parse.
     */
    @SerializedName("run")
    private boolean testPending = true;

    @SerializedName("o")
    private int outputFormat;
    @SerializedName("v")
    private int videoEncoder;
    @SerializedName("a")
    private int audioEncoder;

    /**
     * With nothing stored, the MP4 profile is applied. That also saves it, so the next call parses
     * the stored JSON instead.
     */
    public static VideoEncoder load() {
        String json = (String) SharePreferentUtils.getPreference("VIDEO_ENCODER", "");
        VideoEncoder videoEncoder;
        if (TextUtils.isEmpty(json)) {
            videoEncoder = new VideoEncoder();
            videoEncoder.setTestPending(true);
            videoEncoder.applyMp4Profile();
        } else {
            // Keys missing from the stored JSON leave field initializers in place through the
            // implicit no-argument constructor, so testPending falls back to true and the int
            // fields to 0.
            videoEncoder = new Gson().fromJson(json, VideoEncoder.class);
        }
        return videoEncoder;
    }

    public int getAudioEncoder() {
        return audioEncoder;
    }

    public int getOutputFormat() {
        return outputFormat;
    }

    public int getVideoEncoder() {
        return videoEncoder;
    }

    public boolean isTestPending() {
        return testPending;
    }

    public void setTestPending(boolean testPending) {
        this.testPending = testPending;
    }

    public void save() {
        SharePreferentUtils.putPreference("VIDEO_ENCODER", toJson());
    }

    public void applyMp4Profile() {
        outputFormat = MediaRecorder.OutputFormat.MPEG_4;
        videoEncoder = MediaRecorder.VideoEncoder.H264;
        audioEncoder = MediaRecorder.AudioEncoder.AAC;
        // Because it saves here, applying a profile replaces the stored choice immediately, with
        // no separate save call.
        save();
    }

    public void applyWebmProfile() {
        outputFormat = MediaRecorder.OutputFormat.WEBM;
        videoEncoder = MediaRecorder.VideoEncoder.VP8;
        // Opus is used only on Android 10 (API 29) and newer, and earlier releases get Vorbis.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            audioEncoder = MediaRecorder.AudioEncoder.OPUS;
        } else {
            audioEncoder = MediaRecorder.AudioEncoder.VORBIS;
        }
        save();
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

}
