// Stand-in for Material's insets listener that also gets the view's initial padding.
package padding;

import android.view.View;

import compat.InsetsHolder;

public interface InsetsCallback {
    InsetsHolder onInsets(View view, InsetsHolder insets, Padding initialPadding);
}
