// Stand-in for RecyclerView's bounds-check callback: the layout to measure and its direction
// (0 horizontal, any other vertical).
package recycler;

public final class BoundsCallback {
    public final ItemLayout layout;
    public final int kind;

    public BoundsCallback(ItemLayout layout, int kind) {
        this.layout = layout;
        this.kind = kind;
    }
}
