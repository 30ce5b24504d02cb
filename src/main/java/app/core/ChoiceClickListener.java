/*
 * Answers a tap on a dialog list item by sending the tapped position, widened to a long, through
 * AppBridge.sendDialogResult together with the shared flag and the request.
 */
package app.core;

import android.content.DialogInterface;

import kotlin.jvm.internal.Ref;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
   public final Ref.BooleanRef callback;
   public final DialogRequest request;

   public ChoiceClickListener(DialogRequest request, Ref.BooleanRef callback) {
      this.callback = callback;
      this.request = request;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      AppBridge.sendDialogResult(this.callback, this.request, (long)which);
   }
}
