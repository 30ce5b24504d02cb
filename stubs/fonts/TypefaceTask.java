// Stand-in for androidx.core's task that hands a fetched typeface to the callback.
package fonts;

import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat.FontRequestCallback;

public final class TypefaceTask implements Runnable {
    public final FontRequestCallback callback;
    public final Typeface typeface;

    public TypefaceTask(FontRequestCallback callback, Typeface typeface, int kind) {
        this.callback = callback;
        this.typeface = typeface;
    }

    @Override
    public void run() {
        callback.onTypefaceRetrieved(typeface);
    }
}
