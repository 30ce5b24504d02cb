package app.core;

public final class Payload {
    public byte[] data;

    /**
     * data starts empty and is then replaced by the bytes read from the stream.
     */
    public Payload(MessageBuffer builder) {
        byte[] empty = new byte[0];
        this.data = empty;
        this.data = builder.readBytes();
    }

    public Payload() {
    }

    public final void writeTo(MessageBuffer buffer) {
        buffer.writeBytes(this.data);
    }
}
