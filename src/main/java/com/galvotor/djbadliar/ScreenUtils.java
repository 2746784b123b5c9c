/*
 * Reads colors and resources from the current theme so the player controls can be tinted to match
 * it. Each color lookup goes through one private helper that resolves a single attribute and frees
 * the styled-attribute array straight away. A themed wrapper context can be built first and then
 * passed to these same lookups.
 */
package com.galvotor.djbadliar;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme lookups for tinting the player controls.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * @return the resource id the theme attribute points at, or 0 when it is not set.
     */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so an attribute that points at another attribute is
        // followed to its final value; the call returns false when the theme does not define the
        // attribute at all.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // This is 0 when the attribute holds a literal value, such as an inline color, rather
            // than a reference to a resource.
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return the context with the given theme applied on top of its own.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @return the theme's primary text color.
     */
    public static int getForegroundColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * @return the theme's accent color, or the fallback when it has none.
     */
    public static int getAccentColor(Context context, int fallback) {
        // This is the support library's colorAccent attribute, so it is found only in themes that
        // define it.
        return getColor(context, R.attr.colorAccent, fallback);
    }

    /**
     * @return the color the theme attribute names, or 0 when it is not set.
     */
    public static int getAttributeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The array holds only the one requested attribute, which is why the value is read at
        // index 0.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // Styled-attribute arrays are pooled, so the array is handed back in finally even when
            // getColor throws.
            values.recycle();
        }
    }
}
