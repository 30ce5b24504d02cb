/*
 * Drives one native-surface window through Robolectric, playing the role of the native core.
 * Messages into the app are written with `Core.call`, and replies are scripted through
 * `MyGoNative.responder`. Outgoing messages are read back by numeric kind with `Core.sent` and
 * `Core.last`. `open()` must run first in each test: it starts the app, creates window 7 and idles
 * the main looper. `edit`, `state` and `toolbar` write their fields in the exact order the app
 * reads them, so reordering a write desynchronises every field after it.
 */
package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.assist.AssistStructure;
import android.os.Looper;
import android.text.InputType;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import dev.mygo.MyGoNative;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native-surface window: surface, input, text editing, autofill, accessibility, toolbar. */
@RunWith(RobolectricTestRunner.class)
public class NativeSurfaceTest {
    /**
     * Every message in these tests starts with this window id; 99 is used as an id that was never
     * created.
     */
    private static final long ID = 7;

    /** Starts the app and puts one native-surface window on the screen. */
    private static NativeEditView open() {
        // The window fields are positional: the id, the flags and longs, three empty lists, two
        // strings, four false flags, a long and two strings.
        Core.start();
        Core.call("createWindow", r -> {
            r.writeLong(ID);
            r.writeBoolean(true);
            r.writeBoolean(false);
            r.writeLong(0);
            r.writeBoolean(false);
            for (int i = 0; i < 3; i++) r.writeList(List.of());
            r.writeString("");
            r.writeString("");
            for (int i = 0; i < 4; i++) r.writeBoolean(false);
            r.writeLong(0);
            r.writeString("");
            r.writeString("");
        });
        // The view is looked up by id and pushed onto the window stack; the idle lets posted setup
        // work finish before the test acts.
        NativeEditView view = AppBridge.getSheetById(ID);
        WindowRegistry.INSTANCE.ensureStack(view);
        Core.idle();
        return view;
    }

    /** The core starts (or ends) editing: its text of 5 chars, caret, type, hints and left edge. */
    private static void edit(boolean active, String text, long caret, String type, String autofill, double left) {
        Core.call("setEditState", r -> {
            r.writeLong(ID);
            r.writeBoolean(active);
            // The 5 written here is the text length the app is told. It need not equal the
            // string's length: "me@x" is 4 chars, and autofill later replaces 0..5.
            r.writeLong(5);
            r.writeString(text);
            // Six offsets follow the length: 0, the caret three times, then -1 twice.
            for (long v : new long[]{0, caret, caret, caret, -1, -1}) r.writeLong(v);
            r.writeString(type);
            r.writeString("");
            r.writeString("");
            r.writeString(autofill);
            r.writeString("next");
            r.writeBoolean(false);
            r.writeBoolean(false);
            r.writeBoolean(true);
            // The four doubles are the field's box; only the first (left) varies between tests.
            for (double v : new double[]{left, 20, 100, 30}) r.writeDouble(v);
        });
    }

    /** The core's reply to an edit: text window, offset, caret, selection, composing, bounds. */
    private static byte[] state(String text, long offset, long caret) {
        // The reply lists the text window and its offset, then the caret three times and -1 twice,
        // then four zero doubles.
        MessageBuffer m = new MessageBuffer();
        m.writeString(text);
        for (long v : new long[]{offset, caret, caret, caret, -1, -1}) m.writeLong(v);
        for (int i = 0; i < 4; i++) m.writeDouble(0);
        return m.toByteArray();
    }

    private static byte[] bytes(Consumer<MessageBuffer> writer) {
        MessageBuffer m = new MessageBuffer();
        writer.accept(m);
        return m.toByteArray();
    }

    /**
     * Every outgoing message starts with its kind, so a scripted responder can branch on the first
     * long.
     */
    private static long kind(byte[] message) {
        return new MessageBuffer(message).readLong();
    }

    /**
     * Kind 45 carries the id and the surface handle that `MyGoNative` registers. Kind 46 and the
     * handle's removal follow `surfaceDestroyed` plus `removeWindow`.
     */
    @Test
    public void surfaceCreatedThenDestroyedReleasesItsHandleOnce() throws Exception {
        NativeEditView view = open();
        SurfaceHolder holder = view.inputView.getHolder();
        view.inputView.surfaceCreated(holder);
        MessageBuffer created = Core.last(45);
        assertEquals(ID, created.readLong());
        long handle = created.readLong();
        assertTrue(MyGoNative.windows.contains(handle));

        // A change reports the size (43) and queues one frame (44), however often it comes.
        view.inputView.surfaceChanged(holder, 1, 300, 200);
        // Repeating an identical change still sends a second kind-43 message, yet idling 50 ms
        // yields a single kind-44 frame and clears `frameScheduled`.
        view.inputView.surfaceChanged(holder, 1, 300, 200);
        assertEquals(2, Core.sent(43).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(1, Core.sent(44).size());
        assertFalse(view.frameScheduled);

        view.inputView.surfaceDestroyed(holder);
        Core.call("removeWindow", r -> r.writeLong(ID));
        assertEquals(1, Core.sent(46).size());
        assertFalse(MyGoNative.windows.contains(handle));
    }

    @Test
    public void theCoreAsksForOneFrameAtATime() {
        open();
        // Two requests before the frame is drawn give one frame; an unknown window gives none.
        for (long id : new long[]{ID, ID, 99}) AppBridge.call("requestFrame", bytes(r -> r.writeLong(id)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(1, Core.sent(44).size());
    }

    @Test
    public void touchHoverAndWheelGoOutAsPointerMessages() {
        NativeEditView view = open();
        double density = NativeEditView.getDisplayDensity();
        view.inputView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 60, 0));
        view.inputView.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 40, 60, 0));
        view.inputView.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 40, 60, 0));
        view.inputView.onHoverEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_HOVER_EXIT, 40, 60, 0));
        List<MessageBuffer> pointers = Core.sent(47);
        assertEquals(4, pointers.size());
        String[] phases = {"down", "move", "up", "cancel"};
        for (int i = 0; i < 4; i++) {
            MessageBuffer m = pointers.get(i);
            assertEquals(ID, m.readLong());
            assertEquals(0, m.readLong());
            assertEquals(phases[i], m.readString());
            assertEquals(i < 3 ? "touch" : "mouse", m.readString());
            assertEquals((i == 0 ? 30 : 40) / density, m.readDouble(), 1e-9);
        }

        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.setAxisValue(MotionEvent.AXIS_VSCROLL, 1f);
        assertTrue(view.inputView.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[]{pointer}, new MotionEvent.PointerCoords[]{at}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0)));
        MessageBuffer scroll = Core.sent(48).get(0);
        // Skipping 32 bytes passes four 8-byte values, which lands on the vertical delta; a
        // vertical scroll of 1 is expected to become -48.0.
        scroll.position += 32; // past the id, x, y and the horizontal delta
        assertEquals(-48.0, scroll.readDouble(), 0);
    }

    @Test
    public void aKeyTheCoreHandlesStaysAKeyAndAnUnhandledOneBecomesText() {
        NativeEditView view = open();
        edit(true, "", 0, "", "", 0);
        MyGoNative.responder = m -> bytes(r -> r.writeBoolean(true));
        assertTrue(view.inputView.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        MessageBuffer key = Core.sent(49).get(0);
        assertEquals(ID, key.readLong());
        assertTrue(key.readBoolean());
        assertEquals("a", key.readString());
        assertTrue(Core.sent(50).isEmpty());

        // This responder answers only kind 49, declining the key; any other kind gets no scripted
        // reply.
        MyGoNative.responder = m -> kind(m) == 49 ? bytes(r -> r.writeBoolean(false)) : null;
        assertTrue(view.inputView.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        MessageBuffer text = Core.sent(50).get(0);
        assertEquals(ID, text.readLong());
        assertFalse(text.readBoolean());
        text.readLong();
        text.readLong();
        assertEquals("a", text.readString());
        // A named key is never turned into text, and is left to the framework.
        assertFalse(view.inputView.handleKeyEvent(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE), true));
        assertEquals(1, Core.sent(50).size());
    }

    @Test
    public void theCoreEditStateReachesTheImeAndACommitGoesOut() throws Exception {
        NativeEditView view = open();
        InputMethodManager imm = view.context.getSystemService(InputMethodManager.class);
        edit(true, "me@x", 4, "email", "", 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        EditorInfo info = new EditorInfo();
        InputConnection ic = view.inputView.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, info.inputType);
        assertEquals(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_FULLSCREEN, info.imeOptions);

        assertEquals(4, info.initialSelStart);
        // The core's reply to the commit sets the text window "llo hi" at offset 2, so the window
        // covers 2..8 with the caret at 8.
        MyGoNative.responder = m -> kind(m) == 50 ? state("llo hi", 2, 8) : null;
        assertTrue(ic.commitText("hi", 1));
        MessageBuffer commit = Core.sent(50).get(0);
        assertEquals(ID, commit.readLong());
        assertTrue(commit.readBoolean());
        assertEquals(4, commit.readLong());
        assertEquals(4, commit.readLong());
        assertEquals("hi", commit.readString());
        assertEquals(8, view.editState.caret);
        // Inside the window the text is served locally; before it the core is asked (57).
        assertEquals("o hi", ic.getTextBeforeCursor(4, 0));
        MyGoNative.responder = m -> bytes(r -> { r.writeString("he"); r.writeLong(0); r.writeLong(2); });
        // Eight chars before the caret start at 0, before the window's offset 2, so a kind-57
        // request for 0..8 goes out and the core's "he" is returned.
        assertEquals("he", ic.getTextBeforeCursor(8, 0));
        MessageBuffer ask = Core.last(57);
        assertEquals(ID, ask.readLong());
        assertEquals(0, ask.readLong());
        // Past the cached window the core is asked, however long the text was when editing began.
        ic.getTextAfterCursor(3, 0);
        ask = Core.last(57);
        ask.readLong();
        assertEquals(8, ask.readLong());
        assertEquals(11, ask.readLong());

        // A second field starts from the core's state, not from the first field's.
        edit(true, "", 0, "", "", 0);
        info = new EditorInfo();
        ic = view.inputView.onCreateInputConnection(info);
        assertEquals(0, info.initialSelStart);
        assertEquals("", ic.getTextBeforeCursor(5, 0));
        // Ending the edit hides the soft keyboard, and no new input connection is created.
        edit(false, "", 0, "email", "", 0);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertNull(view.inputView.onCreateInputConnection(new EditorInfo()));
    }

    @Test
    public void autofillSeesTheFieldAndItsValueReplacesTheText() throws Exception {
        NativeEditView view = open();
        edit(true, "me@x", 4, "email", "email", 10);
        AssistStructure.ViewNodeBuilder root = new AssistStructure.ViewNodeBuilder();
        root.setAutofillId(view.inputView.getAutofillId());
        view.inputView.onProvideAutofillVirtualStructure(root, 0);
        AssistStructure.ViewNode field = root.getViewNode().getChildAt(0);
        assertEquals(view.virtualId, field.getAutofillId().getVirtualChildIntId());
        assertArrayEquals(new String[]{"emailAddress"}, field.getAutofillHints());
        assertEquals("me@x", field.getAutofillValue().getTextValue().toString());
        assertEquals((int) (10 * NativeEditView.getDisplayDensity()), field.getLeft());

        SparseArray<AutofillValue> values = new SparseArray<>();
        values.put(view.virtualId, AutofillValue.forText("a@b.c"));
        // The filled value replaces the whole 0..5 range named by the edit message and goes out as
        // kind 50.
        view.inputView.autofill(values);
        MessageBuffer filled = Core.last(50);
        assertEquals(ID, filled.readLong());
        assertTrue(filled.readBoolean());
        assertEquals(0, filled.readLong());
        assertEquals(5, filled.readLong());
        assertEquals("a@b.c", filled.readString());
    }

    @Test
    public void accessibilityTreeComesFromTheCoreAndAClickGoesBack() throws Exception {
        NativeEditView view = open();
        MessageBuffer tree = new MessageBuffer();
        for (long id : new long[]{5, 6, 0}) {
            tree.writeLong(id);
            tree.writeLong(0);
            tree.writeLong(id == 5 ? 2 : 0);
            tree.writeString(id == 5 ? "OK" : "");
            tree.writeString("");
            tree.writeString("");
            for (int i = 0; i < 4; i++) tree.writeDouble(10);
            tree.writeLong(0);
            tree.writeLong(1);
            tree.writeLong(0);
        }
        // Kind 61 is answered with the tree bytes, and every other kind with true.
        MyGoNative.responder = m -> kind(m) == 61 ? bytes(r -> r.writeBytes(tree.toByteArray())) : bytes(r -> r.writeBoolean(true));
        AccessibilityNodeProvider provider = view.inputView.getAccessibilityNodeProvider();
        // The node with no role, label or value (6) is left out.
        assertEquals(1, provider.createAccessibilityNodeInfo(-1).getChildCount());
        AccessibilityNodeInfo ok = provider.createAccessibilityNodeInfo(5);
        assertEquals("android.widget.Button", ok.getClassName());
        assertEquals("OK", ok.getText());
        assertTrue(ok.isClickable());
        assertNull(provider.createAccessibilityNodeInfo(6));
        // Three lookups cost one kind-61 request, because the tree is cached after the first.
        assertEquals(1, Core.sent(61).size());

        // A click on node 5 is sent as kind 62 with the action "press".
        assertTrue(provider.performAction(5, AccessibilityNodeInfo.ACTION_CLICK, null));
        MessageBuffer click = Core.last(62);
        assertEquals(ID, click.readLong());
        assertEquals(5, click.readLong());
        assertEquals("press", click.readString());

        // A new frame of the core's UI drops the cached tree.
        view.frameCallback.doFrame(0);
        provider.createAccessibilityNodeInfo(-1);
        assertEquals(2, Core.sent(61).size());
    }

    @Test
    public void aSelectionToolbarItemGoesToTheCoreAndAnEmptyListEndsIt() throws Exception {
        NativeEditView view = open();
        toolbar(List.of("copy", "share", "paste"));
        assertEquals(2, view.actionMode.getMenu().size());
        view.actionMode.getMenu().performIdentifierAction(2, 0);
        MessageBuffer action = Core.last(51);
        assertEquals(ID, action.readLong());
        assertEquals("paste", action.readString());
        assertNull(view.actionMode);

        toolbar(List.of("copy"));
        assertNotNull(view.actionMode);
        toolbar(List.of());
        assertNull(view.actionMode);
    }

    private static void toolbar(List<String> actions) {
        // The message is the id, four doubles for the selection box, and the action names.
        Core.call("showSelectionToolbar", r -> {
            r.writeLong(ID);
            for (int i = 0; i < 4; i++) r.writeDouble(10);
            r.writeList(actions);
        });
    }

    @Test
    public void aPasswordKeepsOnlyItsInputClass() {
        NativeEditView view = open();
        EditState st = new EditState();
        st.password = true;
        st.inputType = "decimal";
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, NativeEditView.computeInputType(view, st));
        st.inputType = "email";
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, NativeEditView.computeInputType(view, st));
    }
}
