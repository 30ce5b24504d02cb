// Stand-in for emoji2's InputConnection wrapper for an EditText.
package emojitext;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public final class WrappedInputConnection extends InputConnectionWrapper {
    public final EditText editText;

    public WrappedInputConnection(EditText editText, InputConnection target, EditorInfo editorInfo) {
        // Every call passes straight through, unlike emoji2's wrapper, which deletes whole emoji.
        super(target, false);
        this.editText = editText;
    }
}
