// Stand-in for emoji2's emoji span (v_2): a marker span that remembers its metadata.
package androidx.emoji2.text;

public final class v_2 {
    public final u_2 metadata;

    public v_2(u_2 metadata) {
        this.metadata = metadata;
    }
}
