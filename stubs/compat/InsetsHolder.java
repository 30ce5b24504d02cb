// Stand-in for androidx.core's WindowInsetsCompat as the code here uses it: an inset lookup by
// type mask, and the bottom system inset.
package compat;

import viewcompat.InsetsImpl;

public final class InsetsHolder {
    /** The system bars type mask. */
    public static final int SYSTEM_BARS = 7;
    public final InsetsImpl impl;

    public InsetsHolder(InsetsImpl impl) {
        this.impl = impl;
    }

    public int bottomInset() {
        return impl.getInsets(SYSTEM_BARS).bottom;
    }
}
