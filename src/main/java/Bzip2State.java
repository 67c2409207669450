/**
 * Holds the working state of one bzip2 decoding run: the input and bit-reader position, block
 * bytes and lengths, CRC and run counters, symbol maps, the selector list, and the per-table code
 * length, permutation, limit and base arrays. The constructor allocates the fixed-size arrays.
 * input and block are left for the code using the object to set, and tt is static, so every
 * instance shares it.
 */
final class Bzip2State {
    byte[] input;
    int bitBuffer;
    int bitCount;
    byte[] block;
    int origPtr;
    int blockLength;
    int crc;
    byte currentByte;
    int runCount;
    int blockSize;
    int state;
    int tPos;
    int nInUse;
    int nSelectors;
    int nMtf;
    int[] cftab;
    int count;
    int[] cftabNext;
    static int[] tt;
    int ptr;
    boolean[] inUse;
    boolean[] inUse16;
    byte[] seqToUnseq;
    byte[] selectorMtf;
    int[] unseqToSeq;
    byte[] tempBuffer;
    byte[] outBuffer;
    byte[][] codeLengths;
    int[][] perm;
    int[][] limit;
    int[][] base;
    int[] minLens;
    int selectorCount;
  
    Bzip2State() {
        cftab = new int[256];
        cftabNext = new int[257];
        inUse = new boolean[256];
        inUse16 = new boolean[16];
        seqToUnseq = new byte[256];
        selectorMtf = new byte[4096];
        unseqToSeq = new int[16];
        tempBuffer = new byte[18002];
        outBuffer = new byte[18002];
        codeLengths = new byte[6][258];
        perm = new int[6][258];
        limit = new int[6][258];
        base = new int[6][258];
        minLens = new int[6];
    }
}
