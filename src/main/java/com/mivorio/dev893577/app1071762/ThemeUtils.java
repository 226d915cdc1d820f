/*
 * Looks up theme attributes on a context and turns them into resource ids or colour ints.
 * resolveColor also handles attributes that point at a colour state list, which the primary and
 * secondary text colour helpers build on.
 */
package com.mivorio.dev893577.app1071762;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resource ids from theme attributes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points at, 0 where it has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false leaves references unresolved, so data holds the id of the resource the
        // attribute names, not that resource's value.
        if (context.getTheme().resolveAttribute(attr, value, false)) {
            return value.data;
        }
        return 0;
    }

    /**
     * The colour an attribute of the context's theme gives (a colour list's default colour), -1
     * where it gives none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value, which for a colour state list is its
        // file path as a string plus its resourceId.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            if (value.type == TypedValue.TYPE_STRING && value.resourceId != 0) {
                // A colour state list yields its default colour, the one used when no state
                // matches.
                return context.getResources().getColorStateList(value.resourceId, context.getTheme())
                        .getDefaultColor();
            }
            // For a plain colour the resolved int is the ARGB colour itself.
            return value.data;
        }
        return -1;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryColor(Context context, int primaryColor) {
        int color = resolveColor(context, android.R.attr.textColorSecondary);
        // Falls back to the primary colour when the theme gives no secondary text colour.
        return color == -1 ? primaryColor : color;
    }
}
