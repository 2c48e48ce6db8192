import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs CATSMain in MicroEmulator's headless mode; its record stores are files kept across restarts. */
class Phone {
	/**
	 * One directory per process, so parallel runs keep apart.
	 */
	static final File HOME = new File("target/phone-" + ProcessHandle.current().pid()).getAbsoluteFile();

	/** Starts the MIDlet; fresh: with empty record stores; jad: "Key: value" lines, or none. */
	static CATSMain start(boolean fresh, String... jad) throws Exception {
		// The file record stores live under user.home, here HOME.
		System.setProperty("user.home", HOME.getPath());
		if (fresh) {
			// Fresh: deletes every stored record from earlier starts.
			delete(HOME);
		}
		// "--rms file" keeps the stores as files across restarts.
		List<String> a = new ArrayList<>(List.of("--appclassloader", "system", "--rms", "file"));
		if (jad.length > 0) {
			// Each attribute line goes into a temporary JAD file.
			File f = File.createTempFile("cat", ".jad");
			Files.write(f.toPath(), List.of(jad));
			a.add("--propertiesjad");
			a.add(f.getPath());
		}
		a.add("CATSMain");
		Headless.main(a.toArray(new String[0]));
		return (CATSMain) MIDletBridge.getCurrentMIDlet();
	}

	/** The current screen, once the display has shown all that was asked of it. */
	static Displayable current(CATSMain m) throws Exception {
		CountDownLatch l = new CountDownLatch(1);
		// Runs after the display's queued work; waits at most 5 seconds.
		m.getDisplay().callSerially(l::countDown);
		assertTrue(l.await(5, TimeUnit.SECONDS));
		return m.getDisplay().getCurrent();
	}

	/** Asserts that the alert with this title shows, and goes Back. */
	static void alert(CATSMain m, String title) throws Exception {
		assertEquals(m.get_formAlert(), current(m));
		assertEquals(title, m.get_formAlert().getTitle());
		m.commandAction(m.get_backAlert(), m.get_formAlert());
	}

	/** Picks a Menu entry from the main screen. */
	static void menu(CATSMain m, String entry) {
		// The Menu is reached through OK on the main screen.
		m.commandAction(m.get_okFormMain(), m.get_formMain());
		javax.microedition.lcdui.List l = m.get_listMenu();
		for (int i = 0; i < l.size(); i++) {
			if (l.getString(i).equals(entry)) {
				l.setSelectedIndex(i, true);
				m.commandAction(m.get_okListMenu(), l);
				return;
			}
		}
		// An absent entry throws AssertionError, which tests use to show it is not offered.
		throw new AssertionError("no menu entry " + entry);
	}

	/** Add Site manually; type 0 OTP, 1 Fixed, 2 OTP Numeric. */
	static void addSite(CATSMain m, String site, String user, String sd, int length, int type) {
		menu(m, "Add Site manually");
		m.get_textSiteName().setString(site);
		m.get_textUserID().setString(user);
		m.get_textSecretData().setString(sd);
		m.get_textOTPLength().setString(Integer.toString(length));
		m.get_choicePasswordType().setSelectedIndex(type, true);
		m.commandAction(m.get_okAddSiteManually(), m.get_formAddSiteManually());
	}

	/** The main screen's OTP text once it shows the site with this title. */
	static String otp(CATSMain m, String title) throws Exception {
		Form f = m.get_formMain();
		// Waits up to 100 x 50 ms = 5 s for the title to change.
		for (int i = 0; i < 100 && !title.equals(f.getTitle()); i++) {
			Thread.sleep(50);
		}
		assertEquals(title, f.getTitle());
		return m.get_stringOTP().getText();
	}

	private static void delete(File f) {
		File[] c = f.listFiles();
		// listFiles is null for a plain file or a missing directory.
		for (int i = 0; c != null && i < c.length; i++) {
			delete(c[i]);
		}
		f.delete();
	}
}
