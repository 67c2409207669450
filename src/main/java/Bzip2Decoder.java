import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Decodes a container's bzip2 payload through commons-compress. The payload is stored right after
 * the container's 9-byte head and without the stream header "BZh" + level, which is rebuilt here.
 */
final class Bzip2Decoder {
    static final void decompress(byte[] output, int length, byte[] input, int inputLength, int level) {
        // Level 1 gives "BZh1", the stream header the payload lacks.
        InputStream header = new ByteArrayInputStream(("BZh" + level).getBytes(StandardCharsets.US_ASCII));
        // Starts after the 9-byte head; ByteArrayInputStream clamps the length to what the array
        // holds past offset 9.
        InputStream payload = new ByteArrayInputStream(input, 9, inputLength);
        try (InputStream in = new BZip2CompressorInputStream(new SequenceInputStream(header, payload))) {
            // Stops early at end of stream and leaves the rest of output untouched.
            in.readNBytes(output, 0, length);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
