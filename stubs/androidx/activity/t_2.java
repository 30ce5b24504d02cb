// Stand-in for androidx.activity's back-press dispatcher (t_2): its registered callbacks and the
// one whose back gesture is in progress.
package androidx.activity;

import kotlin.collections.ArrayDeque;

public final class t_2 {
    public final ArrayDeque<Object> b = new ArrayDeque<>();
    public Object c;
}
