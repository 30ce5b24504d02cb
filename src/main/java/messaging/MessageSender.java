package messaging;

import android.os.Looper;

import app.core.MessageBuffer;
import dev.mygo.MyGoNative;

/**
 * Hands messages to the core. A message starts with its long kind and, for most, the window or
 * request id.
 */
public final class MessageSender {
    private MessageSender() {
    }

    public static MessageBuffer newMessage(long kind, long id) {
        MessageBuffer message = new MessageBuffer();
        message.writeLong(kind);
        message.writeLong(id);
        return message;
    }

    /** Sends bytes that need no reply; the flag tells the core whether this is the main thread. */
    public static void send(Looper looper, byte[] bytes) {
        MyGoNative.event(bytes, looper == Looper.getMainLooper());
    }
}
