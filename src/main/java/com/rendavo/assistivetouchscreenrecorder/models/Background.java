/*
 * Serializable background settings under snake_case JSON keys: a flag choosing color over image,
 * an image string, a color string and an integer opacity. Only color and opacity have accessors,
 * and reset writes the default set.
 */
package com.rendavo.assistivetouchscreenrecorder.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Background implements Serializable {
    @Expose
    @SerializedName("is_use_background_color")
    private boolean useBackgroundColor;
    @Expose
    @SerializedName("background_image")
    private String backgroundImage;
    @Expose
    @SerializedName("background_color")
    private String backgroundColor;
    @Expose
    @SerializedName("background_opacity")
    private int backgroundOpacity;

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public int getBackgroundOpacity() {
        return backgroundOpacity;
    }

    public void setBackgroundColor(String backgroundColor) {
        // An eight-character value loses its first two characters, so "FF201F20" is stored as
        // "201F20"; any other length is kept as given, and a null argument throws on length().
        if (backgroundColor.length() == 8) {
            backgroundColor = backgroundColor.substring(2);
        }
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundOpacity(int backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
    }

    /**
     * Defaults are color mode on, no image, color "201F20" and opacity 253;
     * SettingsData.initDefaultBackground calls this on a new instance.
     */
    public void reset() {
        useBackgroundColor = true;
        backgroundColor = "201F20";
        backgroundImage = null;
        backgroundOpacity = 253;
    }
}
