package app.core;

import android.os.Looper;

import dev.mygo.Native;

public final class StateSupplier implements L0.a_2 {
   public final int kind;

   public StateSupplier(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object a() {
      switch(this.kind) {
      case 0:
         AppBridge bridge = AppBridge.INSTANCE;
         NetworkState state = AppBridge.getNetworkState();
         boolean connected = state.connected;
         boolean metered = state.metered;
         MessageBuffer buffer = new MessageBuffer();
         // Message layout: a leading 16, then connected and metered, in this order.
         buffer.writeLong(16L);
         buffer.writeBoolean(connected);
         buffer.writeBoolean(metered);
         byte[] bytes = buffer.toByteArray();
         T.d_2.c(Looper.myLooper(), bytes);
         return E0.g_2.c;
      default:
         // Every kind other than 0 returns Native.b().
         return Native.b();
      }
   }
}
