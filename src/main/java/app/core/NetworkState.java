/*
 * Writes online, then metered, as one byte each, so a reader takes two bytes.
 */
package app.core;

public final class NetworkState {
    public boolean online;
    public boolean metered;

    public final void writeTo(MessageBuffer buffer) {
        buffer.writeBoolean(this.online);
        buffer.writeBoolean(this.metered);
    }
}
