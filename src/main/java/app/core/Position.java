package app.core;

public final class Position {
    public final long position;

    /**
     * Both branches read one long, so type does not affect decoding.
     */
    public Position(MessageBuffer builder, int type) {
        switch (type) {
            case 1:
                this.position = builder.readLong();
                return;
            default:
                this.position = builder.readLong();
                return;
        }
    }
}
