/*
 * A payload of bytes with a flags value and a source number, built directly or read from a stream
 * laid out as one source byte, one flags byte, a four-byte size and then that many bytes. Both
 * single bytes are read signed, so values above 127 arrive negative. A size of zero or less leaves
 * data null, which toString shows as "[EMPTY]".
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class DataChunk {
    protected int source = -2;
    protected final byte[] data;
    protected int flags;

    public DataChunk(int flags) {
        this(new byte[] { 0 }, flags);
    }

    public DataChunk(byte[] data, int flags) {
        this(data, flags, -2);
    }

    public DataChunk(byte[] data, int flags, int source) {
        this.data = data;
        this.source = source;
        this.flags = flags;
    }

    protected DataChunk(DataInputStream stream) throws IOException {
        this.source = stream.readByte();
        this.flags = stream.readByte();

        int size;

        if ((size = stream.readInt()) > 0) {
            this.data = new byte[size];
            stream.readFully(this.data);
        } else {
            this.data = null;
        }
    }

    public final String toString() {
        String text = (this.data != null) ? (new String(this.data)) : "[EMPTY]";
        return text + " \n(from " + this.source + ")";
    }

    public final int getFlags() {
        return this.flags;
    }

    public final byte[] getData() {
        return this.data;
    }

    public final int getSource() {
        return this.source;
    }
}
