/*
 * Base for native-backed views that report their layout to the native side under nativeId;
 * subclasses supply the anchor view and background handling. onLayout calls publishMetrics, which
 * measures the anchor and gets the safe-area and keyboard overlap from computeInsets. It converts
 * everything to density-independent units and sends message 10 only when the values differ from
 * lastMetrics.
 */
package app.core;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;

import java.util.Arrays;

import androidx.core.graphics.Insets;
import messaging.MessageSender;
import kotlin.jvm.internal.Intrinsics;

public abstract class BoundsReporter {
    public final Context context;
    public final long nativeId;
    public NativeEditView parentSheet;
    /**
     * The last metrics array sent; it is null until the first send, so the first layout always
     * reports.
     */
    public double[] lastMetrics;
    public int backgroundColor;

    public abstract View getAnchorView();

    public abstract void applyBackgroundColor(int color);

    public void destroy() {}

    public BoundsReporter(Context context, long nativeId) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.nativeId = nativeId;
    }

    /**
     * How far the insets reach into the anchor view, in pixels:
     * top, left, bottom, right, and the bottom of the second inset set.
     */
    public final int[] computeInsets() {
        View parent = AppBridge.getRootLayout();
        int anchorLeft = 0;
        int anchorTop = 0;
        int anchorWidth = 0;
        int anchorHeight = 0;
        View view = getAnchorView();
        View current = view;
        // Sums each view's offset up the parent chain until the root layout, giving the anchor's
        // position relative to the root. If the root is never reached, the walk stops at the top
        // of the tree.
        while ((current != null) && (current != parent)) {
            anchorLeft += current.getLeft();
            anchorTop += current.getTop();
            ViewParent vp = current.getParent();
            current = vp instanceof View ? (View)vp : null;
        }
        // A zero width or height, as before layout, falls back to the root layout's size.
        anchorWidth = getAnchorView().getWidth() > 0 ? getAnchorView().getWidth() : parent.getWidth();
        anchorHeight = getAnchorView().getHeight() > 0 ? getAnchorView().getHeight() : parent.getHeight();

        Insets safeArea = AppBridge.safeAreaInsets;
        int overlayLeft = anchorLeft;
        int overlayTop = anchorTop;
        // The overlay values are the gaps between the anchor's edges and the root's, and each
        // inset is how far the system inset exceeds its gap, floored at 0. For example, root
        // height 2000 with anchor top 0 and height 1900 gives a bottom gap of 100. A safe-area
        // bottom of 48 then yields 0, and a keyboard bottom of 800 yields 700.
        int overlayBottom = parent.getHeight() - (anchorTop + anchorHeight);
        int overlayRight = parent.getWidth() - (anchorLeft + anchorWidth);
        int[] insets = new int[5];
        insets[0] = Math.max(0, safeArea.top - overlayTop);
        insets[1] = Math.max(0, safeArea.left - overlayLeft);
        insets[2] = Math.max(0, safeArea.bottom - overlayBottom);
        insets[3] = Math.max(0, safeArea.right - overlayRight);
        insets[4] = Math.max(0, AppBridge.imeInsets.bottom - overlayBottom);
        return insets;
    }

    public void onLayout() {
        publishMetrics();
    }

    public final void publishMetrics() {
        View sv = AppBridge.getRootLayout();
        // A root width of 0 means layout has not happened yet, so nothing is sent.
        if (sv.getWidth() == 0) {
            return;
        }
        double density = AppBridge.getAppContext().getResources().getDisplayMetrics().density;
        int anchorWidth = getAnchorView().getWidth() > 0 ? getAnchorView().getWidth() : sv.getWidth();
        int anchorHeight = (getAnchorView().getHeight() > 0 ? getAnchorView() : sv).getHeight();

        int[] insets;
        double[] metrics;
        // While a parent sheet is set, all five insets are reported as zero.
        if (this.parentSheet != null) {
            int[] empty = new int[5];
            insets = empty;
        } else {
            insets = computeInsets();
        }
        // Pixels become dp by dividing by density, with density itself in slot 2; for example,
        // 1080 px at density 2.75 is about 392.7.
        metrics = new double[] { anchorWidth / density, anchorHeight / density, density, insets[0] / density, insets[1] / density, insets[2] / density, insets[3] / density, insets[4] / density };
        // Only send when something changed since the last report
        if ((this.lastMetrics == null) || (!Arrays.equals(this.lastMetrics, metrics)))
        {
            this.lastMetrics = metrics;
            double w = metrics[0];
            double h = metrics[1];
            double d = metrics[2];
            double t = metrics[3];
            double l = metrics[4];
            double b = metrics[5];
            double r = metrics[6];
            double extraBottom = metrics[7];
            // Message 10 for this nativeId carries the eight values in array order.
            MessageBuffer msg = MessageSender.newMessage(10L, this.nativeId);
            msg.writeDouble(w);
            msg.writeDouble(h);
            msg.writeDouble(d);
            msg.writeDouble(t);
            msg.writeDouble(l);
            msg.writeDouble(b);
            msg.writeDouble(r);
            msg.writeDouble(extraBottom);
            byte[] msgBytes = msg.toByteArray();
            MessageSender.send(Looper.myLooper(), msgBytes);
        }
    }
}
