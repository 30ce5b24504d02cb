package app.core;

public final class Metrics {
    public double ratio;
    public boolean enabled;
    public boolean visible;

    /**
     * Writes the double, then enabled, then visible; readers must keep this order.
     */
    public final void writeTo(MessageBuilder builder) {
        builder.writeDouble(this.ratio);
        builder.writeBoolean(this.enabled);
        builder.writeBoolean(this.visible);
    }
}
