package app.core;

import android.os.Looper;
import android.view.Choreographer;

import messaging.MessageSender;

/**
 * Asks the core to draw the next frame of a native surface window.
 */
public final class EditFrameCallback implements Choreographer.FrameCallback {
    public final NativeEditView view;

    public EditFrameCallback(int kind, NativeEditView view) {
        this.view = view;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        view.frameScheduled = false;
        // A new frame may show a changed UI, so the accessibility tree is fetched again.
        view.accessibilityNodes = null;
        MessageBuffer message = MessageSender.newMessage(44L, view.nativeId);
        message.writeDouble(frameTimeNanos / 1e9);
        MessageSender.send(Looper.myLooper(), message.toByteArray());
    }
}
