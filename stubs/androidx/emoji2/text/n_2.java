// Stand-in for emoji2's span callback (the processor hands each found emoji to it; the obfuscated name is n_2).
package androidx.emoji2.text;

public interface n_2 {
    /** The result built up so far. */
    Object a();

    /** Called for the emoji found between start and end; false stops the scan. */
    boolean b(CharSequence text, int start, int end, u_2 metadata);
}
