/**
 * RC4: the cipher of the record stores and of the provisioned secret data.
 */
public class RC4 {
	private byte[] key;
	private int[] state = new int[256];
	private int x;
	private int y;

	public RC4(byte[] key) {
		this.key = key;
	}

	/** Key schedule. */
	public void init() {
		for (int i = 0; i < 256; i++) {
			state[i] = i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// Key bytes are read unsigned and repeat cyclically; an empty key throws
			// ArithmeticException.
			j = (j + state[i] + (key[i % key.length] & 0xFF)) & 0xFF;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		x = 0;
		y = 0;
	}

	/** Enciphers or deciphers in into out. */
	public void crypt(byte[] in, byte[] out) {
		// x, y and state carry over between calls, so calls continue one keystream until init; out
		// must be at least as long as in.
		for (int n = 0; n < in.length; n++) {
			x = (x + 1) & 0xFF;
			y = (y + state[x]) & 0xFF;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			out[n] = (byte)(in[n] ^ state[(state[x] + state[y]) & 0xFF]);
		}
	}

	/** Clears the state. */
	public void clear() {
		for (int i = 0; i < 256; i++) {
			state[i] = 0;
		}
		x = 0;
		y = 0;
	}
}
