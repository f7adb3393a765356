package com.rendavo.assistivetouchscreenrecorder.dialogs;

import android.app.Dialog;
import android.os.Bundle;

public class RateDialog extends Dialog {

    protected RateDialog() {
        super(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches cannot close this dialog.
        setCancelable(false);
    }
}
