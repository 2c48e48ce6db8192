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
public class h {
	public aj a;
	public ac a_2;
	/** The last failure's reason. */
	public String a_4 = "";
	/** The last password change. */
	public Date a_5 = new Date();
	private RecordStore b;
	private String c = "";

	public h(String catStore, String siteStore, String settingsStore, String encoding)
			throws Exception {
		a = new aj(siteStore, encoding);
		a_2 = new ac(settingsStore, encoding);
		b = RecordStore.openRecordStore(catStore, true);
	}

	/** Whether the CAT store holds its record. */
	public boolean a() {
		try {
			return b.getNumRecords() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/** Sets the password: from now on everything is stored under this key. */
	public void a(String key, String verificationText) throws Exception {
		Date d = new Date();
		a.c = key;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(o);
		s.writeLong(d.getTime());
		s.write(a.b(verificationText));
		a(b, o.toByteArray());
		a_5 = d;
		c = verificationText;
	}

	/** Opens with this key; a wrong key gives garbled text. */
	public boolean a(String key) {
		try {
			byte[] r = b.getRecord(1);
			DataInputStream s = new DataInputStream(new ByteArrayInputStream(r));
			long n = s.readLong();
			byte[] t = new byte[r.length - 8];
			s.readFully(t);
			a.a_4(key);
			a_5 = new Date(n);
			c = a.b(t);
			return true;
		} catch (Exception e) {
			a_4 = e.toString();
			return false;
		}
	}

	/** The verification text. */
	public String a_2() {
		return c;
	}

	public void a_3() {
		try {
			b.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Writes the store's one record. */
	static void a(RecordStore s, byte[] r) throws Exception {
		if (s.getNumRecords() > 0) {
			s.setRecord(1, r, 0, r.length);
		} else {
			s.addRecord(r, 0, r.length);
		}
	}
}
