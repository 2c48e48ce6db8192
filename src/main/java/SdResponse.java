/**
 * The numeric SD Response to radix-36 text: three decimal digits a byte,
 * each written as its two radix-36 digits.
 */
public class SdResponse {
	public static String toRadix36(String digits) {
		StringBuffer r = new StringBuffer();
		// A trailing group shorter than three digits is dropped.
		for (int i = 0; i + 3 <= digits.length(); i += 3) {
			String s = Integer.toString(Integer.parseInt(digits.substring(i, i + 3)), 36);
			// Pads to two digits: 10 gives "a", written "0a".
			r.append(s.length() == 1 ? "0" + s : s);
		}
		return r.toString();
	}
}
