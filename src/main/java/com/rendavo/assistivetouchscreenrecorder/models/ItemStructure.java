/*
 * Pairs an integer ctid with an ItemAction under the JSON keys "ctid" and "action". The ctid is
 * fixed at construction while the action can be swapped through setItemAction; a null action is
 * allowed, and SettingsData.isLayoutValid skips such entries.
 */
package com.rendavo.assistivetouchscreenrecorder.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ItemStructure implements Serializable {
    @Expose
    @SerializedName("ctid")
    private int ctid;
    @Expose
    @SerializedName("action")
    private ItemAction itemAction;

    public ItemStructure(int ctid, ItemAction itemAction) {
        this.ctid = ctid;
        this.itemAction = itemAction;
    }

    public int getCtid() {
        return ctid;
    }

    public ItemAction getItemAction() {
        return itemAction;
    }

    public void setItemAction(ItemAction itemAction) {
        this.itemAction = itemAction;
    }
}
