/*
 * Lists permissions from a PermissionController, each row showing a title, an icon and a grant
 * button. The controller loads its permissions in the constructor, before the RecyclerView asks
 * for a count, and it also decides each row's view type. View type 0 marks a row as selected with
 * the grant button visible. Any other type hides the button. Tapping the button asks the row's
 * PermissionModel to request its permission through the hosting Activity.
 */
package com.rendavo.assistivetouchscreenrecorder.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.models.permission.PermissionController;
import com.rendavo.assistivetouchscreenrecorder.models.permission.PermissionModel;

public class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.ViewHolder> {
    private Activity activity;
    /**
     * Owns the permission list. Count, view type and bound model are all read from it by position,
     * so they stay consistent only while the list is unchanged.
     */
    private PermissionController controller;

    public PermissionAdapter(Activity activity) {
        this.activity = activity;
        this.controller = new PermissionController(activity);
        // Must run before getItemCount is called, since the count is taken from the loaded list.
        this.controller.loadPermissions();
    }

    @Override
    public int getItemCount() {
        return this.controller.getPermissions().size();
    }

    @Override
    public int getItemViewType(int position) {
        return this.controller.getViewType(position);
    }

    public void bindItem(ViewHolder holder, int position) {
        holder.bind(this.controller.getPermissions().get(position));
    }

    @Override
    public void onBindViewHolder(PermissionAdapter.ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public PermissionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.activity).inflate(R.layout.item_permission_row, parent, false);
        // View state is fixed when the row is created, by view type. RecyclerView only reuses a
        // holder for rows of the same type, so a recycled row never shows the wrong button state.
        view.setSelected(viewType == 0);
        view.findViewById(R.id.button_grant).setVisibility(viewType == 0 ? View.VISIBLE : View.GONE);
        return new PermissionAdapter.ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder  {
        ImageView icon;
        TextView grantButton;
        TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.permission_icon);
            this.title = itemView.findViewById(R.id.title);
            this.grantButton = itemView.findViewById(R.id.button_grant);
        }

        /**
         * Needs an Activity, not just a Context, because the model performs the request from the
         * hosting Activity.
         */
        private void onGrantClick(PermissionModel model, View v) {
            model.requestPermission(PermissionAdapter.this.activity);
        }

        public void bind(PermissionModel permission) {
            this.title.setText(permission.getTitle());
            // permission.getIcon() is used as a drawable resource id.
            this.icon.setImageDrawable(ContextCompat.getDrawable(PermissionAdapter.this.activity, permission.getIcon()));
            this.grantButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onGrantClick(permission, view);
                }
            });
        }
    }
}
