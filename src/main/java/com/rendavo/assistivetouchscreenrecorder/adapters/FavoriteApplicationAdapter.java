/*
 * Lists installed applications by package name, showing each one's icon and label, and passes the
 * tapped package to an OnApplicationSelected listener. Rows reuse the action-row layout, but the
 * icon's colour filter and tint are cleared when each row is created, so app icons are drawn in
 * their own colours. Icon and name are fetched through static AppsManager lookups each time a row
 * is bound.
 */
package com.rendavo.assistivetouchscreenrecorder.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.assistivetouchscreenrecorder.R;
import com.rendavo.assistivetouchscreenrecorder.dialogs.SelectFavoriteDialog;
import com.rendavo.assistivetouchscreenrecorder.utils.AppsManager;

import java.util.List;

public class FavoriteApplicationAdapter extends RecyclerView.Adapter<FavoriteApplicationAdapter.ViewHolder> {
    private Context context;
    private List<String> items;
    private SelectFavoriteDialog.OnApplicationSelected listener;
    /**
     * Built from the context in the constructor; the binding code shown calls AppsManager's static
     * methods, not this instance.
     */
    private AppsManager appsManager;

    public FavoriteApplicationAdapter(Context context, List<String> items, SelectFavoriteDialog.OnApplicationSelected listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.appsManager = new AppsManager(context);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void bindItem(ViewHolder holder, int position) {
        holder.bind(this.items.get(position));
    }

    @Override
    public void onBindViewHolder(FavoriteApplicationAdapter.ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public FavoriteApplicationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the same row layout as ActionAdapter, so the icon and title view ids match.
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_select_action_row, parent, false);
        ((ImageView) view.findViewById(R.id.item_icon)).setColorFilter(null);
        ImageViewCompat.setImageTintList(view.findViewById(R.id.item_icon), null);
        return new FavoriteApplicationAdapter.ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;

        public ViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.item_icon);
            this.label = itemView.findViewById(R.id.title);
        }

        /**
         * The lookups run on every bind, including rebinding after scrolling. The listener is set
         * again so a recycled row reports the package it shows now.
         */
        public void bind(String packageName) {
            Drawable appIcon = AppsManager.getAppIcon(FavoriteApplicationAdapter.this.context, packageName);
            String appName = AppsManager.getAppName(FavoriteApplicationAdapter.this.context, packageName);
            this.icon.setImageDrawable(appIcon);
            this.label.setText(appName);
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavoriteApplicationAdapter.this.listener.onApplicationSelected(packageName);
                }
            });
        }
    }
}
