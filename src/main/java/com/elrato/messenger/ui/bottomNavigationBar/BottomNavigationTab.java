package com.elrato.messenger.ui.bottomNavigationBar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab of a BottomNavigationBar: an icon with a badge over its corner and a title, both in the
 * active colour while the tab is selected and in the inactive colour otherwise.
 */
public class BottomNavigationTab {
    public final int iconRes;
    public final String title;
    public int activeColorRes;
    public int inActiveColorRes;
    public BottomNavigationBadge badgeItem = new BottomNavigationBadge();
    public View view;
    public ImageView iconView;
    public TextView titleView;
    public TextView badgeView;

    public BottomNavigationTab(int iconRes, String title) {
        this.iconRes = iconRes;
        this.title = title;
    }

    public BottomNavigationTab setActiveColorResource(int colorRes) {
        activeColorRes = colorRes;
        return this;
    }

    public BottomNavigationTab setInActiveColorResource(int colorRes) {
        inActiveColorRes = colorRes;
        return this;
    }

    public BottomNavigationBadge getBadgeItem() {
        return badgeItem;
    }

    public void setBadgeItem(BottomNavigationBadge badge) {
        badgeItem = badge;
        if (badgeView != null) {
            badge.bind(badgeView);
        }
    }

    View createView(Context context) {
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(0, (int) (6 * dp), 0, (int) (6 * dp));

        FrameLayout iconFrame = new FrameLayout(context);
        iconView = new ImageView(context);
        iconView.setImageResource(iconRes);
        iconFrame.addView(iconView, new FrameLayout.LayoutParams((int) (24 * dp), (int) (24 * dp), Gravity.CENTER));
        badgeView = new TextView(context);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setMinWidth((int) (16 * dp));
        badgeView.setPadding((int) (3 * dp), 0, (int) (3 * dp), 0);
        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setCornerRadius(8 * dp);
        badgeBackground.setColor(0xFFF44336);
        badgeView.setBackground(badgeBackground);
        iconFrame.addView(badgeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // The frame is wider than the icon so the badge sits over the icon's top right corner.
        layout.addView(iconFrame, new LinearLayout.LayoutParams((int) (40 * dp), (int) (24 * dp)));

        titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        layout.addView(titleView);

        badgeItem.bind(badgeView);
        view = layout;
        return layout;
    }

    void setSelected(boolean selected, boolean showTitle) {
        int color = ContextCompat.getColor(view.getContext(), selected ? activeColorRes : inActiveColorRes);
        iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        titleView.setTextColor(color);
        titleView.setVisibility(showTitle ? View.VISIBLE : View.GONE);
    }
}
