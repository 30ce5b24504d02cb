/*
 * Decodes one settings record from a MessageBuffer. It reads the fields in a fixed order that must
 * match the writer's, including two booleans that are read and discarded.
 */
package app.core;

import java.util.Collections;

import java.util.List;

public final class SettingsRecord {
    public long startTime = 0L;
    public boolean hasStart = false;
    public long endTime = 0L;
    public boolean hasEnd = false;
    public List<String> keyframes;
    public List<String> constraints;
    public List<String> ids;
    public String titleText = "";
    public String subtitleText = "";
    public boolean visible = false;
    public boolean clickable = false;
    public boolean focusable = false;
    public long priority = 0L;
    public String tagText = "";
    public String descriptionText = "";

    public SettingsRecord(MessageBuffer r) {
        // All three lists start as the shared immutable empty list and are then replaced by
        // readList results.
        List<String> empty = Collections.EMPTY_LIST;
        this.keyframes = empty;
        this.constraints = empty;
        this.ids = empty;
        this.startTime = r.readLong();
        this.hasStart = r.readBoolean();
        // Read and discarded so that endTime lines up with the next long in the stream.
        r.readBoolean();
        this.endTime = r.readLong();
        this.hasEnd = r.readBoolean();
        this.keyframes = r.readList();
        this.constraints = r.readList();
        this.ids = r.readList();
        this.titleText = r.readString();
        this.subtitleText = r.readString();
        this.visible = r.readBoolean();
        this.clickable = r.readBoolean();
        // A second discarded boolean sits between clickable and focusable.
        r.readBoolean();
        this.focusable = r.readBoolean();
        this.priority = r.readLong();
        this.tagText = r.readString();
        this.descriptionText = r.readString();
    }
}
