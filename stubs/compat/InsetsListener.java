// Stand-in for androidx.core's view insets listener (a view and its insets in, insets out).
package compat;

import android.view.View;

public interface InsetsListener {
    InsetsHolder onApplyInsets(View view, InsetsHolder insets);
}
