// Stand-in for the library's TextView styleable. Slots 0-13 are the framework's TextView
// attributes; slot 14, the library's switch for emoji processing, has an id that this app's
// resources don't define, so it reads as absent and the switch stays on.
package styles;

public final class StyleableAttrs {
    public static final int EMOJI_COMPAT_ENABLED = 0x7f0301a0;

    public static final int[] textView = {
        android.R.attr.textAppearance, android.R.attr.textSize, android.R.attr.typeface,
        android.R.attr.textStyle, android.R.attr.textColor, android.R.attr.textColorHint,
        android.R.attr.hint, android.R.attr.drawableTop, android.R.attr.drawableBottom,
        android.R.attr.drawableLeft, android.R.attr.drawableRight, android.R.attr.inputType,
        android.R.attr.imeOptions, android.R.attr.drawableStart, EMOJI_COMPAT_ENABLED
    };
}
