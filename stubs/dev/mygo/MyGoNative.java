/*
 * Stand-in for the native core (a renderer and engine that can't be had here).
 */
package dev.mygo;

import android.view.Surface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the native core (a renderer and engine that can't be had here). It records every
 * message it is handed, answers through a responder that the caller may set (none: null), and
 * hands out and drops window handles.
 */
public final class MyGoNative {
    public static final List<byte[]> messages = new ArrayList<>();
    public static Function<byte[], byte[]> responder;
    public static final HashSet<Long> windows = new HashSet<>();
    private static long nextHandle = 1;

    private MyGoNative() {
    }

    public static synchronized byte[] event(byte[] message, boolean onMain) {
        messages.add(message);
        Function<byte[], byte[]> answer = responder;
        return answer == null ? null : answer.apply(message);
    }

    public static synchronized long nativeWindow(Surface surface) {
        long handle = nextHandle++;
        windows.add(handle);
        return handle;
    }

    public static synchronized void releaseNativeWindow(long handle) {
        windows.remove(handle);
    }
}
