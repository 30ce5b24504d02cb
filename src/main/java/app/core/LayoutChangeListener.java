/*
 * Asks each BoundsReporter in AppBridge.windows to publish its metrics after a watched view's
 * width or height changes.
 */
package app.core;

import android.view.View;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
   @Override
   public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      // only a change of size matters, not a move
      if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
         // Example: a view moved from 0..100 to 10..110 keeps its width of 100, so it never
         // reaches this loop.
         for (BoundsReporter reporter : AppBridge.windows.values()) {
            reporter.publishMetrics();
         }

      }
   }
}
