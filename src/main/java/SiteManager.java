import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The sites, newest first: a record each in the site store, texts enciphered
 * under the key.
 */
public class SiteManager {
	/**
	 * Index 0 is the newest: add and load both insert at the front.
	 */
	public Vector list = new Vector();
	/** The key the sites are stored under. */
	String key = "";
	private String encoding;
	private String storeName;
	private RecordStore store;

	public SiteManager(String storeName, String encoding) throws Exception {
		this.storeName = storeName;
		this.encoding = encoding;
		store = RecordStore.openRecordStore(storeName, true);
	}

	/** The site at that index, null when there is none. */
	public Site get(int i) {
		return i >= 0 && i < list.size() ? (Site)list.elementAt(i) : null;
	}

	/** The index of the site named "site,user", -1 when there is none. */
	public int indexOf(String s) {
		for (int i = 0; i < list.size(); i++) {
			Site t = (Site)list.elementAt(i);
			if ((t.name + "," + t.userId).equals(s)) {
				return i;
			}
		}
		return -1;
	}

	public boolean exists(String site, String user) {
		return indexOf(site + "," + user) >= 0;
	}

	/** Adds and stores a site. */
	public void add(Site s) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// Record layout: three ints, then name, user ID, secret data and URL, each as a 2-byte
		// length and the enciphered bytes.
		o.writeInt(s.otpLength);
		o.writeInt(s.b_2);
		o.writeInt(s.passwordType);
		String[] t = { s.name, s.userId, s.secretData, s.url };
		for (int i = 0; i < t.length; i++) {
			byte[] r = encrypt(t[i]);
			o.writeShort(r.length);
			o.write(r);
		}
		byte[] r = b.toByteArray();
		// The record ID is kept so delete can remove this record.
		s.recordId = store.addRecord(r, 0, r.length);
		list.insertElementAt(s, 0);
	}

	/** Deletes the site at that index. */
	public void delete(int i) throws Exception {
		// Store first: if the delete throws, the list still holds the site.
		store.deleteRecord(((Site)list.elementAt(i)).recordId);
		list.removeElementAt(i);
	}

	/** Deletes every stored site and starts a new empty list. */
	public void clear() throws Exception {
		// The store must be closed before deleteRecordStore, which refuses an open store.
		store.closeRecordStore();
		RecordStore.deleteRecordStore(storeName);
		store = RecordStore.openRecordStore(storeName, true);
		list = new Vector();
	}

	public void close() {
		try {
			store.closeRecordStore();
		} catch (Exception err) {
		}
	}

	/** Reads the sites, deciphered with this key. */
	void load(String key) throws Exception {
		// Set first, as decrypt deciphers with this key.
		this.key = key;
		list = new Vector();
		// IDs start at 1; deleted IDs throw InvalidRecordIDException and are skipped.
		for (int id = 1; id < store.getNextRecordID(); id++) {
			byte[] r;
			try {
				r = store.getRecord(id);
			} catch (InvalidRecordIDException err) {
				continue;
			}
			DataInputStream i = new DataInputStream(new ByteArrayInputStream(r));
			int otpLength = i.readInt();
			int b2 = i.readInt();
			int passwordType = i.readInt();
			String[] t = new String[4];
			for (int j = 0; j < t.length; j++) {
				byte[] s = new byte[i.readShort()];
				i.readFully(s);
				t[j] = decrypt(s);
			}
			Site s = new Site(t[0], t[1], t[2], otpLength, b2, t[3], passwordType);
			s.recordId = id;
			// Rising IDs inserted at the front leave the newest site first, as add does.
			list.insertElementAt(s, 0);
		}
	}

	/** Enciphers a text under the key. */
	byte[] encrypt(String s) throws Exception {
		return CATSMain.decrypt(s.getBytes(encoding), key);
	}

	/** Deciphers a text with the key. */
	String decrypt(byte[] s) throws Exception {
		return new String(CATSMain.decrypt(s, key), encoding);
	}
}
