/**
 * Copies size bytes from src at srcOffset to dest at destOffset, and handles a source and
 * destination that overlap in one array. The copy runs forward unless dest is the same array and
 * starts inside the source range. In that case it copies backward so that bytes are read before
 * they are overwritten. Both directions move eight bytes per pass and then finish the remainder
 * one byte at a time.
 */
final class ArrayUtil {
	static final void copyBytes(byte[] src, int srcOffset, byte[] dest, int destOffset, int size) {
		// Copying a region onto itself would change nothing, so the method returns at once.
		if (src == dest && srcOffset == destOffset)
			return;

		// With src 0, dest 2 and size 5 in one array, a forward copy would overwrite bytes 2 to 4
		// before reading them, so that case takes the backward branch.
		if (!(src == dest && (destOffset > srcOffset && destOffset < srcOffset + size))) {
			size += srcOffset;
			// size becomes the end index minus 7, so a pass runs only while at least eight bytes
			// remain: srcOffset 0 and size 10 give a limit of 3, one pass copies bytes 0 to 7, and
			// the tail loop copies bytes 8 and 9.
			for (size -= 7; srcOffset < size; ) {
				dest[destOffset++] = src[srcOffset++];
				dest[destOffset++] = src[srcOffset++];
				dest[destOffset++] = src[srcOffset++];
				dest[destOffset++] = src[srcOffset++];
				dest[destOffset++] = src[srcOffset++];
				dest[destOffset++] = src[srcOffset++];
				dest[destOffset++] = src[srcOffset++];
				dest[destOffset++] = src[srcOffset++];
			}

			for (size += 7; srcOffset < size; ) {
				dest[destOffset++] = src[srcOffset++];
			}

		} else {
			// overlapping regions with the destination ahead: copy backwards
			size--;
			// After the decrement, size is the offset of the last byte, so both indexes start at
			// the last element and srcStart equals srcOffset.
			int srcIndex = srcOffset + size, destIndex = destOffset + size, srcStart = srcIndex - size;

			for (int i = srcStart + 7; srcIndex >= i; ) {
				dest[destIndex--] = src[srcIndex--];
				dest[destIndex--] = src[srcIndex--];
				dest[destIndex--] = src[srcIndex--];
				dest[destIndex--] = src[srcIndex--];
				dest[destIndex--] = src[srcIndex--];
				dest[destIndex--] = src[srcIndex--];
				dest[destIndex--] = src[srcIndex--];
				dest[destIndex--] = src[srcIndex--];
			}

			for (int i = srcStart; srcIndex >= i; ) {
				dest[destIndex--] = src[srcIndex--];
			}
		}
	}
}
