/*
 * Immutable: the constructor copies each of its eleven arguments into the final field of the same
 * name, so a node never changes once built.
 */
package app.core;

/**
 * One node of the core's accessibility tree; sizes are in density units.
 */
public final class AccessibilityNode {
    public final long id;
    public final long type;
    public final String label;
    public final String value;
    public final String tooltip;
    public final double left;
    public final double top;
    public final double width;
    public final double height;
    /**
     * Flags and actions are kept as raw 64-bit longs, and nothing in this class reads their bits.
     */
    public final long flags;
    public final long actions;

    public AccessibilityNode(long id, long type, String label, String value, String tooltip, double left, double top, double width, double height, long flags, long actions) {
        this.id = id;
        this.type = type;
        this.label = label;
        this.value = value;
        this.tooltip = tooltip;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.flags = flags;
        this.actions = actions;
    }
}
