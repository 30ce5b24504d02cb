/*
 * Builds the floating text-selection menu from owner.actions and sends the chosen action to the
 * native side. Each menu item id is the action's index in owner.actions, and onActionItemClicked
 * looks the id up in the same list. The list therefore has to keep its order while the menu is
 * shown.
 */
package app.core;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import encoding.ResponseEncoder;
import selection.ActionMenuHost;
import kotlin.collections.MapsKt;

public final class SelectionActionCallback extends ActionMode.Callback2 {
    public final ActionMenuHost owner;
    public final NativeEditView session;
    public final Rect contentRect;

    public SelectionActionCallback(ActionMenuHost owner, NativeEditView session, Rect contentRect) {
        this.owner = owner;
        this.session = session;
        this.contentRect = contentRect;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode m, Menu menu) {
        // Returning false tells the framework the menu was not changed on refresh.
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode m, Menu menu) {
        var titles = MapsKt.mapOf(
                new Pair<>("cut", android.R.string.cut),
                new Pair<>("copy", android.R.string.copy),
                new Pair<>("paste", android.R.string.paste),
                new Pair<>("selectAll", android.R.string.selectAll)
        );
        // Menu item ids are the action's position in the list.
        var index = 0;
        for (var action : owner.actions) {
            Integer label = titles.get(action);
            // An action without a system title gets no item but still uses up an index. With
            // actions copy, share and paste, copy gets id 0, paste gets id 2 and share is not
            // shown.
            if (label != null) {
                menu.add(0, index, index, label);
            }
            index += 1;
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode m) {
        // The session drops its action mode reference whenever the mode ends, whether from a click
        // or from dismissal.
        session.actionMode = null;
    }

    @Override
    public void onGetContentRect(ActionMode m, View v, Rect out) {
        // The floating toolbar is positioned against the fixed rect supplied at construction.
        out.set(contentRect);
    }

    @Override
    public boolean onActionItemClicked(ActionMode m, MenuItem item) {
        var itemType = CollectionsKt.getOrNull(owner.actions, item.getItemId());
        if (itemType != null) {
            NativeEditView.onNativeEvent(session, ResponseEncoder.encodeAction(session.nativeId, itemType));
        }
        // The mode is finished after any click, even one whose id matches no action.
        m.finish();
        return true;
    }
}
