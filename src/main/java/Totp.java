/*
 * Turns a site into the password to show. Fixed sites give their secret data as is. Other sites
 * get an HMAC-SHA1 of the minute count, keyed by the secret and printed as hex or as one digit per
 * byte, then cut to the OTP length. Both hash routines are written out here; hmacSha1 calls sha1
 * two or three times.
 */
import java.util.Date;

/**
 * Time-based OTP (RFC 6238, 60-second step) with HMAC-SHA1 (RFC 2104, RFC 3174)
 * keyed with the site's secret data.
 */
public class Totp {
	private static final String HEX = "0123456789ABCDEF";

	/** The site's password for now. */
	public String password(Site s) {
		return password(new Date(), s);
	}

	/** The site's password for that minute. */
	public String password(Date t, Site s) {
		if (s.passwordType == 1) {
			return s.secretData;
		}
		byte[] m = new byte[8];
		// The counter is whole minutes since the epoch, written big-endian into eight bytes with
		// the lowest byte last; 1700000000000 ms gives 28333333.
		long n = t.getTime() / 60000;
		for (int i = 7; i >= 0; i--) {
			m[i] = (byte)n;
			n >>>= 8;
		}
		byte[] k;
		try {
			// If the named encoding is not supported, the platform default is used.
			k = s.secretData.getBytes(CATSMain.ENCODE);
		} catch (Exception err) {
			k = s.secretData.getBytes();
		}
		byte[] h = hmacSha1(k, m);
		StringBuffer r = new StringBuffer();
		for (int i = 0; i < h.length; i++) {
			if (s.passwordType == 2) {
				// Numeric sites take each byte mod 10, so the 20-byte MAC gives 20 digits; byte
				// 0xA7 gives 7 here but "A7" in hex, which makes 40 characters in all.
				r.append((h[i] & 0xFF) % 10);
			} else {
				r.append(HEX.charAt((h[i] >> 4) & 0xF)).append(HEX.charAt(h[i] & 0xF));
			}
		}
		// An OTP length above the 40 or 20 characters available throws
		// StringIndexOutOfBoundsException.
		return r.toString().substring(0, s.otpLength);
	}

	/** HMAC-SHA1. */
	private static byte[] hmacSha1(byte[] k, byte[] m) {
		// Keys longer than the 64-byte block are hashed to 20 bytes; shorter keys are zero-padded
		// by the loop below.
		if (k.length > 64) {
			k = sha1(k);
		}
		byte[] i = new byte[64 + m.length];
		byte[] o = new byte[64 + 20];
		for (int j = 0; j < 64; j++) {
			byte b = j < k.length ? k[j] : 0;
			i[j] = (byte)(b ^ 0x36);
			o[j] = (byte)(b ^ 0x5c);
		}
		System.arraycopy(m, 0, i, 64, m.length);
		System.arraycopy(sha1(i), 0, o, 64, 20);
		return sha1(o);
	}

	/** SHA-1. */
	private static byte[] sha1(byte[] m) {
		// Rounds up to whole 64-byte blocks with room for the 0x80 marker and the 8-byte bit
		// length; a 72-byte input gives 128.
		int n = ((m.length + 8) / 64 + 1) * 64;
		byte[] p = new byte[n];
		System.arraycopy(m, 0, p, 0, m.length);
		p[m.length] = (byte)0x80;
		long bits = (long)m.length * 8;
		for (int j = 0; j < 8; j++) {
			p[n - 1 - j] = (byte)(bits >>> (8 * j));
		}
		int[] h = { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0 };
		int[] v = new int[80];
		for (int o = 0; o < n; o += 64) {
			for (int t = 0; t < 80; t++) {
				v[t] = t < 16 ? (p[o + 4 * t] << 24) | ((p[o + 4 * t + 1] & 0xFF) << 16)
						| ((p[o + 4 * t + 2] & 0xFF) << 8) | (p[o + 4 * t + 3] & 0xFF)
						: rotateLeft(v[t - 3] ^ v[t - 8] ^ v[t - 14] ^ v[t - 16], 1);
			}
			int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
			for (int t = 0; t < 80; t++) {
				int q;
				if (t < 20) {
					q = ((b & c) | (~b & d)) + 0x5A827999;
				} else if (t < 40) {
					q = (b ^ c ^ d) + 0x6ED9EBA1;
				} else if (t < 60) {
					q = ((b & c) | (b & d) | (c & d)) + 0x8F1BBCDC;
				} else {
					q = (b ^ c ^ d) + 0xCA62C1D6;
				}
				q += rotateLeft(a, 5) + e + v[t];
				e = d;
				d = c;
				c = rotateLeft(b, 30);
				b = a;
				a = q;
			}
			h[0] += a;
			h[1] += b;
			h[2] += c;
			h[3] += d;
			h[4] += e;
		}
		byte[] r = new byte[20];
		for (int j = 0; j < 20; j++) {
			r[j] = (byte)(h[j / 4] >>> (24 - 8 * (j % 4)));
		}
		return r;
	}

	private static int rotateLeft(int v, int s) {
		return (v << s) | (v >>> (32 - s));
	}
}
