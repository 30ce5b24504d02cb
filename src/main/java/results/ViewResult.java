package results;

import app.core.MessageBuffer;

/**
 * A reply picked by kind; kind 2 is the empty reply.
 */
public final class ViewResult {
    public ViewResult(int kind) {
    }

    public void writeTo(MessageBuffer buffer) {
    }
}
