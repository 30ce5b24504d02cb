package app.core;

import android.content.DialogInterface;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
   public final M0.g_2 callback;
   public final StateSnapshot snapshot;

   public ChoiceClickListener(StateSnapshot snapshot, M0.g_2 callback) {
      this.callback = callback;
      this.snapshot = snapshot;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Replies with the index of the clicked item.
      AppBridge.sendReplyOnce(this.callback, this.snapshot, (long)which);
   }
}
