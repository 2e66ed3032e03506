/*
 * Computes the MD5 digest of a string's bytes. updateString feeds the bytes through updateState,
 * which keeps partial 64-byte blocks in the shared MD5State and runs transform on each full block.
 * hexDigest calls finish, which adds padding and the bit length to a copy of the state, so more
 * input can still follow. finish caches its result in digest until the next update clears it.
 */
package unnamed;

public final class MD5
{
    /**
     * Running hash: the chaining words, the bit count and the input tail not yet transformed.
     */
    public MD5State state;
    /**
     * Padded state cached by finish; it is null whenever input has changed since the last digest.
     */
    public MD5State digest;

    private synchronized void reset()
    {
        // Starts a fresh state; clearing digest makes the next finish recompute.
        state = new MD5State(this);
        digest = null;
    }

    public MD5()
    {
	reset();
    }

    public MD5(Object bytes)
    {
	this();
	// Hashes the bytes of the argument's toString, so a digest can be read without a separate
	// update.
	updateString(bytes.toString());
    }

    /**
     * Rotation counts passed as s to the step helpers: the first digit is the round, the second
     * the position within each group of four steps.
     */
    private static final int S11 = 7;
    private static final int S12 = 12;
    private static final int S13 = 17;
    private static final int S14 = 22;
    private static final int S21 = 5;
    private static final int S22 = 9;
    private static final int S23 = 14;
    private static final int S24 = 20;
    private static final int S31 = 4;
    private static final int S32 = 11;
    private static final int S33 = 16;
    private static final int S34 = 23;
    private static final int S41 = 6;
    private static final int S42 = 10;
    private static final int S43 = 15;
    private static final int S44 = 21;

    /**
     * finish uses only the first padLen bytes, between 1 and 64, so one 64-byte table covers every
     * case.
     */
    public static byte[] PADDING = {(byte)0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Rotates the 32 bits left by n. The unsigned shift stops sign bits from filling in, e.g.
     * 0x80000001 rotated by 1 gives 0x00000003.
     */
    private static int rotateLeft(int x, int n)
    {
        int r = x << n;
        return (r | (x >>> (32 - n)));
    }

    /**
     * Adds as unsigned values in longs and keeps the low 32 bits, so 0xffffffff plus 1 gives 0,
     * the same as plain int addition.
     */
    private static int addUnsigned(int x, int y)
    {
        long xL = (long)x & 0xffffffffL;
        long yL = (long)y & 0xffffffffL;
        long rL = xL + yL;

        return((int) (rL & 0xffffffffL));
    }


    private int add3(int a, int b, int c)
    {
	return(addUnsigned(addUnsigned(a, b), c));
    }

    private int add4(int a, int b, int c, int d)
    {
	return(addUnsigned(add3(a, b, c), d));
    }


    /**
     * Each result bit comes from y where x is set and from z where it is clear.
     */
    private int F(int x, int y, int z)
    {
        return ((x & y) | ((~x) & z));
    }

    /**
     * a becomes b plus (a + F(b,c,d) + word + constant) rotated left by s; the caller stores the
     * result in the register it passed as a.
     */
    private int stepF(int a, int b, int c, int d,
		      int x, int s, int ac)
    {
        a = add4(a, F(b, c, d), x, ac);
        a = rotateLeft(a, s);
        a = addUnsigned(a, b);
        return(a);
    }


    /**
     * Each result bit comes from x where z is set and from y where it is clear.
     */
    private int G(int x, int y, int z)
    {
        return ((x & z) | (y & (~z)));
    }

    private int stepG(int a, int b, int c, int d,
		      int x, int s, int ac)
    {
        a = add4(a, G(b, c, d), x, ac);
        a = rotateLeft(a, s);
        a = addUnsigned(a, b);
        return(a);
    }



    /**
     * Bitwise parity of the three words.
     */
    private int H(int x, int y, int z)
    {
        return(x ^ y ^ z);
    }

    private int stepH(int a, int b, int c, int d,
		      int x, int s, int ac)
    {
        a = add4(a, H(b, c, d), x, ac);
        a = rotateLeft(a, s);
        a = addUnsigned(a, b);
        return(a);
    }


    private int I(int x, int y, int z)
    {
        return(y ^ (x | (~z)));
    }


    private int stepI(int a, int b, int c, int d,
		      int x, int s, int ac)
    {
        a = add4(a, I(b, c, d), x, ac);
        a = rotateLeft(a, s);
        a = addUnsigned(a, b);
        return(a);
    }


    /**
     * Packs bytes from offset into little-endian words, e.g. 01 02 03 04 becomes 0x04030201.
     * length must be a multiple of 4 and at most 64 to fit the 16 words.
     */
    private static int[] bytesToWords(byte[] buffer, int length, int offset)
    {
	final int[] words = new int[16];
	int            i, wordsCount;

	i = 0;
	wordsCount = 0;

	while (i < length)
	{
	    words[wordsCount] = (buffer[i++ + offset] & 0xff) | ((buffer[i++ + offset] & 0xff)<<8) | ((buffer[i++ + offset] & 0xff)<<16) | ((buffer[i++ + offset] & 0xff)<<24) ;
	    wordsCount++;
	}

	return words;
    }


    /**
     * Mixes one 64-byte block into the chaining words: four rounds of 16 steps. The updated
     * register cycles a, d, c, b, and each round reads the message words in its own order.
     */
    private void transform(MD5State state, byte[] buffer, int offset)
    {
	int a = state.state[0],
	    b = state.state[1],
	    c = state.state[2],
	    d = state.state[3];
	int[] x = bytesToWords (buffer, 64, offset);
	a = stepF(a, b, c, d, x[ 0], S11, 0xd76aa478); /* 1 */
	d = stepF(d, a, b, c, x[ 1], S12, 0xe8c7b756); /* 2 */
	c = stepF(c, d, a, b, x[ 2], S13, 0x242070db); /* 3 */
	b = stepF(b, c, d, a, x[ 3], S14, 0xc1bdceee); /* 4 */
	a = stepF(a, b, c, d, x[ 4], S11, 0xf57c0faf); /* 5 */
	d = stepF(d, a, b, c, x[ 5], S12, 0x4787c62a); /* 6 */
	c = stepF(c, d, a, b, x[ 6], S13, 0xa8304613); /* 7 */
	b = stepF(b, c, d, a, x[ 7], S14, 0xfd469501); /* 8 */
	a = stepF(a, b, c, d, x[ 8], S11, 0x698098d8); /* 9 */
	d = stepF(d, a, b, c, x[ 9], S12, 0x8b44f7af); /* 10 */
	c = stepF(c, d, a, b, x[10], S13, 0xffff5bb1); /* 11 */
	b = stepF(b, c, d, a, x[11], S14, 0x895cd7be); /* 12 */
	a = stepF(a, b, c, d, x[12], S11, 0x6b901122); /* 13 */
	d = stepF(d, a, b, c, x[13], S12, 0xfd987193); /* 14 */
	c = stepF(c, d, a, b, x[14], S13, 0xa679438e); /* 15 */
	b = stepF(b, c, d, a, x[15], S14, 0x49b40821); /* 16 */

	/* Round 2 */
	a = stepG(a, b, c, d, x[ 1], S21, 0xf61e2562); /* 17 */
	d = stepG(d, a, b, c, x[ 6], S22, 0xc040b340); /* 18 */
	c = stepG(c, d, a, b, x[11], S23, 0x265e5a51); /* 19 */
	b = stepG(b, c, d, a, x[ 0], S24, 0xe9b6c7aa); /* 20 */
	a = stepG(a, b, c, d, x[ 5], S21, 0xd62f105d); /* 21 */
	d = stepG(d, a, b, c, x[10], S22,  0x2441453); /* 22 */
	c = stepG(c, d, a, b, x[15], S23, 0xd8a1e681); /* 23 */
	b = stepG(b, c, d, a, x[ 4], S24, 0xe7d3fbc8); /* 24 */
	a = stepG(a, b, c, d, x[ 9], S21, 0x21e1cde6); /* 25 */
	d = stepG(d, a, b, c, x[14], S22, 0xc33707d6); /* 26 */
	c = stepG(c, d, a, b, x[ 3], S23, 0xf4d50d87); /* 27 */
	b = stepG(b, c, d, a, x[ 8], S24, 0x455a14ed); /* 28 */
	a = stepG(a, b, c, d, x[13], S21, 0xa9e3e905); /* 29 */
	d = stepG(d, a, b, c, x[ 2], S22, 0xfcefa3f8); /* 30 */
	c = stepG(c, d, a, b, x[ 7], S23, 0x676f02d9); /* 31 */
	b = stepG(b, c, d, a, x[12], S24, 0x8d2a4c8a); /* 32 */

	/* Round 3 */
	a = stepH(a, b, c, d, x[ 5], S31, 0xfffa3942); /* 33 */
	d = stepH(d, a, b, c, x[ 8], S32, 0x8771f681); /* 34 */
	c = stepH(c, d, a, b, x[11], S33, 0x6d9d6122); /* 35 */
	b = stepH(b, c, d, a, x[14], S34, 0xfde5380c); /* 36 */
	a = stepH(a, b, c, d, x[ 1], S31, 0xa4beea44); /* 37 */
	d = stepH(d, a, b, c, x[ 4], S32, 0x4bdecfa9); /* 38 */
	c = stepH(c, d, a, b, x[ 7], S33, 0xf6bb4b60); /* 39 */
	b = stepH(b, c, d, a, x[10], S34, 0xbebfbc70); /* 40 */
	a = stepH(a, b, c, d, x[13], S31, 0x289b7ec6); /* 41 */
	d = stepH(d, a, b, c, x[ 0], S32, 0xeaa127fa); /* 42 */
	c = stepH(c, d, a, b, x[ 3], S33, 0xd4ef3085); /* 43 */
	b = stepH(b, c, d, a, x[ 6], S34,  0x4881d05); /* 44 */
	a = stepH(a, b, c, d, x[ 9], S31, 0xd9d4d039); /* 45 */
	d = stepH(d, a, b, c, x[12], S32, 0xe6db99e5); /* 46 */
	c = stepH(c, d, a, b, x[15], S33, 0x1fa27cf8); /* 47 */
	b = stepH(b, c, d, a, x[ 2], S34, 0xc4ac5665); /* 48 */

	/* Round 4 */
	a = stepI(a, b, c, d, x[ 0], S41, 0xf4292244); /* 49 */
	d = stepI(d, a, b, c, x[ 7], S42, 0x432aff97); /* 50 */
	c = stepI(c, d, a, b, x[14], S43, 0xab9423a7); /* 51 */
	b = stepI(b, c, d, a, x[ 5], S44, 0xfc93a039); /* 52 */
	a = stepI(a, b, c, d, x[12], S41, 0x655b59c3); /* 53 */
	d = stepI(d, a, b, c, x[ 3], S42, 0x8f0ccc92); /* 54 */
	c = stepI(c, d, a, b, x[10], S43, 0xffeff47d); /* 55 */
	b = stepI(b, c, d, a, x[ 1], S44, 0x85845dd1); /* 56 */
	a = stepI(a, b, c, d, x[ 8], S41, 0x6fa87e4f); /* 57 */
	d = stepI(d, a, b, c, x[15], S42, 0xfe2ce6e0); /* 58 */
	c = stepI(c, d, a, b, x[ 6], S43, 0xa3014314); /* 59 */
	b = stepI(b, c, d, a, x[13], S44, 0x4e0811a1); /* 60 */
	a = stepI(a, b, c, d, x[ 4], S41, 0xf7537e82); /* 61 */
	d = stepI(d, a, b, c, x[11], S42, 0xbd3af235); /* 62 */
	c = stepI(c, d, a, b, x[ 2], S43, 0x2ad7d2bb); /* 63 */
	b = stepI(b, c, d, a, x[ 9], S44, 0xeb86d391); /* 64 */

        // Adding rather than assigning chains this block onto all earlier ones; int overflow
        // wraps, as the hash needs.
        state.state[0] += a;
        state.state[1] += b;
        state.state[2] += c;
        state.state[3] += d;
    }

    /**
     * Appends bytes to the running hash: they first fill the 64-byte buffer from index, each full
     * block is transformed, and the remainder waits in the buffer.
     */
    private void updateState(MD5State state, byte[] buffer, int offset, int length)
    {
        int        index;
	int        x;
	int        i;

        // New input invalidates any cached digest.
        digest = null;

        if(length - offset > buffer.length)
            length = buffer.length - offset;

        // Bytes already buffered, taken from the bit count: after 100 bytes the count is 800 bits,
        // giving index 36.
        index = (state.count[0] >>> 3) & 0x3f;

        // If the new low word compares below the bits just added, a carry goes into the high word.
        if((state.count[0] += length << 3) < (length << 3))
            state.count[1]++;
        state.count[1] += (length >>> 29);

        // x is the room left in the buffer. With index 36 and length 100, 28 bytes complete the
        // buffer, one block is read from 28 to 91, and the last 8 bytes are buffered.
        x = 64 - index;
        if (length >= x)
        {
            for(i = 0; i < x; i++)
                state.buffer[i + index] = buffer[i + offset];

            transform (state, state.buffer, 0);

            for (;(i + 63) < length; i += 64)
                transform (state, buffer, i);
            index = 0;
        } else
            i = 0;
        // Keeps the tail after the last full block, or all of the input if it did not fill the
        // buffer.
        if (i < length)
        {
            int start = i;

            for (;i < length; i++)
                state.buffer[index + i - start] = buffer[i + offset];
        }
    }


    private void updateBytes (byte[] input, int length)
    {
        updateState(state, input, 0, length);
    }


    /**
     * Hashes the string's bytes in the platform default encoding, as getBytes returns them.
     */
    public final void updateString (String input)
    {
	final int len = input.length();
	final char[]        chars = null;
	final byte[] bytes = input.getBytes();
        updateBytes(bytes,  bytes.length);
    }

    /**
     * Unpacks words into little-endian bytes, the reverse of bytesToWords: 8 bytes for the two
     * count words, 16 for the four state words.
     */
    private static byte[] wordsToBytes(int[] input, int length)
    {
        byte[] a = new byte[length];

	int i;
	int j;

        i = 0;
        j = 0;


        while (j < length)
        {
	    a[j++] = (byte)( input[i] & 0xff);
	    a[j++] = (byte)((input[i] >>> 8) & 0xff);
	    a[j++] = (byte)((input[i] >>> 16) & 0xff);
	    a[j++] = (byte)((input[i] >>> 24) & 0xff);
            i++;
        }

        return a;
    }

    /**
     * Finish the MD5 hashing task and convert the hash to a byte array
     *
     * @return a byte array
     */
    private synchronized byte[] finish()
    {
        MD5State temp = null;
	final int bytes = 16;
	final byte[] a;

        // Works on a copy so the live state keeps accepting input after a digest.
        if (digest == null)
        {
            temp = new MD5State(this, state);

	    int      index;
	    // The message length in bits, low word first, captured before the padding changes count.
	    byte[] bits = wordsToBytes(temp.count, 8);

            index = (temp.count[0] >>> 3) & 0x3f;

	    int padLen;

            // Pads to 56 mod 64 to leave room for the 8 length bytes: 3 bytes hashed gives padLen
            // 53 and one final block, while 60 bytes gives padLen 60 and two final blocks.
            if(index < 56)
                padLen = 56 - index;
            else
                padLen = 120 - index;

            updateState(temp, PADDING, 0, padLen);
            updateState(temp, bits, 0, 8);

            // Assigned only after both updateState calls, because each of them clears digest.
            digest = temp;
        }

        // The digest is the four chaining words as 16 little-endian bytes.
        a = wordsToBytes(digest.state, bytes);

        return(a);
    }


    /**
     * Two lowercase hex digits per byte; values below 16 get a leading zero, so 0x0a gives "0a".
     */
    private static String toHex(byte[] buffer)
    {
	final StringBuffer out = new StringBuffer(buffer.length * 2);
        for(int i = 0; i < buffer.length; i++)
	{
            if((buffer[i] & 0xff) < 16) 
               out.append("0"); 
            out.append(Long.toString(buffer[i] & 0xff, 16));
        } 
        return(out.toString());
    }

    /**
     * Finish the MD5 hashing task and convert the hash to a human
     * readable format
     *
     * @return the hash as a lowercase hex string
     */
    public final String hexDigest()
    {
	// Repeat calls reuse the cached digest until more input arrives.
	return(MD5.toHex(finish()));
    }
};
