/*
 * Keeps four public static HashMaps and creates views by type name. For the mygo.native type,
 * createView asks the Native library for a view, using args as a numeric slot. For other types it
 * parses args as a JSON object and returns null when no factory is registered under the type.
 * DelegateHolder.reportSuccess also reads the plugins map.
 */
package app.core;

import android.content.MutableContextWrapper;
import android.view.View;

import dev.mygo.Native;

import java.util.HashMap;

import org.json.JSONObject;
import org.json.JSONTokener;

import kotlin.Result.Failure;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class NativeViewFactory {
    public static final HashMap plugins = new HashMap<>();
    /**
     * The request codes of web permission prompts count up from 28672.
     */
    public static int nextPermissionRequestCode = 16384 | 4096 | 8192;
    public static final HashMap viewCache = new HashMap<>();
    public static final HashMap permissionCallbacks = new HashMap<>();
    public static final HashMap factories = new HashMap<>();

    public static View createView(String type, MutableContextWrapper context, String args) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(args, "args");
        if (type.equals("mygo.native")) {
            Native nativeLib = Native.INSTANCE;
            // Non-numeric args fall back to slot 0: "42" gives 42 and "abc" gives 0.
            Long slot = StringsKt.toLongOrNull(args);
            return nativeLib.view$mygo_release(slot != null ? slot.longValue() : 0L);
        }
        JSONObject json;
        // Empty args skip parsing and leave json null.
        if (args.length() == 0) {
            json = null;
        } else {
            Object parsed;
            try {
                // Only a JSON object is kept: "[1]" or "5" give null, as does malformed text,
                // whose exception is wrapped in a Failure and then dropped.
                Object value = new JSONTokener(args).nextValue();
                if (value instanceof JSONObject) {
                    parsed = (JSONObject) value;
                } else {
                    parsed = null;
                }
            } catch (Throwable e) {
                parsed = new Failure(e);
            }
            json = (JSONObject) (parsed instanceof Failure ? null : parsed);
        }
        if (json == null) {
            new JSONObject();
        }
        // Only native views are created here; other types yield no view.
        if (factories.get(type) != null) {
            throw new ClassCastException();
        }
        return null;
    }
}
