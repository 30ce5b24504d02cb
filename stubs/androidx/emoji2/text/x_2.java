// Stand-in for emoji2's spannable wrapper (x_2) that the span callback adds spans to.
package androidx.emoji2.text;

import android.text.Spannable;

public final class x_2 {
    public final Spannable text;

    public x_2(Spannable text) {
        this.text = text;
    }

    public void setSpan(Object span, int start, int end, int flags) {
        text.setSpan(span, start, end, flags);
    }
}
