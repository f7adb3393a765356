/*
 * Holds the app's settings (button look, background, video options, three gesture actions and
 * three lists of ItemStructure slots) and persists the whole object as one JSON string under the
 * preference key SAVED_DATA. loadSettings is the entry point: it parses the stored string, or
 * builds defaults when nothing is stored or when the slot layout fails isLayoutValid. initDefaults
 * runs each init method in turn and then saves. Setters change only this instance, and each of the
 * three lists holds nine slots whose ctids interleave in steps of three.
 */
package com.rendavo.assistivetouchscreenrecorder.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.rendavo.assistivetouchscreenrecorder.utils.AppsManager;
import com.rendavo.assistivetouchscreenrecorder.utils.SharePreferentUtils;
import com.rendavo.assistivetouchscreenrecorder.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SettingsData implements Serializable {
    /**
     * Set to true by initDefaults and also returned by isAutoRestart, so both accessors read this
     * one field.
     */
    @Expose
    @SerializedName("is_turn_on")
    private boolean turnedOn;

    /**
     * Created by initDefaults; after parsing it holds whatever the stored JSON has, and stays null
     * if the key is missing.
     */
    @Expose
    @SerializedName("video_settings")
    private VideoSettings videoSettings;

    @Expose
    @SerializedName("background")
    private Background background;

    @Expose
    @SerializedName("button_radius")
    private int buttonRadius;

    @Expose
    @SerializedName("button_opacity")
    private int buttonOpacity;

    @Expose
    @SerializedName("button_idle_opacity")
    private int buttonIdleOpacity;

    @Expose
    @SerializedName("button_size")
    private int buttonSize;

    @Expose
    @SerializedName("button_color")
    private String buttonColor;

    /**
     * The false initializer applies to a new instance and to JSON lacking this key, because Gson
     * uses the implicit no-argument constructor; initDefaultButtonSettings then sets it to true.
     */
    @Expose
    @SerializedName("auto_move")
    private boolean autoMove = false;

    /**
     * Starts at -1, and no init method touches it, so a default or reset layout keeps whatever
     * value it held before.
     */
    @Expose
    @SerializedName("button_file_name_selected_position")
    private int buttonFileNameSelectedPosition = -1;

    @Expose
    @SerializedName("button_file_names")
    private List<String> buttonFileNames;

    @Expose
    @SerializedName("device_item_structures")
    private List<ItemStructure> deviceItemStructures;

    @Expose
    @SerializedName("favorite_item_structures")
    private List<ItemStructure> favoriteItemStructures;

    /**
     * Main slot list, checked by the first loop of isLayoutValid; initItemStructures fills it with
     * nine slots in ascending ctid order.
     */
    @Expose
    @SerializedName("item_structure")
    private List<ItemStructure> itemStructures;

    /**
     * Like adsRemoveTo, buttonFileNames and buttonFileNameSelectedPosition, not written by
     * initDefaults, so a layout reset in loadSettings keeps the parsed value.
     */
    @Expose
    @SerializedName("is_purchase")
    private boolean purchased = false;

    @Expose
    @SerializedName("ads_remove_to")
    private long adsRemoveTo;

    @Expose
    @SerializedName("button")
    private int buttonIcon;

    @Expose
    @SerializedName("3d_touch")
    private ItemAction threeDTouchAction;

    @Expose
    @SerializedName("double_tap")
    private ItemAction doubleTapAction;

    @Expose
    @SerializedName("single_tap")
    private ItemAction singleTapAction;

    /**
     * Returns false as soon as an entry with a non-null action has a ctid outside the allowed set
     * for its list; entries with a null action are skipped whatever their ctid. The allowed sets
     * are exactly the ctids that initItemStructures and initDeviceItems assign, and the favorites
     * list is not checked. Example: a main-list entry with ctid 2131296396 and any action makes
     * the result false, since that ctid is one initFavoriteItems uses.
     */
    private static boolean isLayoutValid(SettingsData settingsData) {
        for (int i = 0; i < settingsData.getItemStructures().size(); i++) {
            ItemStructure itemStructure = settingsData.getItemStructures().get(i);
            if (itemStructure.getItemAction() == null) {
                continue;
            }
            switch (itemStructure.getCtid()) {
                case 2131296394:
                case 2131296397:
                case 2131296400:
                case 2131296403:
                case 2131296406:
                case 2131296409:
                case 2131296412:
                case 2131296415:
                case 2131296418:
                    break;
                default:
                    return false;
            }
        }
        // The device list is checked against its own set, the nine ctids initDeviceItems assigns.
        for (int i = 0; i < settingsData.getDeviceItemStructures().size(); i++) {
            ItemStructure itemStructure = settingsData.getDeviceItemStructures().get(i);
            if (itemStructure.getItemAction() == null) {
                continue;
            }
            switch (itemStructure.getCtid()) {
                case 2131296395:
                case 2131296398:
                case 2131296401:
                case 2131296404:
                case 2131296407:
                case 2131296410:
                case 2131296413:
                case 2131296416:
                case 2131296419:
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    public static SettingsData loadSettings(Context context) {
        String json = (String) SharePreferentUtils.getPreference("SAVED_DATA", "");
        Gson gson = new Gson();
        // The preference default is "", so a missing key takes the else branch and produces a
        // fresh instance with defaults.
        if (!TextUtils.isEmpty(json)) {
            SettingsData settingsData = gson.fromJson(json, SettingsData.class);
            // A failed layout check resets through initDefaults, which overwrites every field
            // except purchased, adsRemoveTo, buttonFileNames and buttonFileNameSelectedPosition,
            // so those parsed values survive the reset.
            if (!isLayoutValid(settingsData)) {
                settingsData.initDefaults(context);
                settingsData.save();
            }
            return settingsData;
        } else {
            SettingsData settingsData = new SettingsData();
            settingsData.initDefaults(context);
            settingsData.save();
            return settingsData;
        }
    }

    public void setButtonIcon(int buttonIcon) {
        this.buttonIcon = buttonIcon;
    }

    public void setButtonColor(String buttonColor) {
        this.buttonColor = buttonColor;
    }

    public void setButtonFileNameSelectedPosition(int buttonFileNameSelectedPosition) {
        this.buttonFileNameSelectedPosition = buttonFileNameSelectedPosition;
    }

    public void setButtonFileNames(List buttonFileNames) {
        this.buttonFileNames = buttonFileNames;
    }

    public void setButtonIdleOpacity(int buttonIdleOpacity) {
        this.buttonIdleOpacity = buttonIdleOpacity;
    }

    public void setButtonOpacity(int buttonOpacity) {
        this.buttonOpacity = buttonOpacity;
    }

    public void setButtonRadius(int buttonRadius) {
        this.buttonRadius = buttonRadius;
    }

    public void setButtonSize(int buttonSize) {
        this.buttonSize = buttonSize;
    }

    public void initDefaultTouchActions() {
        // Replaces all three gesture actions at once, discarding any the user chose.
        singleTapAction = new ItemAction("OPEN_ASSISTOUCH");
        doubleTapAction = new ItemAction("HOME");
        threeDTouchAction = new ItemAction("FLASH_LIGHT");
    }

    public void initDefaultBackground() {
        // Builds a new Background rather than resetting the current one, so any reference to the
        // old object held elsewhere keeps its old values.
        background = new Background();
        background.reset();
    }

    /**
     * The icon comes from a fixed constant, and radius and size both take Utils.dpToPx(context,
     * 50), so the two are equal by default.
     */
    public void initDefaultButtonSettings(Context context) {
        buttonIcon = 2131230880;

        buttonRadius = Utils.dpToPx(context, 50);
        buttonSize = Utils.dpToPx(context, 50);
        buttonColor = "201F20";
        buttonOpacity = 100;
        buttonIdleOpacity = 60;
        autoMove = true;
    }

    /**
     * save runs last, after every field it sets; if initFavoriteItems throws, the earlier fields
     * stay changed in memory but nothing is saved.
     */
    public void initDefaults(Context context) {
        turnedOn = true;

        videoSettings = new VideoSettings();
        videoSettings.applyDefaults();

        initDefaultButtonSettings(context);

        initDefaultBackground();

        initItemStructures();
        initDeviceItems();
        initFavoriteItems(context);
        initDefaultTouchActions();

        save();
    }

    /**
     * Builds a new list on each call, replacing any earlier one; the fifth slot has a null action,
     * which isLayoutValid skips.
     */
    public void initDeviceItems() {
        deviceItemStructures = new ArrayList<>();
        ItemStructure itemStructure1 = new ItemStructure(2131296395, new ItemAction("SCREEN_TIMEOUT"));
        ItemStructure itemStructure2 = new ItemStructure(2131296398, new ItemAction("BRIGHTNESS"));
        ItemStructure itemStructure3 = new ItemStructure(2131296401, new ItemAction("ROTATE_SCREEN"));
        ItemStructure itemStructure4 = new ItemStructure(2131296404, new ItemAction("VOLUME_DOWN"));
        ItemStructure itemStructure5 = new ItemStructure(2131296407, null);
        ItemStructure itemStructure6 = new ItemStructure(2131296410, new ItemAction("VOLUME_UP"));
        ItemStructure itemStructure7 = new ItemStructure(2131296413, new ItemAction("SCREENSHOT"));
        ItemStructure itemStructure8 = new ItemStructure(2131296416, new ItemAction("FLASH_LIGHT"));
        ItemStructure itemStructure9 = new ItemStructure(2131296419, new ItemAction("VOLUME_MUTE"));
        deviceItemStructures.add(itemStructure1);
        deviceItemStructures.add(itemStructure2);
        deviceItemStructures.add(itemStructure3);
        deviceItemStructures.add(itemStructure4);
        deviceItemStructures.add(itemStructure5);
        deviceItemStructures.add(itemStructure6);
        deviceItemStructures.add(itemStructure7);
        deviceItemStructures.add(itemStructure8);
        deviceItemStructures.add(itemStructure9);
    }

    /**
     * Main-list slots use ctids from 2131296394 upward in steps of three; the third to fifth slots
     * start with null actions.
     */
    public void initItemStructures() {
        itemStructures = new ArrayList<>();
        ItemStructure itemStructure1 = new ItemStructure(2131296394, new ItemAction("SCREEN_RECORDER"));
        ItemStructure itemStructure2 = new ItemStructure(2131296397, new ItemAction("NOTIFICATION"));
        ItemStructure itemStructure3 = new ItemStructure(2131296400, null);
        ItemStructure itemStructure4 = new ItemStructure(2131296403, null);
        ItemStructure itemStructure5 = new ItemStructure(2131296406, null);
        ItemStructure itemStructure6 = new ItemStructure(2131296409, new ItemAction("FAVORITE"));
        ItemStructure itemStructure7 = new ItemStructure(2131296412, new ItemAction("CONTROL_CENTER"));
        ItemStructure itemStructure8 = new ItemStructure(2131296415, new ItemAction("HOME"));
        ItemStructure itemStructure9 = new ItemStructure(2131296418, new ItemAction("DEVICE"));
        itemStructures.add(itemStructure1);
        itemStructures.add(itemStructure2);
        itemStructures.add(itemStructure3);
        itemStructures.add(itemStructure4);
        itemStructures.add(itemStructure5);
        itemStructures.add(itemStructure6);
        itemStructures.add(itemStructure7);
        itemStructures.add(itemStructure8);
        itemStructures.add(itemStructure9);
    }

    /**
     * Needs at least eight package names from AppsManager: indexes 0, 2, 3, 5, 6 and 7 are read
     * with no size check, so a shorter list throws IndexOutOfBoundsException from apps.get. Index
     * 4 is never read, and its slot (ctid 2131296408) always gets a null action; index 8 is read
     * only when there are more than eight names. The list is not in ctid order: the slots for
     * indexes 1, 4 and 8 come first. Example: with exactly eight names, the ctid 2131296420 slot
     * is added third with a null action.
     */
    public void initFavoriteItems(Context context) {
        favoriteItemStructures = new ArrayList<>();
        List<String> apps = new AppsManager(context).getPackageNames();
        ItemStructure itemStructure1 = new ItemStructure(2131296396, new ItemAction("MY_APPLICATION", apps.get(0)));
        ItemStructure itemStructure3 = new ItemStructure(2131296402, new ItemAction("MY_APPLICATION", apps.get(2)));
        ItemStructure itemStructure4 = new ItemStructure(2131296405, new ItemAction("MY_APPLICATION", apps.get(3)));
        ItemStructure itemStructure6 = new ItemStructure(2131296411, new ItemAction("MY_APPLICATION", apps.get(5)));
        ItemStructure itemStructure7 = new ItemStructure(2131296414, new ItemAction("MY_APPLICATION", apps.get(6)));
        ItemStructure itemStructure8 = new ItemStructure(2131296417, new ItemAction("MY_APPLICATION", apps.get(7)));
        ItemStructure itemStructure2 = (apps.size() > 6) ? new ItemStructure(2131296399, new ItemAction("MY_APPLICATION", apps.get(1))) : new ItemStructure(2131296399, null);
        favoriteItemStructures.add(itemStructure2);
        ItemStructure itemStructure5 = new ItemStructure(2131296408, null);
        favoriteItemStructures.add(itemStructure5);
        ItemStructure itemStructure9 = (apps.size() > 8) ? new ItemStructure(2131296420, new ItemAction("MY_APPLICATION", apps.get(8))) : new ItemStructure(2131296420, null);
        favoriteItemStructures.add(itemStructure9);
        favoriteItemStructures.add(itemStructure1);
        favoriteItemStructures.add(itemStructure3);
        favoriteItemStructures.add(itemStructure4);
        favoriteItemStructures.add(itemStructure6);
        favoriteItemStructures.add(itemStructure7);
        favoriteItemStructures.add(itemStructure8);
    }

    public void setDoubleTapAction(ItemAction doubleTapAction) {
        this.doubleTapAction = doubleTapAction;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public void setSingleTapAction(ItemAction singleTapAction) {
        this.singleTapAction = singleTapAction;
    }

    public void setTurnedOn(boolean turnedOn) {
        this.turnedOn = turnedOn;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public ItemAction getThreeDTouchAction() {
        return threeDTouchAction;
    }

    public long getAdsRemoveTo() {
        return adsRemoveTo;
    }

    public Background getBackground() {
        return background;
    }

    public int getButtonIcon() {
        return buttonIcon;
    }

    public String getButtonColor() {
        return buttonColor;
    }

    public int getButtonFileNameSelectedPosition() {
        return buttonFileNameSelectedPosition;
    }

    /**
     * Returns a new empty list when the field is null; items added to that list are not kept by
     * this object, so callers must pass it to setButtonFileNames to store it.
     */
    public List<String> getButtonFileNames() {
        if (buttonFileNames == null) {
            return new ArrayList<>();
        }
        return buttonFileNames;
    }

    public int getButtonIdleOpacity() {
        return buttonIdleOpacity;
    }

    public int getButtonOpacity() {
        return buttonOpacity;
    }

    public int getButtonRadius() {
        return buttonRadius;
    }

    public int getButtonSize() {
        return buttonSize;
    }

    public ItemAction getDoubleTapAction() {
        return doubleTapAction;
    }

    public List<ItemStructure> getDeviceItemStructures() {
        return deviceItemStructures;
    }

    public List<ItemStructure> getItemStructures() {
        return itemStructures;
    }

    public List<ItemStructure> getFavoriteItemStructures() {
        return favoriteItemStructures;
    }

    public ItemAction getSingleTapAction() {
        return singleTapAction;
    }

    public VideoSettings getVideoSettings() {
        return videoSettings;
    }

    public boolean isAutoMove() {
        return autoMove;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public boolean isTurnedOn() {
        return turnedOn;
    }

    /**
     * Writes under the same key loadSettings reads; until this runs, setter changes exist only in
     * this instance.
     */
    public void save() {
        SharePreferentUtils.putPreference("SAVED_DATA", toJson());
    }

    public void setThreeDTouchAction(ItemAction threeDTouchAction) {
        this.threeDTouchAction = threeDTouchAction;
    }

    public void setAdsRemoveTo(long adsRemoveTo) {
        this.adsRemoveTo = adsRemoveTo;
    }

    public void setAutoMove(boolean autoMove) {
        this.autoMove = autoMove;
    }

    /**
     * The overlay service keeps its job and restarts itself for as long as the feature is on.
     */
    public boolean isAutoRestart() {
        return turnedOn;
    }

}
