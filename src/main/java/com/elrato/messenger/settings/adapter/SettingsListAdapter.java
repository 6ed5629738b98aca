/*
 * Shows SettingItem rows in a RecyclerView and reports taps as adapter positions to an
 * ItemClickListener. Each row has a title plus either a text value or a switch, chosen by the
 * item's key. setItems swaps the whole list and redraws it. onCreateViewHolder inflates a row and
 * binds its views, and onBindViewHolder fills that row from the item at its position. The list is
 * held by reference, so the caller's own list is the one counted and read.
 */
package com.elrato.messenger.settings.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrato.messenger.R;
import com.elrato.messenger.interfaces.ItemClickListener;
import com.elrato.messenger.settings.item.SettingItem;

import java.util.ArrayList;
import java.util.List;

public class SettingsListAdapter extends RecyclerView.Adapter<SettingsListAdapter.ItemViewHolder> {

    public List<SettingItem> items = new ArrayList<>();
    public Context mContext;
    public ItemClickListener listener;

    public SettingsListAdapter(Context context, ItemClickListener listener) {
        this.mContext = context;
        this.listener = listener;
    }

    /**
     * The list is stored as given, not copied, and notifyDataSetChanged makes the RecyclerView
     * rebind every visible row.
     */
    public void setItems(List<SettingItem> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        // This check only matters for an empty list, and then getItemCount already returns zero,
        // so no rows are requested.
        if (items.size() > 0){
            SettingItem item = items.get(position);
            holder.tvSettingTitle.setText(item.getTitle());
            // Keys other than these three set only the title and change neither the value text nor
            // the switch.
            switch (item.getKey()){
                case "setting_online_status":
                    // A true visibility flag shows the online string and a false one shows the
                    // offline string.
                    holder.tvSettingValue.setText(item.isVisibility() ? mContext.getResources().getString(R.string.pm_online) : mContext.getResources().getString(R.string.pm_offline));
                    holder.tvSettingValue.setVisibility(View.VISIBLE);
                    holder.scNotification.setVisibility(View.GONE);
                    break;

                case "setting_notifications":
                    holder.scNotification.setChecked(item.isNotification());
                    // The switch reports its own taps, so the same listener receives a position
                    // whether the switch or the row is tapped. It never receives the switch's
                    // checked state.
                    holder.scNotification.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The position is read at click time, so it reflects rows inserted or
                            // removed after this bind.
                            listener.onItemClick(holder.getAdapterPosition());
                        }
                    });
                    holder.tvSettingValue.setVisibility(View.GONE);
                    holder.scNotification.setVisibility(View.VISIBLE);
                    break;

                case "setting_language":
                    holder.tvSettingValue.setText(item.getLanguage());
                    holder.tvSettingValue.setVisibility(View.VISIBLE);
                    holder.scNotification.setVisibility(View.GONE);
                    break;
            }

            // Each bind replaces the previous listener, so a recycled row never reports its former
            // item.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(holder.getAdapterPosition());
                }
            });

        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, the RecyclerView attaches the row itself, while the parent
        // still supplies layout params for the row's root view.
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pm_settings_list, parent, false);
        return new ItemViewHolder(mView);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.setting_title)
        public TextView tvSettingTitle;

        @BindView(R.id.setting_value)
        public TextView tvSettingValue;

        @BindView(R.id.notification_setting_switch)
        public SwitchCompat scNotification;

        public View rootView;

        /**
         * rootView keeps the whole row so that onBindViewHolder can make all of it clickable.
         * ButterKnife.bind fills the three annotated fields.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            ButterKnife.bind(this, itemView);
        }

    }
}
