/*
 * Builds a themed Context for a view from its attributes. The overlay named by OVERLAY_ATTRS
 * decides whether wrapping happens at all; after that, the extra overlay styles and then the
 * view's own theme are applied to the wrapper's theme. wrapContext is the variant with no extra
 * overlay attributes.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.context.ThemeOverlayContext;

/**
 * Wraps a {@code Context} in the theme overlay named by the given attributes,
 * then applies any extra overlay styles and the view's own theme on top.
 */
public abstract class ThemeContextUtils
{
    public static final int[] THEME_ATTRS = {
        android.R.attr.theme,
        2130904291
    };

    public static final int[] OVERLAY_ATTRS = {
        2130903883
    };

    public static Context wrapContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        return applyThemeOverlay(context, attrs, defStyleAttr, defStyleRes, new int[0]);
    }

    public static Context applyThemeOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int[] overlayAttrs)
    {
        int[] overlay = new int[1];
        TypedArray a = context.obtainStyledAttributes(attrs, OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        overlay[0] = a.getResourceId(0, 0);
        a.recycle();

        int themeOverlay = overlay[0];
        // A context already wrapped in the same overlay, or one with no overlay at all, is
        // returned as is, so repeated calls do not stack wrappers.
        boolean alreadyWrapped = (context instanceof ThemeOverlayContext) && ((ThemeOverlayContext) context).themeRes == themeOverlay;

        if (themeOverlay == 0 || alreadyWrapped)
        {
            return context;
        }

        ThemeOverlayContext wrapped = new ThemeOverlayContext(context, themeOverlay);

        // Extra overlay ids are read from the unwrapped context; missing ones read as 0 and are
        // skipped below.
        int[] extra = new int[overlayAttrs.length];

        if (overlayAttrs.length > 0)
        {
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
            for (int i = 0; i < overlayAttrs.length; i++)
            {
                extra[i] = styledAttrs.getResourceId(i, 0);
            }
            styledAttrs.recycle();
        }

        for (int i = 0, len = extra.length; i < len; i++)
        {
            if (extra[i] != 0)
            {
                // Styles are applied with force set to true, so later ones override earlier ones;
                // the view's theme below is applied last and wins.
                wrapped.getTheme().applyStyle(extra[i], true);
            }
        }

        // These are read without defStyleAttr or defStyleRes. android:theme is preferred, and the
        // second attribute is used only when the first resolves to 0.
        TypedArray themeStyle = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int theme = themeStyle.getResourceId(0, 0);
        int fallbackTheme = themeStyle.getResourceId(1, 0);
        themeStyle.recycle();

        if (theme == 0)
        {
            theme = fallbackTheme;
        }
        if (theme != 0)
        {
            wrapped.getTheme().applyStyle(theme, true);
        }

        return wrapped;
    }
}
