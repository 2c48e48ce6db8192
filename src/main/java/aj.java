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
public class aj {
	public Vector a_2 = new Vector();
	/** The key the sites are stored under. */
	String c = "";
	private String d;
	private String e;
	private RecordStore f;

	public aj(String store, String encoding) throws Exception {
		e = store;
		d = encoding;
		f = RecordStore.openRecordStore(store, true);
	}

	/** The site at that index, null when there is none. */
	public Site a(int i) {
		return i >= 0 && i < a_2.size() ? (Site)a_2.elementAt(i) : null;
	}

	/** The index of the site named "site,user", -1 when there is none. */
	public int a(String s) {
		for (int i = 0; i < a_2.size(); i++) {
			Site t = (Site)a_2.elementAt(i);
			if ((t.name + "," + t.userId).equals(s)) {
				return i;
			}
		}
		return -1;
	}

	public boolean a(String site, String user) {
		return a(site + "," + user) >= 0;
	}

	/** Adds and stores a site. */
	public void a(Site s) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(s.otpLength);
		o.writeInt(s.b_2);
		o.writeInt(s.passwordType);
		String[] t = { s.name, s.userId, s.secretData, s.url };
		for (int i = 0; i < t.length; i++) {
			byte[] r = b(t[i]);
			o.writeShort(r.length);
			o.write(r);
		}
		byte[] r = b.toByteArray();
		s.recordId = f.addRecord(r, 0, r.length);
		a_2.insertElementAt(s, 0);
	}

	/** Deletes the site at that index. */
	public void a_3(int i) throws Exception {
		f.deleteRecord(((Site)a_2.elementAt(i)).recordId);
		a_2.removeElementAt(i);
	}

	/** Deletes every stored site and starts a new empty list. */
	public void b() throws Exception {
		f.closeRecordStore();
		RecordStore.deleteRecordStore(e);
		f = RecordStore.openRecordStore(e, true);
		a_2 = new Vector();
	}

	public void a() {
		try {
			f.closeRecordStore();
		} catch (Exception err) {
		}
	}

	/** Reads the sites, deciphered with this key. */
	void a_4(String key) throws Exception {
		c = key;
		a_2 = new Vector();
		for (int id = 1; id < f.getNextRecordID(); id++) {
			byte[] r;
			try {
				r = f.getRecord(id);
			} catch (InvalidRecordIDException err) {
				continue;
			}
			DataInputStream i = new DataInputStream(new ByteArrayInputStream(r));
			int a2 = i.readInt();
			int b2 = i.readInt();
			int c2 = i.readInt();
			String[] t = new String[4];
			for (int j = 0; j < t.length; j++) {
				byte[] s = new byte[i.readShort()];
				i.readFully(s);
				t[j] = b(s);
			}
			Site s = new Site(t[0], t[1], t[2], a2, b2, t[3], c2);
			s.recordId = id;
			a_2.insertElementAt(s, 0);
		}
	}

	/** Enciphers a text under the key. */
	byte[] b(String s) throws Exception {
		return CATSMain.decrypt(s.getBytes(d), c);
	}

	/** Deciphers a text with the key. */
	String b(byte[] s) throws Exception {
		return new String(CATSMain.decrypt(s, c), d);
	}
}
