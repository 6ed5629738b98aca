package com.elrato.messenger.ui.bottomNavigationBar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.elrato.messenger.ui.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of equally wide tabs of which one is selected. Tabs are added with addItem and shown by
 * initialise; tapping one selects it and tells the listener.
 */
public class BottomNavigationBar extends LinearLayout {
    /**
     * Every tab shows its title.
     */
    public static final int MODE_FIXED = 1;
    /**
     * Only the selected tab shows its title.
     */
    public static final int MODE_SHIFTING = 2;
    /**
     * The bar keeps its own background; the only style there is.
     */
    public static final int BACKGROUND_STYLE_STATIC = 1;

    public interface OnTabChangeListener {
        void onTabSelected(int position);

        void onTabReselected(int position);

        /**
         * Called just before onTabSelected, so the page can get ready.
         */
        void onTabPreload(int position);
    }

    public final List<BottomNavigationTab> tabs = new ArrayList<>();
    public int mode = MODE_FIXED;
    public int backgroundStyle = BACKGROUND_STYLE_STATIC;
    public int firstSelectedPosition;
    public int selectedPosition = -1;
    public OnTabChangeListener tabSelectedListener;
    public FloatingActionMenu fabActionMenu;

    public BottomNavigationBar(Context context) {
        super(context);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabSelectedListener(OnTabChangeListener listener) {
        tabSelectedListener = listener;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setBackgroundStyle(int backgroundStyle) {
        this.backgroundStyle = backgroundStyle;
    }

    /**
     * The menu is closed whenever a tab is selected.
     */
    public void setFabActionMenu(FloatingActionMenu menu) {
        fabActionMenu = menu;
    }

    public BottomNavigationBar addItem(BottomNavigationTab tab) {
        tabs.add(tab);
        return this;
    }

    public BottomNavigationBar setFirstSelectedPosition(int position) {
        firstSelectedPosition = position;
        return this;
    }

    public BottomNavigationTab getTab(int position) {
        return tabs.get(position);
    }

    /**
     * Builds the tabs' views and selects the first selected position without telling the listener.
     */
    public void initialise() {
        setOrientation(HORIZONTAL);
        removeAllViews();
        selectedPosition = -1;
        for (int i = 0; i < tabs.size(); i++) {
            final int position = i;
            View tabView = tabs.get(i).createView(getContext());
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(position);
                }
            });
            addView(tabView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        selectTab(firstSelectedPosition, false);
    }

    public void selectTab(int position) {
        selectTab(position, true);
    }

    private void selectTab(int position, boolean callListener) {
        int oldPosition = selectedPosition;
        selectedPosition = position;
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setSelected(i == position, mode != MODE_SHIFTING || i == position);
        }
        if (fabActionMenu != null) {
            fabActionMenu.close(true);
        }
        if (callListener && tabSelectedListener != null) {
            if (oldPosition == position) {
                tabSelectedListener.onTabReselected(position);
            } else {
                tabSelectedListener.onTabPreload(position);
                tabSelectedListener.onTabSelected(position);
            }
        }
    }
}
