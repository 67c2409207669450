/**
 * Holds an id, a first cache block and the array of index entries.
 */
final class CacheIndex {
    int id;
    CacheBlock head;
    IndexEntry[] entries;
}
