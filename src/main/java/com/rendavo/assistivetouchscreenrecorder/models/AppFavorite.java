/*
 * Serializable record of an app name, a package name and an integer resource id under snake_case
 * JSON keys; it has no methods, so its fields are reached only by reflection, as Gson does.
 */
package com.rendavo.assistivetouchscreenrecorder.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppFavorite implements Serializable {
    @Expose
    @SerializedName("name")
    private String appName;
    @Expose
    @SerializedName("package_name")
    private String packageName;
    @Expose
    @SerializedName("resource_id")
    private int resourceId;
}
