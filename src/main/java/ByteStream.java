/**
 * Reads and writes big-endian values at a single cursor over a byte array, and also computes a
 * table-driven checksum and deciphers 8-byte blocks in place. Every call advances the shared
 * position, so calls must follow the layout of the data. No method checks bounds, so going past
 * the array throws ArrayIndexOutOfBoundsException.
 */
final class ByteStream extends LinkedNode {
	private static int[] crcTable = new int[256];
	private static long[] crcTable64;	

	static {
		int d = 0;

		// Fills crcTable for d from 0 to 255; when d reaches 256, the branch builds crcTable64 the
		// same way with a long constant and then leaves the loop.
		while (true) {
			int c;
			if (d >= 256) {
				crcTable64 = new long[256];

				for (d = 0; d < 256; ++d) {
					long crc = d;

					for (int bit = 0; bit < 8; ++bit) {
						if ((crc & 1L) == 1L) {
							crc = -3932672073523589310L ^ crc >>> 1;
						} else {
							crc >>>= 1;
						}
					}

					crcTable64[d] = crc;
				}

				break;
			}

			c = d;

			// Each entry is the byte value shifted right eight times, XORed with the constant
			// whenever the bit shifted out is set.
			for (int j = 0; j < 8; ++j) {
				if ((c & 1) == 1) {
					c = -306674912 ^ c >>> 1;
				} else {
					c >>>= 1;
				}
			}

			crcTable[d] = c;
			++d;
		}
	}

	byte[] data;
	int position;

	ByteStream(int size) {
		this.data = BufferPool.acquire(size);
		this.position = 0;
	}

	ByteStream(byte[] data) {
		this.data = data;
		this.position = 0;
	}

	final void writeByte(int value) {
		this.data[this.position++] = (byte) value;
	}

	final void writeShort(int value) {
		this.data[this.position++] = (byte) (value >> 8);
		this.data[this.position++] = (byte) value;
	}

	final void writeInt(int value) {
		this.data[this.position++] = (byte) (value >> 24);
		this.data[this.position++] = (byte) (value >> 16);
		this.data[this.position++] = (byte) (value >> 8);
		this.data[this.position++] = (byte) value;
	}

	final void writeLong(long value) {
		boolean flag = toggled;
		this.data[this.position++] = (byte) (value >> 56);
		this.data[this.position++] = (byte) (value >> 48);
		this.data[this.position++] = (byte) (value >> 40);
		this.data[this.position++] = (byte) (value >> 32);
		this.data[this.position++] = (byte) (value >> 24);
		this.data[this.position++] = (byte) (value >> 16);
		this.data[this.position++] = (byte) (value >> 8);
		this.data[this.position++] = (byte) value;

		if (LinkedNode.counter != 0) {
			toggled = !flag;
		}
	}

	final void writeBytes(byte[] data, int pos, int length) {
		boolean skipCheck = toggled;
		for (int i = pos; skipCheck || i < pos + length; ++i) {
			skipCheck = false;
			this.data[this.position++] = data[i];
		}
	}

	final int readUnsignedByte() {
		return this.data[this.position++] & 255;
	}

	final int readUnsignedShort() {
		this.position += 2;
		return ((this.data[this.position - 2] & 0xff) << 8) + (this.data[this.position - 1] & 0xff);
	}

	final int readShort() {
		this.position += 2;
		int value = ((this.data[this.position - 2] & 0xff) << 8) + (this.data[this.position - 1] & 0xff);

		// Maps the value to a signed one, so 0xFFFE becomes 65534 - 65536 = -2.
		if (value > 0x7fff) {
			value -= 0x10000;
		}

		return value;
	}

	final int readInt() {
		this.position += 4;
		return ((this.data[this.position - 4] & 0xff) << 24) + ((this.data[this.position - 3] & 0xff) << 16)
				+ ((this.data[this.position - 2] & 0xff) << 8) + (this.data[this.position - 1] & 0xff);
	}

	final void readBytes(byte[] data, int pos, int length) {
		boolean skipCheck = toggled;
		for (int i = pos; skipCheck || i < pos + length; ++i) {
			skipCheck = false;
			data[i] = this.data[this.position++];
		}
	}

	// When set, each loop in this class runs its body once before its first condition check.
	public static boolean toggled = false;
	
	private static final int crc32Range(byte[] b, int off, int end) {
		boolean skipCheck = toggled;
		int crc = -1;

		for (int i = off; skipCheck || i < end; ++i) {
			skipCheck = false;
			// The low byte of the register selects a table entry for each input byte; the register
			// starts as all ones and is inverted on return.
			crc = crc >>> 8 ^ crcTable[(b[i] ^ crc) & 255];
		}

		return crc ^ -1;
	}

	static final int crc32(byte[] b, int len) {
		return crc32Range(b, 0, len);
	}

	final int readSmartSigned() {
		// Peeks without advancing: a first byte below 128 is a value from 0 to 127, otherwise two
		// bytes are read and 32768 is subtracted, so 0x80 0x05 gives 5.
		return (this.data[this.position] & 255) < 128 ? this.readUnsignedByte() : this.readUnsignedShort() - 32768;
	}

	final int readVarInt() {
		boolean skipCheck = toggled;
		byte b;
		int value = 0;

		for (b = this.data[this.position++]; skipCheck || b < 0; b = this.data[this.position++]) {
			skipCheck = false;
			// Each byte with its high bit set adds its low seven bits and shifts left by seven,
			// and the final byte is ORed in, so 0x81 0x01 gives 129.
			value = (value | b & 127) << 7;
		}

		return value | b;
	}

	final void decipher(int[] key, int start, int end) {
		boolean flag = toggled;
		int posBeforeCrypt = this.position;
		this.position = start;
		// Only whole blocks are processed: 20 bytes give 2 blocks, and the last 4 bytes are left
		// unchanged.
		int numBlocks = (end - start) / 8;

		boolean skipBlockCheck = flag;
		for (int block = 0; skipBlockCheck || block < numBlocks; ++block) {
			skipBlockCheck = false;
			int y = this.readInt();
			int z = this.readInt();
			int sum = -957401312;
			int delta = -1640531527;

			int rounds = 32;
			boolean skipRoundCheck = flag;
			while (skipRoundCheck || rounds-- > 0) {
				skipRoundCheck = false;
				z -= (y << 4 ^ y >>> 5) + y ^ sum + key[sum >>> 11 & 3];
				sum -= delta;
				y -= (z << 4 ^ z >>> 5) + z ^ sum + key[sum & 3];
			}

			// Steps back over the two ints just read so the results overwrite them in place.
			this.position -= 8;
			this.writeInt(y);
			this.writeInt(z);
		}

		// Restores the cursor, so deciphering leaves the caller's position unchanged.
		this.position = posBeforeCrypt;
	}
}
