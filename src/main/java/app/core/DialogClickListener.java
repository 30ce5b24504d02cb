/*
 * Adapts a DialogChoiceHandler to Android's dialog click listener by forwarding the dialog and the
 * clicked position to it.
 */
package app.core;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
   public final int kind;
   public final DialogChoiceHandler handler;

   public DialogClickListener(DialogChoiceHandler handler, int kind) {
      this.kind = kind;
      this.handler = handler;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Every kind calls the handler the same way, including unknown ones, so kind never changes
      // the outcome.
      switch(this.kind) {
      case 1:
         this.handler.invoke(dialog, which);
         break;
      case 2:
         this.handler.invoke(dialog, which);
         break;
      default:
         this.handler.invoke(dialog, which);
      }

   }
}
