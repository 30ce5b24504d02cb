/*
 * Hosts a native renderer on a SurfaceView and bridges Android input, text editing, autofill and
 * accessibility to it through the NativeEditView session. Surface callbacks pass the native window
 * handle, size and refresh rate to the native side and keep a Choreographer frame callback
 * scheduled. Touch, hover, scroll and key events are converted to density-independent units and
 * sent as encoded messages tagged with session.nativeId. An input connection or an autofill field
 * exists only while session.editState is active, and key text the native side declines can fall
 * back to plain text input.
 */
package app.core;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Choreographer;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStructure;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import kotlin.collections.CollectionsKt;
import dev.mygo.MyGoNative;
import encoding.ResponseEncoder;
import messaging.MessageSender;
import kotlin.jvm.internal.Intrinsics;

public final class NativeSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public final NativeEditView session;

    public NativeSurfaceView(NativeEditView session, Context context) {
        super(context);
        this.session = session;
        // Registering as the holder callback is what drives surfaceCreated, surfaceChanged and
        // surfaceDestroyed. Being focusable, including in touch mode, lets the view receive key
        // events and IME focus.
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Pixel coordinates are divided by density; with density 2.0, an x of 300 px becomes 150.
        var density = NativeEditView.getDisplayDensity();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A down event concerns only the pointer at the action index.
                sendPointerEvent(e, session, density, e.getActionIndex(), "down");
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move event carries every active pointer, so each one is reported.
                var moveCount = e.getPointerCount();
                for (var index = 0; index < moveCount; index += 1) {
                    sendPointerEvent(e, session, density, index, "move");
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                sendPointerEvent(e, session, density, e.getActionIndex(), "up");
                return true;
            case MotionEvent.ACTION_UP:
                sendPointerEvent(e, session, density, e.getActionIndex(), "up");
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the whole gesture, so every pointer is reported as cancelled.
                var cancelCount = e.getPointerCount();
                for (var index = 0; index < cancelCount; index += 1) {
                    sendPointerEvent(e, session, density, index, "cancel");
                }
                return true;
            default:
                // Other actions are also reported as handled.
                return true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            var rx = (int) e.getX();
            var ry = (int) e.getY();
            // Topmost embedded views first: a press on one, outside its excluded rects, is reported and not consumed here.
            for (OverlayHolder region : CollectionsKt.asReversed(session.pendingChildren)) {
                if (region.container.getVisibility() != View.VISIBLE) continue;
                if (!region.bounds.contains(rx, ry)) continue;
                var excluded = false;
                if (region.touchZones != null && !region.touchZones.isEmpty()) {
                    for (Rect excl : region.touchZones) {
                        if (excl.contains(rx, ry)) {
                            excluded = true;
                            break;
                        }
                    }
                }
                if (excluded) continue;
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    var x = e.getX() / NativeEditView.getDisplayDensity();
                    var y = e.getY() / NativeEditView.getDisplayDensity();
                    // Message 13 carries the press point in density-independent units.
                    var message = MessageSender.newMessage(13L, session.nativeId);
                    message.writeDouble(x);
                    message.writeDouble(y);
                    MessageSender.send(Looper.myLooper(), message.toByteArray());
                }
                // Returning false leaves the press unconsumed by this view.
                return false;
            }
        }
        // Presses outside every overlay, and all non-down events, go through normal dispatch to
        // onTouchEvent.
        return super.dispatchTouchEvent(e);
    }

    @Override
    public void autofill(SparseArray<AutofillValue> values) {
        // The virtual id matches the child declared in onProvideAutofillVirtualStructure.
        var value = values.get(session.virtualId);
        if (value == null) return;
        if (!session.editState.active) return;
        if (!value.isText()) return;
        // The filled text is sent with the flag true and the range 0 to the current text length.
        // Raw key text instead passes false, 0 and 0.
        NativeEditView.onNativeEvent(session, ResponseEncoder.encodeTextInput(session.nativeId, true, 0L, session.editState.textLength, value.getTextValue().toString()));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        if (handleKeyEvent(keyCode, e, true)) return true;
        return super.onKeyDown(keyCode, e);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent e) {
        if (handleKeyEvent(keyCode, e, false)) return true;
        return super.onKeyUp(keyCode, e);
    }

    public boolean handleKeyEvent(int keyCode, KeyEvent e, boolean down) {
        // A named key comes from keyCodeNames. Otherwise the key's Unicode character becomes its
        // name, and a key with neither is left to the framework.
        var keyName = NativeEditView.keyCodeNames.get(keyCode);
        if (keyName == null) {
            var unicodeChar = e.getUnicodeChar();
            if (unicodeChar > 0) {
                keyName = new String(Character.toChars(unicodeChar));
            }
            if (keyName == null) return false;
        }

        var modifiers = 0L;
        // Modifier bits are shift 1, ctrl 2, alt 4 and meta 8, so Ctrl+Shift gives 0x03.
        if (e.isShiftPressed()) modifiers |= 0x01;
        if (e.isCtrlPressed()) modifiers |= 0x02;
        if (e.isAltPressed()) modifiers |= 0x04;
        if (e.isMetaPressed()) modifiers |= 0x08;

        var text = e.getUnicodeChar() > 0
                ? String.valueOf(Character.toChars(e.getUnicodeChar()))
                : "";
        var message = new MessageBuffer();
        // Message 49 fields are written in this fixed order: id, session, down, name, text,
        // modifiers, repeat.
        message.writeLong(49L);
        message.writeLong(session.nativeId);
        message.writeBoolean(down);
        message.writeString(keyName);
        message.writeString(text);
        message.writeLong(modifiers);
        message.writeBoolean(e.getRepeatCount() > 0);
        // The second argument tells the native side whether it runs on the main looper. A null
        // reply counts as unhandled.
        var response = MyGoNative.event(message.toByteArray(), Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
        if (response == null) return false;
        var handled = new MessageBuffer(response).readBoolean();
        if (handled) return true;

        if (!down || !session.editState.active || text.length() <= 0) return false;
        // A key that has a name in keyCodeNames is never converted to text input, even when it
        // produces a character.
        if (NativeEditView.keyCodeNames.get(keyCode) != null) return false;
        /// If we have text to send and haven't handled a key, send raw text input.
        NativeEditView.onNativeEvent(session, ResponseEncoder.encodeTextInput(session.nativeId, false, 0L, 0L, text));
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent e) {
        // Only scroll actions from pointer-class sources are handled. Axis values are negated and
        // scaled by 48, so a VSCROLL of 1.0 becomes a delta of -48.0.
        if (e.isFromSource(InputDevice.SOURCE_CLASS_POINTER) && e.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            var density = NativeEditView.getDisplayDensity();
            var message = MessageSender.newMessage(48L, session.nativeId);
            message.writeDouble(e.getX() / density);
            message.writeDouble(e.getY() / density);
            message.writeDouble(-e.getAxisValue(MotionEvent.AXIS_HSCROLL) * 48.0);
            message.writeDouble(-e.getAxisValue(MotionEvent.AXIS_VSCROLL) * 48.0);
            message.writeBoolean(false);
            message.writeString("");
            MessageSender.send(Looper.myLooper(), message.toByteArray());
            return true;
        }
        return super.onGenericMotionEvent(e);
    }

    @Override
    public boolean onHoverEvent(MotionEvent e) {
        var density = NativeEditView.getDisplayDensity();
        // Hover always reports pointer 0 as a mouse with zero pressure and zero buttons. Hover
        // enter and move both map to move; exit maps to cancel.
        var action = "move";
        if (e.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
            action = "cancel";
        }
        // The event time is in milliseconds and is sent as seconds, so 12500 becomes 12.5.
        MessageSender.send(Looper.myLooper(), ResponseEncoder.encodePointer(session.nativeId, 0L, action, "mouse", e.getX() / density, e.getY() / density, 0.0, 0L, e.getEventTime() / 1_000.0));
        return true;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // The view counts as a text editor only while a native text field is active.
        return session.editState.active;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        var state = session.editState;
        // With no active field no connection is created, so the IME has nothing to edit.
        if (!state.active) return null;
        info.inputType = NativeEditView.computeInputType(session, state);
        info.imeOptions = switch (state.enterKeyHint) {
            case "next" -> EditorInfo.IME_ACTION_NEXT;
            case "search" -> EditorInfo.IME_ACTION_SEARCH;
            case "send" -> EditorInfo.IME_ACTION_SEND;
            case "go" -> EditorInfo.IME_ACTION_GO;
            case "done" -> EditorInfo.IME_ACTION_DONE;
            // With no recognised hint, a single-line field gets Done and a multiline field gets no
            // action.
            default -> state.multiline ? EditorInfo.IME_ACTION_NONE : EditorInfo.IME_ACTION_DONE;
        };
        // Fullscreen extract mode is disabled for every field.
        info.imeOptions = info.imeOptions | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        // A multiline field with an empty hint also gets IME_FLAG_NO_ENTER_ACTION, so Enter is not
        // turned into an editor action.
        if (state.multiline && state.enterKeyHint.isEmpty()) {
            info.imeOptions |= EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        // Selection offsets are narrowed from long to int.
        info.initialSelStart = (int) state.selectionStart;
        info.initialSelEnd = (int) state.selectionEnd;
        info.packageName = getContext().getPackageName();
        return new InputConnectionImpl(session, this);
    }

    @Override
    public void onProvideAutofillVirtualStructure(ViewStructure s, int flags) {
        s.setClassName(NativeSurfaceView.class.getName());
        var state = session.editState;
        var hint = NativeEditView.toAutofillHint(state);
        // The virtual child is declared only for an active field that has an autofill hint.
        if (session.editState.active && hint != null) {
            // noinspection DataFlowIssue
            var field = s.newChild(s.addChildCount(1));
            // noinspection DataFlowIssue
            field.setAutofillId(s.getAutofillId(), session.virtualId);
            field.setClassName("android.widget.EditText");
            field.setAutofillType(View.AUTOFILL_TYPE_TEXT);
            field.setAutofillHints(new String[]{hint});
            field.setInputType(NativeEditView.computeInputType(session, state));
            field.setDataIsSensitive(state.sensitive);
            field.setVisibility(View.VISIBLE);
            field.setFocused(true);
            field.setFocusable(true);
            field.setEnabled(true);
            // Field geometry is stored in density-independent units and scaled to pixels here;
            // both scroll offsets are 0.
            field.setDimens(
                    (int) (state.left * NativeEditView.getDisplayDensity()),
                    (int) (state.top * NativeEditView.getDisplayDensity()),
                    0,
                    0,
                    (int) (state.width * NativeEditView.getDisplayDensity()),
                    (int) (state.height * NativeEditView.getDisplayDensity())
            );
            field.setAutofillValue(AutofillValue.forText(session.getTextValue(state)));
        }
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        return new AccessibilityTreeProvider(session);
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        // The handle is stored on the session before message 45 is built, because the message
        // reads it from there.
        var nativeHandle = MyGoNative.nativeWindow(h.getSurface());
        session.nativeHandle = nativeHandle;

        // Highest refresh rate among the display modes, else the current one, else 60.
        Float maxRate = null;
        var display = getDisplay();
        if (display != null) {
            var modes = display.getSupportedModes();
            if (modes != null && modes.length > 0) {
                // Display modes at 60, 90 and 120 Hz give a rate of 120.
                var rate = modes[0].getRefreshRate();
                for (var index = 1; index < modes.length; index += 1) {
                    rate = Math.max(rate, modes[index].getRefreshRate());
                }
                maxRate = rate;
            }
        }
        double frameRate;
        if (maxRate != null) {
            frameRate = maxRate;
        } else {
            var fallback = getDisplay();
            frameRate = fallback == null ? 60.0 : fallback.getRefreshRate();
        }

        var width = getWidth() / NativeEditView.getDisplayDensity();
        var height = getHeight() / NativeEditView.getDisplayDensity();
        var density = NativeEditView.getDisplayDensity();
        // Message 45 announces the surface: its handle, its size in density-independent units, the
        // density and the frame rate.
        var message = MessageSender.newMessage(45L, session.nativeId);
        message.writeLong(session.nativeHandle);
        message.writeDouble(width);
        message.writeDouble(height);
        message.writeDouble(density);
        message.writeDouble(frameRate);
        MessageSender.send(Looper.myLooper(), message.toByteArray());
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
        var display = getDisplay();
        if (display != null) {
            // The refresh-rate hint is applied only on API 30 and later, using the highest
            // supported mode rate.
            if (Build.VERSION.SDK_INT >= 30) {
                var modes = display.getSupportedModes();
                if (modes != null && modes.length > 0) {
                    var maxRate = modes[0].getRefreshRate();
                    for (var index = 1; index < modes.length; index += 1) {
                        maxRate = Math.max(maxRate, modes[index].getRefreshRate());
                    }
                    try {
                        AccessibilityHelper.setFrameRate(h.getSurface(), maxRate);
                    } catch (Throwable throwable) {
                        // The frame rate hint is best effort.
                    }
                }
            }
        }
        // refreshSurface runs before the frame callback is queued.
        session.refreshSurface();
        // frameScheduled keeps at most one frame callback pending, so repeated size changes do not
        // queue duplicates.
        if (!session.frameScheduled) {
            session.frameScheduled = true;
            Choreographer.getInstance().postFrameCallback(session.frameCallback);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        // Native resources are released when the surface goes away; the next surfaceCreated
        // obtains a fresh handle.
        session.releaseNative();
    }

    public static void sendPointerEvent(MotionEvent e, NativeEditView session, double density, int index, String phase) {
        // A stylus maps to pen and a mouse to mouse; every other tool type, including finger, is
        // reported as touch.
        var type = switch (e.getToolType(index)) {
            case MotionEvent.TOOL_TYPE_STYLUS -> "pen";
            case MotionEvent.TOOL_TYPE_MOUSE -> "mouse";
            default -> "touch";
        };
        // Buttons are at least BUTTON_PRIMARY: a touch with button state 0 reports 1, while a
        // secondary-button press keeps its value of 2.
        MessageSender.send(Looper.myLooper(), ResponseEncoder.encodePointer(session.nativeId, e.getPointerId(index), phase, type, e.getX(index) / density, e.getY(index) / density, e.getPressure(index), Math.max(e.getButtonState(), MotionEvent.BUTTON_PRIMARY), (double) e.getEventTime() / 1_000));
    }
}
