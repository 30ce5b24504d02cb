/*
 * Decodes a text style from a MessageBuffer, reading family, size, weight and italic in that fixed
 * order, which the writer must match.
 */
package app.core;

public final class TextStyleSpec {
    public double size;
    public long weight;
    public String family;
    public boolean italic;

    public TextStyleSpec(MessageBuffer buffer) {
        this.family = buffer.readString();
        this.size = buffer.readDouble();
        this.weight = buffer.readLong();
        this.italic = buffer.readBoolean();
    }
}
