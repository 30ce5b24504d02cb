package app.core;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import encoding.ResponseEncoder;
import messaging.MessageSender;

/**
 * The IME's connection to a native edit: reads come from the cached edit state (or the core), and
 * every change goes to the core, whose reply updates the edit state.
 */
public final class InputConnectionImpl extends BaseInputConnection {
    public final NativeEditView session;

    public InputConnectionImpl(NativeEditView session, View view) {
        super(view, false);
        this.session = session;
    }

    /** The range new text replaces: the composing text if any, else the selection. */
    private long[] editRange() {
        EditState state = session.editState;
        if (state.composingStart >= 0 && state.composingEnd >= state.composingStart) {
            return new long[]{state.composingStart, state.composingEnd};
        }
        return new long[]{Math.min(state.selectionStart, state.selectionEnd), Math.max(state.selectionStart, state.selectionEnd)};
    }

    @Override
    public CharSequence getTextBeforeCursor(int length, int flags) {
        int caret = (int) session.editState.caret;
        return session.getSnapshotText(Math.max(0, caret - length), caret);
    }

    @Override
    public CharSequence getTextAfterCursor(int length, int flags) {
        int caret = (int) session.editState.caret;
        return session.getSnapshotText(caret, caret + length);
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        EditState state = session.editState;
        if (state.selectionStart == state.selectionEnd) return null;
        return session.getSnapshotText((int) Math.min(state.selectionStart, state.selectionEnd), (int) Math.max(state.selectionStart, state.selectionEnd));
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        long[] range = editRange();
        NativeEditView.onNativeEvent(session, ResponseEncoder.encodeTextInput(session.nativeId, true, range[0], range[1], text.toString()));
        return true;
    }

    /** Message 52: the composing text that takes the place of start..end. */
    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        long[] range = editRange();
        MessageBuffer message = MessageSender.newMessage(52L, session.nativeId);
        message.writeLong(range[0]);
        message.writeLong(range[1]);
        message.writeString(text.toString());
        NativeEditView.onNativeEvent(session, message.toByteArray());
        return true;
    }

    /** Message 54: the composing text stays as it is. */
    @Override
    public boolean finishComposingText() {
        NativeEditView.onNativeEvent(session, MessageSender.newMessage(54L, session.nativeId).toByteArray());
        return true;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        EditState state = session.editState;
        long start = Math.min(state.selectionStart, state.selectionEnd);
        long end = Math.max(state.selectionStart, state.selectionEnd);
        // The text after goes first, so the positions before it stay valid.
        if (afterLength > 0) {
            NativeEditView.onNativeEvent(session, ResponseEncoder.encodeTextInput(session.nativeId, true, end, end + afterLength, ""));
        }
        if (beforeLength > 0) {
            NativeEditView.onNativeEvent(session, ResponseEncoder.encodeTextInput(session.nativeId, true, Math.max(0, start - beforeLength), start, ""));
        }
        return true;
    }

    /** Message 53: the new selection. */
    @Override
    public boolean setSelection(int start, int end) {
        MessageBuffer message = MessageSender.newMessage(53L, session.nativeId);
        message.writeLong(start);
        message.writeLong(end);
        NativeEditView.onNativeEvent(session, message.toByteArray());
        return true;
    }
}
