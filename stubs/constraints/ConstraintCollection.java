// Stand-in for a ConstraintLayout constraint set: its entries by view id.
package constraints;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

public final class ConstraintCollection {
    public final HashMap<Integer, ConstraintEntry> constraints = new HashMap<>();

    /** An entry whose view id comes from the "id" attribute and whose layout holds every attribute of the tag. */
    public static ConstraintEntry createEntry(Context context, AttributeSet attrs, boolean override) {
        ConstraintEntry entry = new ConstraintEntry();
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("id".equals(attrs.getAttributeName(i))) entry.viewId = parseId(context, attrs.getAttributeValue(i));
        }
        entry.layout.load(context, attrs);
        return entry;
    }

    /** "@+id/name" is looked up by name; any other value gives the number after its first character. */
    public static int parseId(Context context, String value) {
        int slash = value.indexOf('/');
        if (slash >= 0) return context.getResources().getIdentifier(value.substring(slash + 1), "id", context.getPackageName());
        return Integer.parseInt(value.substring(1));
    }
}
