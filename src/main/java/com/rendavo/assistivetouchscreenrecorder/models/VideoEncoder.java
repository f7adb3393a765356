package com.rendavo.assistivetouchscreenrecorder.models;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;

import java.io.Serializable;

/**
 * Encoder choices persisted as JSON under the "VIDEO_ENCODER" preference. The short JSON keys are
 * the stored format, and renaming them drops saved values on the next load.
 */
public class VideoEncoder implements Serializable {

    @SerializedName("run")
    private boolean enabled = true;

    @SerializedName("o")
    private int bitRateIndex;
    @SerializedName("v")
    private int frameRateIndex;
    @SerializedName("a")
    private int profile;

    /**
     * With nothing stored, the low profile is applied. That also saves it, so the next call parses
     * the stored JSON instead.
     */
    public static VideoEncoder load() {
        String json = (String) SharePreferentUtils.getPreference("VIDEO_ENCODER", "");
        VideoEncoder videoEncoder;
        if (TextUtils.isEmpty(json)) {
            videoEncoder = new VideoEncoder();
            videoEncoder.setEnabled(true);
            videoEncoder.applyLowProfile();
        } else {
            videoEncoder = new Gson().fromJson(json, VideoEncoder.class);
        }
        return videoEncoder;
    }

    public int getProfile() {
        return profile;
    }

    public int getBitRateIndex() {
        return bitRateIndex;
    }

    public int getFrameRateIndex() {
        return frameRateIndex;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void save() {
        SharePreferentUtils.putPreference("VIDEO_ENCODER", toJson());
    }

    public void applyLowProfile() {
        bitRateIndex = 2;
        frameRateIndex = 2;
        profile = 3;
        save();
    }

    public void applyHighProfile() {
        bitRateIndex = 9;
        frameRateIndex = 4;
        // Profile 7 is used only on Android 10 (API 29) and newer, and earlier releases get 6.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            profile = 7;
        } else {
            profile = 6;
        }
        save();
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

}
