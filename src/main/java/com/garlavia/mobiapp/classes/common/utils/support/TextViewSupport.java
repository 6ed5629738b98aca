/*
 * Returns a TextView's start, top, end and bottom drawables on API 17 and later, and null on older
 * devices. The version check runs before the nested class is touched, so the API 17 call is only
 * reached on devices that have it.
 */
package com.garlavia.mobiapp.classes.common.utils.support;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.widget.TextView;

public class TextViewSupport {
    @Nullable
    static public Drawable[] getCompoundDrawablesRelative(TextView textView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return null;

        return TextViewSupportJBMR1.getCompoundDrawablesRelative(textView);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    static private class TextViewSupportJBMR1 {
        public TextViewSupportJBMR1() {}

        static public Drawable[] getCompoundDrawablesRelative(TextView textView) {
            // Repeats the outer check so this method stays guarded when it is called directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                return null;

            return textView.getCompoundDrawablesRelative();
        }
    }
}
