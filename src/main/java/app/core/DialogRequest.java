package app.core;

import java.util.List;

import java.util.Collections;

public final class DialogRequest
{
    public long id = 0;
    public String title = "";
    public String text = "";
    public String detail = "";
    public List items = Collections.EMPTY_LIST;
    public long defaultIndex = 0;
    public long cancelIndex = 0;
    
    /**
     * Fields must be read in the order written. The string after the id is read and
     * discarded only to keep the later fields aligned.
     */
    public DialogRequest(MessageBuffer buf)
    {
        id = buf.readLong();
        // skipped
        buf.readString();
        title = buf.readString();
        text = buf.readString();
        detail = buf.readString();
        items = buf.readList();
        defaultIndex = buf.readLong();
        cancelIndex = buf.readLong();
    }
}
