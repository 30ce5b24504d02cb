package app.core;

import android.view.Surface;
import android.view.accessibility.AccessibilityEvent;

/**
 * Platform calls of the native surface: the accessibility event to fill and the frame-rate hint.
 */
public final class AccessibilityHelper {
    private AccessibilityHelper() {
    }

    public static AccessibilityEvent obtain(int eventType) {
        return AccessibilityEvent.obtain(eventType);
    }

    public static void setFrameRate(Surface surface, float rate) {
        surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
    }
}
