package app.core;

public final class DialogChoiceHandler implements L0.p_2 {
   public final M0.g_2 callback;
   public final StateSnapshot snapshot;
   public final int which;

   public DialogChoiceHandler(int which, M0.g_2 callback, StateSnapshot snapshot) {
      this.which = which;
      this.callback = callback;
      this.snapshot = snapshot;
   }

   @Override
   public final Object a(Object dialog, Object button) {
      ((Integer)button).intValue();
      long choice = (long)this.which;
      AppBridge.sendReplyOnce(this.callback, this.snapshot, choice);
      return E0.g_2.c;
   }
}
