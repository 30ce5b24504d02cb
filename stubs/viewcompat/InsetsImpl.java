// Stand-in for the insets store behind compat.InsetsHolder: insets kept per type bit; a type
// mask gives, side by side, the largest inset of the types it names.
package viewcompat;

import androidx.core.graphics.Insets;

public final class InsetsImpl {
    public final Insets[] byType = new Insets[10];

    public Insets getInsets(int typeMask) {
        Insets result = Insets.NONE;
        for (int i = 0; i < byType.length; i++) {
            if ((typeMask & (1 << i)) != 0 && byType[i] != null) result = Insets.max(result, byType[i]);
        }
        return result;
    }
}
