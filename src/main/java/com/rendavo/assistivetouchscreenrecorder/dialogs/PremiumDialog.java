/*
 * Full-screen dialog fragment offering the premium purchase. It shows the price from the
 * SkuDetails passed to showPremiumDialog and hides the price if none was given. Its buttons either
 * close the dialog or open PremiumActivity's purchase screen. A static visible flag, set in
 * onCreate and cleared in onDismiss, makes showPremiumDialog ignore calls while an instance is up.
 */
package com.rendavo.assistivetouchscreenrecorder.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.SkuDetails;
import com.rendavo.assistivetouchscreenrecorder.activtities.PremiumActivity;

public class PremiumDialog extends DialogFragment {
    private SkuDetails skuDetails;
    /**
     * Static, so it applies to every instance in the process.
     */
    public static boolean visible = false;
    private TextView priceView;

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onPremiumClick(View v) {
        startActivity(PremiumActivity.newPurchaseIntent(getActivity()));
        dismiss();
    }


    public static void showPremiumDialog(FragmentManager manager, SkuDetails skuDetails) {
        if (visible) {
            return;
        }
        PremiumDialog dialog = new PremiumDialog();
        // Assigned directly rather than through arguments, so a recreated dialog has no SkuDetails
        // and hides the price.
        dialog.skuDetails = skuDetails;
        dialog.show(manager, PremiumDialog.class.getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied in onCreate, before the dialog is built, so the theme takes effect.
        setStyle(STYLE_NORMAL, 2131820550);
        visible = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(2131492916, container, false);
        priceView = view.findViewById(2131296819);
        if (skuDetails != null) {
            priceView.setText(skuDetails.getPrice());
        } else {
            priceView.setVisibility(View.INVISIBLE);
        }
        view.findViewById(2131296535).setOnClickListener(v -> onCloseClick(v));
        view.findViewById(2131296855).setOnClickListener(v -> onPremiumClick(v));
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        visible = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            // Both dimensions match the parent, so the dialog fills the screen once shown.
            int height = LinearLayout.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }
}
