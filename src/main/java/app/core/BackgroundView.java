/*
 * Adapts a given View to BoundsReporter: that view is the anchor handed back to callers, and
 * background colours are set straight onto it. The context reaches the superclass constructor
 * before its own null check runs.
 */
package app.core;

import android.content.MutableContextWrapper;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class BackgroundView extends BoundsReporter {
    public final View backgroundView;

    public BackgroundView(MutableContextWrapper context, long id, View view) {
        super(context, id);
        Intrinsics.checkNotNullParameter(context, "context");
        this.backgroundView = view;
    }

    @Override
    public final View getAnchorView() {
        return this.backgroundView;
    }

    @Override
    public final void applyBackgroundColor(int color) {
        this.backgroundView.setBackgroundColor(color);
    }
}
