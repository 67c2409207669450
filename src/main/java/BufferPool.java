/**
 * Hands out byte arrays and takes one from a fixed-capacity stack only when the request is exactly
 * 100, 5000 or 30000 bytes and that stack is not empty; any other request allocates a new array.
 */
final class BufferPool {
	private static byte[][] smallPool = new byte[1000][];
	private static int smallCount;
	private static byte[][] mediumPool = new byte[250][];
	private static int mediumCount;
	private static byte[][] largePool = new byte[50][];
	private static int largeCount;

	static final synchronized byte[] acquire(int size) {
		byte[] buffer;
		if (size == 100 && smallCount > 0) {
			buffer = smallPool[--smallCount];
			// Clears the popped slot so the stack keeps no reference to a buffer already handed
			// out.
			smallPool[smallCount] = null;
			return buffer;
		} else if (size == 5000 && mediumCount > 0) {
			buffer = mediumPool[--mediumCount];
			mediumPool[mediumCount] = null;
			return buffer;
		} else if (size == 30000 && largeCount > 0) {
			buffer = largePool[--largeCount];
			largePool[largeCount] = null;
			return buffer;
		} else {
			return new byte[size];
		}
	}
}
