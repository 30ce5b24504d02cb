/*
 * A no-argument function whose kind picks the work. Kind 0 encodes the current network state as a
 * message and sends it on the calling thread's looper. Any other kind returns Native.b().
 */
package app.core;

import android.os.Looper;

import dev.mygo.Native;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import messaging.MessageSender;

public final class StateSupplier implements Function0<Object> {
   public final int kind;

   public StateSupplier(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke() {
      switch(this.kind) {
      case 0:
         NetworkState state = AppBridge.getNetworkState();
         boolean connected = state.online;
         boolean metered = state.metered;
         MessageBuffer buffer = new MessageBuffer();
         // The message is a long tag of 16 followed by the online flag and then the metered flag.
         // The receiver must read them in that order.
         buffer.writeLong(16L);
         buffer.writeBoolean(connected);
         buffer.writeBoolean(metered);
         byte[] bytes = buffer.toByteArray();
         MessageSender.send(Looper.myLooper(), bytes);
         return Unit.INSTANCE;
      default:
         return Native.b();
      }
   }
}
