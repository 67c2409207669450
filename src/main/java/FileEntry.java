/**
 * Links an archive, group and file id to a cache block.
 */
final class FileEntry {
	int archiveId;
	int groupId;
	int fileId;
	CacheBlock cacheNode;
}
