package app.core;

public final class BatteryState {
    public double level;
    public boolean charging;
    public boolean powerSave;

    /**
     * Writes the double, then charging, then powerSave; readers must keep this order.
     */
    public final void writeTo(MessageBuffer builder) {
        builder.writeDouble(this.level);
        builder.writeBoolean(this.charging);
        builder.writeBoolean(this.powerSave);
    }
}
