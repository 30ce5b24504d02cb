/*
 * Stores the id of a clicked popup menu item in a LongRef shared with whoever created the
 * listener.
 */
package app.core;

import android.view.MenuItem;
import android.widget.PopupMenu;

import kotlin.jvm.internal.Ref;

public final class PopupItemListener implements PopupMenu.OnMenuItemClickListener {
    public final Ref.LongRef chosen;

    public PopupItemListener(Ref.LongRef chosen) {
        this.chosen = chosen;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        chosen.element = item.getItemId();
        // Returning true marks the click as handled.
        return true;
    }
}
