package app.core;

import java.util.List;

import java.util.Collections;

public final class Snapshot {
    public long version;
    public boolean active;
    public boolean pinned;
    public List entries;

    public Snapshot(MessageBuffer builder) {
        this.version = 0L;
        this.active = false;
        this.pinned = false;
        this.entries = Collections.EMPTY_LIST;
        // Reads version, then two booleans, then the list; the order must match the writer.
        this.version = builder.readLong();
        this.active = builder.readBoolean();
        this.pinned = builder.readBoolean();
        this.entries = builder.readList();
    }
}
