// Stand-in for RecyclerView's bounds-check flags. Four 4-bit groups, lowest first, compare
// childStart with parentStart, childStart with parentEnd, childEnd with parentStart and childEnd
// with parentEnd. In a group, 1 accepts greater, 2 equal and 4 less; an empty group accepts all.
package recycler;

public final class EdgeFlags {
    public static final int GREATER = 1;
    public static final int EQUAL = 2;
    public static final int LESS = 4;

    public int flags;
    public int parentStart;
    public int parentEnd;
    public int childStart;
    public int childEnd;

    public boolean matches() {
        return accepts(0, childStart, parentStart) && accepts(1, childStart, parentEnd)
                && accepts(2, childEnd, parentStart) && accepts(3, childEnd, parentEnd);
    }

    private boolean accepts(int group, int value, int bound) {
        int allowed = (flags >> (4 * group)) & 7;
        if (allowed == 0) return true;
        int outcome = value > bound ? GREATER : value == bound ? EQUAL : LESS;
        return (allowed & outcome) != 0;
    }
}
