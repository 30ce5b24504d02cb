/*
 * Writes six font metric doubles to a MessageBuffer in declaration order, 48 bytes in all.
 */
package app.core;

public final class TextMetrics {
    public double ascent;
    public double descent;
    public double xHeight;
    public double underlinePosition;
    public double underlineThickness;
    public double strikeoutPosition;

    public final void writeTo(MessageBuffer buffer) {
        // Each value takes 8 bytes little-endian, so a reader must take them back in this same
        // order.
        buffer.writeDouble(this.ascent);
        buffer.writeDouble(this.descent);
        buffer.writeDouble(this.xHeight);
        buffer.writeDouble(this.underlinePosition);
        buffer.writeDouble(this.underlineThickness);
        buffer.writeDouble(this.strikeoutPosition);
    }
}
