/*
 * Dispatches media-session calls by method name to the playback service and reports the outcome
 * through the callback. The static pendingState covers the gap while the foreground service is
 * starting: updates overwrite it instead of reaching the service, and close replaces it with an
 * empty object. Unknown methods report a NoMethod error.
 */
package app.core;

import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;
import dev.mygo.MilkfrogePlaybackService;

import org.json.JSONObject;

public final class MediaSessionHandler
{

    // State held while the playback service is being started
    public static JSONObject pendingState;

    public final void handleMessage(String method, JSONObject params, DelegateHolder callback)
    {
        Intrinsics.checkNotNullParameter(method, "method");
        try
        {
            if (method.equals("update"))
            {
                MilkfrogePlaybackService service = MilkfrogePlaybackService.instance;
                // While a start is pending, only the latest params are kept. Otherwise a running
                // service gets them at once, and with no service only an active update starts one.
                // An inactive update with no service does nothing yet still succeeds.
                if (pendingState != null)
                    pendingState = params;
                else if (service != null)
                    service.applyState(params);
                else if (params.optBoolean("active"))
                {
                    pendingState = params;
                    try
                    {
                        Intent startIntent = new Intent(
                            AppBridge.getAppContext(),
                            MilkfrogePlaybackService.class
                        );
                        startIntent.setAction("milkfroge.media.start");
                        AppBridge.getAppContext().startForegroundService(startIntent);
                    }
                    catch (Exception e)
                    {
                        // A failed start clears pendingState so later updates are not held back,
                        // and the rethrow sends the failure to the outer handler.
                        pendingState = null;
                        throw e;
                    }
                }
                callback.reportSuccess();
            }
            else if (method.equals("close"))
            {
                // During a pending start, the pending state is swapped for an empty object;
                // otherwise a running service is released.
                if (pendingState != null)
                    pendingState = new JSONObject();
                else
                {
                    MilkfrogePlaybackService service = MilkfrogePlaybackService.instance;
                    if (service != null)
                        service.release();
                }
                callback.reportSuccess();
            }
            else
                callback.reportError(new DecodeException("NoMethod", method));
        }
        catch (Exception e)
        {
            // Any failure, including one from reportSuccess, is reported as a MediaSession error
            // carrying the exception text.
            callback.reportError(new DecodeException("MediaSession", e.toString()));
        }
    }
}
