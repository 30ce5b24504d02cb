/*
 * A two-argument Kotlin function that sends the index fixed at construction as the dialog's result
 * and then returns Unit.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

public final class DialogChoiceHandler implements Function2<Object, Object, Object> {
   public final Ref.BooleanRef callback;
   public final DialogRequest request;
   public final int which;

   public DialogChoiceHandler(int which, Ref.BooleanRef callback, DialogRequest request) {
      this.which = which;
      this.callback = callback;
      this.request = request;
   }

   @Override
   public final Object invoke(Object dialog, Object button) {
      ((Integer)button).intValue();
      // The button argument is only unboxed. The reported choice always comes from which, so each
      // button needs its own handler.
      long choice = (long)this.which;
      AppBridge.sendDialogResult(this.callback, this.request, choice);
      return Unit.INSTANCE;
   }
}
