/*
 * Lets the user choose which installed apps fill the favorites slots and how many slots are shown.
 * onCreate loads SettingsData, and bindViews hides every slot and calls loadFavorites, which
 * re-shows each favorite holding an action at the view whose id equals its ctid. The plus and
 * minus buttons move visibleSlotCount between 4 and 8, revealing or hiding slots in a fixed order.
 * Tapping a slot opens SelectFavoriteDialog, whose package choice is drawn on the slot and stored
 * as a MY_APPLICATION action. Done or Reset saves the favorites and broadcasts a FAVORITE update.
 */
package com.rendavo.assistivetouchscreenrecorder.activtities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ImageViewCompat;
import androidx.core.content.ContextCompat;

import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.dialogs.SelectFavoriteDialog;
import com.rendavo.assistivetouchscreenrecorder.models.ItemAction;
import com.rendavo.assistivetouchscreenrecorder.models.ItemStructure;
import com.rendavo.assistivetouchscreenrecorder.models.SettingsData;
import com.rendavo.assistivetouchscreenrecorder.utils.AppsManager;

public class FavoriteActivity extends AppCompatActivity {

    TextView labelSlot8;
    TextView labelSlot9;
    TextView counterText;
    /**
     * Loaded once in onCreate; slot edits change its favorite item structures in place and are
     * persisted only through broadcastUpdate.
     */
    SettingsData settings;
    ConstraintLayout layoutSlot1, layoutSlot2, layoutSlot3, layoutSlot4,
            layoutSlot5, layoutSlot6, layoutSlot7, layoutSlot8, layoutSlot9;
    ImageView iconSlot1, iconSlot2, iconSlot3, iconSlot4,
            iconSlot5, iconSlot6, iconSlot7, iconSlot8, iconSlot9;
    TextView labelSlot1, labelSlot2, labelSlot3, labelSlot4,
            labelSlot5, labelSlot6, labelSlot7;
    /**
     * Shown-slot count mirrored in the counter text; loadFavorites sets it from the stored
     * favorites, and the buttons stop at 8 going up and at 4 going down.
     */
    int visibleSlotCount = 0;
    private AppsManager appsManager;

    public static Intent createIntent(Context context) {
        return new Intent(context, FavoriteActivity.class);
    }

    private void saveAndClose(View v) {
        Toast.makeText(this, getString(R.string.applyed), Toast.LENGTH_SHORT).show();
        broadcastUpdate();
        finish();
    }

    /**
     * initFavoriteItems rebuilds the favorites before broadcastUpdate saves them, which replaces
     * any unsaved edits.
     */
    private void resetSettingsAndClose(View v) {
        settings.initFavoriteItems(this);
        Toast.makeText(this, getString(R.string.reset), Toast.LENGTH_SHORT).show();
        broadcastUpdate();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        // Settings are loaded before bindViews because loadFavorites reads the favorites;
        // bindButtons comes after so the slot fields it wires are already assigned.
        settings = SettingsData.loadSettings(this);
        bindViews();
        bindButtons();
    }

    /**
     * Nulls the action of the first favorite whose ctid matches the view id; loadFavorites skips
     * such entries, so the slot stays hidden next time.
     */
    private void clearItemAction(int ctid) {
        for (int i = 0; i < settings.getFavoriteItemStructures().size(); i++) {
            ItemStructure itemStructure = settings.getFavoriteItemStructures().get(i);
            if (itemStructure.getCtid() == ctid) {
                itemStructure.setItemAction(null);
                break;
            }
        }
    }

    /**
     * Saves before broadcasting so the favorites are written when the intent is sent; the extra
     * value FAVORITE marks this as a favorites update.
     */
    private void broadcastUpdate() {
        settings.save();
        Intent i = new Intent();
        i.setAction("com.rendavo.assistivetouchscreenrecorder.ACTION");
        i.putExtra(".ACTION", "FAVORITE");
        sendBroadcast(i);
    }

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

    /**
     * Shared by the bound slots; the clicked view is passed on so its id serves as the ctid to
     * update.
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

    /**
     * counterText is resolved before the null check, so the buttons can update it even when there
     * are no favorites; in that case the method returns with the count at 0 and the counter text
     * untouched. Every favorite with an action is drawn as an app from its package name, whatever
     * its action string. Its ctid must be the id of a slot layout in this layout. For example,
     * four stored favorites show four slots and a counter of 4.
     */
    private void loadFavorites() {
        appsManager = new AppsManager(this);
        visibleSlotCount = 0;
        counterText = findViewById(R.id.tv_counter);
        if (settings.getFavoriteItemStructures() == null) return;
        for (int i = 0; i < settings.getFavoriteItemStructures().size(); i++) {
            ItemStructure itemStructure = settings.getFavoriteItemStructures().get(i);
            if (itemStructure.getItemAction() != null) {
                ConstraintLayout layoutSlot = findViewById(itemStructure.getCtid());
                layoutSlot.setVisibility(View.VISIBLE);
                visibleSlotCount++;
                for (int j = 0; j < layoutSlot.getChildCount(); j++) {
                    View view = layoutSlot.getChildAt(j);
                    if (view instanceof ImageView) {
                        Drawable drawable = AppsManager.getAppIcon(this, itemStructure.getItemAction().getPackageName());
                        ((ImageView) view).setImageDrawable(drawable);
                    } else if (view instanceof TextView) {
                        String label = AppsManager.getAppName(this, itemStructure.getItemAction().getPackageName());
                        ((TextView) view).setText(label);
                    }
                }
            }
        }
        counterText.setText(visibleSlotCount + "");
    }

    // Slots are revealed in a fixed order as the count grows from 5 to 8
    private void showEmptySlot() {
        // Reads the already raised count, so going from 7 to 8 reveals slot 4. The slot shows the
        // block icon and "None" but gets no favorite in settings until one is picked.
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

    /**
     * Stores the package as a MY_APPLICATION action on the first favorite whose ctid matches; if
     * none matches, nothing is stored.
     */
    private void setFavoriteAction(int ctid, String applicationPackageName) {
        for (int i = 0; i < settings.getFavoriteItemStructures().size(); i++) {
            ItemStructure itemStructure = settings.getFavoriteItemStructures().get(i);
            if (itemStructure.getCtid() == ctid) {
                itemStructure.setItemAction(new ItemAction("MY_APPLICATION", applicationPackageName));
                break;
            }
        }
    }

    /**
     * counterText is used without a null check because loadFavorites assigned it from bindViews
     * before the buttons were bound. A count below 4 climbs without revealing anything until
     * showEmptySlot's first case at 5. Example: going from 6 to 7 reveals slot 3.
     */
    private void incrementSlotCount() {
        if (visibleSlotCount == 8)
            return;
        visibleSlotCount++;
        counterText.setText(visibleSlotCount + "");
        showEmptySlot();
    }

    // Hides the slot that showEmptySlot revealed for the previous count and clears its action
    private void hideSlot() {
        // The count was already lowered, so dropping from 5 to 4 hides slot 6. Its favorite is
        // cleared too, so saving drops it rather than only hiding it.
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
     * Draws the chosen app on the tapped slot, which is walked as a ViewGroup, clearing the tint
     * so the icon shows its own colors. It then stores the favorite under the slot's id and
     * dismisses the dialog.
     */
    private void applyFavorite(View target, SelectFavoriteDialog dialog, String applicationPackageName) {
        for (int i = 0; i < ((ViewGroup) target).getChildCount(); i++) {
            View view = ((ViewGroup) target).getChildAt(i);
            if (view instanceof ImageView) {
                ImageView ivIcon = ((ImageView) view);
                ivIcon.setImageDrawable(AppsManager.getAppIcon(this, applicationPackageName));
                ImageViewCompat.setImageTintList(ivIcon, null);
            } else if (view instanceof TextView) {
                ((TextView) view).setText(AppsManager.getAppName(this, applicationPackageName));
            }
        }
        setFavoriteAction(target.getId(), applicationPackageName);
        dialog.dismiss();
    }

    private void showSelectDialog(View v) {
        // A new dialog is made for each tap, with the tapped view captured so the chosen package
        // lands in that slot.
        SelectFavoriteDialog selectFavoriteDialog = new SelectFavoriteDialog(this);
        selectFavoriteDialog.setListener(packageName -> applyFavorite(v, selectFavoriteDialog, packageName));
        selectFavoriteDialog.show();
    }

    /**
     * Stops at 4. Example: at 5 a tap lowers the count to 4, updates the counter, and hideSlot
     * hides slot 6.
     */
    private void decrementSlotCount() {
        if (visibleSlotCount <= 4)
            return;
        visibleSlotCount--;
        counterText.setText(visibleSlotCount + "");
        hideSlot();
    }

    private void bindBackButton() {
        findViewById(R.id.iv_back).setOnClickListener(this::onBackClicked);
    }

    /**
     * Leaves through onBackPressed without saving, so unapplied edits are neither persisted nor
     * broadcast.
     */
    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Assigns every slot's layout, icon and label, hides all slots, then lets loadFavorites show
     * those in use.
     */
    public void bindViews() {

        layoutSlot1 = findViewById(2131296396);
        layoutSlot2 = findViewById(2131296399);
        layoutSlot3 = findViewById(2131296402);
        layoutSlot4 = findViewById(2131296405);
        layoutSlot5 = findViewById(2131296408);
        layoutSlot6 = findViewById(2131296411);
        layoutSlot7 = findViewById(2131296414);
        layoutSlot8 = findViewById(2131296417);
        layoutSlot9 = findViewById(2131296420);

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
        // INVISIBLE keeps slot 5's space in the layout, while the GONE slots take none.
        layoutSlot5.setVisibility(View.INVISIBLE);
        layoutSlot6.setVisibility(View.GONE);
        layoutSlot7.setVisibility(View.GONE);
        layoutSlot8.setVisibility(View.GONE);
        layoutSlot9.setVisibility(View.GONE);

        loadFavorites();
    }
}
