// Stand-in for androidx.core's task that reports a failed font fetch to the callback.
package fonts;

import androidx.core.provider.FontsContractCompat.FontRequestCallback;

public final class FailureTask implements Runnable {
    public final FontRequestCallback callback;
    public final int status;

    public FailureTask(FontRequestCallback callback, int status, int kind) {
        this.callback = callback;
        this.status = status;
    }

    @Override
    public void run() {
        callback.onTypefaceRequestFailed(status);
    }
}
