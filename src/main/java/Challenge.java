import java.util.Random;

/**
 * A new random challenge of 8 characters from 0-9A-Z.
 */
public class Challenge {
	private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public String next() {
		Random r = new Random();
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			// Each character is one of the 36 in DIGITS, chosen by nextInt.
			s.append(DIGITS.charAt(r.nextInt(DIGITS.length())));
		}
		return s.toString();
	}
}
