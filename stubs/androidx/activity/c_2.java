// Stand-in for androidx.activity's lifecycle observer (c_2): the object it watches for.
package androidx.activity;

public final class c_2 {
    public final Object target;

    public c_2(int kind, Object target) {
        this.target = target;
    }
}
