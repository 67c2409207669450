/**
 * Stores byte arrays either as themselves or inside a ByteCodec subclass, and turns either form
 * back into bytes. wrap tries the subclass for arrays longer than 136 bytes, loading it by class
 * name. If loading or fromBytes throws, a static flag stops all later attempts and plain arrays
 * are used. unwrap returns plain arrays directly or copied, asks a codec for toBytes, and rejects
 * any other type.
 */
abstract class ByteCodec {
    private static boolean disabled;
  
    abstract void fromBytes(byte[] bytes);
  
    static final Object wrap(byte[] bytes, boolean copy) {
        if (bytes == null) {
            return null;
        }
        
        if (bytes.length > 136 && !disabled) {
            try {
                // The codec implementation is loaded by class name; failure disables further attempts.
                ByteCodec codec = (ByteCodec) Class.forName("g").newInstance();
                codec.fromBytes(bytes);
                return codec;
            } catch (Throwable err) {
                // This class never clears the flag once it is set.
                disabled = true;
            }
        }
      
        if (copy) {
            return copyBytes(bytes);
        }
        return bytes;
    }
    
    abstract byte[] toBytes();
  
    static final byte[] unwrap(Object object, boolean copy) {
        if (object == null) {
            return null;
        }
      
        if (object instanceof byte[]) {
            byte[] bytes = (byte[])object;
            if (copy) {
                return copyBytes(bytes);
            }
          
            return bytes;
        } else if (object instanceof ByteCodec) {
            return ((ByteCodec)object).toBytes();
        } else {
            throw new IllegalArgumentException();
        }
    }
  
    private static final byte[] copyBytes(byte[] bytes) {
        int length = bytes.length;
        byte[] copy = new byte[length];
        ArrayUtil.copyBytes(bytes, 0, copy, 0, length);
        return copy;
    }
}
