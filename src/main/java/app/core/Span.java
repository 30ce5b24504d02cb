package app.core;

public final class Span {
    public long start;
    public long end;

    /**
     * Both branches read start and then end the same way, so type does not change the decoded
     * layout.
     */
    public Span(MessageBuffer builder, int type) {
        switch (type) {
            case 2:
                this.start = 0L;
                this.end = 0L;
                this.start = builder.readLong();
                this.end = builder.readLong();
                return;
            default:
                this.start = 0L;
                this.end = 0L;
                this.start = builder.readLong();
                this.end = builder.readLong();
                return;
        }
    }

    public Span() {
    }
}
