package app.core;

import util.EmptyListHolder;

public final class Envelope {
    public long timestamp;
    public String title;
    public String body;
    public Object extra;

    public Envelope(MessageBuilder builder) {
        this.timestamp = 0L;
        this.title = "";
        this.body = "";
        this.extra = EmptyListHolder.INSTANCE;
        this.timestamp = builder.readLong();
        this.title = builder.readString();
        this.body = builder.readString();
        this.extra = builder.readList();
        // Two trailing values are read and discarded so reading ends after the whole record.
        builder.readValue();
        builder.readValue();
    }

    public Envelope() {
    }
}
