package app.core;

import java.util.List;

import java.util.Collections;

public final class StateSnapshot
{
    public long timestamp = 0;
    public String title = "";
    public String artist = "";
    public String album = "";
    public List items = Collections.EMPTY_LIST;
    public long duration = 0;
    public long position = 0;
    
    /**
     * Fields must be read in the order written. The string after the timestamp is read and
     * discarded only to keep the later fields aligned.
     */
    public StateSnapshot(MessageBuffer buf)
    {
        timestamp = buf.readLong();
        // skipped
        buf.readString();
        title = buf.readString();
        artist = buf.readString();
        album = buf.readString();
        items = buf.readList();
        duration = buf.readLong();
        position = buf.readLong();
    }
}
