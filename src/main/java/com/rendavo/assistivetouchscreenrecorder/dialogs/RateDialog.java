/*
 * Dialog that only turns off cancelation in onCreate; it sets no content of its own and has a
 * protected constructor.
 */
package com.rendavo.assistivetouchscreenrecorder.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class RateDialog extends Dialog {

    protected RateDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }
}
