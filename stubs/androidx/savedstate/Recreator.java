// Stand-in for androidx.savedstate's Recreator, the lifecycle observer of a saved-state owner.
package androidx.savedstate;

public final class Recreator {
    public final W.e owner;

    public Recreator(W.e owner) {
        this.owner = owner;
    }
}
