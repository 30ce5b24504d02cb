package app.core;

import android.graphics.Rect;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.List;

/**
 * Bounds start as an empty Rect, and touchZones starts as the shared empty list.
 */
public final class OverlayHolder {
    public final BoundsReporter owner;
    public final FrameLayout container;
    public Rect bounds = new Rect();
    public List<Rect> touchZones = Collections.EMPTY_LIST;

    public OverlayHolder(BoundsReporter owner, FrameLayout container) {
        this.owner = owner;
        this.container = container;
    }
}
