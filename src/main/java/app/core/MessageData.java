package app.core;

/**
 * Plain holder. Its endMs is sent when a popup is dismissed.
 */
public final class MessageData {
    public long startMs;
    public long endMs;
    public double latitude;
    public double longitude;
    public byte[] payload;

    /**
     * A context menu request: window id, request id, the point in dp, and the item records.
     */
    public MessageData(MessageBuffer buffer) {
        this.startMs = buffer.readLong();
        this.endMs = buffer.readLong();
        this.latitude = buffer.readDouble();
        this.longitude = buffer.readDouble();
        this.payload = buffer.readBytes();
    }
}
