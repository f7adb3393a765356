/*
 * Lets the user choose which actions fill the floating menu's slots and how many slots are shown.
 * onCreate loads SettingsData, then bindViews hides every slot and refreshItems re-shows those
 * whose ItemStructure holds an action, matching each structure's ctid to a slot view id. The plus
 * and minus buttons move visibleSlotCount between 4 and 8, revealing or hiding slots in a fixed
 * order. Tapping a slot opens SelectActionDialog, whose choice is drawn on the slot and written
 * into the matching ItemStructure. Edits stay in the loaded settings object until Done or Reset
 * saves them and broadcasts an update.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.dialogs.SelectActionDialog;
import com.rendavo.assistivetouchscreenrecorder.models.ItemAction;
import com.rendavo.assistivetouchscreenrecorder.models.ItemStructure;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.utils.AppsManager;
import com.rendavo.assistivetouchscreenrecorder.utils.Utils;

public class CustomizeMenuActivity extends AppCompatActivity {

    TextView labelSlot8;
    TextView labelSlot9;
    TextView counterText;
    /**
     * Loaded once in onCreate; every slot edit changes its item structures in place, and they
     * reach storage only through broadcastUpdate.
     */
    SettingsData settings;
    ConstraintLayout layoutSlot1, layoutSlot2, layoutSlot3, layoutSlot4,
            layoutSlot5, layoutSlot6, layoutSlot7, layoutSlot8, layoutSlot9;
    ImageView iconSlot1, iconSlot2, iconSlot3, iconSlot4,
            iconSlot5, iconSlot6, iconSlot7, iconSlot8, iconSlot9;
    TextView labelSlot1, labelSlot2, labelSlot3, labelSlot4,
            labelSlot5, labelSlot6, labelSlot7;
    /**
     * Number of slots shown, mirrored in the counter text; refreshItems sets it from the saved
     * actions, and the buttons stop at 8 going up and at 4 going down.
     */
    int visibleSlotCount = 0;

    /**
     * Callers start this screen with the returned Intent, which carries no extras.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, CustomizeMenuActivity.class);
    }

    /**
     * The dialog callbacks have already edited the settings in place, so Done only confirms,
     * persists through broadcastUpdate and closes.
     */
    private void saveAndClose(View v) {
        Toast.makeText(this, R.string.applyed, Toast.LENGTH_SHORT).show();
        broadcastUpdate();
        finish();
    }

    /**
     * initItemStructures rebuilds the item structures before broadcastUpdate saves them, so the
     * rebuilt list replaces any unsaved edits made on this screen.
     */
    private void resetSettingsAndClose(View v) {
        settings.initItemStructures();
        Toast.makeText(this, R.string.reset, Toast.LENGTH_SHORT).show();
        broadcastUpdate();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize_menu);
        // Settings must be loaded before bindViews, because bindViews ends in refreshItems, which
        // reads the item structures; bindButtons follows because its click bindings use the slot
        // fields that bindViews assigns.
        settings = SettingsData.loadSettings(this);
        bindViews();
        bindButtons();
    }

    /**
     * Nulls the action of the first structure whose ctid equals the given view id; refreshItems
     * treats a null action as an unused slot and leaves it hidden on the next load. If no ctid
     * matches, nothing changes.
     */
    private void clearItemAction(int ctid) {
        for (int i = 0; i < settings.getItemStructures().size(); i++) {
            ItemStructure itemStructure = settings.getItemStructures().get(i);
            if (itemStructure.getCtid() == ctid) {
                itemStructure.setItemAction(null);
                break;
            }
        }
    }

    /**
     * Saving comes before the broadcast, so the settings are already written when the intent goes
     * out; the extra value BUTTON separates this update from the favorites screen, which sends
     * FAVORITE.
     */
    private void broadcastUpdate() {
        settings.save();
        Intent i = new Intent();
        i.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        i.putExtra(".ACTION", "BUTTON");
        sendBroadcast(i);
    }

    /**
     * Stores a new ItemAction built from the action string alone on the first structure whose ctid
     * matches, so no package name is carried over.
     */
    private void setItemAction(int ctid, String action) {
        for (int i = 0; i < settings.getItemStructures().size(); i++) {
            ItemStructure itemStructure = settings.getItemStructures().get(i);
            if (itemStructure.getCtid() == ctid) {
                itemStructure.setItemAction(new ItemAction(action));
                break;
            }
        }
    }

    /**
     * Each structure's ctid is used directly as a view id, so every ctid that has an action must
     * name a slot layout in this layout, or findViewById returns null. App actions show the app's
     * own icon and name; other actions show the Utils icon tinted with colorPrimary and the action
     * title. For example, three structures with actions make three slots visible and set the
     * counter to 3.
     */
    private void refreshItems() {
        // Reset so the count reflects only the slots this pass shows.
        visibleSlotCount = 0;
        for (int i = 0; i < settings.getItemStructures().size(); i++) {
            ItemStructure itemStructure = settings.getItemStructures().get(i);
            if (itemStructure.getItemAction() != null) {
                ConstraintLayout layoutSlot = findViewById(itemStructure.getCtid());
                layoutSlot.setVisibility(View.VISIBLE);
                visibleSlotCount++;
                if (itemStructure.getItemAction().getAction().equals("MY_APPLICATION")) {
                    String packageName = itemStructure.getItemAction().getPackageName();
                    for (int j = 0; j < layoutSlot.getChildCount(); j++) {
                        View view = layoutSlot.getChildAt(j);
                        if (view instanceof ImageView) {
                            ImageView ivIcon = ((ImageView) view);
                            ivIcon.setImageDrawable(AppsManager.getAppIcon(this, packageName));
                            // Clearing the tint keeps the app icon in its own colors.
                            ImageViewCompat.setImageTintList(ivIcon, null);
                        } else if (view instanceof TextView) {
                            ((TextView) view).setText(AppsManager.getAppName(this, packageName));
                        }
                    }
                } else {
                    for (int j = 0; j < layoutSlot.getChildCount(); j++) {
                        View view = layoutSlot.getChildAt(j);
                        if (view instanceof ImageView) {
                            // Children are matched by type, so each slot layout is expected to
                            // hold an ImageView for the icon and a TextView for the label.
                            int iconResId = Utils.getIconForActionWithFallback(itemStructure.getItemAction());
                            ImageView ivIcon = ((ImageView) view);
                            ivIcon.setImageDrawable(ContextCompat.getDrawable(this, iconResId));
                            ImageViewCompat.setImageTintList(ivIcon, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
                        } else if (view instanceof TextView) {
                            String title = Utils.getActionTitle(this, itemStructure.getItemAction());
                            ((TextView) view).setText(title);
                        }
                    }
                }
            }
        }
        counterText.setText(visibleSlotCount + "");
    }

    /**
     * The image buttons ib_1 and ib_2 raise and lower the slot count.
     */
    private void bindButtons() {
        findViewById(R.id.tv_done).setOnClickListener(this::saveAndClose);
        findViewById(R.id.tv_reset).setOnClickListener(this::resetSettingsAndClose);
        findViewById(R.id.ib_1).setOnClickListener(this::onIncrementClicked);
        findViewById(R.id.ib_2).setOnClickListener(this::onDecrementClicked);
        bindItemClicks();
        bindBackButton();
    }

    private void onIncrementClicked(View view) {
        incrementSlotCount();
    }

    private void onDecrementClicked(View view) {
        decrementSlotCount();
    }

    private void setAppAction(int ctid, String applicationPackageName) {
        for (int i = 0; i < settings.getItemStructures().size(); i++) {
            ItemStructure itemStructure = settings.getItemStructures().get(i);
            if (itemStructure.getCtid() == ctid) {
                itemStructure.setItemAction(new ItemAction("MY_APPLICATION", applicationPackageName));
                break;
            }
        }
    }

    /**
     * One listener shared by the slot layouts; the clicked view is passed on so its id can later
     * serve as the ctid to update.
     */
    View.OnClickListener itemClickListener = view -> showSelectDialog(view);

    private void bindItemClicks() {
        layoutSlot1.setOnClickListener(itemClickListener);
        layoutSlot2.setOnClickListener(itemClickListener);
        layoutSlot3.setOnClickListener(itemClickListener);
        layoutSlot4.setOnClickListener(itemClickListener);
        layoutSlot6.setOnClickListener(itemClickListener);
        layoutSlot7.setOnClickListener(itemClickListener);
        layoutSlot8.setOnClickListener(itemClickListener);
        layoutSlot9.setOnClickListener(itemClickListener);
    }

    // Slots are revealed in a fixed order as the count grows from 5 to 8
    private void showEmptySlot() {
        // The switch reads the count after incrementSlotCount has raised it, so a count of 7
        // reveals slot 3. A revealed slot shows the block icon and "None" but gets no action in
        // settings until one is chosen in the dialog, so if it is saved as is, it stays hidden on
        // the next load.
        switch (visibleSlotCount) {
            case 5: {
                layoutSlot6.setVisibility(View.VISIBLE);
                iconSlot6.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_block_black_24dp));
                labelSlot6.setText("None");
            }
            break;
            case 6: {
                layoutSlot7.setVisibility(View.VISIBLE);
                iconSlot7.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_block_black_24dp));
                labelSlot7.setText("None");
            }
            break;
            case 7: {
                layoutSlot3.setVisibility(View.VISIBLE);
                iconSlot3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_block_black_24dp));
                labelSlot3.setText("None");
            }
            break;
            case 8: {
                layoutSlot4.setVisibility(View.VISIBLE);
                iconSlot4.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_block_black_24dp));
                labelSlot4.setText("None");
            }
            break;
        }
    }

    // Hides the slot that showEmptySlot revealed for the previous count and clears its action
    private void hideSlot() {
        // decrementSlotCount has already lowered the count, so going from 6 to 5 hides slot 7.
        // Clearing the action means Done drops the slot from the saved settings rather than only
        // hiding it. Counts outside 4 to 7 match no case and change nothing.
        switch (visibleSlotCount) {
            case 4: {
                layoutSlot6.setVisibility(View.GONE);
                clearItemAction(layoutSlot6.getId());
            }
            break;
            case 5: {
                layoutSlot7.setVisibility(View.GONE);
                clearItemAction(layoutSlot7.getId());
            }
            break;
            case 6: {
                layoutSlot3.setVisibility(View.GONE);
                clearItemAction(layoutSlot3.getId());
            }
            break;
            case 7: {
                layoutSlot4.setVisibility(View.GONE);
                clearItemAction(layoutSlot4.getId());
            }
            break;
        }
    }

    /**
     * Handles the dialog's choice for the tapped slot, which is walked as a ViewGroup. A null
     * choice returns before dismiss, leaving the dialog open. Each branch redraws the slot first,
     * then updates the structure whose ctid equals the target's id.
     */
    private void applyAction(View target, SelectActionDialog dialog, ItemAction itemAction) {
        if (itemAction == null) return;
        switch (itemAction.getAction()) {
            case "MY_APPLICATION":
                String applicationPackageName = itemAction.getPackageName();
                for (int i = 0; i < ((ViewGroup) target).getChildCount(); i++) {
                    View view = ((ViewGroup) target).getChildAt(i);
                    if (view instanceof ImageView) {
                        ImageView ivIcon = ((ImageView) view);
                        ivIcon.setImageDrawable(AppsManager.getAppIcon(this, applicationPackageName));
                        // Removing both the tint list and any color filter left by an earlier NONE
                        // choice lets the app icon show its real colors.
                        ImageViewCompat.setImageTintList(ivIcon, null);
                        ivIcon.clearColorFilter();
                    } else if (view instanceof TextView) {
                        ((TextView) view).setText(AppsManager.getAppName(this, applicationPackageName));
                    }
                }
                setAppAction(target.getId(), applicationPackageName);
                break;
            // NONE draws the block icon in colorPrimary but stores a null action, so the slot is
            // visible now yet is skipped by refreshItems after saving.
            case "NONE":
                for (int i = 0; i < ((ViewGroup) target).getChildCount(); i++) {
                    View view = ((ViewGroup) target).getChildAt(i);
                    if (view instanceof ImageView) {
                        ImageView ivIcon = ((ImageView) view);
                        ivIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_block_black_24dp));
                        ivIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
                        ImageViewCompat.setImageTintList(ivIcon, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
                    } else if (view instanceof TextView) {
                        ((TextView) view).setText(Utils.getActionTitle(this, new ItemAction(itemAction.getAction())));
                    }
                }
                clearItemAction(target.getId());
                break;
            // Other actions get their icon from Utils.getIconForActionWithFallback and a
            // colorPrimary tint; the color filter is cleared so a filter from an earlier NONE
            // choice does not stay on the icon.
            default:
                for (int i = 0; i < ((ViewGroup) target).getChildCount(); i++) {
                    View view = ((ViewGroup) target).getChildAt(i);
                    if (view instanceof ImageView) {
                        ImageView ivIcon = ((ImageView) view);
                        ivIcon.setImageDrawable(ContextCompat.getDrawable(this, Utils.getIconForActionWithFallback(new ItemAction(itemAction.getAction()))));
                        ImageViewCompat.setImageTintList(ivIcon, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
                        ivIcon.clearColorFilter();
                    } else if (view instanceof TextView) {
                        ((TextView) view).setText(Utils.getActionTitle(this, new ItemAction(itemAction.getAction())));
                    }
                    setItemAction(target.getId(), itemAction.getAction());
                }
                break;
        }
        // Dismissed only after both the slot view and the settings entry are updated.
        dialog.dismiss();
    }

    private void showSelectDialog(View v) {
        // A new dialog is made for each tap, and the lambda captures the tapped view so the choice
        // goes to that slot.
        SelectActionDialog selectActionDialog = new SelectActionDialog(this);
        selectActionDialog.setListener(itemAction -> applyAction(v, selectActionDialog, itemAction));
        selectActionDialog.show();
    }

    /**
     * Stops at 8, the largest count showEmptySlot handles. Example: at 6 a tap makes the count 7,
     * updates the counter and reveals slot 3.
     */
    private void incrementSlotCount() {
        if (visibleSlotCount == 8)
            return;
        visibleSlotCount++;
        // bindViews assigns counterText before the buttons are bound; the check only covers a
        // layout without a tv_counter view.
        if (counterText != null) {
            counterText.setText(visibleSlotCount + "");
        }
        showEmptySlot();
    }

    /**
     * Stops at 4, the lowest count hideSlot handles. Example: at 5 a tap makes the count 4, and
     * hideSlot hides slot 6 and clears its action.
     */
    private void decrementSlotCount() {
        if (visibleSlotCount <= 4)
            return;
        visibleSlotCount--;
        if (counterText != null) {
            counterText.setText(visibleSlotCount + "");
        }
        hideSlot();
    }

    private void bindBackButton() {
        findViewById(R.id.iv_back).setOnClickListener(this::onBackClicked);
    }

    /**
     * Leaves through onBackPressed without saving, so edits not applied with Done are neither
     * persisted nor broadcast.
     */
    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Looks up every slot's layout, icon and label, and hides all slots before refreshItems shows
     * those in use.
     */
    public void bindViews() {

        layoutSlot1 = findViewById(R.id.main_menu_slot_1);
        layoutSlot2 = findViewById(R.id.main_menu_slot_2);
        layoutSlot3 = findViewById(R.id.main_menu_slot_3);
        layoutSlot4 = findViewById(R.id.main_menu_slot_4);
        layoutSlot5 = findViewById(R.id.main_menu_slot_5);
        layoutSlot6 = findViewById(R.id.main_menu_slot_6);
        layoutSlot7 = findViewById(R.id.main_menu_slot_7);
        layoutSlot8 = findViewById(R.id.main_menu_slot_8);
        layoutSlot9 = findViewById(R.id.main_menu_slot_9);

        iconSlot1 = findViewById(R.id.iv_icon_1);
        iconSlot2 = findViewById(R.id.iv_icon_2);
        iconSlot3 = findViewById(R.id.iv_icon_3);
        iconSlot4 = findViewById(R.id.iv_icon_4);
        iconSlot5 = findViewById(R.id.iv_icon_5);
        iconSlot6 = findViewById(R.id.iv_icon_6);
        iconSlot7 = findViewById(R.id.iv_icon_7);
        iconSlot8 = findViewById(R.id.iv_icon_8);
        iconSlot9 = findViewById(R.id.iv_icon_9);

        labelSlot1 = findViewById(R.id.tv_icon_1);
        labelSlot2 = findViewById(R.id.tv_icon_2);
        labelSlot3 = findViewById(R.id.tv_icon_3);
        labelSlot4 = findViewById(R.id.tv_icon_4);
        labelSlot5 = findViewById(R.id.tv_icon_5);
        labelSlot6 = findViewById(R.id.tv_icon_6);
        labelSlot7 = findViewById(R.id.tv_icon_7);
        labelSlot8 = findViewById(R.id.tv_icon_8);
        labelSlot9 = findViewById(R.id.tv_icon_9);

        layoutSlot1.setVisibility(View.GONE);
        layoutSlot2.setVisibility(View.GONE);
        layoutSlot3.setVisibility(View.GONE);
        layoutSlot4.setVisibility(View.GONE);
        // Slot 5 is INVISIBLE rather than GONE, so it stays hidden but keeps its space in the
        // layout, while GONE views take none.
        layoutSlot5.setVisibility(View.INVISIBLE);
        layoutSlot6.setVisibility(View.GONE);
        layoutSlot7.setVisibility(View.GONE);
        layoutSlot8.setVisibility(View.GONE);
        layoutSlot9.setVisibility(View.GONE);

        // The counter has to be found before refreshItems, which writes the count into it.
        counterText = findViewById(R.id.tv_counter);
        refreshItems();
    }
}
