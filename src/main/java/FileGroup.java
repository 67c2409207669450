import java.util.HashMap;
import java.util.Map;

/**
 * A table built from a key list, from each key to its position in that list.
 */
final class FileGroup {
    private final Map<Integer, Integer> positions = new HashMap<>();

    FileGroup(int[] keys) {
        for (int i = 0; i < keys.length; ++i) {
            // A duplicate key keeps its later position, e.g. keys {4, 4} map 4 to 1.
            positions.put(keys[i], i);
        }
    }
}
