// Stand-in for androidx.activity's component activity (k_2): its lifecycle.
package androidx.activity;

public class k_2 {
    public final androidx.lifecycle.t_2 f = new androidx.lifecycle.t_2();
}
