/*
 * Checks ArrayUtil.copyBytes against a reference copy for separate arrays and for overlapping
 * ranges within one array, copied both forward and backward.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ArrayUtilTest {
    static byte[] counting(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; ++i) {
            // The values 1..length are distinct and nonzero, so any shifted or missed byte changes
            // the result.
            bytes[i] = (byte) (i + 1);
        }
        return bytes;
    }

    /** What an element-by-element copy from a snapshot of the source gives. */
    static byte[] plainCopy(byte[] src, int srcOffset, byte[] dest, int destOffset, int size) {
        // Callers pass a fresh source array, so the expected result is what a copy from an
        // untouched source gives, even where the tested call overlaps.
        byte[] expected = dest.clone();
        for (int i = 0; i < size; ++i) {
            expected[destOffset + i] = src[srcOffset + i];
        }
        return expected;
    }

    @Test
    void copiesLikeAPlainCopy() {
        byte[] dest = new byte[14];
        ArrayUtil.copyBytes(counting(12), 1, dest, 3, 10);
        assertArrayEquals(plainCopy(counting(12), 1, new byte[14], 3, 10), dest);

        byte[] ahead = counting(20);
        ArrayUtil.copyBytes(ahead, 2, ahead, 5, 13);
        assertArrayEquals(plainCopy(counting(20), 2, counting(20), 5, 13), ahead);

        byte[] behind = counting(20);
        ArrayUtil.copyBytes(behind, 5, behind, 2, 13);
        assertArrayEquals(plainCopy(counting(20), 5, counting(20), 2, 13), behind);
    }
}
