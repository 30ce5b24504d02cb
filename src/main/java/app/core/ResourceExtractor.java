/*
 * A Runnable whose kind picks the job. Kind 0 makes sure the bundled resources assets are
 * extracted under files/mygo-resources, copies them again only when the stored version stamp
 * differs, and then posts the folder's path to the main looper in an ActionRunnable. Kind 1 runs
 * kind 2 on a new executor with at most one thread. Kind 2 calls T.g_2.t with the context and an
 * executor that runs tasks on the calling thread. Any exception, checked ones included, leaves run
 * unwrapped.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import actions.ActionRunnable;
import encoding.ResponseEncoder;
import kotlin.io.FileTreeWalk;
import kotlin.io.FilesKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ResourceExtractor implements Runnable {
   public final int kind;
   public final Context context;

   public ResourceExtractor(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }

   @Override
   public final void run() {
      try {
         switch(this.kind) {
         case 0: {
            Context context = this.context;
            File dir = new File(context.getFilesDir(), "mygo-resources");
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            File versionFile = new File(dir, ".version");
            // The stamp joins the long version code and the last update time. For example, code 42
            // and time 1000 give 42-1000, so an update that keeps the version code still changes
            // the stamp.
            String version = info.getLongVersionCode() + "-" + info.lastUpdateTime;
            String path;
            // The labelled block lets a matching stamp jump straight to posting the path, skipping
            // deletion and copying.
            extracted: {
               // the extracted resources are reused while the installed version is unchanged
               if (versionFile.exists()) {
                  Charset charset = StandardCharsets.UTF_8;
                  // The whole stamp file is read as UTF-8 and compared exactly with the current
                  // stamp, so any extra character counts as a mismatch.
                  InputStreamReader reader = new InputStreamReader(new FileInputStream(versionFile), charset);
                  String stored;
                  try {
                     StringWriter writer = new StringWriter();
                     char[] buffer = new char[8192];
                     for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                        writer.write(buffer, 0, read);
                     }
                     stored = writer.toString();
                  } catch (Throwable e) {
                     // On failure, the reader and the thrown exception go to closeFinally before
                     // the exception propagates. On success, the reader is closed below.
                     try {
                        throw e;
                     } finally {
                        ResponseEncoder.closeFinally(reader, e);
                     }
                  }
                  reader.close();
                  if (stored.equals(version)) {
                     path = dir.getAbsolutePath();
                     break extracted;
                  }
               }

               // clear out the previous extraction before copying the assets again
               FileTreeWalk walk = FilesKt.walkBottomUp(dir);
               // Walking bottom-up reaches files before their folders, so each folder has already
               // been emptied when its own delete comes.
               Iterator<File> files = walk.iterator();
               boolean deleted = true;
               while (files.hasNext()) {
                  File file = (File) files.next();
                  // A file counts as removed if delete succeeds or if it no longer exists.
                  deleted = (file.delete() || !file.exists()) && deleted;
               }
               // The walk also deletes the folder itself, so it is created again before the assets
               // are copied in.
               dir.mkdirs();
               ResponseEncoder.copyAssets(context, "resources", dir);
               Charset charset = StandardCharsets.UTF_8;
               // The stamp is written only after copying returns. The walk has already removed the
               // old stamp, so a failed copy leaves no stamp and the next run extracts again.
               FileOutputStream stream = new FileOutputStream(versionFile);
               try {
                  stream.write(version.getBytes(charset));
               } catch (Throwable e) {
                  try {
                     throw e;
                  } finally {
                     ResponseEncoder.closeFinally(stream, e);
                  }
               }
               stream.close();
               path = dir.getAbsolutePath();
            }
            // Posting hands the path to the main looper, whichever thread ran the extraction.
            new Handler(Looper.getMainLooper()).post(new ActionRunnable(4, path));
            return;
         }
         case 1:
            // With zero core threads, one maximum thread and an unbounded queue, the kind 2 job
            // runs off the caller's thread.
            new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue())
                  .execute(new ResourceExtractor(this.context, 2));
            return;
         default: {
            // This executor runs each task directly on the thread that submits it.
            Executor executor = Runnable::run;
            y0.f_2 diagnostics = T.g_2.a;
            T.g_2.t(this.context, executor, diagnostics, false);
            return;
         }
         }
      } catch (Throwable t) {
         // rethrow lets checked exceptions, such as the NameNotFoundException from getPackageInfo,
         // leave run even though run declares none.
         throw rethrow(t);
      }
   }

   @SuppressWarnings("unchecked")
   private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
      throw (E) thrown;
   }
}
