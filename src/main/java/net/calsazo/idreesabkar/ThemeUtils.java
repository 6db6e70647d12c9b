/*
 * resolveStyle must run once before getStyleColor or getStyleColorOr, because it stores the
 * application context those two use; until then they return -1 or the fallback. resolveAttr and
 * resolveColor read the given context's theme directly, and isStyle guards both checks in
 * resolveStyle.
 */
package net.calsazo.idreesabkar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme lookups: attributes, the toolbar style's colours and the screen size.
 */
public final class ThemeUtils {
    /** Kept by resolveStyle for the members that take no Context. */
    private static Context appContext;

    private ThemeUtils() {
    }

    /** The resource id a theme attribute refers to, or 0 when it is unset. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference stays unresolved and its id sits in data; any other
        // value type returns its resourceId.
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    /** ref when it names a style, otherwise the theme's toolbar style, or 0. */
    public static int resolveStyle(Context context, int ref) {
        // The application context is stored so that the static field keeps no Activity alive.
        appContext = context.getApplicationContext();
        if (isStyle(context, ref)) {
            return ref;
        }
        // When ref is not a style, for example 0 or a colour id, the theme's toolbar_theme
        // attribute is tried instead.
        int toolbarStyle = resolveAttr(context, R.attr.toolbar_theme);
        return isStyle(context, toolbarStyle) ? toolbarStyle : 0;
    }

    private static boolean isStyle(Context context, int id) {
        try {
            // getResourceTypeName throws for an id that no resource has, and that counts as not a
            // style.
            return id != 0 && "style".equals(context.getResources().getResourceTypeName(id));
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /**
     * The text and icon colour of a toolbar style: its primary text colour, else black or white,
     * whichever stands out on its primary colour. -1 when there is none.
     */
    public static int getStyleColor(int style) {
        if (appContext == null || style == 0) {
            return -1;
        }
        // Index 0 is textColorPrimary and index 1 is colorPrimary. The order of the hasValue
        // checks lets the text colour win.
        TypedArray array = appContext.obtainStyledAttributes(style,
                new int[] {android.R.attr.textColorPrimary, R.attr.colorPrimary});
        try {
            if (array.hasValue(0)) {
                return array.getColor(0, -1);
            }
            if (array.hasValue(1)) {
                int background = array.getColor(1, Color.WHITE);
                // The weights give a brightness from 0 to 1. For example, yellow (255,255,0) gives
                // 0.886 and so BLACK, while red (255,0,0) gives 0.299 and so WHITE.
                double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
                        + 0.114 * Color.blue(background)) / 255;
                return luminance > 0.5 ? Color.BLACK : Color.WHITE;
            }
            return -1;
        } finally {
            // recycle runs in finally, so the array is returned on every return path.
            array.recycle();
        }
    }

    /** The secondary text colour of a style, or fallback when it has none. */
    public static int getStyleColorOr(int style, int fallback) {
        if (appContext == null || style == 0) {
            return fallback;
        }
        TypedArray array = appContext.obtainStyledAttributes(style,
                new int[] {android.R.attr.textColorSecondary});
        try {
            // getColor returns the fallback when the style lacks textColorSecondary.
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }

    /** The colour value of a theme attribute, 0 when it is unset. */
    public static int resolveColor(Context context, int attr) {
        // Reads the context's current theme; no style argument is involved.
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    public static boolean isLargeScreen(Context context) {
        // smallestScreenWidthDp ignores orientation, so 600 counts as large and 599 does not, in
        // either rotation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen width in pixels. */
    public static int screenWidth(Context context) {
        // widthPixels follows the current orientation, so the value changes on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
