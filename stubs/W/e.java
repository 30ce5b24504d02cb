// Stand-in for androidx.savedstate's saved-state registry owner (W.e), which is a lifecycle owner.
package W;

public interface e extends androidx.lifecycle.r_2 {
}
