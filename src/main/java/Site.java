/**
 * A site: name, user ID, secret data, OTP length, the fifth value, URL value
 * and password type (0 OTP, 1 Fixed, 2 OTP Numeric).
 */
public class Site {
	public String name;
	public String userId;
	public String secretData;
	/**
	 * How many characters Totp keeps; more than its output holds throws.
	 */
	public int otpLength;
	public int b_2;
	public String url;
	/**
	 * Totp returns secretData itself for 1, decimal digits for 2, hex otherwise.
	 */
	public int passwordType;
	/** Its record ID in the site store. */
	int recordId;

	public Site(String name, String userId, String secretData, int otpLength, int b_2, String url,
			int passwordType) {
		this.name = name;
		this.userId = userId;
		this.secretData = secretData;
		this.otpLength = otpLength;
		this.b_2 = b_2;
		this.url = url;
		this.passwordType = passwordType;
	}
}
