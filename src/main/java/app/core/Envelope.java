package app.core;

import java.util.Collections;

public final class Envelope {
    public long timestamp;
    public String title;
    public String body;
    public Object extra;

    public Envelope(MessageBuffer builder) {
        this.timestamp = 0L;
        this.title = "";
        this.body = "";
        this.extra = Collections.EMPTY_LIST;
        this.timestamp = builder.readLong();
        this.title = builder.readString();
        this.body = builder.readString();
        this.extra = builder.readList();
        // Two trailing values are read and discarded so reading ends after the whole record.
        builder.readValue();
        builder.readValue();
    }

    /**
     * The plug-in call kind: id, plug-in name, method, and the JSON arguments as a string.
     */
    public Envelope(MessageBuffer builder, int kind) {
        this.timestamp = builder.readLong();
        this.title = builder.readString();
        this.body = builder.readString();
        this.extra = builder.readString();
    }

    public Envelope() {
    }
}
