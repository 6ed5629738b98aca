/*
 * Shows Place entries in a RecyclerView, one row per place with a title, an optional description
 * and an icon. onCreateViewHolder inflates a row, and the holder binds its views and caches the
 * title's layout params. onBindViewHolder then casts the holder back and fills it from the place
 * at that position. setPlaces swaps the whole list and redraws every row. The list is held by
 * reference, so outside edits are not shown until a notify call.
 */
package com.elrato.messenger.placePicker;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrato.messenger.R;
import com.elrato.messenger.R2;
import com.elrato.messenger.placePicker.model.Place;
import com.elrato.messenger.utils.GlideImageLoader;

import java.util.List;

public class PlacesAdapter extends RecyclerView.Adapter {

    public Context context;
    public List<Place> places;
    public GlideImageLoader imageLoader;

    public PlacesAdapter(Context context, List<Place> places) {
        this.context = context;
        this.places = places;

        imageLoader = new GlideImageLoader(this.context);
    }

    public List<Place> getPlaces() {
        return places;
    }

    public void setPlaces(List<Place> places) {
        this.places = places;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createPlacesViewHolder is the only place holders are made.
        bindViewHolder((PlacesRecyclerViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createPlacesViewHolder(parent, viewType);
    }

    public void bindViewHolder(@NonNull final PlacesRecyclerViewHolder holder, final int position) {
        Place place = places.get(position);
        holder.tvTitle.setText(place.getTitle());
        // getDescription maps null to an empty string, so a place with no description reaches this
        // branch through isEmpty.
        if (place.getDescription() == null || place.getDescription().isEmpty()) {
            holder.tvDescription.setVisibility(View.GONE);
            // Centers the title vertically when it stands alone.
            PlacesRecyclerViewHolder.applyTitleRule(holder, RelativeLayout.TRUE);
        } else {
            holder.tvDescription.setVisibility(View.VISIBLE);
            holder.tvDescription.setText(place.getDescription());
            // Rule value 0 removes any vertical centering, which matters because a recycled row
            // may still carry it from a previous place.
            PlacesRecyclerViewHolder.applyTitleRule(holder, 0);
        }
        imageLoader.loadUrlImageWithPlaceholder(place.getIcon(), R.drawable.pm_ic_location, holder.ivIcon);
    }

    @NonNull
    public PlacesRecyclerViewHolder createPlacesViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the row itself while still
        // applying the parent's layout params.
        return new PlacesRecyclerViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pm_list_item, parent, false));
    }

    static class PlacesRecyclerViewHolder extends RecyclerView.ViewHolder {


        @BindView(R2.id.profileIcon)
        public ImageView ivIcon;
        @BindView(R2.id.title)
        public TextView tvTitle;
        @BindView(R2.id.description)
        public TextView tvDescription;

        public RelativeLayout.LayoutParams titleLayoutParams;
        public View rootView;

        public PlacesRecyclerViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            ButterKnife.bind(this, itemView);
            // Cached once, so every bind edits the same params object. The cast requires the title
            // to sit inside a RelativeLayout.
            titleLayoutParams = (RelativeLayout.LayoutParams) tvTitle.getLayoutParams();
            ivIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        private void setTitleCenterRule(int rule) {
            // addRule with 0 clears CENTER_VERTICAL and with TRUE sets it. setLayoutParams then
            // makes the title lay out again.
            titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, rule);
            tvTitle.setLayoutParams(titleLayoutParams);
        }

        public static void applyTitleRule(PlacesRecyclerViewHolder holder, int rule) {
            holder.setTitleCenterRule(rule);
        }
    }

}
