/*
 * Shows a list of action keys as rows with an icon and a title, and reports the user's pick to an
 * OnActionSelected listener. Each row binds one key string, turning it into an ItemAction only to
 * look up its icon and title through Utils. On a tap, the key "MY_APPLICATION" first opens a
 * SelectFavoriteDialog and reports only after an application is chosen. Every other key is
 * reported at once.
 */
package com.rendavo.assistivetouchscreenrecorder.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.dialogs.SelectActionDialog;
import com.rendavo.assistivetouchscreenrecorder.dialogs.SelectFavoriteDialog;
import com.rendavo.assistivetouchscreenrecorder.models.ItemAction;
import com.rendavo.assistivetouchscreenrecorder.utils.Utils;

import java.util.List;

public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ViewHolder> {
    private Context context;
    private List<String> items;
    /**
     * Gets one ItemAction per completed choice. For "MY_APPLICATION" the call is delayed until the
     * favorite dialog returns a package.
     */
    private SelectActionDialog.OnActionSelected listener;

    public ActionAdapter(Context context, List<String> items, SelectActionDialog.OnActionSelected listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void bindAction(ViewHolder holder, int position) {
        holder.bind(this.items.get(position));
    }

    @Override
    public void onBindViewHolder(ActionAdapter.ViewHolder holder, int position) {
        bindAction(holder, position);
    }

    @Override
    public ActionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ActionAdapter.ViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_select_action_row, parent, false));
    }

    class ViewHolder extends RecyclerView.ViewHolder  {
        ImageView icon;
        TextView label;

        public ViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.item_icon);
            this.label = itemView.findViewById(R.id.title);
        }

        /**
         * Reports the application action with the chosen package name, then closes the dialog that
         * supplied it.
         */
        private void selectApplication(SelectFavoriteDialog dlgFavorite, String packageName) {
            ActionAdapter.this.listener.onActionSelected(new ItemAction("MY_APPLICATION", packageName));
            dlgFavorite.dismiss();
        }

        /**
         * The "NONE" branch builds the same ItemAction the default branch would, so every key
         * except "MY_APPLICATION" ends in one immediate listener call.
         */
        private void onItemClick(String item, View v) {
            switch (item) {
                case "MY_APPLICATION":
                    // Let the user pick which application this action opens
                    SelectFavoriteDialog dlgFavorite = new SelectFavoriteDialog(ActionAdapter.this.context);
                    // The lambda captures dlgFavorite so that selectApplication can dismiss this
                    // exact dialog once a package is picked.
                    dlgFavorite.setListener(packageName -> selectApplication(dlgFavorite, packageName));
                    dlgFavorite.show();
                    return;
                case "NONE":
                    ActionAdapter.this.listener.onActionSelected(new ItemAction("NONE"));
                    return;
                default:
                    ActionAdapter.this.listener.onActionSelected(new ItemAction(item));
                    return;
            }
        }

        public void bind(String item) {
            // The icon is replaced only when the lookup gives a nonzero resource id; a zero result
            // leaves the ImageView as it is. The lookup runs again in the next line to load that
            // same id.
            if (Utils.getIconForActionWithFallback(new ItemAction(item)) != 0) {
                this.icon.setImageDrawable(ContextCompat.getDrawable(ActionAdapter.this.context, Utils.getIconForActionWithFallback(new ItemAction(item))));
            }
            this.label.setText(Utils.getActionTitle(ActionAdapter.this.context, new ItemAction(item)));
            // The click listener is set again on every bind, so a recycled row always reports the
            // key it shows now.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onItemClick(item, view);
                }
            });
        }
    }
}
