/*
 * Resolves a comma-separated font family list, a weight and an italic flag into a Typeface, then
 * returns a shared Paint set up for measuring text. Resolved typefaces are cached by family,
 * weight and italic. All state is static, and the same Paint is reconfigured and returned on every
 * call. A caller must therefore finish with the returned Paint before making the next call.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class TypefaceCache {
    public static final TypefaceCache INSTANCE = new TypefaceCache();

    public static final HashMap<String, Typeface> familyCache = new HashMap<>();
    public static final HashMap<String, Typeface> typefaceCache = new HashMap<>();
    public static Bitmap tempBitmap;
    public static final Paint measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    public static final Rect scratchRect = new Rect();

    public static Paint obtainPaint(
            String family,
            double size,
            long weight,
            boolean italic,
            boolean disableKerning
    ) {
        // The key omits size and kerning because those are set on the Paint, not on the Typeface.
        var key = family + "|" + weight + "|" + italic;

        var crisp = typefaceCache.get(key);
        if (crisp == null) {
            Typeface face = null;
            // Families are tried left to right, and the first one that resolves is used.
            for (var rawFamily : StringsKt.split(family, new char[]{','}, false, 0)) {
                var trimmed = StringsKt.trim((CharSequence) rawFamily).toString();
                // Strip surrounding quotes from the family name.
                var quotes = new char[]{'"', '\''};
                var start = 0;
                var end = trimmed.length() - 1;
                var trimmingEnd = false;
                // Leading quotes are stripped first, then trailing ones. For "Roboto" in double
                // quotes, start becomes 1 and end becomes 6, which yields Roboto.
                while (start <= end) {
                    var ch = trimmed.charAt(trimmingEnd ? end : start);
                    var isQuote = false;
                    for (var quote : quotes) {
                        if (ch == quote) {
                            isQuote = true;
                            break;
                        }
                    }
                    if (!trimmingEnd) {
                        if (!isQuote) {
                            trimmingEnd = true;
                        } else {
                            start += 1;
                        }
                    } else {
                        if (!isQuote) break;
                        end -= 1;
                    }
                }
                var candidate = trimmed.substring(start, end + 1);
                face = familyCache.get(candidate);
                if (face == null) {
                    face = switch (candidate.toLowerCase(Locale.ROOT)) {
                        // Generic names, and an empty name, map to the platform's built-in
                        // families.
                        case "sans-serif", "ui-sans-serif", "-apple-system", "system-ui", "" -> Typeface.SANS_SERIF;
                        case "monospace", "ui-monospace" -> Typeface.MONOSPACE;
                        case "serif", "ui-serif" -> Typeface.SERIF;
                        default -> {
                            var resolved = Typeface.create(candidate, Typeface.NORMAL);
                            // A result equal to DEFAULT counts as not found, so the next family in
                            // the list is tried.
                            if (Intrinsics.areEqual(resolved, Typeface.DEFAULT)) {
                                yield null;
                            } else {
                                yield resolved;
                            }
                        }
                    };
                }
                if (face != null) break;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // API 28 and later take the numeric weight, clamped to 1..1000. Earlier versions
                // only support bold, which is chosen from weight 600 up, so 500 is normal and 700
                // is bold. When no family resolves, sans-serif is used.
                crisp = Typeface.create(face == null ? Typeface.SANS_SERIF : face, RangesKt.coerceIn((int) weight, 1, 1_000), italic);
            } else {
                crisp = Typeface.create(face == null ? Typeface.SANS_SERIF : face, (italic ? Typeface.ITALIC : Typeface.NORMAL) | (weight < 600 ? Typeface.NORMAL : Typeface.BOLD));
            }
            // Once the cache holds more than 256 entries it is cleared entirely; no single entries
            // are evicted.
            if (typefaceCache.size() > 256) typefaceCache.clear();
            typefaceCache.put(key, crisp);
        }
        measurePaint.setTypeface(crisp);
        measurePaint.setTextSize((float) size);
        // Ligatures are always disabled, and kerning is also disabled when disableKerning is true.
        measurePaint.setFontFeatureSettings(
                disableKerning ? "'liga' 0, 'clig' 0, 'kern' 0" : "'liga' 0, 'clig' 0"
        );
        measurePaint.setColor(Color.WHITE);
        return measurePaint;
    }
}
