/*
 * Checks RC4 against known key and plaintext pairs, and checks that numeric response digits
 * converted to radix-36 read back as the same bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The provisioning encodings: RC4, radix-36 and the numeric response. */
public class CodecTest {
	private static String rc4Hex(String key, String text) {
		byte[] out = new byte[text.length()];
		RC4 c = new RC4(key.getBytes());
		c.init();
		c.crypt(text.getBytes(), out);
		StringBuilder s = new StringBuilder();
		for (byte b : out) {
			s.append(String.format("%02X", b & 0xFF));
		}
		return s.toString();
	}

	@Test
	public void rc4MatchesPublishedVectors() {
		assertEquals("BBF316E8D940AF0AD3", rc4Hex("Key", "Plaintext"));
		assertEquals("1021BF0420", rc4Hex("Wiki", "pedia"));
		assertEquals("459448701A190F4FA514250A38D4", rc4Hex("Secret", "Attack at dawn"));
	}

	@Test
	public void responseDigitsAndRadix36ReadAsBytes() {
		// "255000010" splits into 255, 0 and 10, written "73", "00" and "0a"; 255 is 7*36+3.
		assertEquals("73000a", SdResponse.toRadix36("255000010"));
		assertArrayEquals(new byte[] { (byte)255, 0, 10 }, Radix36.toBytes(SdResponse.toRadix36("255000010")));
		// "0Z" is 35, so upper-case digits read back as well.
		assertArrayEquals(new byte[] { (byte)255, 35 }, Radix36.toBytes("730Z"));
	}
}
