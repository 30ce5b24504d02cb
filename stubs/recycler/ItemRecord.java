// Stand-in for RecyclerView's per-holder layout record: its flag bits.
package recycler;

public final class ItemRecord {
    public int flags;
}
