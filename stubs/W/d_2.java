// Stand-in for androidx.savedstate's saved-state registry (W.d_2): whether it is attached.
package W;

public final class d_2 {
    public boolean a;
}
