package selection;

import java.util.List;

/**
 * Holds the actions of the text selection toolbar, in the order the core gave them.
 */
public final class ActionMenuHost {
    public final List<String> actions;

    public ActionMenuHost(List<String> actions) {
        this.actions = actions;
    }
}
