package app.core;

public final class Toggle {
    public boolean flag;

    /**
     * Writes only the single flag; nothing else here is serialized.
     */
    public final void writeTo(MessageBuffer builder) {
        builder.writeBoolean(this.flag);
    }
}
