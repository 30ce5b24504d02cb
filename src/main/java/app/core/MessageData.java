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
}
