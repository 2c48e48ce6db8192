/*
 * Drives the MIDlet through its own commands, one user job per test. Each test starts it with
 * fresh or kept record stores and presses commands on its screens. It then checks the screen,
 * alert title or main-screen text that follows. The helpers below chain Menu picks and form
 * entries in the order the screens demand them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The jobs of ../shared/JOBS.md, one test each, through CATSMain's own commands. */
public class JobsTest extends Phone {
	/**
	 * The running MIDlet; restart and several tests replace it.
	 */
	private CATSMain m;

	/**
	 * Runs after each test; a MIDlet already exited by the test throws here, and that is ignored.
	 */
	@After
	public void exit() {
		try {
			m.exitMIDlet();
		} catch (RuntimeException alreadyClosed) {
		}
	}

	/**
	 * Starts again without wiping, so the record stores written so far are read back.
	 */
	private void restart() throws Exception {
		m.exitMIDlet();
		m = start(false);
	}

	/**
	 * Goes through the three screens in order: new password, retype, then verification text. It
	 * ends by dismissing the alert that confirms the change.
	 */
	private void setPassword(String pw, String text) throws Exception {
		menu(m, "Set Password");
		m.get_textNewPassword().setString(pw);
		m.commandAction(m.get_okNewPW(), m.get_textNewPassword());
		m.get_textNewPasswordRetype().setString(pw);
		m.commandAction(m.get_okNewPWRetype(), m.get_textNewPasswordRetype());
		m.get_textNewVerificationText().setString(text);
		m.commandAction(m.get_okNewVerificationText(), m.get_textNewVerificationText());
		alert(m, "Change password.");
	}

	/**
	 * Returns the verification text shown after the key is entered; a wrong key deciphers to other
	 * text, not to an error.
	 */
	private String enterPassword(String pw) throws Exception {
		assertEquals(m.get_textEnterPW(), current(m));
		m.get_textEnterPW().setString(pw);
		m.commandAction(m.get_okEnterPW(), m.get_textEnterPW());
		assertEquals(m.get_formVerificationText(), current(m));
		return m.get_stringVerificationCheck().getText();
	}

	/**
	 * Opens Select Site and copies the list entries, each shown as "site,user".
	 */
	private String[] sites() throws Exception {
		menu(m, "Select Site");
		List l = m.get_listSites();
		String[] s = new String[l.size()];
		for (int i = 0; i < s.length; i++) {
			s[i] = l.getString(i);
		}
		return s;
	}

	private void addThreeSites() {
		addSite(m, "Abank", "u", "aaaaaaaa", 8, 1);
		addSite(m, "Bbank", "u", "bbbbbbbb", 8, 1);
		addSite(m, "Cbank", "u", "cccccccc", 8, 1);
	}

	/**
	 * Picks the entry by its text; a name not in the list gives index -1.
	 */
	private void select(String site) throws Exception {
		int i = Arrays.asList(sites()).indexOf(site);
		m.get_listSites().setSelectedIndex(i, true);
		m.commandAction(m.get_okListSites(), m.get_listSites());
	}

	@Test
	public void firstStartSaysAddSite() throws Exception {
		m = start(true);
		assertEquals(m.get_formMain(), current(m));
		assertEquals("Use the Menu to Add Site manually", m.get_stringOTP().getLabel());
		// entries that need a site are not offered
		assertThrows(AssertionError.class, () -> menu(m, "Update Site"));
		assertThrows(AssertionError.class, () -> menu(m, "CAT Challenge"));
	}

	@Test
	public void addSiteManually() throws Exception {
		m = start(true);
		// The first site is shown at once; the two later adds check the rejected name, then a name
		// that clashes with "Bank1,joe".
		addSite(m, "Bank1", "joe", "12345678", 8, 0);
		assertEquals(m.get_formMain(), current(m));
		assertTrue(otp(m, "Bank1,joe").matches("OTP: [0-9a-f]{8}"));
		addSite(m, "Ba", "joe", "12345678", 8, 0);
		alert(m, "Invalid Site Name.");
		m.get_textSiteName().setString("Bank1");
		// Only the name is changed before resubmitting, so the form still holds the other values.
		m.commandAction(m.get_okAddSiteManually(), m.get_formAddSiteManually());
		alert(m, "Duplicate Site.");
	}

	@Test
	public void mainScreenShowsEachPasswordType() throws Exception {
		m = start(true);
		// Type 0 shows lowercase hex, 1 the secret itself, and 2 digits; the 12 digits fit within
		// the 20 a numeric site can give.
		addSite(m, "Otp", "u", "12345678", 8, 0);
		assertTrue(otp(m, "Otp,u").matches("OTP: [0-9a-f]{8}"));
		addSite(m, "Fixed", "u", "12345678", 8, 1);
		assertEquals("PW: 12345678", otp(m, "Fixed,u"));
		addSite(m, "Numeric", "u", "12345678", 12, 2);
		assertTrue(otp(m, "Numeric,u").matches("OTP: [0-9]{12}"));
	}

	@Test
	public void selectSiteFromSortedList() throws Exception {
		m = start(true);
		// Added out of order, yet the list comes back sorted by name.
		addSite(m, "Cbank", "u", "cccccccc", 8, 1);
		addSite(m, "Abank", "u", "aaaaaaaa", 8, 1);
		addSite(m, "Bbank", "u", "bbbbbbbb", 8, 1);
		select("Abank,u");
		assertEquals("PW: aaaaaaaa", otp(m, "Abank,u"));
		assertEquals(Arrays.asList("Abank,u", "Bbank,u", "Cbank,u"), Arrays.asList(sites()));
	}

	@Test
	public void deletedSiteStaysGoneAfterRestart() throws Exception {
		m = start(true);
		addThreeSites();
		// a pause, as for a call, keeps the stores open
		m.pauseApp();
		m.startApp();
		menu(m, "Delete Site");
		// With no site selected, the delete screen offers "Cbank,u", the last one added.
		assertEquals("Cbank,u", m.get_stringDeleteSiteName().getText());
		m.commandAction(m.get_okDeleteSite(), m.get_formDeleteSite());
		assertEquals(m.get_formMain(), current(m));
		// The restart proves the record was removed from the store, not just from the list.
		restart();
		assertEquals(Arrays.asList("Abank,u", "Bbank,u"), Arrays.asList(sites()));
	}

	@Test
	public void updateSiteThatIsNotFirst() throws Exception {
		m = start(true);
		addThreeSites();
		select("Bbank,u");
		menu(m, "Update Site");
		assertEquals("Bbank", m.get_textUpdateSite().getString());
		m.get_textUpdateSite().setString("Bee");
		// A fixed site still shows all 8 characters of its secret after its length becomes 10, and
		// the new name and length survive a restart.
		m.get_textUpdateOTPLength().setString("10");
		m.commandAction(m.get_okUpdateSiteDetails(), m.get_formUpdateSiteDetails());
		assertEquals("PW: bbbbbbbb", otp(m, "Bee,u"));
		restart();
		assertEquals(Arrays.asList("Abank,u", "Bee,u", "Cbank,u"), Arrays.asList(sites()));
		select("Bee,u");
		menu(m, "Update Site");
		assertEquals("10", m.get_textUpdateOTPLength().getString());
	}

	@Test
	public void setPasswordWithItsAlerts() throws Exception {
		m = start(true);
		addSite(m, "Abank", "u", "aaaaaaaa", 8, 1);
		menu(m, "Set Password");
		// "123" is rejected, and "123456" is accepted; a retype that differs raises the same
		// alert. Once set, a restart asks for the password.
		m.get_textNewPassword().setString("123");
		m.commandAction(m.get_okNewPW(), m.get_textNewPassword());
		alert(m, "Invalid password.");
		m.get_textNewPassword().setString("123456");
		m.commandAction(m.get_okNewPW(), m.get_textNewPassword());
		m.get_textNewPasswordRetype().setString("123455");
		m.commandAction(m.get_okNewPWRetype(), m.get_textNewPasswordRetype());
		alert(m, "Invalid password.");
		m.get_textNewPasswordRetype().setString("123456");
		m.commandAction(m.get_okNewPWRetype(), m.get_textNewPasswordRetype());
		m.get_textNewVerificationText().setString("my phone text");
		m.commandAction(m.get_okNewVerificationText(), m.get_textNewVerificationText());
		alert(m, "Change password.");
		assertEquals(m.get_formMain(), current(m));
		restart();
		assertEquals(m.get_textEnterPW(), current(m));
	}

	@Test
	public void startWithPassword() throws Exception {
		m = start(true);
		addSite(m, "Abank", "u", "aaaaaaaa", 8, 1);
		setPassword("123456", "my phone text");
		m.exitMIDlet();
		// the last change was 91 days ago
		RecordStore s = RecordStore.openRecordStore("CatManagerName1", false);
		byte[] r = s.getRecord(1);
		// The CAT record starts with the change time as a big-endian long, which ByteBuffer's
		// default order matches. 91L keeps the product in long: 91*86400000 is 7862400000 ms, more
		// than int holds.
		ByteBuffer.wrap(r).putLong(0, System.currentTimeMillis() - 91L * 24 * 60 * 60 * 1000);
		s.setRecord(1, r, 0, r.length);
		s.closeRecordStore();
		m = start(false);
		// A wrong key still reaches the verification screen, but with other text; Exit there
		// returns to password entry.
		assertNotEquals("my phone text", enterPassword("654321"));
		m.commandAction(m.get_exitVerificationText(), m.get_formVerificationText());
		assertEquals("my phone text", enterPassword("123456"));
		m.commandAction(m.get_okVerificationText(), m.get_formVerificationText());
		assertEquals("PW: aaaaaaaa", otp(m, "Abank,u"));
		// Once the site's password shows, an old change brings up this alert and then the
		// new-password screen.
		alert(m, "Password Change");
		assertEquals(m.get_textNewPassword(), current(m));
	}

	@Test
	public void siteFromPlainJad() throws Exception {
		m = start(true, "Site: Bank9", "Account: joe", "SD: 12345678", "Enc: N", "PWType: 1",
				"PWLength: 8", "Advert: Hello from Bank9");
		assertEquals("PW: 12345678", otp(m, "Bank9,joe"));
		assertEquals("Hello from Bank9", m.get_formMain().getTicker().getString());
		m.exitMIDlet();
		// the attributes after SD may be missing
		m = start(true, "Site: Bank8", "Account: joe", "SD: 12345678");
		// Without PWType and PWLength the site gets a 6-character hex OTP.
		assertTrue(otp(m, "Bank8,joe").matches("OTP: [0-9a-f]{6}"));
	}

	@Test
	public void siteFromEncryptedJad() throws Exception {
		// The SD is the secret enciphered under "INSTALL1", each byte as two radix-36 digits, the
		// form Radix36.toBytes reads; 5 becomes "05".
		StringBuilder sd = new StringBuilder();
		for (byte b : rc4("INSTALL1", "secret99")) {
			String d = Integer.toString(b & 0xFF, 36);
			sd.append(d.length() == 1 ? "0" + d : d);
		}
		m = start(true, "Site: Bank10", "Account: joe", "SD: " + sd, "Enc: Y", "PWType: 1",
				"PWLength: 8", "Advert: ");
		// An enciphered SD first shows the explanation screen, then asks for the install password.
		assertEquals(m.get_formAddSiteExplain(), current(m));
		m.commandAction(m.get_okAddSiteExplain(), m.get_formAddSiteExplain());
		// The entry is lowercase, while the helper enciphered under the uppercase key; the test
		// expects this to give the secret.
		m.get_textAddSitePW().setString("install1");
		m.commandAction(m.get_okAddSitePW(), m.get_textAddSitePW());
		assertEquals("PW: secret99", otp(m, "Bank10,joe"));
	}

	@Test
	public void addSiteManuallyCr() throws Exception {
		m = start(true);
		menu(m, "Add Site manually CR");
		m.get_textAddSiteCRMannualySiteName().setString("Bank11");
		m.get_textAddSiteCRMannualyUserID().setString("joe");
		m.get_textAddSiteCROTPLength().setString("8");
		m.get_choiceAddSiteCRMannualyGroup().setSelectedIndex(1, true);
		m.commandAction(m.get_okAddSiteCRMannualy(), m.get_formAddSiteCRManualy());
		assertEquals(m.get_formChallengeResponse(), current(m));
		String challenge = m.get_textSDChallenge().getString();
		// The challenge has the form that Challenge.next produces.
		assertTrue(challenge.matches("[0-9A-Z]{8}"));
		// An empty response is refused.
		m.commandAction(m.get_okChallengeResponse(), m.get_formChallengeResponse());
		alert(m, "Invalid SD Response");
		// MicroEmulator's NUMERIC field takes an int at most, so a short secret
		StringBuilder response = new StringBuilder();
		// The response is the secret enciphered under the challenge, each byte as three decimal
		// digits; two bytes give six, and byte 7 becomes "007".
		for (byte b : rc4(challenge, "s7")) {
			response.append(String.format("%03d", b & 0xFF));
		}
		m.get_textSDResponse().setString(response.toString());
		m.commandAction(m.get_okChallengeResponse(), m.get_formChallengeResponse());
		assertEquals("PW: s7", otp(m, "Bank11,joe"));
	}

	@Test
	public void catChallengeAnswersTheMinutesOtp() throws Exception {
		m = start(true);
		addSite(m, "Bank12", "joe", "12345678", 8, 0);
		// wait until the main screen's OTP is of this minute, and the minute has time left
		while (Calendar.getInstance().get(Calendar.SECOND) < 6
				|| Calendar.getInstance().get(Calendar.SECOND) > 54) {
			Thread.sleep(500);
		}
		// substring(5) drops the "OTP: " prefix.
		String shown = otp(m, "Bank12,joe").substring(5);
		menu(m, "CAT Challenge");
		// The challenge is the current minute as yyyyMMddHHmm; the answer is compared in lowercase
		// against the main screen's OTP.
		m.get_textOTPChallenge().setString(new SimpleDateFormat("yyyyMMddHHmm").format(new Date()));
		m.commandAction(m.get_okChallengeOTP(), m.get_formChallengeOTP());
		assertEquals(shown, m.get_stringCATResponse().getText().toLowerCase());
	}

	@Test
	public void about() throws Exception {
		m = start(true);
		menu(m, "About");
		assertEquals(m.get_formAbout(), current(m));
		assertTrue(m.get_stringAbout().getLabel().contains("1.8.0"));
		assertNotNull(m.get_imageAboutImage().getImage());
		m.commandAction(m.get_backAbout(), m.get_formAbout());
		assertEquals(m.get_listMenu(), current(m));
	}

	@Test
	public void exitWarnsAndIdleLocks() throws Exception {
		m = start(true);
		// Exit with no password set shows the "No Password" alert instead of quitting.
		m.commandAction(m.get_exitFormMain(), m.get_formMain());
		assertEquals("No Password", m.get_formAlert().getTitle());
		assertEquals(m.get_formAlert(), current(m));
		m.exitMIDlet();
		m = start(false);
		addSite(m, "Abank", "u", "aaaaaaaa", 8, 1);
		setPassword("123456", "my phone text");
		// idle for 5 minutes
		java.lang.reflect.Field f = CATSMain.class.getDeclaredField("lastActivity");
		f.setAccessible(true);
		f.set(m, new Date(System.currentTimeMillis() - 5 * 60 * 1000));
		// Waits for the alert for up to 140 * 50 ms, i.e. 7 seconds.
		for (int i = 0; i < 140 && current(m) != m.get_formAlert(); i++) {
			Thread.sleep(50);
		}
		alert(m, "CAT Closing.");
		// After the idle close, the password must be entered again.
		assertEquals(m.get_textEnterPW(), current(m));
	}

	/**
	 * Upper-cases the key, as the install password and challenge keys are used here; one output
	 * byte per character assumes ASCII text.
	 */
	private static byte[] rc4(String key, String text) {
		byte[] out = new byte[text.length()];
		RC4 c = new RC4(key.toUpperCase().getBytes());
		c.init();
		c.crypt(text.getBytes(), out);
		return out;
	}
}
