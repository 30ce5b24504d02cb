// Stand-in for emoji2's EditText helper: it delegates to a DelegateHolder in its text-watcher role.
package emojiwidget;

import android.widget.EditText;

import app.core.DelegateHolder;

public final class EmojiEditHelper {
    /** Any kind but 15 gives the text-watcher role. */
    public static final int WATCHER_KIND = 16;
    public final Object delegate;

    public EmojiEditHelper(EditText editText) {
        this.delegate = new DelegateHolder(editText, WATCHER_KIND);
    }
}
