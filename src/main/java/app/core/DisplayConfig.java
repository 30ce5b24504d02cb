/*
 * Writes the display settings to a MessageBuffer in declaration order, which any reader must
 * follow.
 */
package app.core;

public final class DisplayConfig {
    public boolean darkMode;
    /** RGBA. */
    public long accentColor;
    public boolean reduceMotion;
    public boolean highContrast;
    public double fontScale;

    public final void writeTo(MessageBuffer buffer) {
        buffer.writeBoolean(this.darkMode);
        // The RGBA colour goes out as a full 8-byte little-endian long.
        buffer.writeLong(this.accentColor);
        buffer.writeBoolean(this.reduceMotion);
        buffer.writeBoolean(this.highContrast);
        buffer.writeDouble(this.fontScale);
    }
}
