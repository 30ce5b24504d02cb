/*
 * Turns byte arrays put on a queue by other threads into a readable stream. Reads block on the
 * queue, and once the end is reached they return -1.
 */
package app.core;

import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

public final class QueueInputStream extends InputStream {
   public final LinkedBlockingQueue chunks = new LinkedBlockingQueue();
   public byte[] buffer = new byte[0];
   public int position = 0;
   public boolean done = false;

   // blocks until a chunk is available; an empty chunk marks the end of the stream
   public final boolean fill() {
      try {
         // A new chunk is taken only when the current one is used up. After the end marker, done
         // keeps later reads from blocking on an empty queue.
         if (this.position >= this.buffer.length) {
            if (this.done) {
               return false;
            } else {
               this.buffer = (byte[])this.chunks.take();
               this.position = 0;
               if (this.buffer.length == 0) {
                  this.done = true;
                  return false;
               }
            }
         }

         return true;
      } catch (InterruptedException e) {
         // The interruption is rethrown as it is, because these read methods declare no
         // InterruptedException.
         throw rethrow(e);
      }
   }

   @Override
   public final int read() {
      // Masking with 255 maps the signed byte into 0..255, so a stored byte of -1 returns 255 and
      // is not mistaken for the end of the stream.
      return this.fill() ? this.buffer[this.position++] & 255 : -1;
   }

   @Override
   public final int read(byte[] bytes, int offset, int length) {
      if (length == 0) {
         return 0;
      } else if (!this.fill()) {
         return -1;
      } else {
         // Each call serves at most what is left of the current chunk. For example, with 10 bytes
         // left and a length of 64, it copies and returns 10.
         int count = Math.min(length, this.buffer.length - this.position);
         System.arraycopy(this.buffer, this.position, bytes, offset, count);
         this.position += count;
         return count;
      }
   }

   @SuppressWarnings("unchecked")
   private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
      throw (E) thrown;
   }
}
