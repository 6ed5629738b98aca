package com.elrato.messenger.ui.bottomNavigationBar;

import android.view.View;
import android.widget.TextView;

/**
 * The badge of a tab: a short text, hidden until shown. Its state is kept until its tab's view
 * exists and is then applied to it.
 */
public class BottomNavigationBadge {
    public String text = "";
    public boolean hidden = true;
    public TextView textView;

    public void setText(String text) {
        this.text = text;
        update();
    }

    public void show() {
        hidden = false;
        update();
    }

    public void hide(boolean animate) {
        hidden = true;
        update();
    }

    void bind(TextView textView) {
        this.textView = textView;
        update();
    }

    private void update() {
        if (textView != null) {
            textView.setText(text);
            textView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }
}
