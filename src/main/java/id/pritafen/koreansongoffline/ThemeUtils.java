/*
 * Each helper resolves a theme attribute into a TypedValue, following references. It then reads
 * either the resource that the attribute points at or the colour held inline in data.
 */
package id.pritafen.koreansongoffline;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and style references from a context's theme. */
public final class ThemeUtils {
    private ThemeUtils() {}

    /** The resource an attribute of the theme points at, or 0 when the theme lacks it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // A missing attribute falls back to opaque black.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return Color.BLACK;
        // A nonzero resourceId means the attribute names a colour resource; otherwise data already
        // holds the ARGB value.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The context seen through a theme overlay style. */
    public static Context applyTheme(Context context, int styleResId) { return new ContextThemeWrapper(context, styleResId); }

    /** The colour of controls drawn in a themed context: its primary text colour. */
    public static int getControlColor(Context themed) {
        TypedValue value = new TypedValue();
        themed.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
        // A resource here is read as a colour state list and its default colour is taken.
        return value.resourceId != 0 ? themed.getResources().getColorStateList(value.resourceId).getDefaultColor() : value.data;
    }

    /** The colour of inactive controls: the active colour at the theme's disabled alpha. */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedValue value = new TypedValue();
        // Without the attribute, an alpha of 0.5 is used.
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // Keeps the RGB bits and replaces the alpha byte, e.g. 0xFFFFFFFF at alpha 0.5 gives
        // 0x80FFFFFF, because round(127.5) is 128.
        return (activeColor & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
    }
}
