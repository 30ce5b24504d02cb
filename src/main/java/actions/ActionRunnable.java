package actions;

import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import app.core.MessageBuffer;
import app.core.NativeEditView;
import app.core.OverlayHolder;
import app.core.PageEntry;
import messaging.MessageSender;

/**
 * Runs one deferred action picked by kind on its argument.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object argument;

    public ActionRunnable(int kind, Object argument) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3:
                ((PopupMenu) argument).show();
                return;
            case 4: {
                // The extracted resource folder goes to the core (message 1).
                MessageBuffer message = new MessageBuffer();
                message.writeLong(1L);
                message.writeString((String) argument);
                MessageSender.send(Looper.myLooper(), message.toByteArray());
                return;
            }
            case 5: {
                // The end of a push slide: the page underneath is hidden and set back in place.
                PageEntry source = (PageEntry) argument;
                if (source != null) {
                    source.content.setVisibility(View.INVISIBLE);
                    source.content.setTranslationX(0f);
                }
                return;
            }
            case 6:
                // A child window was placed in its sheet: it lays out and reports its metrics.
                ((OverlayHolder) argument).owner.onLayout();
                return;
            case 7:
                // A sheet has child windows waiting for their places (message 9).
                MessageSender.send(Looper.myLooper(), MessageSender.newMessage(9L, ((NativeEditView) argument).nativeId).toByteArray());
                return;
            default:
                throw new IllegalArgumentException("no action of kind " + kind);
        }
    }
}
