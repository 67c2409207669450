import java.nio.ByteBuffer;

/**
 * The codec that ByteCodec.wrap loads by the name "g": it keeps the bytes outside the Java heap,
 * in a direct buffer.
 */
final class g extends ByteCodec {
    private ByteBuffer buffer;

    final void fromBytes(byte[] bytes) {
        // Sized to the input exactly, so capacity is the stored length.
        buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
    }

    final byte[] toBytes() {
        byte[] bytes = new byte[buffer.capacity()];
        // The absolute get reads from index 0 whatever position put left behind.
        buffer.get(0, bytes);
        return bytes;
    }
}
