import javax.microedition.rms.RecordStore;

/**
 * The settings: the advert message of the last download.
 */
public class ac {
	public aa a_3 = new aa("");
	private String b;
	private RecordStore c;

	public ac(String store, String encoding) throws Exception {
		b = encoding;
		c = RecordStore.openRecordStore(store, true);
		if (c.getNumRecords() > 0) {
			a_3 = new aa(new String(c.getRecord(1), encoding));
		}
	}

	public void a(aa s) throws Exception {
		h.a(c, s.a.getBytes(b));
		a_3 = s;
	}

	public void a() {
		try {
			c.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
