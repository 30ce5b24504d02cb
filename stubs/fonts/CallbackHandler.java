// Stand-in for androidx.core's font callback dispatcher: runs tasks on its handler's thread.
package fonts;

import android.os.Handler;

public final class CallbackHandler {
    public final Handler handler;

    public CallbackHandler(Handler handler) {
        this.handler = handler;
    }

    public void execute(Runnable task) {
        handler.post(task);
    }
}
