package app.core;

import android.text.TextUtils;

import androidx.emoji2.text.n_2;
import androidx.emoji2.text.u_2;

public final class TextMatcher implements n_2 {
    public final int kind;
    public String text;

    public TextMatcher(int kind) {
        this.kind = kind;
    }

    public TextMatcher(String text, int kind) {
        this.kind = kind;
        this.text = text;
    }

    /**
     * Matchers built from a stream always have kind 4, so writeTo uses its default branch and
     * toString falls back to super.
     */
    public TextMatcher(MessageBuffer builder) {
        this.kind = 4;
        this.text = "";
        this.text = builder.readString();
    }

    @Override
    public Object a() {
        return this;
    }

    @Override
    public boolean b(CharSequence sequence, int start, int end, u_2 emoji) {
        // Returns false once the span from start to end equals text, and true otherwise.
        if (TextUtils.equals(sequence.subSequence(start, end), this.text)) {
            // Keeps the two low bits and sets flag 4 on the matched emoji
            emoji.c = (emoji.c & 3) | 4;
            return false;
        }
        return true;
    }

    public void writeTo(MessageBuffer builder) {
        switch (this.kind) {
            case 1:
                builder.writeString(this.text);
                // Only kind 1 follows the text with an extra zero long, which its reader must
                // consume.
                builder.writeLong(0L);
                return;
            case 3:
                builder.writeString(this.text);
                return;
            case 5:
                builder.writeString(this.text);
                return;
            default:
                builder.writeString(this.text);
                return;
        }
    }

    public String toString() {
        switch (this.kind) {
            case 7:
                // Only kind 7 renders as the text in angle brackets.
                return "<" + this.text + ">";
            default:
                return super.toString();
        }
    }
}
