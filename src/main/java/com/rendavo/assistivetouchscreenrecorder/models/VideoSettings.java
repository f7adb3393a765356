/*
 * Keeps the bit-rate and frame-rate choices as indexes into fixed label lists, plus a sound flag,
 * and turns each index into the number it stands for. Labels and values are parallel: bit index 6
 * gives "15 Mbps" and 15000000, and frame index 1 gives "30 fps" and 30.
 */
package com.rendavo.assistivetouchscreenrecorder.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VideoSettings {
    @Expose
    @SerializedName("bit_rate")
    private int bitRateIndex;
    @Expose
    @SerializedName("frame_rate")
    private int frameRateIndex;

    /**
     * Boxed so that a missing JSON key stays null, which isEnableSound reads as true, whereas
     * applyDefaults sets false.
     */
    @Expose
    @SerializedName("is_enable_sound")
    private Boolean enableSound;

    public int getBitRateIndex() {
        return bitRateIndex;
    }

    /**
     * Indexes a freshly built ten-entry array, so a position outside 0 to 9 throws
     * ArrayIndexOutOfBoundsException, unlike getBitRateValue, which falls back.
     */
    public String getBitRateLabel(int position) {
        return (String) getBitRateLabels()[position];
    }

    public int getFrameRateIndex() {
        return frameRateIndex;
    }

    public String getFrameRateLabel(int position) {
        return (String) getFrameRateLabels()[position];
    }

    public CharSequence[] getBitRateLabels() {
        return new CharSequence[]{
                "1 Mbps",
                "2 Mbps",
                "3 Mbps",
                "5 Mbps",
                "7 Mbps",
                "10 Mbps",
                "15 Mbps",
                "30 Mbps",
                "50 Mbps",
                "80 Mbps"
        };
    }


    public CharSequence[] getFrameRateLabels() {
        return new CharSequence[]{
                "24 fps",
                "30 fps",
                "60 fps",
        };
    }

    /**
     * Values match the labels one to one in bits per second; any index outside 0 to 9 yields
     * 10000000, the same as index 5.
     */
    public int getBitRateValue() {
        switch (bitRateIndex) {
            case 0:
                return 1000000;
            case 1:
                return 2000000;
            case 2:
                return 3000000;
            case 3:
                return 5000000;
            case 4:
                return 7000000;
            case 5:
                return 10000000;
            case 6:
                return 15000000;
            case 7:
                return 30000000;
            case 8:
                return 50000000;
            case 9:
                return 80000000;
            default:
                return 10000000;
        }
    }

    /**
     * Indexes outside 0 to 2 fall through to 30, the value of index 1.
     */
    public int getFrameRateValue() {
        switch (frameRateIndex) {
            case 0:
                return 24;
            case 1:
                return 30;
            case 2:
                return 60;
        }
        return 30;
    }

    public boolean isEnableSound() {
        if (enableSound == null) {
            return true;
        } else {
            return enableSound;
        }
    }

    public void setBitRateIndex(int bitRateIndex) {
        this.bitRateIndex = bitRateIndex;
    }

    /**
     * Defaults select frame index 1 (30 fps) and bit index 6 (15 Mbps) with sound off.
     */
    public void applyDefaults() {
        frameRateIndex = 1;
        bitRateIndex = 6;
        enableSound = false;
    }

    public void setEnableSound(boolean enableSound) {
        this.enableSound = enableSound;
    }

    public void setFrameRateIndex(int frameRateIndex) {
        this.frameRateIndex = frameRateIndex;
    }
}
