package com.mivorio.dev897117.app1034306;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads theme attributes: the toolbar theme of a screen and the colours its controls take from it.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points at, or 0 when the theme does not set it. */
    static int getAttrResourceId(Context c, int attr) {
        final TypedArray a = c.obtainStyledAttributes(new int[] {attr});
        final int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    static Context getThemedContext(Context c, int themeRes) {
        return new ContextThemeWrapper(c, themeRes);
    }

    /** The foreground colour of the theme, the one that stands out against its toolbar. */
    static int getPrimaryTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The colour of inactive controls, or fallback when the theme has none. */
    static int getSecondaryTextColor(Context themed, int fallback) {
        return getAttrColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    static int getAttrColor(Context c, int attr) {
        return getAttrColor(c, attr, 0);
    }

    private static int getAttrColor(Context c, int attr, int fallback) {
        final TypedArray a = c.obtainStyledAttributes(new int[] {attr});
        final int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
