// Stand-in for androidx.profileinstaller's installer (T.g_2). This app ships no compiled profile,
// so installing only reports that to the diagnostics, through the given executor.
package T;

import android.content.Context;

import java.util.concurrent.Executor;

public final class g_2 {
    public static final int NO_PROFILE = 0;
    /** Diagnostics that ignore every report (the tests swap in their own). */
    public static y0.f_2 a = (code, data) -> { };

    public static void t(Context context, Executor executor, y0.f_2 diagnostics, boolean force) {
        executor.execute(() -> diagnostics.a(NO_PROFILE, null));
    }
}
