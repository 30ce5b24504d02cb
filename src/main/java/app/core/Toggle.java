package app.core;

public final class Toggle {
    public boolean flag;

    /**
     * Writes only the single flag; nothing else here is serialized.
     */
    public final void writeTo(MessageBuilder builder) {
        builder.writeBoolean(this.flag);
    }
}
