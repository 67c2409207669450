import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: Example INDEX GROUP FILE [K1 K2 K3 K4] decodes the index container INDEX, stores the
 * group container FILE as group GROUP's data and prints each of that group's files as text,
 * reading them with the XTEA key K1..K4 where one is given.
 */
final class Example {
    public static void main(String[] args) throws IOException {
        // The empty body makes an anonymous subclass, with both flags false.
        ArchiveGroup archive = new ArchiveGroup(false, false) {
        };
        archive.decode(Files.readAllBytes(Paths.get(args[0])));
        System.out.println("groups: " + archive.groupCount);
        int group = Integer.parseInt(args[1]);
        // Group data is indexed by group id, so GROUP must be an id from the index.
        archive.groupData[group] = Files.readAllBytes(Paths.get(args[2]));
        int[] xtea = null;
        // A key needs all four of args 3 to 6; with fewer, files are read with a null key.
        if (args.length >= 7) {
            xtea = new int[4];
            for (int i = 0; i < 4; ++i) {
                xtea[i] = Integer.parseInt(args[3 + i]);
            }
        }
        for (int file = 0; file < archive.getFileCount(group); ++file) {
            byte[] bytes = archive.getFileData(group, file, xtea);
            // A file with no data prints as "null".
            System.out.println(file + ": " + (bytes == null ? null : new String(bytes, StandardCharsets.UTF_8)));
        }
    }
}
