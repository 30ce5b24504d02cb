// Stand-in for androidx.core's font callback (y.b_2), handed in by the caller.
package y;

import android.graphics.Typeface;

public abstract class b_2 {
    /** Receives the retrieved typeface. */
    public abstract void e(Typeface typeface);
}
