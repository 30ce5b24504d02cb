package app.core;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The message codec shared with the core. Values are positional: a long or a double is 8 bytes
 * little-endian, a boolean one byte, bytes and strings (UTF-8) a long length and then the bytes,
 * and a list a long count and then that many strings.
 */
public final class MessageBuffer {
    public byte[] data;
    public int position;
    private final ByteArrayOutputStream out;

    public MessageBuffer() {
        this.data = new byte[0];
        this.out = new ByteArrayOutputStream();
    }

    public MessageBuffer(byte[] data) {
        this.data = data;
        this.out = null;
    }

    private ByteBuffer take(int size) {
        ByteBuffer buffer = ByteBuffer.wrap(data, position, size).order(ByteOrder.LITTLE_ENDIAN);
        position += size;
        return buffer;
    }

    public long readLong() {
        return take(Long.BYTES).getLong();
    }

    public double readDouble() {
        return take(Double.BYTES).getDouble();
    }

    public boolean readBoolean() {
        return take(1).get() != 0;
    }

    public byte[] readBytes() {
        int size = (int) readLong();
        byte[] bytes = new byte[size];
        take(size).get(bytes);
        return bytes;
    }

    /** A nested byte string, such as a record list inside a reply. */
    public byte[] getBytes() {
        return readBytes();
    }

    /** A value whose layout the reader does not need: it is skipped as one byte string. */
    public Object readValue() {
        return readBytes();
    }

    public String readString() {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }

    public List<String> readList() {
        int count = (int) readLong();
        ArrayList<String> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) list.add(readString());
        return list;
    }

    public void writeLong(long value) {
        out.write(ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array(), 0, Long.BYTES);
    }

    public void writeDouble(double value) {
        out.write(ByteBuffer.allocate(Double.BYTES).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array(), 0, Double.BYTES);
    }

    public void writeBoolean(boolean value) {
        out.write(value ? 1 : 0);
    }

    public void writeBytes(byte[] bytes) {
        writeLong(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    public void writeString(String value) {
        writeBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    public void writeList(List<?> list) {
        writeLong(list.size());
        for (Object item : list) writeString((String) item);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
