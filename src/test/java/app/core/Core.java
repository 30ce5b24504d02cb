package app.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dev.mygo.MyGoActivity;
import dev.mygo.MyGoNative;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;

/** Plays the core's part in tests: starts the app, calls in, and reads what was sent out. */
final class Core {
    private Core() {
    }

    /** A fresh start: the core's stand-in and the app's registries are emptied first. */
    static MyGoActivity start() {
        MyGoNative.messages.clear();
        MyGoNative.responder = null;
        AppBridge.windows.clear();
        WindowRegistry.INSTANCE.getStacks().clear();
        WindowRegistry.INSTANCE.getTitles().clear();
        WindowRegistry.INSTANCE.getTabs().clear();
        AppBridge.INSTANCE.setNetworkCallbackRegistered(false);
        return Robolectric.buildActivity(MyGoActivity.class).setup().get();
    }

    /** Calls into the app as the core does; the reply is ready to read. */
    static MessageBuffer call(String name, Consumer<MessageBuffer> request) {
        MessageBuffer out = new MessageBuffer();
        request.accept(out);
        MessageBuffer reply = new MessageBuffer(AppBridge.call(name, out.toByteArray()));
        idle();
        return reply;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages of one kind sent so far, each read past its kind. */
    static List<MessageBuffer> sent(long kind) {
        List<MessageBuffer> found = new ArrayList<>();
        synchronized (MyGoNative.class) {
            for (byte[] bytes : MyGoNative.messages) {
                MessageBuffer message = new MessageBuffer(bytes);
                if (message.readLong() == kind) found.add(message);
            }
        }
        return found;
    }

    /** The last message of a kind, waiting up to ten seconds for work off the main thread. */
    static MessageBuffer last(long kind) throws InterruptedException {
        for (int i = 0; i < 500 && sent(kind).isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        List<MessageBuffer> found = sent(kind);
        if (found.isEmpty()) throw new AssertionError("no message " + kind);
        return found.get(found.size() - 1);
    }
}
