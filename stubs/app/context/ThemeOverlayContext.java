// Stand-in for the library's theme-wrapping context, which remembers the theme it wraps with.
package app.context;

import android.content.Context;
import android.view.ContextThemeWrapper;

public class ThemeOverlayContext extends ContextThemeWrapper {
    public final int themeRes;

    public ThemeOverlayContext(Context base, int themeRes) {
        super(base, themeRes);
        this.themeRes = themeRes;
    }
}
