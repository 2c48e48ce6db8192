/**
 * Radix-36 text to bytes: each byte is two radix-36 digits, 00 to 73.
 */
public class Radix36 {
	public static byte[] toBytes(String s) {
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++) {
			// Two digits a byte: "73" is 7*36+3 = 255. An odd last character is ignored.
			r[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 36);
		}
		return r;
	}
}
