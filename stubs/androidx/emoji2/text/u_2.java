// Stand-in for emoji2's per-emoji metadata (u_2). Only its flag bits are used here.
package androidx.emoji2.text;

public final class u_2 {
    /** Flag bits; bit value 4 marks an emoji the font already draws, so it gets no span. */
    public int c;
}
