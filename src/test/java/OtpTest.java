/*
 * Compares Totp's output at a fixed instant with the JDK's own HmacSHA1 of the same minute, for a
 * hex site, a numeric site and a fixed site.
 */
import static org.junit.Assert.assertEquals;

import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The time-based OTP, against the JDK's own HmacSHA1. */
public class OtpTest {
	private static final Date WHEN = new Date(1700000000000L);

	private static byte[] mac(String key, Date when) throws Exception {
		Mac m = Mac.getInstance("HmacSHA1");
		m.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		long minute = when.getTime() / 60000;
		// ByteBuffer writes the minute big-endian, the byte order Totp builds by hand.
		return m.doFinal(java.nio.ByteBuffer.allocate(8).putLong(minute).array());
	}

	@Test
	public void otpIsTheMacOfTheMinute() throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : mac("12345678", WHEN)) {
			hex.append(String.format("%02X", b & 0xFF));
		}
		// The length 20 takes half of the MAC's forty hex characters.
		assertEquals(hex.substring(0, 20), new Totp().password(WHEN, new Site("s", "u", "12345678", 20, 0, "", 0)));
		// a key longer than the block is hashed first
		String longKey = "0123456789012345678901234567890123456789012345678901234567890123456789";
		StringBuilder digits = new StringBuilder();
		for (byte b : mac(longKey, WHEN)) {
			// Each MAC byte mod 10 gives one digit, as for numeric sites.
			digits.append((b & 0xFF) % 10);
		}
		assertEquals(digits.substring(0, 6), new Totp().password(WHEN, new Site("s", "u", longKey, 6, 0, "", 2)));
		// A fixed site returns its whole secret; the length 6 is not applied.
		assertEquals("12345678", new Totp().password(WHEN, new Site("s", "u", "12345678", 6, 0, "", 1)));
	}
}
