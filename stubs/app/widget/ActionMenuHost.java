// Stand-in for a library view's virtual-node accessibility helper, handed to
// AccessibilityTreeProvider's kind 1; only its type is needed.
package app.widget;

import android.os.Bundle;

import app.accessibility.NodeHolder;

public interface ActionMenuHost {
    NodeHolder findAccessibilityNode(int virtualViewId);

    NodeHolder findFocusNode(int focusType);

    boolean performAction(int virtualViewId, int action, Bundle arguments);
}
