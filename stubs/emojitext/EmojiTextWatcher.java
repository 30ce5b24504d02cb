// Stand-in for emoji2's EditText text watcher. The engine stand-in has no emoji font, so no edit
// is ever changed.
package emojitext;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class EmojiTextWatcher implements TextWatcher {
    public final EditText editText;
    public boolean enabled = true;
    public InitCallback initCallback;

    public EmojiTextWatcher(EditText editText) {
        this.editText = editText;
    }

    /** Once the emoji set is loaded, the text would be processed again; without a font nothing changes. */
    public static void updateText(EditText editText, int loadState) {
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override public void afterTextChanged(Editable s) {}
}
