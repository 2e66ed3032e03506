/*
 * Holds MD5 working data: four chaining words with their starting values, a two-word bit count
 * (low word first) and a 64-byte input buffer. The copy constructor duplicates all three, so
 * finish can pad the copy without touching the live state.
 */
package unnamed;

public final class MD5State
{
    public int[] state;
    public int[] count;
    public byte[] buffer;

    public MD5State(final MD5 parent)
    {
	buffer = new byte[64];
	count = new int[2];
	state = new int[4];

	state[0] = 0x67452301;
	state[1] = 0xefcdab89;
	state[2] = 0x98badcfe;
	state[3] = 0x10325476;

	count[0] = count[1] = 0;
    }


    public MD5State(final MD5 parent, final MD5State copy)
    {
	this(parent);

	int i;

	for(i = 0; i < buffer.length; i++)
	    buffer[i] = copy.buffer[i];
	for(i = 0; i < state.length; i++)
	    state[i] = copy.state[i];
	for(i = 0; i < count.length; i++)
	    count[i] = copy.count[i];
    }
};
