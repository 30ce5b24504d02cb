// Stand-in for ConstraintLayout's custom attribute reader: a CustomAttribute or CustomMethod tag
// gives one name/value pair, the name from "attributeName" (or "methodName") and the value from
// its other attribute.
package constraints;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

public final class CustomAttributes {
    public static void parse(Context context, XmlPullParser parser, HashMap<String, String> into) {
        String name = null;
        String value = null;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attr = parser.getAttributeName(i);
            if ("attributeName".equals(attr) || "methodName".equals(attr)) name = parser.getAttributeValue(i);
            else value = parser.getAttributeValue(i);
        }
        if (name != null) into.put(name, value);
    }
}
