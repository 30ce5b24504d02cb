// Stand-in for emoji2's KeyListener wrapper; it passes every key call to the wrapped listener.
package emojitext;

import android.text.Editable;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;

public final class WrappedKeyListener implements KeyListener {
    public final KeyListener target;

    public WrappedKeyListener(KeyListener target) {
        this.target = target;
    }

    @Override public int getInputType() { return target.getInputType(); }
    /**
     * Key down goes straight through, unlike emoji2's listener, which first lets a delete key
     * remove a whole emoji.
     */
    @Override public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) { return target.onKeyDown(view, text, keyCode, event); }
    @Override public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) { return target.onKeyUp(view, text, keyCode, event); }
    @Override public boolean onKeyOther(View view, Editable text, KeyEvent event) { return target.onKeyOther(view, text, event); }
    @Override public void clearMetaKeyState(View view, Editable content, int states) { target.clearMetaKeyState(view, content, states); }
}
