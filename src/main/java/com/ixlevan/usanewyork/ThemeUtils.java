/*
 * Static helpers for reading a toolbar's colours from a theme. resolveAttr turns an attribute such
 * as R.attr.toolbar_theme into a style id, and getThemedContext overlays that style on a context.
 * The colour getters then read attributes from the resulting context, so they reflect the overlaid
 * style rather than the base theme.
 */
package com.ixlevan.usanewyork;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app's themes, such as the toolbar theme named by R.attr.toolbar_theme.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * Returns the resource id a theme attribute points to, or 0 when the theme does not set it.
     */
    static int resolveAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true follows references through to the final resource, so for a style reference
        // resourceId is that style's id. A literal value that is not a resource leaves resourceId
        // at 0.
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Returns a context whose theme is the context's own with the style styleRes laid over it.
     */
    static Context getThemedContext(Context context, int styleRes)
    {
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * Returns the theme's primary text colour, for text and icons on the toolbar colour.
     */
    static int getPrimaryColor(Context themed)
    {
        // Falls back to white when the theme does not resolve textColorPrimary.
        return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * Returns the theme's accent colour, or fallback when the theme has none.
     */
    static int getAccentColor(Context themed, int fallback)
    {
        return getColor(themed, R.attr.colorAccent, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback)
    {
        // Asks for a single attribute, so its value sits at index 0. The fallback is used when the
        // theme leaves it unset.
        TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        // Returns the TypedArray to the platform's pool; a must not be used after this.
        a.recycle();
        return color;
    }
}
