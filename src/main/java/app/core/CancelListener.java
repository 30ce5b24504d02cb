package app.core;

import android.content.DialogInterface;

import kotlin.jvm.internal.Ref;

public final class CancelListener implements DialogInterface.OnCancelListener {
   public final Ref.BooleanRef callback;
   public final DialogRequest snapshot;

   public CancelListener(DialogRequest snapshot, Ref.BooleanRef callback) {
      this.snapshot = snapshot;
      this.callback = callback;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // Cancelling replies with the cancel index, as if that item were chosen.
      AppBridge.sendDialogResult(this.callback, this.snapshot, this.snapshot.cancelIndex);
   }
}
