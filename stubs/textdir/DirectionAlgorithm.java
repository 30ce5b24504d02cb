// Stand-in for the text direction algorithm of a direction heuristic; only its type is needed.
package textdir;

public final class DirectionAlgorithm {
    /** Decides by the first character with a strong direction. */
    public static final DirectionAlgorithm FIRST_STRONG = new DirectionAlgorithm();
}
