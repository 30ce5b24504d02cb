package app.core;

/**
 * Plain holder. Its requestId is sent when a popup is dismissed.
 */
public final class ContextMenuRequest {
    public long windowId;
    public long requestId;
    public double x;
    public double y;
    public byte[] items;

    /**
     * A context menu request: window id, request id, the point in dp, and the item records.
     */
    public ContextMenuRequest(MessageBuffer buffer) {
        this.windowId = buffer.readLong();
        this.requestId = buffer.readLong();
        this.x = buffer.readDouble();
        this.y = buffer.readDouble();
        this.items = buffer.readBytes();
    }
}
