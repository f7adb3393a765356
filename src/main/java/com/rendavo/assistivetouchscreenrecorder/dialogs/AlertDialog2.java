/*
 * Dialog fragment with a title, a message and two buttons, whose texts and action key come from
 * the arguments made by newInstance. If no listener was set, onViewCreated picks one from the
 * action. The simple name of PermissionActivity opens PermissionControllerActivity, and the
 * overlay settings action opens this package's overlay permission screen; both dismiss the dialog
 * on cancel. An empty title replaces all three values with the overlay permission request. Button
 * labels default to string resources, and clicks are wired only when a listener exists.
 */
package com.rendavo.assistivetouchscreenrecorder.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.rendavo.assistivetouchscreenrecorder.activtities.MainActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.PermissionActivity;
import com.rendavo.assistivetouchscreenrecorder.activtities.PermissionControllerActivity;

public class AlertDialog2 extends DialogFragment {
    private OnDialogSelectListener listener;
    private String title;
    private String message;
    /**
     * Either PermissionActivity's simple name or the overlay settings action selects a built-in
     * listener; other values leave the listener as set.
     */
    private String action;
    /**
     * Set only through setButtonTexts and not stored in the arguments, so a recreated fragment
     * falls back to the default labels.
     */
    private String cancelText;
    private String confirmText;

    private void onConfirmClick(View v) {
        this.listener.onConfirm();
    }

    private void onCancelClick(View v) {
        this.listener.onCancel();
    }

    private void onCloseClick(View v) {
        this.listener.onCancel();
    }

    public void setListener(OnDialogSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Values go into the argument bundle so they survive fragment recreation, unlike the listener
     * and the button texts.
     */
    public static AlertDialog2 newInstance(String title, String message, String action) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("action", action);

        AlertDialog2 fragment = new AlertDialog2();
        fragment.setArguments(args);
        return fragment;
    }

    public void setButtonTexts(String cancelText, String confirmText) {
        this.cancelText = cancelText;
        this.confirmText = confirmText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the window background so only the inflated layout's own background shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return inflater.inflate(2131492929, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Set after super.onStart, which shows the dialog, so the size applies to the live
            // window: full width, content height.
            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            this.title = getArguments().getString("title");
            this.message = getArguments().getString("message");
            this.action = getArguments().getString("action");
        }

        // Without a title the dialog falls back to the overlay permission request
        if (this.title == null || this.title.isEmpty()) {
            this.title = getString(2131755232);
            this.message = getString(2131755170);
            this.action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION;
        }

        // Texts from setButtonTexts take priority; otherwise the buttons get labels from string
        // resources.
        if (cancelText == null) cancelText = view.getContext().getString(2131755053);
        if (confirmText == null) confirmText = view.getContext().getString(2131755221);

        TextView tvTitle = view.findViewById(2131296765);
        TextView tvMessage = view.findViewById(2131296768);
        TextView tvCancel = view.findViewById(2131296794);
        TextView tvConfirm = view.findViewById(2131296811);
        tvCancel.setText(cancelText);
        tvConfirm.setText(confirmText);

        tvTitle.setText(this.title);
        tvMessage.setText(this.message);

        // A listener from setListener is kept; a default based on the action is built only when
        // none was set.
        if (listener == null) {
            if (action.equals(PermissionActivity.class.getSimpleName())) {
                listener = new OnDialogSelectListener() {
                    @Override
                    public void onCancel() {
                        dismiss();
                    }

                    @Override
                    public void onConfirm() {
                        // Checked because the click can arrive after the fragment is detached,
                        // when getContext returns null.
                        if (getContext() != null) {
                            dismiss();
                            startActivity(PermissionControllerActivity.newIntent(getContext()));
                        }
                    }
                };
            } else if (action.equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
                listener = new OnDialogSelectListener() {
                    @Override
                    public void onCancel() {
                        dismiss();
                    }

                    @Override
                    public void onConfirm() {
                        dismiss();
                        startOverlayPermission();
                    }
                };
            }
        }
        // With an unrecognised action and no listener set, no click handlers are attached.
        if (listener != null) {
            // The close control and the cancel button both go to onCancel.
            view.findViewById(2131296658).setOnClickListener(v -> onCloseClick(v));
            view.findViewById(2131296794).setOnClickListener(v -> onCancelClick(v));
            view.findViewById(2131296811).setOnClickListener(v -> onConfirmClick(v));
        }
    }

    public interface OnDialogSelectListener {
        void onCancel();

        void onConfirm();
    }

    private void startOverlayPermission() {
        if (getContext() != null) {
            // The package: URI points the settings screen at this app, and the result returns to
            // this fragment under MainActivity.overlayRequestCode.
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
            startActivityForResult(myIntent, MainActivity.overlayRequestCode);
        }
    }
}
