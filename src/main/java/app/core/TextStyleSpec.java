package app.core;

/**
 * Mutable holder for one text style; fields match obtainPaint's inputs.
 */
public final class TextStyleSpec {
    public double size;
    public long weight;
    public String family;
    public boolean italic;
}
