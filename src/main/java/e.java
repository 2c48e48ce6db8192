/**
 * The numeric SD Response to radix-36 text: three decimal digits a byte,
 * each written as its two radix-36 digits.
 */
public class e {
	public static String a(String digits) {
		StringBuffer r = new StringBuffer();
		for (int i = 0; i + 3 <= digits.length(); i += 3) {
			String s = Integer.toString(Integer.parseInt(digits.substring(i, i + 3)), 36);
			r.append(s.length() == 1 ? "0" + s : s);
		}
		return r.toString();
	}
}
