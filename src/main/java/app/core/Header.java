package app.core;

public final class Header {
    public long sequence;
    public long revision;
    public String label;
    public byte[] data;

    /**
     * Fields start at neutral defaults and are then read in stream order; reordering the reads
     * would misalign every later field.
     */
    public Header(MessageBuffer builder) {
        byte[] empty = new byte[0];
        this.sequence = 0L;
        this.revision = 0L;
        this.label = "";
        this.data = empty;
        this.sequence = builder.readLong();
        this.revision = builder.readLong();
        this.label = builder.readString();
        // This string is read and dropped only so that the bytes field is read from the right
        // place.
        builder.readString();
        this.data = builder.readBytes();
    }
}
