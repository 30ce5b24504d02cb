package app.core;

import android.content.DialogInterface;

import kotlin.jvm.internal.Ref;

public final class CancelListener implements DialogInterface.OnCancelListener {
   public final Ref.BooleanRef callback;
   public final DialogRequest request;

   public CancelListener(DialogRequest request, Ref.BooleanRef callback) {
      this.request = request;
      this.callback = callback;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // Cancelling replies with the cancel index, as if that item were chosen.
      AppBridge.sendDialogResult(this.callback, this.request, this.request.cancelIndex);
   }
}
