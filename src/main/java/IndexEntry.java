/**
 * Holds a cache index, block slots, and head and tail blocks.
 */
final class IndexEntry {
	CacheIndex index;
	CacheBlock[] slots;
	CacheBlock head;
	CacheBlock tail;
}
