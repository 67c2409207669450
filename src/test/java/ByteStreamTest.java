/*
 * Round-trips fixed-width writes and reads, then checks the signed, smart and variable-length
 * decoders, CRC-32 and block deciphering.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class ByteStreamTest {
    static ByteStream of(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            data[i] = (byte) bytes[i];
        }
        return new ByteStream(data);
    }

    @Test
    void writesReadsAndDeciphers() {
        ByteStream stream = new ByteStream(100);
        stream.writeByte(0xAB);
        stream.writeShort(0x1234);
        stream.writeInt(0xDEADBEEF);
        stream.writeLong(0x0102030405060708L);
        stream.writeBytes(new byte[] {6, 9, 8, 7}, 1, 3);
        // The writes add up to 1 + 2 + 4 + 8 + 3 = 18 bytes.
        assertEquals(18, stream.position);
        stream.position = 0;
        assertEquals(0xAB, stream.readUnsignedByte());
        assertEquals(0x1234, stream.readUnsignedShort());
        assertEquals(0xDEADBEEF, stream.readInt());
        // The long comes back as two ints in written order, so it is stored big-endian.
        assertEquals(0x01020304, stream.readInt());
        assertEquals(0x05060708, stream.readInt());
        byte[] bytes = new byte[4];
        stream.readBytes(bytes, 1, 3);
        assertArrayEquals(new byte[] {0, 9, 8, 7}, bytes);

        assertEquals(-2, of(0xFF, 0xFE).readShort());
        assertEquals(5, of(0x05).readSmartSigned());
        ByteStream smart = of(0x80, 0x05);
        // A first byte with its top bit set selects a two-byte form, which here also gives 5 and
        // moves the position by two.
        assertEquals(5, smart.readSmartSigned());
        assertEquals(2, smart.position);
        // The first byte sets the continuation bit and both 7-bit groups are 1, so the value is 1
        // × 128 + 1 = 129.
        assertEquals(129, of(0x81, 0x01).readVarInt());

        byte[] digits = "123456789".getBytes(StandardCharsets.US_ASCII);
        // 0xCBF43926 is the standard CRC-32 check value for "123456789".
        assertEquals(0xCBF43926, ByteStream.crc32(digits, digits.length));

        ByteStream cipher = of(0x49, 0x7D, 0xF3, 0xD0, 0x72, 0x61, 0x2C, 0xB5, 1, 2, 3);
        cipher.position = 2;
        // Only the first full 8-byte block is deciphered; the trailing 3 bytes and the position
        // stay unchanged.
        cipher.decipher(new int[] {0x00010203, 0x04050607, 0x08090A0B, 0x0C0D0E0F}, 0, cipher.data.length);
        assertEquals(2, cipher.position);
        assertArrayEquals("ABCDEFGH\1\2\3".getBytes(StandardCharsets.US_ASCII), cipher.data);
    }
}
