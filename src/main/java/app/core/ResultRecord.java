package app.core;

public final class ResultRecord {
    public long id = 0L;
    public long pageWindowId = 0L;
    public String label = "";
    public boolean enabled = false;

    /**
     * Fields must be read in the writer's order: id, pageWindowId, label, enabled.
     */
    public ResultRecord(MessageBuffer r) {
        this.id = r.readLong();
        this.pageWindowId = r.readLong();
        this.label = r.readString();
        this.enabled = r.readBoolean();
    }
}
