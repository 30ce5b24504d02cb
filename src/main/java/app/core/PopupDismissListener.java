/*
 * Cleans up after a popup menu. On dismissal it removes the anchor view from the root layout and
 * sends a code-18 message tagged with the request id, carrying the long held in callback at that
 * moment, on the current thread's Looper.
 */
package app.core;

import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import messaging.MessageSender;
import kotlin.jvm.internal.Ref;

public final class PopupDismissListener implements PopupMenu.OnDismissListener {
    public final View anchorView;
    public final ContextMenuRequest data;
    /**
     * Read only at dismissal, so the value sent is whatever was stored before the menu closed.
     */
    public final Ref.LongRef callback;

    public PopupDismissListener(View view, ContextMenuRequest data, Ref.LongRef callback) {
        this.anchorView = view;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public final void onDismiss(PopupMenu popupMenu) {
        AppBridge.getRootLayout().removeView(this.anchorView);
        long requestId = this.data.requestId;
        long value = this.callback.element;
        MessageBuffer message = MessageSender.newMessage(18L, requestId);
        message.writeLong(value);
        byte[] bytes = message.toByteArray();
        MessageSender.send(Looper.myLooper(), bytes);
    }
}
