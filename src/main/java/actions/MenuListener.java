package actions;

import android.os.Looper;
import android.view.MenuItem;
import android.widget.Toolbar;

import app.core.MessageBuffer;
import app.core.ResultHeader;
import messaging.MessageSender;

/**
 * Reports a click on a toolbar menu item to the core: message 11 with the window id and the item
 * id, which is the item's index.
 */
public final class MenuListener implements Toolbar.OnMenuItemClickListener {
    public final ResultHeader request;

    public MenuListener(ResultHeader request) {
        this.request = request;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        MessageBuffer message = MessageSender.newMessage(11L, request.id);
        message.writeLong(item.getItemId());
        MessageSender.send(Looper.myLooper(), message.toByteArray());
        return true;
    }
}
