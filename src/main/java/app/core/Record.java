package app.core;

public final class Record {
    public long offset;
    public String name;
    public String type;
    public String value;
    public String unit;
    public String hint;
    public boolean flagged;

    /**
     * Each field gets a neutral default before the reads, which follow a fixed order: one long,
     * five strings, then the boolean.
     */
    public Record(MessageBuffer builder) {
        this.offset = 0L;
        this.name = "";
        this.type = "";
        this.value = "";
        this.unit = "";
        this.hint = "";
        this.flagged = false;
        this.offset = builder.readLong();
        this.name = builder.readString();
        this.type = builder.readString();
        this.value = builder.readString();
        this.unit = builder.readString();
        this.hint = builder.readString();
        this.flagged = builder.readBoolean();
    }
}
