import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordStore;

/**
 * The session: the CAT store (last password change and the verification text
 * enciphered under the key), the sites and the settings.
 */
public class CatManager {
	public SiteManager sites;
	public SettingsManager settings;
	/** The last failure's reason. */
	public String error = "";
	/** The last password change. */
	public Date passwordChanged = new Date();
	private RecordStore store;
	private String verificationText = "";

	public CatManager(String catStore, String siteStore, String settingsStore, String encoding)
			throws Exception {
		sites = new SiteManager(siteStore, encoding);
		settings = new SettingsManager(settingsStore, encoding);
		// Opened with create set, so a first start gets an empty store and isInitialized returns
		// false.
		store = RecordStore.openRecordStore(catStore, true);
	}

	/** Whether the CAT store holds its record. */
	public boolean isInitialized() {
		try {
			// Only record 1 is ever written, so any record means a password was set.
			return store.getNumRecords() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** Sets the password: from now on everything is stored under this key. */
	public void setPassword(String key, String verificationText) throws Exception {
		Date d = new Date();
		// Set before encrypt, which enciphers under sites.key.
		sites.key = key;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(o);
		// Record layout: the 8-byte change time in milliseconds, then the enciphered verification
		// text.
		s.writeLong(d.getTime());
		s.write(sites.encrypt(verificationText));
		write(store, o.toByteArray());
		passwordChanged = d;
		this.verificationText = verificationText;
	}

	/** Opens with this key; a wrong key gives garbled text. */
	public boolean open(String key) {
		try {
			byte[] r = store.getRecord(1);
			DataInputStream s = new DataInputStream(new ByteArrayInputStream(r));
			long n = s.readLong();
			// Everything after the 8-byte time is the enciphered text.
			byte[] t = new byte[r.length - 8];
			s.readFully(t);
			// Loaded before the fields change, so a failed load leaves passwordChanged and the
			// text as they were.
			sites.load(key);
			passwordChanged = new Date(n);
			verificationText = sites.decrypt(t);
			return true;
		} catch (Exception e) {
			error = e.toString();
			return false;
		}
	}

	public String getVerificationText() {
		return verificationText;
	}

	public void close() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Writes the store's one record. */
	static void write(RecordStore s, byte[] r) throws Exception {
		// Record 1 is the only record: replaced when present, otherwise added as the first.
		if (s.getNumRecords() > 0) {
			s.setRecord(1, r, 0, r.length);
		} else {
			s.addRecord(r, 0, r.length);
		}
	}
}
