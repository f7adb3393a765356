/*
 * Dialog listing action keys in a vertical RecyclerView. onCreate builds the key list and passes
 * it, with the activity and the listener, to ActionAdapter. The constructor flag decides which
 * keys lead the list. With fromAssistTouch, OPEN_ASSISTOUCH and NOTIFICATION come first; otherwise
 * nine general keys do. Both cases end with the same seven keys.
 */
package com.rendavo.assistivetouchscreenrecorder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.assistivetouchscreenrecorder.adapters.ActionAdapter;
import com.rendavo.assistivetouchscreenrecorder.models.ItemAction;

import java.util.ArrayList;
import java.util.List;

public class SelectActionDialog extends Dialog {
    private OnActionSelected listener;
    private Activity activity;
    /**
     * Stays null in this class, so onCreate hides the title view.
     */
    private String title;
    private boolean fromAssistTouch = false;

    public SelectActionDialog(Activity context) {
        super(context);
        this.activity = context;
        title = null;
    }

    public SelectActionDialog(Activity context, boolean fromAssistTouch) {
        super(context);
        this.activity = context;
        this.fromAssistTouch = fromAssistTouch;
        title = null;
    }

    public interface OnActionSelected{
        void onActionSelected(ItemAction actionType);
    }

    /**
     * Must be called before the dialog is first shown, since onCreate hands the current listener
     * to the adapter once.
     */
    public void setListener(OnActionSelected listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2131492915);

        TextView tvTitle = findViewById(2131296835);
        // The close control only dismisses; the listener is not told.
        findViewById(2131296658).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
        }
        RecyclerView recyclerView = findViewById(2131296628);
        List<String> list = new ArrayList<>();
        // The flag gives 9 entries (2 plus the shared 7), and no flag gives 16 (9 plus 7).
        if (fromAssistTouch) {
            list.add("OPEN_ASSISTOUCH");
            list.add("NOTIFICATION");
        } else {
            list.add("NOTIFICATION");
            list.add("VOLUME_UP");
            list.add("VOLUME_DOWN");
            list.add("MY_APPLICATION");
            list.add("ROTATE_SCREEN");
            list.add("DEVICE");
            list.add("FAVORITE");
            list.add("SCREEN_TIMEOUT");
            list.add("BRIGHTNESS");
        }
        list.add("QR_CODE");
        list.add("FLASH_LIGHT");
        list.add("VOLUME_MUTE");
        list.add("SCREEN_RECORDER");
        list.add("HOME");
        list.add("SCREENSHOT");
        list.add("CONTROL_CENTER");

        ActionAdapter adapter = new ActionAdapter(activity, list, listener);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }
}
