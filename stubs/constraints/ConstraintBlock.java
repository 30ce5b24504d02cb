// Stand-in for one attribute group of a ConstraintLayout constraint (layout, transform,
// property set, motion): it keeps the attributes it was loaded from, by name.
package constraints;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

public final class ConstraintBlock {
    public final HashMap<String, String> values = new HashMap<>();
    public int helperType;
    public boolean isGuideline;

    public void load(Context context, AttributeSet attrs) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            values.put(attrs.getAttributeName(i), attrs.getAttributeValue(i));
        }
    }
}
