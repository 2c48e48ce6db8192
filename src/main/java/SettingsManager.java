/*
 * Keeps the advert text as the one record of its own record store, in the given encoding; the
 * constructor reads it back when present and setAdvert overwrites it.
 */
import javax.microedition.rms.RecordStore;

/**
 * The settings: the advert message of the last download.
 */
public class SettingsManager {
	public Advert advert = new Advert("");
	private String encoding;
	private RecordStore store;

	public SettingsManager(String storeName, String encoding) throws Exception {
		this.encoding = encoding;
		store = RecordStore.openRecordStore(storeName, true);
		if (store.getNumRecords() > 0) {
			advert = new Advert(new String(store.getRecord(1), encoding));
		}
	}

	public void setAdvert(Advert advert) throws Exception {
		// The write comes first, so a failed write leaves the old advert in the field.
		CatManager.write(store, advert.text.getBytes(encoding));
		this.advert = advert;
	}

	public void close() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
