/*
 * Keeps an owner, a registry created with it, and a restored flag. attach must run while the
 * owner's lifecycle is still INITIALIZED. It adds a Recreator and an observer wrapping the
 * registry to that lifecycle, marks the registry attached and sets restored. save writes owner,
 * flag and registry to a MessageBuffer, in that order.
 */
package app.core;

import androidx.savedstate.Recreator;

public final class StateRestorer {
   public boolean restored;
   public Object owner;
   public Object registry;

   public StateRestorer(W.e owner) {
      this.owner = owner;
      this.registry = new W.d_2();
   }

   public void save(MessageBuffer buffer) {
      buffer.writeBytes((byte[]) this.owner);
      buffer.writeBoolean(this.restored);
      buffer.writeString((String) this.registry);
   }

   public void attach() {
      androidx.lifecycle.r_2 owner = (androidx.lifecycle.r_2)this.owner;
      Recreator recreator = new Recreator((W.e)owner);
      androidx.lifecycle.t_2 lifecycle = owner.d();
      androidx.lifecycle.m_2 state = lifecycle.c;
      // A later attach fails either because the lifecycle has moved past INITIALIZED or because
      // registry.a is already true.
      if (state == androidx.lifecycle.m_2.INITIALIZED) {
         // The Recreator is added before the attached check, so an attach rejected below still
         // leaves it on the lifecycle.
         lifecycle.a(recreator);
         W.d_2 registry = (W.d_2)this.registry;
         if (registry.a) {
            throw new IllegalStateException("SavedStateRegistry was already attached.");
         } else {
            androidx.activity.c_2 observer = new androidx.activity.c_2(2, registry);
            lifecycle.a(observer);
            registry.a = true;
            this.restored = true;
         }
      } else {
         throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
      }
   }

   public StateRestorer() {
   }
}
