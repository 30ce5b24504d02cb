/*
 * A Runnable whose receiver and argument mean different things for each kind. Kind 0 copies picked
 * document URIs into a new cache folder and reports the file paths, or the error text, for a
 * request id. Kind 1 removes a popped page's view from a PageStack and refreshes the back state.
 * Kind 2 builds an androidx.activity.f_2 from the target and the activity and passes it to a call
 * on the activity. Any other kind hands a Typeface to a font callback.
 */
package app.core;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.res.ResourcesCompat;

import dev.mygo.MyGoNative;
import encoding.ResponseEncoder;
import kotlin.jvm.internal.Intrinsics;
import messaging.MessageSender;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class TaskRunnable implements Runnable {
   public final int kind;
   public final Object receiver;
   public final Object argument;

   public TaskRunnable(Object receiver, Object argument, int kind) {
      this.kind = kind;
      this.receiver = receiver;
      this.argument = argument;
   }

   @Override
   public final void run() {
      switch(kind) {
      case 0:
         ArrayList uris = (ArrayList)receiver;
         Long requestId = (Long)argument;

         try {
            // copy the picked documents into a fresh cache folder and report their paths
            File dir = new File(AppBridge.getAppContext().getCacheDir(), "picked/" + System.nanoTime());
            dir.mkdirs();
            // The paths keep the order of the URIs, one path for each URI.
            ArrayList paths = new ArrayList(uris.size());
            int i = 0;

            int size;
            for(size = uris.size(); i < size; ++i) {
               paths.add(AppBridge.copyUriToFile((Uri)uris.get(i), dir).getAbsolutePath());
            }

            // On success the paths go to MyGoNative.event, with a flag telling whether this task
            // runs on the main looper.
            MyGoNative.event(ResponseEncoder.encodeFileResult(requestId, paths, ""), Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
         } catch (Exception e) {
            // Any failure, even after some files were copied, reports an empty list together with
            // the exception text. It is sent through MessageSender, not MyGoNative.event.
            byte[] reply = ResponseEncoder.encodeFileResult(requestId, Collections.EMPTY_LIST, e.toString());
            MessageSender.send(Looper.myLooper(), reply);
         }
         return;
      case 1:
         ((PageStack)receiver).removeView(((PageEntry)argument).content);
         // The popped page no longer counts for back once its view is out.
         AppBridge.updateBackState();
         return;
      case 2:
         androidx.activity.k_2 activity = (androidx.activity.k_2)receiver;
         androidx.activity.t_2 target = (androidx.activity.t_2)argument;
         activity.f.a(new androidx.activity.f_2(target, activity));
         return;
      default:
         // The typeface reaches the callback on whichever thread runs this task.
         ResourcesCompat.FontCallback callback = (ResourcesCompat.FontCallback)receiver;
         Typeface typeface = (Typeface)argument;
         callback.onFontRetrieved(typeface);
         return;
      }
   }
}
