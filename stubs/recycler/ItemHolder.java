// Stand-in for RecyclerView's view holder, used here only as a map key.
package recycler;

public class ItemHolder {
}
