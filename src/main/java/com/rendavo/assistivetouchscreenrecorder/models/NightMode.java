/*
 * Serializable holder for an intensity, a color string and a previous brightness value under
 * snake_case JSON keys; with no methods, its fields are reached only by reflection.
 */
package com.rendavo.assistivetouchscreenrecorder.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NightMode implements Serializable {
    @Expose
    @SerializedName("intensity")
    private int intensity;
    @Expose
    @SerializedName("color")
    private String color;
    @Expose
    @SerializedName("previous_brightness")
    private int previousBrightness;
}
