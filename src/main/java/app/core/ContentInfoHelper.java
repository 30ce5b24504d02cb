/*
 * Static one-line wrappers over ContentInfo.Builder construction and setters, plus rounded-corner
 * lookups on WindowInsets.
 */
package app.core;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.WindowInsets;

public abstract class ContentInfoHelper {
    public static ContentInfo.Builder newBuilder(ClipData clip, int flags) {
        return new ContentInfo.Builder(clip, flags);
    }
    public static void setFlags(ContentInfo.Builder builder, int flags) { builder.setFlags(flags); }
    public static void setLinkUri(ContentInfo.Builder builder, Uri uri) { builder.setLinkUri(uri); }
    public static void setExtras(ContentInfo.Builder builder, Bundle bundle) { builder.setExtras(bundle); }
    /**
     * Positions 0 and 1 are RoundedCorner.POSITION_TOP_LEFT and POSITION_TOP_RIGHT, and the lookup
     * yields null when that corner is not rounded.
     */
    public static RoundedCorner getTopLeftCorner(WindowInsets wi) { return wi.getRoundedCorner(0); }
    public static RoundedCorner getTopRightCorner(WindowInsets wi) { return wi.getRoundedCorner(1); }
}
