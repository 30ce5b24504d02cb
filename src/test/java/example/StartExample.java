/*
 * Drives the app under Robolectric as the native core would: each request is written into a
 * MessageBuffer and sent by name through call, and replies are read back field by field in the
 * order they were written. After the requests, the main looper is pumped, the messages that
 * MyGoNative recorded are printed, and the decor view is drawn into a PNG.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.core.AppBridge;
import app.core.MessageBuffer;
import dev.mygo.MyGoActivity;
import dev.mygo.MyGoNative;
import dev.mygo.keystore.InMemoryKeyStore;

import java.io.FileOutputStream;
import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric and plays the core's part: it calls the bridge, prints the
 * messages the app sent to the core, and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        MyGoActivity activity = Robolectric.buildActivity(MyGoActivity.class).setup().get();

        // A native view window (id 7) with a blue background, shown as the tab "Home" with a badge.
        MessageBuffer window = new MessageBuffer();
        // The id 7 written first here is the same window id that addWindow passes below.
        window.writeLong(7L);
        window.writeBoolean(false);
        window.writeBoolean(false);
        window.writeLong(0x1E88E5FFL);
        window.writeBoolean(true);
        for (int i = 0; i < 3; i++) window.writeLong(0L);
        window.writeString("");
        window.writeString("");
        for (int i = 0; i < 4; i++) window.writeBoolean(false);
        window.writeLong(0L);
        window.writeString("mygo.native");
        window.writeString("1");
        call("createWindow", window);
        // The 1 written here is the first long that addWindow and setBadge send below.
        call("createTabs", message(m -> m.writeLong(1L)));
        call("addWindow", message(m -> {
            m.writeLong(1L);
            m.writeLong(7L);
            m.writeString("Home");
            m.writeString("");
            m.writeBytes(new byte[0]);
        }));
        call("setBadge", message(m -> {
            m.writeLong(1L);
            m.writeLong(0L);
            m.writeString("3");
        }));
        // A device has the Android Keystore; here its stand-in is installed first.
        Security.addProvider(new InMemoryKeyStore());
        call("storeSecret", message(m -> {
            m.writeString("mygo");
            m.writeString("token");
            m.writeBytes("s3cret".getBytes());
        }));
        MessageBuffer secret = new MessageBuffer(call("loadSecret", message(m -> {
            m.writeString("mygo");
            m.writeString("token");
        })));
        System.out.println("secret loaded back: " + new String(secret.readBytes()));
        MessageBuffer size = new MessageBuffer(call("getScreenSize", new MessageBuffer()));
        // Java evaluates arguments left to right, so the three reads take width, height and
        // density in the order they appear in the reply.
        System.out.printf("screen: %.1f x %.1f dp at density %.2f%n", size.readDouble(), size.readDouble(), size.readDouble());

        // This runs about two seconds in all (100 rounds of 20 ms), which gives work on other
        // threads time to post back to the main looper before the next idle.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Locks the same monitor as MyGoNative's static synchronized methods, since messages is a
        // plain ArrayList that event may still be appending to.
        synchronized (MyGoNative.class) {
            for (byte[] bytes : MyGoNative.messages) {
                System.out.println("sent to the core: message " + new MessageBuffer(bytes).readLong() + ", " + bytes.length + " bytes");
            }
        }

        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on setup and the idling
        // above having laid the decor view out.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/screen.png");
    }

    /**
     * Idling after each call runs whatever the bridge posted to the main thread, so the next
     * request sees its effects.
     */
    private static byte[] call(String name, MessageBuffer request) {
        byte[] reply = AppBridge.call(name, request.toByteArray());
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private static MessageBuffer message(java.util.function.Consumer<MessageBuffer> fill) {
        MessageBuffer message = new MessageBuffer();
        fill.accept(message);
        return message;
    }
}
