// Stand-in for androidx.core's accessibility node wrapper: the platform node it wraps.
package app.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public final class NodeHolder {
    public final AccessibilityNodeInfo info;

    public NodeHolder(AccessibilityNodeInfo info) {
        this.info = info;
    }
}
