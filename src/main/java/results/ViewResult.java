package results;

import app.core.MessageBuffer;

/**
 * A reply picked by kind; kind 2 is the empty reply.
 */
public final class ViewResult {
    public final int kind;

    public ViewResult(int kind) {
        this.kind = kind;
    }

    public void writeTo(MessageBuffer buffer) {
    }
}
