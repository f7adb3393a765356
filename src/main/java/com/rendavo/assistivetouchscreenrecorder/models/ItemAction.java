/*
 * Pairs an action name with an optional package name, serialized under "action" and
 * "package_name"; there are no setters, and SettingsData builds these for its item slots and
 * gesture actions.
 */
package com.rendavo.assistivetouchscreenrecorder.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ItemAction implements Serializable {
    @Expose
    @SerializedName("action")
    private String action;
    @Expose
    @SerializedName("package_name")
    private String packageName;

    /**
     * Leaves packageName null; SettingsData uses this form for every action except MY_APPLICATION
     * entries, which pass a package name.
     */
    public ItemAction(String action) {
        this.action = action;
    }

    public ItemAction(String action, String packageName) {
        this.action = action;
        this.packageName = packageName;
    }

    public String getAction() {
        return action;
    }

    public String getPackageName() {
        return packageName;
    }
}
