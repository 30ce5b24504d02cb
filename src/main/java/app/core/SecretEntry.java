/*
 * Reads name, key, then data from a MessageBuffer, and this order must match the writer's.
 */
package app.core;

public final class SecretEntry {
    public final String name;
    public final String key;
    public final byte[] data;

    public SecretEntry(MessageBuffer buffer) {
        this.name = buffer.readString();
        this.key = buffer.readString();
        this.data = buffer.readBytes();
    }
}
