/*
 * Copies a local file into a content Uri when run and reports the outcome for requestId. On
 * success it sends the Uri string through MyGoNative.event, flagged with whether the current
 * thread is the main thread. Any Exception, including a null output stream, is encoded with its
 * text and sent through MessageSender instead.
 */
package app.core;

import android.net.Uri;
import android.os.Looper;

import encoding.ResponseEncoder;
import java.util.Collections;
import dev.mygo.MyGoNative;
import messaging.MessageSender;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

public final class UriCopyTask implements Runnable {
    public final String filePath;
    public final long requestId;
    public final Uri sourceUri;

    public UriCopyTask(Uri uri, long requestId, String str) {
        this.sourceUri = uri;
        this.requestId = requestId;
        this.filePath = str;
    }

    @Override
    public final void run() {
        Uri uri = this.sourceUri;
        long requestId = this.requestId;
        String path = this.filePath;
        try {
            OutputStream output = AppBridge.getAppContext().getContentResolver().openOutputStream(uri);
            // A null stream from the ContentResolver throws here and ends in the error reply.
            Intrinsics.checkNotNull(output);
            try {
                FileInputStream input = new FileInputStream(new File(path));
                try {
                    ResponseEncoder.copyStream(input, output);
                } catch (Throwable copyError) {
                    ResponseEncoder.closeFinally(input, copyError);
                    throw copyError;
                }
                input.close();
            } catch (Throwable writeError) {
                ResponseEncoder.closeFinally(output, writeError);
                throw writeError;
            }
            output.close();
            MyGoNative.event(ResponseEncoder.encodeFileResult(requestId, Collections.singletonList(uri.toString()), ""),
                    Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
        } catch (Exception e) {
            byte[] response = ResponseEncoder.encodeFileResult(requestId, Collections.EMPTY_LIST, e.toString());
            MessageSender.send(Looper.myLooper(), response);
        }
    }
}
