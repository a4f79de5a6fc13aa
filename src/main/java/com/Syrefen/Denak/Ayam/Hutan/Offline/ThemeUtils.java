/*
 * Resolves colours and style resources from themes. getThemeColor() and getAttrResourceId() read
 * attributes of a context's theme, and getTheme() builds a copy of that theme with a style laid
 * over it. The text-colour getters read a theme through a TypedArray, with a fallback colour.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from the app's themes: the screens colour their playback controls after the
 * toolbar's theme (the {@code toolbar_theme} attribute).
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute of the context's theme holds, or 0 when it holds none. */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed and value holds the final value or the
        // resource it names.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        // A literal colour is returned directly as its ARGB int.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) return value.data;
        // Otherwise a referenced colour resource is loaded, and a colour state list gives its
        // default colour; Context.getColor needs API 23.
        return (value.resourceId != 0) ? context.getColor(value.resourceId) : 0;
    }

    /** The resource (a style, for instance) a theme attribute refers to, or 0 when it refers to none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with a style laid over it. */
    public static Resources.Theme getTheme(Context context, int styleId) {
        // setTo copies the context's theme into a new theme, so applying the style with force set
        // to true overrides values without changing the context's own theme.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    /** A theme's primary text colour: what stands on the toolbar. */
    public static int getColorFromTheme(Resources.Theme theme) {
        // Falls back to white when the theme defines no primary text colour.
        return textColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** A theme's secondary text colour, or the active colour when the theme has none. */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        return textColor(theme, android.R.attr.textColorSecondary, activeColor);
    }

    private static int textColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycled in finally because a TypedArray is a pooled object that must be handed back
            // after use.
            values.recycle();
        }
    }
}
