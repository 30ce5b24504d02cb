// Stand-in for one view's entry in a ConstraintLayout constraint set.
package constraints;

import java.util.HashMap;

public final class ConstraintEntry {
    public int viewId = -1;
    public final ConstraintBlock layout = new ConstraintBlock();
    public final ConstraintBlock transform = new ConstraintBlock();
    public final ConstraintBlock propertySet = new ConstraintBlock();
    public final ConstraintBlock motion = new ConstraintBlock();
    public final HashMap<String, String> customAttributes = new HashMap<>();
}
