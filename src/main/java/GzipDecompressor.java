/*
 * Checks the two header bytes at the stream position, skips a fixed 10-byte header and leaves out
 * 8 trailing bytes, then raw-inflates the rest into outputData. One Inflater is created lazily and
 * reset after both success and failure so it can be reused.
 */
import java.util.zip.Inflater;

final class GzipDecompressor {
	private Inflater inflater;

	public GzipDecompressor() {
		this(-1, 1_000_000, 1_000_000);
	}

	private GzipDecompressor(int level, int pool, int p2) {
	}

	final void inflateGzip(ByteStream stream, byte[] outputData) {
		if (stream.data[stream.position] == 31 && stream.data[stream.position + 1] == -117) {
			if (inflater == null) {
				inflater = new Inflater(true);
			}

			try {
				// The input runs to the end of the array rather than to a stored length, so the
				// stream must end exactly at the 8 trailing bytes.
				this.inflater.setInput(stream.data, stream.position + 10, stream.data.length - (stream.position + 10 + 8));
				this.inflater.inflate(outputData);
			} catch (Exception e) {
				inflater.reset();
				throw new RuntimeException("Invalid GZIP compressed data!");
			}

			this.inflater.reset();
		} else {
			throw new RuntimeException("Invalid GZIP header!");
		}
	}
}
