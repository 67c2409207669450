/**
 * Identifies a file by archive, group and file id, linked to a CacheBlock.
 */
final class IndexEntry2 {
	int archiveId;
	int groupId;
	int fileId;
	CacheBlock cacheNode;
}
