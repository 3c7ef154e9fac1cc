package com.lorrerel.klash;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Look-ups of theme attributes: an attribute's resource id or colour, a context themed with a
 * style (such as the toolbar theme), and the text and inactive colours that such a theme gives.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource id that the attribute refers to in the context's theme, or 0 when the theme
     * does not set it.
     */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour that the attribute gives in the context's theme (a colour list gives its default
     * colour), or 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try
        {
            return values.getColor(0, 0);
        }
        finally
        {
            values.recycle();
        }
    }

    /**
     * The context with the style applied over its theme.
     */
    public static Context wrapTheme(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the context's theme.
     */
    public static int getTextColor(Context context)
    {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour faded by the theme's disabled alpha, for controls that are off.
     */
    public static int getInactiveColor(Context context, int activeColor)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float disabledAlpha;
        try
        {
            disabledAlpha = values.getFloat(0, 0.5f);
        }
        finally
        {
            values.recycle();
        }
        int alpha = Math.round(Color.alpha(activeColor) * disabledAlpha);
        return (activeColor & 0x00ffffff) | (alpha << 24);
    }
}
