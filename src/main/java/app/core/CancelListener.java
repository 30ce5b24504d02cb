package app.core;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnCancelListener {
   public final M0.g_2 callback;
   public final StateSnapshot snapshot;

   public CancelListener(StateSnapshot snapshot, M0.g_2 callback) {
      this.snapshot = snapshot;
      this.callback = callback;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // Cancelling replies with the snapshot's current position, as if that item were chosen.
      AppBridge.sendReplyOnce(this.callback, this.snapshot, (long)this.snapshot.position);
   }
}
