/**
 * RC4: the cipher of the record stores and of the provisioned secret data.
 */
public class g {
	private byte[] a;
	private int[] b = new int[256];
	private int c;
	private int d;

	public g(byte[] key) {
		a = key;
	}

	/** Key schedule. */
	public void a() {
		for (int i = 0; i < 256; i++) {
			b[i] = i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = (j + b[i] + (a[i % a.length] & 0xFF)) & 0xFF;
			int t = b[i];
			b[i] = b[j];
			b[j] = t;
		}
		c = 0;
		d = 0;
	}

	/** Enciphers or deciphers in into out. */
	public void a(byte[] in, byte[] out) {
		for (int n = 0; n < in.length; n++) {
			c = (c + 1) & 0xFF;
			d = (d + b[c]) & 0xFF;
			int t = b[c];
			b[c] = b[d];
			b[d] = t;
			out[n] = (byte)(in[n] ^ b[(b[c] + b[d]) & 0xFF]);
		}
	}

	/** Clears the state. */
	public void b() {
		for (int i = 0; i < 256; i++) {
			b[i] = 0;
		}
		c = 0;
		d = 0;
	}
}
