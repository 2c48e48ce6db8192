/**
 * The advert message of the last download.
 */
public class aa {
	public String a;

	public aa(String s) {
		a = s;
	}
}
