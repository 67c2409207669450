/**
 * Parses an archive index that lists groups, their checksums, versions and the ids of the files
 * each group holds, then unpacks group payloads into per-file byte buffers on demand. decode must
 * run before anything else, since every lookup array is created there and indexed by group id and
 * file id rather than by list position. getFileData checks the ids and calls loadGroup when the
 * file's slot is empty. loadGroup turns the stored group bytes in groupData, optionally deciphered
 * with a key, into one buffer per file through decompressContainer. The two discard flags decide
 * whether stored group bytes and handed-out file buffers are dropped after use.
 */
abstract class ArchiveGroup {
    /**
     * Shared by every instance and used only from decompressContainer.
     */
    private static GzipDecompressor decompressor = new GzipDecompressor();
    /**
     * When set, getFileData clears a file's slot after returning it, and loadGroup stores file
     * bytes without passing them through ByteCodec.wrap.
     */
    private boolean discardFileData;
    /**
     * Number of groups listed in the index; group ids may have gaps, so this can be smaller than
     * the id-indexed arrays.
     */
    int groupCount;
    /**
     * Group ids in index order, rebuilt from the delta-coded list; every later per-group table is
     * read in this same order.
     */
    int[] groupIds;
    /**
     * Per-group key read from the index when the key flag byte is nonzero, and -1 for ids the
     * index does not list.
     */
    private int[] groupKeys;
    private int[] groupChecksums;
    private int[] groupVersions;
    private int[] groupFileCounts;
    /**
     * Per group, the file id at each list position, or null when the ids are exactly 0 to count
     * minus 1.
     */
    private int[][] groupFileIds;
    /**
     * Per group, the key of each file indexed by file id, and -1 where no file with that id is
     * listed.
     */
    private int[][] fileKeys;
    private FileGroup[] fileKeyGroups;
    /**
     * Stored group container bytes, as a byte array or a ByteCodec; loadGroup returns false while
     * a group's entry is null.
     */
    Object[] groupData;
    /**
     * Highest file id plus one per group; zero marks a group that is absent or lists no files.
     */
    private int[] groupFileCapacities;
    /**
     * Unpacked file contents per group, indexed by file id; a null slot means not loaded yet or
     * already discarded.
     */
    private Object[][] fileData;
    /**
     * CRC of the raw index bytes, reported when a group fails to decompress.
     */
    private int indexChecksum;
    boolean discardGroupData;
    /**
     * When set, hasGroup and hasFile throw IllegalArgumentException instead of returning false.
     */
    private static boolean strictChecks;
    /**
     * Upper bound on the sizes read in decompressContainer; zero disables the bound.
     */
    private static int maxContainerSize;

    ArchiveGroup(boolean discardGroupData, boolean discardFileData) {
        this.discardGroupData = discardGroupData;
        this.discardFileData = discardFileData;
    }

    /**
     * Reads the index tables in order: header, group id deltas, optional group keys, checksums,
     * versions, file counts, file id deltas and optional file keys. Each table has one entry per
     * listed group, so every read after the first table depends on groupIds.
     */
    final void decode(byte[] data) {
        boolean flag = ByteStream.toggled;
        // The checksum covers the still-compressed input, not the decoded index.
        this.indexChecksum = ByteStream.crc32(data, data.length);
        ByteStream stream = new ByteStream(decompressContainer(data));
        int protocol = stream.readUnsignedByte();
        if (protocol != 5 && protocol != 6) {
            throw new RuntimeException("Incorrect JS5 protocol number: " + protocol);
        }
        // Protocol 6 adds a four-byte field that is read and dropped.
        if (protocol >= 6) {
            stream.readInt();
        }
        // Nonzero means the index carries a group key table before the checksums and a file key
        // table at the end.
        int fileKeysFlags = stream.readUnsignedByte();
        this.groupCount = stream.readUnsignedShort();
        // Each id is stored as the difference from the previous one: deltas 0, 2, 3 give ids 0, 2,
        // 5, so maxGroupId ends at 5 and the arrays below get six slots.
        int groupId = 0;
        int maxGroupId = -1;
        this.groupIds = new int[this.groupCount];
        int index = 0;
        // When the flag is set, each loop body runs once before its bound is checked.
        int skipCheck = flag ? 1 : 0;
        if (flag) {
            LinkedNode.counter++;
        }
        while (skipCheck != 0 || index < this.groupCount) {
            this.groupIds[index] = groupId += stream.readUnsignedShort();
            if (this.groupIds[index] > maxGroupId) {
                maxGroupId = this.groupIds[index];
            }
            ++index;
            skipCheck = 0;
        }
        // Arrays are indexed by group id, so unlisted ids in the gaps keep zero or null entries.
        int sz = maxGroupId + 1;
        this.groupChecksums = new int[sz];
        this.groupVersions = new int[sz];
        this.groupFileCounts = new int[sz];
        this.groupFileIds = new int[sz][];
        this.groupData = new Object[sz];
        this.groupFileCapacities = new int[sz];
        this.fileData = new Object[sz][];

        if (fileKeysFlags != 0) {
            this.groupKeys = new int[sz];
            index = 0;
            skipCheck = flag ? 1 : 0;
            while (skipCheck != 0 || index < sz) {
                // Pre-filled so ids skipped by the delta list read as -1.
                this.groupKeys[index] = -1;
                ++index;
                skipCheck = 0;
            }

            index = 0;
            skipCheck = flag ? 1 : 0;
            while (skipCheck != 0 || index < this.groupCount) {
                this.groupKeys[this.groupIds[index]] = stream.readInt();
                ++index;
                skipCheck = 0;
            }

            // The constructed table is not kept.
            new FileGroup(this.groupKeys);
        }

        index = 0;
        skipCheck = flag ? 1 : 0;
        while (skipCheck != 0 || index < this.groupCount) {
            // This table and the next ones are read in list order but stored by group id.
            this.groupChecksums[this.groupIds[index]] = stream.readInt();
            ++index;
            skipCheck = 0;
        }

        index = 0;
        skipCheck = flag ? 1 : 0;
        while (skipCheck != 0 || index < this.groupCount) {
            this.groupVersions[this.groupIds[index]] = stream.readInt();
            ++index;
            skipCheck = 0;
        }

        index = 0;
        skipCheck = flag ? 1 : 0;
        while (skipCheck != 0 || index < this.groupCount) {
            this.groupFileCounts[this.groupIds[index]] = stream.readUnsignedShort();
            ++index;
            skipCheck = 0;
        }

        index = 0;
        skipCheck = flag ? 1 : 0;
        while (skipCheck != 0 || index < this.groupCount) {
            int group = this.groupIds[index];
            int groupFileCount = this.groupFileCounts[group];
            int fileId = 0;
            int maxFileId = -1;
            // File ids are delta-coded per group, in the same way as group ids.
            this.groupFileIds[group] = new int[groupFileCount];
            int fileIndex = 0;
            int skipInnerCheck = flag ? 1 : 0;
            while (skipInnerCheck != 0 || fileIndex < groupFileCount) {
                fileId += stream.readUnsignedShort();
                this.groupFileIds[group][fileIndex] = fileId;
                if (fileId > maxFileId) {
                    maxFileId = fileId;
                }
                ++fileIndex;
                skipInnerCheck = 0;
            }

            // Capacity is the highest file id plus one. Ids 0, 1, 2 give 3, which equals the
            // count, so the list is dropped and positions double as ids. Ids 0, 4 give 5, so the
            // list is kept. A group with no files gets capacity 0.
            this.groupFileCapacities[group] = maxFileId + 1;
            if (this.groupFileCapacities[group] == groupFileCount) {
                this.groupFileIds[group] = null;
            }
            ++index;
            skipCheck = 0;
        }

        if (fileKeysFlags != 0) {
            this.fileKeys = new int[sz][];
            this.fileKeyGroups = new FileGroup[sz];
            index = 0;
            skipCheck = flag ? 1 : 0;
            while (skipCheck != 0 || index < this.groupCount) {
                int group = this.groupIds[index];
                int groupFileCount = this.groupFileCounts[group];
                // Sized by capacity and filled with -1, so the slots of missing file ids stay
                // marked.
                this.fileKeys[group] = new int[this.groupFileCapacities[group]];
                int slot = 0;
                int skipInnerCheck = flag ? 1 : 0;
                while (skipInnerCheck != 0 || slot < this.groupFileCapacities[group]) {
                    this.fileKeys[group][slot] = -1;
                    ++slot;
                    skipInnerCheck = 0;
                }
                int fileIndex = 0;
                skipInnerCheck = flag ? 1 : 0;
                while (skipInnerCheck != 0 || fileIndex < groupFileCount) {
                    // Keys are listed in file order and stored at the file's id.
                    int fileId = this.groupFileIds[group] != null ? this.groupFileIds[group][fileIndex] : fileIndex;
                    if (flag) {
                        fileId = fileIndex;
                    }
                    this.fileKeys[group][fileId] = stream.readInt();
                    ++fileIndex;
                    skipInnerCheck = 0;
                }
                // One FileGroup per group is built from that group's finished key array.
                this.fileKeyGroups[group] = new FileGroup(this.fileKeys[group]);
                ++index;
                skipCheck = 0;
            }
        }
    }

    /**
     * Reports whether a group id is in range and has a nonzero capacity; decode must have run
     * first, since the capacity array is read directly.
     */
    private final boolean hasGroup(int group) {
        if (group >= 0 && group < this.groupFileCapacities.length && this.groupFileCapacities[group] != 0) {
            return true;
        }
        if (strictChecks) {
            throw new IllegalArgumentException(Integer.toString(group));
        }
        return false;
    }

    /**
     * Checks the file id only against the group's capacity, so an id that falls in a gap of the
     * group's file list still passes.
     */
    private final boolean hasFile(int group, int file) {
        if (group >= 0 && file >= 0 && group < this.groupFileCapacities.length && file < this.groupFileCapacities[group]) {
            return true;
        }
        if (strictChecks) {
            throw new IllegalArgumentException(group + "," + file);
        }
        return false;
    }

    /**
     * Reads a file without a key.
     */
    final byte[] getFile(int group, int file) {
        return getFileData(group, file, null);
    }

    /**
     * Returns a file's bytes, unpacking its group first if the slot is empty. Returns null when
     * the ids are out of range or the group cannot be loaded.
     */
    final byte[] getFileData(int group, int file, int[] xtea) {
        if (!hasFile(group, file)) {
            return null;
        }
        // A failed load gets one retry after prefetch; a second failure returns null.
        if ((this.fileData[group] == null || this.fileData[group][file] == null) && !loadGroup(group, xtea)) {
            prefetch(group);
            if (!loadGroup(group, xtea)) {
                return null;
            }
        }

        // No copy is requested, so a stored byte array is handed out as is.
        byte[] ret = ByteCodec.unwrap(this.fileData[group][file], false);
        // With discardFileData, the slot is cleared so the next read unpacks the group again; the
        // group's whole array is also dropped when its capacity is 1.
        if (this.discardFileData) {
            this.fileData[group][file] = null;
            if (this.groupFileCapacities[group] == 1) {
                this.fileData[group] = null;
            }
        }
        return ret;
    }

    private final void prefetch(int group) {
        // No-op; called before a failed group load is retried.
    }

    /**
     * Returns the capacity (highest file id plus one), not the number of listed files, and 0 for
     * an unknown group.
     */
    final int getFileCount(int group) {
        if (!hasGroup(group)) {
            return 0;
        }
        return this.groupFileCapacities[group];
    }

    /**
     * Fills fileData for one group from its stored bytes. Returns false when the group is unknown
     * or has no stored data, and returns true at once when every listed file is already present.
     */
    private final boolean loadGroup(int group, int[] xtea) {
        boolean flag = ByteStream.toggled;
        if (!hasGroup(group)) {
            return false;
        }
        if (this.groupData[group] == null) {
            return false;
        }
        int fileCount = this.groupFileCounts[group];
        int[] fileIds = this.groupFileIds[group];
        // The file array is created on the first load and reused by later loads.
        if (this.fileData[group] == null) {
            this.fileData[group] = new Object[this.groupFileCapacities[group]];
        }
        Object[] sourceFileData = this.fileData[group];

        // Stops at the first missing listed file, since any gap means the whole group must be
        // unpacked.
        boolean hasAllFiles = true;
        int index = 0;
        int skipCheck = flag ? 1 : 0;
        while (skipCheck != 0 || index < fileCount) {
            int fileId;
            if (fileIds == null) {
                fileId = index;
                if (flag) {
                    fileId = fileIds[index];
                }
            } else {
                fileId = fileIds[index];
            }
            if (sourceFileData[fileId] == null) {
                hasAllFiles = false;
                if (!flag) {
                    break;
                }
            }
            ++index;
            skipCheck = 0;
        }

        if (hasAllFiles) {
            return true;
        }
        byte[] storedData;
        // Keyed groups are deciphered from byte 5 on, after the compression byte and size int,
        // which decompressContainer reads unenciphered. For a stored byte array, unwrap returns a
        // copy here, so the array in groupData is not the one deciphered.
        if (xtea != null && (xtea[0] != 0 || xtea[1] != 0 || xtea[2] != 0 || xtea[3] != 0)) {
            storedData = ByteCodec.unwrap(this.groupData[group], true);

            ByteStream ctStream = new ByteStream(storedData);
            ctStream.decipher(xtea, 5, ctStream.data.length);
            if (flag) {
                storedData = ByteCodec.unwrap(this.groupData[group], false);
            }
        } else {
            storedData = ByteCodec.unwrap(this.groupData[group], false);
        }

        byte[] decoded;
        try {
            // A failure is rethrown with these details: whether a key was given, the group id, the
            // stored length, the CRCs of the stored bytes with and without their last two bytes,
            // the expected group checksum and the index CRC.
            decoded = decompressContainer(storedData);
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "T3 - " + (xtea != null) + "," + group + "," +
                    storedData.length + "," +
                    ByteStream.crc32(storedData, storedData.length) + "," +
                    ByteStream.crc32(storedData, storedData.length - 2) + "," + this.groupChecksums[group] + "," + this.indexChecksum);
        }

        // Once the stored bytes are dropped, a later load of this group returns false unless
        // groupData is set again.
        if (this.discardGroupData) {
            this.groupData[group] = null;
        }
        // In the multi-file layout, file bytes come first, interleaved chunk by chunk. They are
        // followed by a table of numDeltas times fileCount size ints and then one byte holding
        // numDeltas. With length 100, 2 files and 1 chunk, deltasOffset is 100 - 1 - 8 = 91.
        if (fileCount > 1) {
            if (decoded.length < 1) {
                throw new RuntimeException();
            }
            int numDeltas = decoded[decoded.length - 1] & 0xff;
            int deltasOffset = decoded.length - 1 - fileCount * numDeltas * 4;
            if (deltasOffset < 0) {
                throw new RuntimeException();
            }
            ByteStream dataStream = new ByteStream(decoded);

            int[] sizes = new int[fileCount];
            dataStream.position = deltasOffset;

            // The first pass totals each file's size. Within a chunk the ints are running deltas,
            // so ints 10 and 5 mean sizes 10 and 15. The long total must not pass deltasOffset,
            // where the file bytes end.
            long totalSize = 0L;
            int chunk = 0;
            skipCheck = flag ? 1 : 0;
            while (skipCheck != 0 || chunk < numDeltas) {
                int value = 0;

                int fileIndex = 0;
                int skipInnerCheck = flag ? 1 : 0;
                while (skipInnerCheck != 0 || fileIndex < fileCount) {
                    value += dataStream.readInt();
                    totalSize += value;
                    if (value < 0 || totalSize > deltasOffset) {
                        throw new RuntimeException();
                    }
                    sizes[fileIndex] += value;
                    ++fileIndex;
                    skipInnerCheck = 0;
                }

                ++chunk;
                skipCheck = 0;
            }

            byte[][] fileBuffers = new byte[fileCount][];
            int fileIndex = 0;
            skipCheck = flag ? 1 : 0;
            while (skipCheck != 0 || fileIndex < fileCount) {
                fileBuffers[fileIndex] = new byte[sizes[fileIndex]];
                // Each size is reset so it can serve as that buffer's write position in the second
                // pass.
                sizes[fileIndex] = 0;
                ++fileIndex;
                skipCheck = 0;
            }

            // The table is read a second time, now to copy the bytes.
            dataStream.position = deltasOffset;

            int bufferOffset = 0;
            chunk = 0;
            skipCheck = flag ? 1 : 0;
            while (skipCheck != 0 || chunk < numDeltas) {
                int chunkSize = 0;

                int bufferIndex = 0;
                int skipInnerCheck = flag ? 1 : 0;
                while (skipInnerCheck != 0 || bufferIndex < fileCount) {
                    chunkSize += dataStream.readInt();
                    // A chunk may not run past the file bytes or past the space left in its
                    // buffer.
                    if (chunkSize < 0 || chunkSize > deltasOffset - bufferOffset
                            || chunkSize > fileBuffers[bufferIndex].length - sizes[bufferIndex]) {
                        throw new RuntimeException();
                    }
                    // Within each chunk the pieces lie one file after another, so bufferOffset
                    // only moves forward.
                    ArrayUtil.copyBytes(decoded, bufferOffset, fileBuffers[bufferIndex], sizes[bufferIndex], chunkSize);
                    sizes[bufferIndex] += chunkSize;
                    bufferOffset += chunkSize;
                    ++bufferIndex;
                    skipInnerCheck = 0;
                }

                ++chunk;
                skipCheck = 0;
            }
            fileIndex = 0;
            skipCheck = flag ? 1 : 0;
            while (skipCheck != 0 || fileIndex < fileCount) {
                int target;
                if (fileIds == null) {
                    target = fileIndex;
                    if (flag) {
                        target = fileIds[fileIndex];
                    }
                } else {
                    // Buffers are stored at their file id slot, going through groupFileIds when
                    // the ids have gaps.
                    target = fileIds[fileIndex];
                }
                // Kept buffers go through ByteCodec.wrap without copying; with discardFileData
                // they are stored as bare arrays.
                if (!this.discardFileData) {
                    sourceFileData[target] = ByteCodec.wrap(fileBuffers[fileIndex], false);
                    if (flag) {
                        sourceFileData[target] = fileBuffers[fileIndex];
                    }
                } else {
                    sourceFileData[target] = fileBuffers[fileIndex];
                }
                ++fileIndex;
                skipCheck = 0;
            }
            if (!flag) {
                return true;
            }
        }
        // With a single file, the whole decoded payload is that file, stored at its first listed
        // id.
        int target;
        if (fileIds == null) {
            target = 0;
            if (flag) {
                target = fileIds[0];
            }
        } else {
            target = fileIds[0];
        }
        if (!this.discardFileData) {
            sourceFileData[target] = ByteCodec.wrap(decoded, false);
            if (!flag) {
                return true;
            }
        }
        sourceFileData[target] = decoded;
        return true;
    }

    /**
     * Container layout: compression byte, size int, an uncompressed-length int when compressed,
     * then the payload. Type 0 is raw, 1 is bzip2, and any other type goes to the gzip
     * decompressor.
     */
    private static final byte[] decompressContainer(byte[] data) {
        ByteStream stream = new ByteStream(data);
        int compression = stream.readUnsignedByte();
        // Negative sizes are rejected, and so are sizes over maxContainerSize when that bound is
        // nonzero; both cases throw a RuntimeException with no message.
        int compressedSize = stream.readInt();
        if (compressedSize >= 0 && (maxContainerSize == 0 || compressedSize <= maxContainerSize)) {
            if (compression == 0) {
                // Type 0 has no length field: the payload is the next compressedSize bytes.
                byte[] content = new byte[compressedSize];
                stream.readBytes(content, 0, compressedSize);
                return content;
            }
            // Compressed types carry the uncompressed length, which sizes the output buffer and is
            // bounded like the compressed size.
            int len = stream.readInt();
            if (len >= 0 && (maxContainerSize == 0 || len <= maxContainerSize)) {
                byte[] decompressed = new byte[len];

                if (compression == 1) {
                    // The bzip2 decoder receives the whole container array and the compressed size
                    // rather than the stream.
                    Bzip2Decoder.decompress(decompressed, len, data, compressedSize, 9);
                    if (!ByteStream.toggled) {
                        return decompressed;
                    }
                }

                // The gzip path reads from the stream's current position, just past the nine
                // header bytes.
                decompressor.inflateGzip(stream, decompressed);
                return decompressed;
            }
            throw new RuntimeException();
        } else {
            throw new RuntimeException();
        }
    }
}
