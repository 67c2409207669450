import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class ByteCodecTest {
    @Test
    void keepsLongArraysAsCodecs() throws IOException {
        // A 137-byte array is wrapped as a ByteCodec and unwraps to equal bytes, while a 136-byte
        // array comes back as the same array, so the cutoff lies between them.
        byte[] longBytes = ArrayUtilTest.counting(137);
        Object wrapped = ByteCodec.wrap(longBytes, false);
        assertTrue(wrapped instanceof ByteCodec);
        assertArrayEquals(longBytes, ByteCodec.unwrap(wrapped, false));
        byte[] shortBytes = new byte[136];
        assertSame(shortBytes, ByteCodec.wrap(shortBytes, false));

        ArchiveGroup archive = ArchiveGroupTest.sample(false, false);
        archive.groupData[3] = ArchiveGroupTest.read("3.dat");
        // A 223-byte file is read twice and must give equal bytes both times.
        byte[] first = archive.getFile(3, 1);
        assertEquals(223, first.length);
        assertArrayEquals(first, archive.getFile(3, 1));
    }
}
