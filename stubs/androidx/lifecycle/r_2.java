// Stand-in for androidx.lifecycle's lifecycle owner (r_2).
package androidx.lifecycle;

public interface r_2 {
    t_2 d();
}
