import java.util.Random;

/**
 * A new random challenge of 8 characters from 0-9A-Z.
 */
public class ab {
	private static final String a_2 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public String a() {
		Random r = new Random();
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			s.append(a_2.charAt(r.nextInt(36)));
		}
		return s.toString();
	}
}
