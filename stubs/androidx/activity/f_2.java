// Stand-in for the lifecycle observer that ties a back-press dispatcher to its activity (f_2).
package androidx.activity;

public final class f_2 {
    public final t_2 dispatcher;
    public final k_2 activity;

    public f_2(t_2 dispatcher, k_2 activity) {
        this.dispatcher = dispatcher;
        this.activity = activity;
    }
}
