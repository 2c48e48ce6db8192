/**
 * A site: name, user ID, secret data, OTP length, the fifth value, URL value
 * and password type (0 OTP, 1 Fixed, 2 OTP Numeric).
 */
public class w {
	public String a;
	public String b;
	public String c;
	public int a_2;
	public int b_2;
	public String d;
	public int c_2;
	/** Its record ID in the site store. */
	int d_2;

	public w(String a, String b, String c, int a_2, int b_2, String d, int c_2) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.a_2 = a_2;
		this.b_2 = b_2;
		this.d = d;
		this.c_2 = c_2;
	}
}
