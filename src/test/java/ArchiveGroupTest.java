/*
 * Each test decodes index.dat through sample, then loads group containers into groupData by group
 * id before reading files from them. Cases cover the index contents, an unknown protocol, plain,
 * bzip2, gzip and keyed groups, a corrupt group and missing data.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

class ArchiveGroupTest {
    static byte[] read(String name) throws IOException {
        return Files.readAllBytes(Paths.get("example", name));
    }

    /**
     * The empty braces create an anonymous subclass, and each test picks the two discard flags it
     * needs.
     */
    static ArchiveGroup sample(boolean discardGroupData, boolean discardFileData) throws IOException {
        ArchiveGroup archive = new ArchiveGroup(discardGroupData, discardFileData) {
        };
        archive.decode(read("index.dat"));
        return archive;
    }

    static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.US_ASCII);
    }

    @Test
    void decodesTheIndex() throws IOException {
        ArchiveGroup archive = sample(false, false);
        // Group ids are sparse, so groupData and getFileCount take the id, not a position, and an
        // id missing from the index, such as 5, reports no files.
        assertEquals(5, archive.groupCount);
        assertArrayEquals(new int[] {0, 3, 7, 9, 12}, archive.groupIds);
        assertEquals(1, archive.getFileCount(0));
        assertEquals(3, archive.getFileCount(3));
        assertEquals(5, archive.getFileCount(7));
        assertEquals(0, archive.getFileCount(5));
    }

    @Test
    void rejectsAnUnknownProtocol() {
        ArchiveGroup archive = new ArchiveGroup(false, false) {
        };
        // The message must end with ": 7", the value of the last input byte.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> archive.decode(new byte[] {0, 0, 0, 0, 1, 7}));
        assertTrue(ex.getMessage().endsWith(": 7"), ex.getMessage());
    }

    @Test
    void readsRawBzip2AndGzipGroups() throws IOException {
        ArchiveGroup archive = sample(false, false);
        for (int group : new int[] {0, 3, 7}) {
            archive.groupData[group] = read(group + ".dat");
        }
        assertEquals("file 0/0, the only one", text(archive.getFile(0, 0)));
        assertEquals("file 3/0", text(archive.getFile(3, 0)));
        String long31 = text(archive.getFile(3, 1));
        assertEquals(223, long31.length());
        assertTrue(long31.startsWith("file 3/1, long: 0123") && long31.endsWith("cdefend of file 3/1"), long31);
        assertEquals("file 3/2", text(archive.getFile(3, 2)));
        assertEquals("file 7/1", text(archive.getFile(7, 1)));
        // Group 7 counts five file slots, but slot 2 holds no file and reads as null.
        assertNull(archive.getFile(7, 2));
        assertEquals("file 7/4", text(archive.getFile(7, 4)));
    }

    @Test
    void readsAnEncryptedGroupWithItsKey() throws IOException {
        int[] key = {1, 2, 3, 4};
        ArchiveGroup archive = sample(false, true);
        archive.groupData[9] = read("9.dat");
        // File data is discarded here, so the second pass checks that a file can be read again
        // after its first read.
        for (int pass = 0; pass < 2; ++pass) {
            assertEquals("secret 9/0", text(archive.getFileData(9, 0, key)));
            assertEquals("secret 9/1", text(archive.getFileData(9, 1, key)));
        }
        archive.groupData[7] = read("7.dat");
        assertEquals("file 7/4", text(archive.getFileData(7, 4, new int[4])));
    }

    @Test
    void aCorruptGroupThrowsWithContextAndKeepsItsData() throws IOException {
        ArchiveGroup archive = sample(true, false);
        byte[] data = read("7.dat");
        // Zeroing byte 9 breaks the gzip header, as the expected cause message shows.
        data[9] = 0;
        archive.groupData[7] = data;
        WrappedException ex = assertThrows(WrappedException.class, () -> archive.getFile(7, 1));
        assertTrue(ex.getMessage().startsWith("T3 - false,7,"), ex.getMessage());
        assertEquals("Invalid GZIP header!", ex.getCause().getMessage());
        // The failed read keeps the same array even with group data set to be discarded, so
        // restoring 31, the first gzip magic byte, lets the same read succeed.
        assertSame(data, archive.groupData[7]);
        data[9] = 31;
        assertEquals("file 7/1", text(archive.getFile(7, 1)));
    }

    @Test
    void missingGroupDataOrFileGivesNull() throws IOException {
        ArchiveGroup archive = sample(false, false);
        archive.groupData[3] = read("3.dat");
        // Group 12 is indexed but has no data loaded, and group 3 has only files 0 to 2.
        assertNull(archive.getFile(12, 0));
        assertNull(archive.getFile(3, 3));
    }
}
