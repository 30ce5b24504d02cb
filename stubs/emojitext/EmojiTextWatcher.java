// Stand-in for emoji2's EditText text watcher: while enabled and loaded, it hands edited text to
// the emoji engine.
package emojitext;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.j_2;

public final class EmojiTextWatcher implements TextWatcher {
    public final EditText editText;
    public boolean enabled = true;
    public InitCallback initCallback;

    public EmojiTextWatcher(EditText editText) {
        this.editText = editText;
    }

    /** Once the emoji set is loaded, runs the whole text through the engine again and keeps the selection. */
    public static void updateText(EditText editText, int loadState) {
        if (loadState != j_2.LOADED || editText == null) return;
        Editable text = editText.getEditableText();
        int start = Selection.getSelectionStart(text);
        int end = Selection.getSelectionEnd(text);
        j_2.a().process(text);
        if (start >= 0 && end >= 0) Selection.setSelection(text, start, end);
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (enabled && j_2.a().b() == j_2.LOADED) j_2.a().process(s);
    }

    @Override public void afterTextChanged(Editable s) {}
}
