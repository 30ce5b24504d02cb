// Stand-in for androidx.activity's lifecycle observer with several roles chosen by kind (c_2).
package androidx.activity;

public final class c_2 {
    public final int kind;
    public final Object target;

    public c_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
