/*
 * Dialog listing the package names from AppsManager in a vertical RecyclerView, using the same
 * layout resource as SelectActionDialog. onCreate passes the names, the context and the listener
 * to FavoriteApplicationAdapter.
 */
package com.rendavo.assistivetouchscreenrecorder.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.assistivetouchscreenrecorder.adapters.FavoriteApplicationAdapter;
import com.rendavo.assistivetouchscreenrecorder.utils.AppsManager;

public class SelectFavoriteDialog extends Dialog {
    private OnApplicationSelected listener;
    private Context context;
    /**
     * Stays null in this class, so onCreate hides the title view.
     */
    private String title;

    public SelectFavoriteDialog(Context context) {
        super(context);
        this.context = context;
        title = null;
    }

    public interface OnApplicationSelected {
        void onApplicationSelected(String packageName);
    }

    /**
     * Must be set before the dialog is first shown, as onCreate passes the listener to the adapter
     * once.
     */
    public void setListener(OnApplicationSelected listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2131492915);

        TextView tvTitle = findViewById(2131296835);

        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
        }
        RecyclerView recyclerView = findViewById(2131296628);

        // The package list is read in onCreate, so it reflects the apps present when this dialog
        // instance is first created, not at each later show.
        FavoriteApplicationAdapter adapter = new FavoriteApplicationAdapter(context, new AppsManager(context).getPackageNames(), listener);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }
}
