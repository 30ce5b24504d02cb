package encoding;

import android.content.Context;
import android.media.AudioTrack;

import app.core.MessageBuffer;
import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import messaging.MessageSender;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Writes the replies and events the app sends to the core, each a long kind, an id and the values.
 */
public final class ResponseEncoder {
    /** The running audio output stream. */
    public static AudioTrack audioTrack;

    private ResponseEncoder() {
    }

    /** Plug-in reply: the JSON result, or an error message and code. */
    public static byte[] encodeResult(long id, String result, String error, String code) {
        MessageBuffer message = MessageSender.newMessage(14L, id);
        message.writeString(result);
        message.writeString(error);
        message.writeString(code);
        return message.toByteArray();
    }

    /** Document picker and save reply: the paths (or URIs), and an error that is empty on success. */
    public static byte[] encodeFileResult(long id, List<?> paths, String error) {
        MessageBuffer message = MessageSender.newMessage(19L, id);
        message.writeList(paths);
        message.writeString(error);
        return message.toByteArray();
    }

    public static byte[] encodeShareResult(long id, String error) {
        MessageBuffer message = MessageSender.newMessage(20L, id);
        message.writeString(error);
        return message.toByteArray();
    }

    public static byte[] encodeNotificationResult(long id, String error) {
        MessageBuffer message = MessageSender.newMessage(21L, id);
        message.writeString(error);
        return message.toByteArray();
    }

    public static byte[] encodeCaptureResult(long id, byte[] png, String error) {
        MessageBuffer message = MessageSender.newMessage(22L, id);
        message.writeBytes(png);
        message.writeString(error);
        return message.toByteArray();
    }

    /** Asks the core whether a page may use the named permissions; the reply is one boolean. */
    public static byte[] encodePermission(long windowId, List<String> kinds, String origin) {
        MessageBuffer message = MessageSender.newMessage(28L, windowId);
        message.writeList(kinds);
        message.writeString(origin);
        return message.toByteArray();
    }

    public static List<String> encodeKind(String kind) {
        return Collections.singletonList(kind);
    }

    public static byte[] encodePointer(long windowId, long pointerId, String phase, String type, double x, double y, double pressure, long buttons, double time) {
        MessageBuffer message = MessageSender.newMessage(47L, windowId);
        message.writeLong(pointerId);
        message.writeString(phase);
        message.writeString(type);
        message.writeDouble(x);
        message.writeDouble(y);
        message.writeDouble(pressure);
        message.writeLong(buttons);
        message.writeDouble(time);
        return message.toByteArray();
    }

    /** Text input; with replace set, the text takes the place of start..end. */
    public static byte[] encodeTextInput(long windowId, boolean replace, long start, long end, String text) {
        MessageBuffer message = MessageSender.newMessage(50L, windowId);
        message.writeBoolean(replace);
        message.writeLong(start);
        message.writeLong(end);
        message.writeString(text);
        return message.toByteArray();
    }

    /** A selection toolbar action (cut, copy, paste, selectAll) chosen by the user. */
    public static byte[] encodeAction(long windowId, String action) {
        MessageBuffer message = MessageSender.newMessage(51L, windowId);
        message.writeString(action);
        return message.toByteArray();
    }

    /** Closes the resource after a failure, keeping the close error as a suppressed one. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }

    public static long copyStream(InputStream input, OutputStream output) throws IOException {
        return ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
    }

    /** Copies the asset folder path, with its subfolders, into dir. */
    public static void copyAssets(Context context, String path, File dir) throws IOException {
        String[] names = context.getAssets().list(path);
        if (names == null) return;
        for (String name : names) {
            String child = path + "/" + name;
            String[] inner = context.getAssets().list(child);
            File target = new File(dir, name);
            if (inner != null && inner.length > 0) {
                target.mkdirs();
                copyAssets(context, child, target);
            } else {
                try (InputStream input = context.getAssets().open(child); OutputStream output = new FileOutputStream(target)) {
                    copyStream(input, output);
                }
            }
        }
    }

    /** The AES key that secrets are sealed with, made in the Android Keystore on first use. */
    public static SecretKey getOrCreateSecretKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        KeyStore.Entry entry = store.getEntry("mygo.secrets", null);
        if (entry instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new android.security.keystore.KeyGenParameterSpec.Builder("mygo.secrets",
                android.security.keystore.KeyProperties.PURPOSE_ENCRYPT | android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
