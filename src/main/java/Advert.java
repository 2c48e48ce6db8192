/**
 * The advert message of the last download.
 */
public class Advert {
	/**
	 * Stored by SettingsManager as its store's one record, in its encoding.
	 */
	public String text;

	public Advert(String text) {
		this.text = text;
	}
}
