/**
 * A list node carrying a byte range, a hash and its own previous and next block links.
 */
final class CacheBlock extends LinkedNode {
    CacheBlock prevBlock;
    CacheBlock nextBlock;
    long hash;
    byte[] data;
    int offset;
    int length;
}
