/*
 * Static wrappers for PrecomputedText.Params: one creates a builder from a TextPaint, the other
 * builds the Params from it.
 */
package app.core;

import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class TextParamsHelper {
    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint textPaint) {
        return new PrecomputedText.Params.Builder(textPaint);
    }

    public static PrecomputedText.Params buildParams(PrecomputedText.Params.Builder builder) {
        return builder.build();
    }
}
