// Stand-in for the shared text direction heuristics: first strong character, else left-to-right.
package textdir;

import app.core.SheetInsetsListener;

public final class DirectionHeuristics {
    public static final SheetInsetsListener DEFAULT = new SheetInsetsListener(DirectionAlgorithm.FIRST_STRONG, false);
}
