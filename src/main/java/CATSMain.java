import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * Token MIDlet. Every screen's commands arrive in commandAction, which dispatches on the screen
 * first and then the command. Screens and commands are created on first use by the get_ methods.
 */
public class CATSMain extends MIDlet implements CommandListener {

	// === Fields ===
	private Timer timer;
	/**
	 * Time of the last command; the site timer locks the app when it is more than 3 whole minutes
	 * old.
	 */
	private Date lastActivity = new Date();
	/**
	 * Set true at construction and in init; the idle lock runs only while it is true.
	 */
	private boolean idleCheckEnabled = true;

	private CatManager session;

	/**
	 * Screen the shared alert's Back returns to; never the alert itself.
	 */
	private Displayable currentScreen;

	private String defaultPassword;
	/**
	 * Verification text stored while no user password exists; matching it means the store is under
	 * the default key.
	 */
	private String noPasswordMarker;
	/**
	 * When true, Back on the alert exits the app instead of returning.
	 */
	private boolean noPasswordSet = false;

	private int selectedSiteIndex;

	// Debug
	private String log = "";

	// =====================================================================
	// MIDlet lifecycle
	// =====================================================================

	public CATSMain() {
		// Initialize
		init();
	}

	// =====================================================================
	// Command handling
	// =====================================================================

	public void commandAction(Command c, Displayable d) {
		// Every command counts as activity for the idle lock in the site timer.
		lastActivity = new Date();
		// The alert is never stored as currentScreen, so the alert's Back cannot return to the
		// alert itself.
		if (d != alertForm) {
			currentScreen = d;
		}
		if (d == mainForm) {
			if (c == exitCommand) {
				// The marker as verification text means the store is still under the default key.
				// noPasswordSet makes Back on the warning exit instead of returning.
				if (session.getVerificationText().equals( noPasswordMarker )) {
					noPasswordSet = true;
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("No Password");
					get_stringAlert().setText("Warning. Your CAT is not protected " +
									"by password. You can use the Menu to set a " +
									"password and verification string next time you enter. " +
									"Press Back to Exit.");
				} else {
					exitMIDlet();
				}
				return;
			} else if (c == menuCommand) {
				getDisplay().setCurrent(get_listMenu());
				return;
			}
		} else if (d == menuList) {
			if (c == backMenuCommand) {
				getDisplay().setCurrent(get_formMain());
				return;
			} else if (c == List.SELECT_COMMAND || c == okListMenuCommand) {
				// Menu positions shift with the site count. "Select Site" appears only with more
				// than one site, and the last three site entries only with at least one. So the
				// entry text is turned back into a fixed case number. Example: with one site, "Set
				// Password" is at position 0 but maps to case 1.
				int idx = get_listMenu().getSelectedIndex();

				// Menu entries vary with the number of sites, so map by text
				String item = get_listMenu().getString(idx);
				if (item.equals("Select Site")) {
					idx = 0;
				} else if (item.equals("Set Password")) {
					idx = 1;
				} else if (item.equals("Add Site manually")) {
					idx = 2;
				} else if (item.equals("Add Site manually CR")) {
					idx = 3;
				} else if (item.equals("CAT Challenge")) {
					idx = 4;
				} else if (item.equals("Delete Site")) {
					idx = 5;
				} else if (item.equals("Update Site")) {
					idx = 6;
				} else if (item.equals("About")) {
					idx = 7;
				}

				// If the text matches no entry, idx keeps the raw list position. The case numbers
				// must stay in step with the strings appended in fillMenu.
				switch (idx) {
				case 0  : {
					getDisplay().setCurrent(get_listSites());
					refreshSitesList();
					break;
				}
				case 1 : {
					getDisplay().setCurrent(get_textNewPassword());
					get_textNewPassword().setString("");
					break;
				}
				case 2 : {
					getDisplay().setCurrent(get_formAddSiteManually());
					get_textSiteName().setString("");
					get_textUserID().setString("");
					get_textSecretData().setString("");
					get_choicePasswordType().setSelectedIndex(0, true);
					break;
				}
				case 3 : {
					getDisplay().setCurrent(get_formAddSiteCRManualy());
					get_textAddSiteCRMannualySiteName().setString("");
					get_textAddSiteCRMannualyUserID().setString("");
					get_choiceAddSiteCRMannualyGroup().setSelectedIndex(0, true);
					break;
				}
				case 4 : {
					getDisplay().setCurrent(get_formChallengeOTP());
					get_textOTPChallenge().setString("");
					get_stringCATResponse().setText("");
					break;
				}
				case 5 : {
					getDisplay().setCurrent(get_formDeleteSite());
					// Delete and Update are only offered when at least one site exists, so
					// currentSite is set here.
					get_stringDeleteSiteName().setText(currentSite.name + "," +
													   currentSite.userId);
					break;
				}
				case 6 : {
					getDisplay().setCurrent(get_formUpdateSiteDetails());
					get_textUpdateSite().setString(currentSite.name);
					get_textUpdateUserID().setString(currentSite.userId);
					// Placeholder instead of the real secret data; see the save handler, which
					// treats it as "unchanged".
					get_textUpdateSD().setString("********");
					// The password type number doubles as the choice index: 0 "OTP", 1 "Fixed", 2
					// "OTP Numeric".
					get_choiceUpdPasswordType().setSelectedIndex(currentSite.passwordType, true);
					get_textUpdateOTPLength().setString(Integer.toString(currentSite.otpLength));
					break;
				}
				case 7 : {
					getDisplay().setCurrent(get_formAbout());
					break;
				}
				}

				// Dropping the list makes get_listMenu rebuild it on next use, so its entries
				// follow any change in the site count.
				menuList = null;
				return;
			} else if (c == okListMenuCommand) {
				return;
			}
		} else if (d == verificationForm) {
			if (c == exitVerificationCommand) {
				getDisplay().setCurrent(get_textEnterPW());
				get_textEnterPW().setString("");
				return;
			} else if (c == okVerifyCommand) {
				// Show menu
				getDisplay().setCurrent(get_formMain());

				// Check for new site
				if (!checkForNewSite()) {
					return;
				}

				// Set current site to first
				try {
					currentSite = session.sites.get(0);
					startSiteTimer();
				} catch (Exception err1) {
					String msg = err1.getMessage();
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Site problem.");
					get_stringAlert().setText("Could not set as current site. " +
								"Reason: " + msg);
					return;
				}


				// See if need to change password
				Date last = session.passwordChanged;
				// Whole days since the stored password change date; integer division drops partial
				// days. Example: 7,776,000,000 ms is exactly 90 days and triggers the prompt.
				long diff = lastActivity.getTime() - last.getTime();
				long diffDays = diff / (24 * 60 * 60 * 1000);
				if (diffDays >= TIME2RENEWPASSWORD) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Password Change");
					get_stringAlert().setText("After " +
								TIME2RENEWPASSWORD +
								" days, it is time to change your password.");
					// Set after the alert is shown, so the alert's Back goes straight to the new
					// password entry.
					currentScreen = get_textNewPassword();
				}
				return;
			}
		} else if (d == retypePasswordBox) {
			if (c == backRetypeCommand) {
				getDisplay().setCurrent(get_listMenu());
				return;
			} else if (c == okRetypeCommand) {
				// Both entries are compared trimmed, so surrounding spaces never cause a mismatch.
				if (!get_textNewPassword().getString().trim().equals(
					 get_textNewPasswordRetype().getString().trim()) ) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Invalid password.");
					get_stringAlert().setText("Retyped Password does not match. " +
								"Please try again.");
					get_textNewPasswordRetype().setString("");
					return;
				}
				getDisplay().setCurrent(get_textNewVerificationText());
				return;
			}
		} else if (d == newPasswordBox) {
			if (c == backNewPwCommand) {
				getDisplay().setCurrent(get_listMenu());
				return;
			} else if (c == okNewPwCommand) {
				// Trimmed before the check; the entry box accepts digits only, at most 20.
				String pw = get_textNewPassword().getString().trim();

				if (pw.length() < 6) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Invalid password.");
					get_stringAlert().setText("Password has to have more then " +
								"6 characters. Please try again.");
					get_textNewPassword().setString("");
					return;
				}

				getDisplay().setCurrent(get_textNewPasswordRetype());
				get_textNewPasswordRetype().setString("");
				return;
			}
		} else if (d == newVerificationBox) {
			if (c == this.okVerificationCommand) {
				String verStr = get_textNewVerificationText().getString();

				// At least 10 characters; the box holds at most 25.
				if (verStr.length() < 10) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Invalid Verification text.");
					get_stringAlert().setText("Text must be more then " +
								"10 characters.");
					return;
				}

				// Build password key
				String newpw = buildKey( get_textNewPassword().getString() );

				// Keep the current sites to store them again under the new password
				Vector v = session.sites.list;

				boolean err = false;
				try {
					session.setPassword(newpw, verStr);
				} catch (Exception err1) {
					String msg = err1.getMessage();
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Invalid password.");
					get_stringAlert().setText("Could not resolve password. " +
								"Reason: " + msg);
					return;
				}

				// Clean storage
				try {
					session.sites.clear();
				} catch (Exception err1) {
					String msg = err1.getMessage();
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Change password.");
					get_stringAlert().setText("Could not clear datastore. The " +
								"data may be currupted. Reason: " + msg);
					return;
				}

				// Walks the kept list from last to first. A site that fails to add sets err but
				// does not stop the rest.
				for (int i = v.size() - 1; i >= 0; i--) {
					try {
						session.sites.add((Site)v.elementAt(i));
					} catch (Exception err2) {
						err = true;
					}
				}

				// Show menu
				currentScreen = get_formMain();

				if (err) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Change password.");
					get_stringAlert().setText("Had a problem converting some of the " +
								"old sites to the new password.");
				} else {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Change password.");
					get_stringAlert().setText("Password was changed successfuly. " +
								"Remember your new password for your next " +
								"Login.");
				}
				return;
			} else if (c == backVerificationCommand) {
				getDisplay().setCurrent(get_listMenu());
				return;
			}
		} else if (d == aboutForm) {
			if (c == this.backAboutCommand) {
				getDisplay().setCurrent(get_listMenu());
				return;
			}
		} else if (d == enterPasswordBox) {
			// Enter password
			if (c == this.exitEnterPwCommand) {
				exitMIDlet();
				return;
			} else if (c == this.okEnterPwCommand) {
				String enteredPW = get_textEnterPW().getString().trim();

				// An empty entry returns to this box via the alert's Back, since currentScreen was
				// set on entry.
				if (enteredPW.length() == 0) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Enter password.");
					get_stringAlert().setText("Password is invalid.");
					return;
				}

				// Build password key
				String newpw = buildKey(enteredPW);

				// See if this is a valid password
				if (!session.open(newpw)) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Enter password.");
					get_stringAlert().setText("Failed to Initialize.");
					noPasswordSet = true;
					return;
				}

				// Verify symptom
				getDisplay().setCurrent(get_formVerificationText());
				// Shows the stored verification text so the user can confirm it before the sites
				// are used.
				String vs = session.getVerificationText();
				get_stringVerificationCheck().setText(vs);

// Only a placeholder is logged in place of the password.
log += "; >> Entered PW: ********";

				return;
			}
		} else if (d == alertForm) {
			// Message
			if (c == this.backAlertCommand) {
				// Any alert shown after noPasswordSet is set ends in exit; otherwise Back returns
				// to the last non-alert screen.
				if (noPasswordSet) {
					exitMIDlet();
				}
				getDisplay().setCurrent(currentScreen);
				return;
			}
		} else if (d == sitesList) {
			// Select item from sites list
			if (c == backSitesCommand) {
				getDisplay().setCurrent(get_listMenu());
				return;
			} else if (c == okSitesCommand || c == List.SELECT_COMMAND) {
				int idx = get_listSites().getSelectedIndex();
				// A negative index means the list is empty or nothing is selected.
				if (idx < 0) return;
				String name = get_listSites().getString(idx);

log += "; >> Selected site: " + name;

				try {
					// sites.indexOf takes the "name,userId" text exactly as refreshSitesList
					// builds it.
					selectedSiteIndex = session.sites.indexOf(name);
					currentSite = session.sites.get(selectedSiteIndex);
				} catch (Exception err1) {
					String msg = err1.getMessage();
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Selected site");
					get_stringAlert().setText("Could not identify selected site. " +
								"Reason: " + msg);
					return;
				}

				startSiteTimer();

log += "; Current SD: ********";
				getDisplay().setCurrent(get_formMain());
				return;
			} else if (c == okSitesCommand) {
				return;
			}
		} else if (d == sitePasswordBox) {
			// Ask site password (SD)
			if (c == this.continueSitePwCommand) {
				String accountID = null;
				String SiteName = null;
				String encIBSD = null;
				String IBSD = null;
				String pwTypeStr = null;
				int pwType = 0;
				String pwLengthStr = null;
				int pwLength = 6;

				try {
					// Same property rules as checkForNewSite. A missing or empty Site or SD
					// returns without changing the screen.
					SiteName = getAppProperty("Site").trim();
					accountID = getAppProperty("Account").trim();
					encIBSD = getAppProperty("SD").trim();
				} catch (Exception err) {
					return;
				}

				if (SiteName.length() == 0 || encIBSD.length() == 0) {
					return;
				}

				// The installation password is trimmed and upper-cased before it keys the
				// decryption, so case in the entry does not matter.
				String pw = get_textAddSitePW().getString().trim().toUpperCase();

				// Decode and decrypt the SD
				byte[] radix36Bytes = Radix36.toBytes(encIBSD);
				byte[] temp = decrypt(radix36Bytes, pw);

				// The decrypted bytes become text in the platform default encoding.
				IBSD = new String(temp);

log += "; SDPassword: ********";
log += "; Decrypted SD: ********";

				// Get password type
				pwTypeStr = getAppProperty("PWType");
				// Only "1" or "2" select types 1 or 2; anything else, including a missing
				// property, gives type 0.
				pwTypeStr = pwTypeStr == null ? "" : pwTypeStr.trim();
				pwType = 0;
				if (pwTypeStr.length() == 1) {
					if (pwTypeStr.equals("1")) {
						pwType = 1;
					}
					if (pwTypeStr.equals("2")) {
						pwType = 2;
					}
				}

				// Get password length
				pwLengthStr = getAppProperty("PWLength");
				// Only a single character is read, so accepted lengths are 6 to 9; anything else
				// stays 6. Example: "8" gives 8, while "12" is two characters and gives 6.
				pwLengthStr = pwLengthStr == null ? "" : pwLengthStr.trim();
				pwLength = 6;
				if (pwLengthStr.length() == 1) {
					try {
						int v = Integer.parseInt(pwLengthStr);
						if (v >= 6) {
							pwLength = v;
						}
					} catch (Exception e2) {}
				}

				// Add record without verification
				if (!addSite(SiteName, accountID, IBSD, pwType, pwLength)) {
					return;
				}

				getDisplay().setCurrent(get_formMain());

				// Set current site to first
				try {
					currentSite = session.sites.get(0);
					startSiteTimer();
				} catch (Exception err1) {
					String msg = err1.getMessage();
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Site problem.");
					get_stringAlert().setText("Could not set as current site. " +
								"Reason: " + msg);
					return;
				}

			} else if (c == backSitePwCommand) {
				getDisplay().setCurrent(get_formAddSiteExplain());
				return;
			}
		} else if (d == addSiteExplainForm) {
			if (c == this.exitAddSiteCommand) {
				exitMIDlet();
				return;
			} else if (c == okAddSiteCommand) {
				// Go to password screen
				getDisplay().setCurrent(get_textAddSitePW());
				return;
			}
		} else if (d == addSiteForm) {
			if (c == backAddManualCommand) {
				// Go to menu list. No notice.
				getDisplay().setCurrent(get_listMenu());
				return;
			} else if (c == okAddManualCommand) {
				// Add to sites
				String site = get_textSiteName().getString();

log += "; >> Adding New Site: " + site;

				// The name is checked untrimmed, with at least 3 characters.
				if (site.length() < 3) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Invalid Site Name.");
					get_stringAlert().setText("Site Name has to have more then 3 " +
								"characters. Please try again.");
					return;
				}

				// Fixed passwords, choice index 1, need at least 4 characters of secret data; the
				// other types need at least 8.
				int minSD = 8;
				if (get_choicePasswordType().getSelectedIndex() == 1) {
					minSD = 4;
				}
				String sd = get_textSecretData().getString();
				if (sd.length() < minSD) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Invalid Secret Data.");
					get_stringAlert().setText("Secret Data has to have more then 7 " +
								"characters. Please try again.");
					return;
				}

				// OTP length
				int otpLength = 0;
				try {
					otpLength = Integer.parseInt(get_textOTPLength().getString());
				} catch (Exception e2) {}
				if (otpLength < 6 | otpLength > 20 |
					otpLength % 2 == 1) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("OTP Length");
					get_stringAlert().setText("Please enter a valid OTP Length - " +
								"an even number between 6 to 20.");
					return;
				}

				// Duplicates are judged by site name and user ID together.
				if (session.sites.exists(site, get_textUserID().getString())) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Duplicate Site.");
					get_stringAlert().setText("Site already exists.");
					return;
				}

				// Force menu regeneration
				if (session.sites.list.size() <= 1) {
					menuList = null;
				}

log += "; SD: ********";

				try {
					session.sites.add(new Site( get_textSiteName().getString(),
						   get_textUserID().getString(),
						   get_textSecretData().getString(), otpLength,
						   0,
						   "http://siteurl",
						   get_choicePasswordType().getSelectedIndex() ));
				} catch (Exception err1) {
					String msg = err1.getMessage();
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Add Site problem.");
					get_stringAlert().setText("Could not add site. Reason: "+ msg);
					return;
				}

				getDisplay().setCurrent(get_formMain());
				// Set current site to first
				try {
					currentSite = session.sites.get(0);
				} catch (Exception e2) {}
				startSiteTimer();

log += "; Current SD: ********";

				return;
			}
		} else if (d == deleteSiteForm) {
			if (c == backDeleteCommand) {
				getDisplay().setCurrent(get_listMenu());
				return;
			} else if (c == okDeleteCommand) {
				// Force menu regeneration
				if (session.sites.list.size() <= 2) {
					menuList = null;
				}

				try {
					String s1 = currentSite.name + "," + currentSite.userId;
					selectedSiteIndex = session.sites.indexOf(s1);
					session.sites.delete(selectedSiteIndex);
					currentSite = session.sites.get(0);
				} catch (Exception err) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Error");
					get_stringAlert().setText("Could not complele Delete Site. " +
								err.getMessage());
					return;
				}

				// Resets the current site to the first one, or shows the add-site hint when none
				// are left.
				updateMainForm();
				getDisplay().setCurrent(get_formMain());
				startSiteTimer();
				return;
			}
		} else if (d == updateSiteForm) {
			if (c == backUpdateCommand) {
				getDisplay().setCurrent(get_listMenu());
				return;
			} else if (c == saveUpdateCommand) {
				// Edit site
				String site = get_textUpdateSite().getString();
				if (site.length() < 3) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Invalid Site Name.");
					get_stringAlert().setText("Site Name has to have more then 3 " +
								"characters. Please try again.");
					return;
				}

				// Get Password type
				int PWType = get_choiceUpdPasswordType().getSelectedIndex();

				// OTP length
				int otpLength = 0;
				try {
					otpLength = Integer.parseInt(get_textUpdateOTPLength().getString());
				} catch (Exception e2) {}
				if (otpLength < 6 | otpLength > 20 |
					otpLength % 2 == 1) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("OTP Length");
					get_stringAlert().setText("Please enter a valid OTP Length - " +
								"an even number between 6 to 20.");
					return;
				}

				// Keep the original value
				String url = currentSite.url;

				// An update is a delete followed by an add. The add below runs only after this
				// delete succeeded.
				try {
					session.sites.delete(session.sites.indexOf(currentSite.name + "," + currentSite.userId));
				} catch (Exception err) {
					String msg = err.getMessage();
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Update site problem.");
					get_stringAlert().setText("Could not update site. Reason: " + msg);
					return;
				}

				// If SD not changed, keep
				String sd = get_textUpdateSD().getString();
				// Eight asterisks, the placeholder set when the form opens, keeps the stored
				// secret data. Typing exactly that keeps it too.
				if (sd.equals("********")) {
					sd = currentSite.secretData;
				}
				try {
					session.sites.add(new Site(get_textUpdateSite().getString(),
						   get_textUpdateUserID().getString(),
						   sd, otpLength, 0, url, PWType));
				} catch (Exception err) {
					String msg = err.getMessage();
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Update site problem.");
					get_stringAlert().setText("Could not update site. Reason: " + msg);
					return;
				}

				// Show menu
				getDisplay().setCurrent(get_formMain());

				// Set as current
				try {
					currentSite = session.sites.get(0);
				} catch (Exception err1) {
					String msg = err1.getMessage();
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Update site problem.");
					get_stringAlert().setText("Could not set as current site. " +
								"Reason: " + msg);
					return;
				}

				startSiteTimer();
				return;
			}
		} else if (d == addSiteCrForm) {
			if (c == continueAddCrCommand) {
				// Site name
				String site = get_textAddSiteCRMannualySiteName().getString();
				if (site.length() < 3) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Invalid Site Name.");
					get_stringAlert().setText("Site Name has to have more then 3 " +
								"characters. Please try again.");
					return;
				}

				// OTP length
				int otpLength = 0;
				try {
					otpLength = Integer.parseInt(get_textAddSiteCROTPLength().getString());
				} catch (Exception e2) {}
				// The challenge-response path allows even lengths from 6 to 12 only.
				if (otpLength < 6 | otpLength > 12 |
					otpLength % 2 == 1) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("OTP Length");
					get_stringAlert().setText("Please enter a valid OTP Length - " +
								"an even number between 6 to 12.");
					return;
				}

				// Site OK - present CR screen and challenge
				getDisplay().setCurrent(get_formChallengeResponse());

				// New challenge
				Challenge ch = new Challenge();
				// The generated challenge is placed in an editable field. Its text at OK time is
				// what keys the decryption of the response.
				get_textSDChallenge().setString(ch.next());

				return;
			} else if (c == backAddCrCommand) {
				getDisplay().setCurrent(get_listMenu());
				return;
			}
		} else if (d == challengeResponseForm) {
			if (c == backChallengeCommand) {
				getDisplay().setCurrent(get_listMenu());
				return;
			} else if (c == okChallengeCommand) {
				// Add site
				if (get_textSDResponse().getString().length() == 0) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Invalid SD Response");
					get_stringAlert().setText("Please enter a valid Response number.");
					return;
				}

				// OTP length
				int otpLength = Integer.parseInt(get_textAddSiteCROTPLength().getString());

				// SD
				String encSD = SdResponse.toRadix36(get_textSDResponse().getString());

				// Decrypt with challenge to recover SD.
				String pwLWC = get_textSDChallenge().getString().trim().toUpperCase();

				byte[] radix36Bytes = Radix36.toBytes(encSD);
				byte[] temp = decrypt(radix36Bytes, pwLWC);

				String IBSD = new String(temp);

				// Add record
				try {
					session.sites.add(new Site(
						  get_textAddSiteCRMannualySiteName().getString(),
						  get_textAddSiteCRMannualyUserID().getString(),
						  IBSD, otpLength, 0, "",
						  get_choiceAddSiteCRMannualyGroup().getSelectedIndex()));
				} catch (Exception err2) {
					String msg = err2.getMessage();
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Add site problem.");
					get_stringAlert().setText("Could not add site. Reason: " + msg);
					return;
				}

				// Show menu
				getDisplay().setCurrent(get_formMain());

				// Set as current
				try {
					currentSite = session.sites.get(0);
				} catch (Exception err1) {
					String msg = err1.getMessage();
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Add site problem.");
					get_stringAlert().setText("Could not set as current site. " +
								"Reason: " + msg);
					return;
				}

				startSiteTimer();
				return;
			}
		} else if (d == challengeOtpForm) {
			if (c == backChallengeOtpCommand) {
				getDisplay().setCurrent(get_formMain());
				return;
			} else if (c == responseCommand) {
				// Get CR
				Totp totp = new Totp();
				String ch = get_textOTPChallenge().getString();
				int y, m, d1, h1, min;
				try {
					// The challenge must start with 12 digits: year (4), month, day, hour and
					// minute (2 each). Extra characters are ignored, and a shorter or non-numeric
					// challenge goes to the alert.
					y = Integer.parseInt(ch.substring(0, 4));
					m = Integer.parseInt(ch.substring(4, 6));
					d1 = Integer.parseInt(ch.substring(6, 8));
					h1 = Integer.parseInt(ch.substring(8, 10));
					min = Integer.parseInt(ch.substring(10, 12));
				} catch (Exception err) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("Invalid Challenge");
					get_stringAlert().setText("Please enter a valid Challenge.");
					return;
				}
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, y);
				// Calendar months start at 0, so the entered month is decremented.
				cal.set(Calendar.MONTH, m - 1);
				cal.set(Calendar.DATE, d1);
				cal.set(Calendar.HOUR_OF_DAY, h1);
				cal.set(Calendar.MINUTE, min);
				cal.set(Calendar.SECOND, 0);

				// Uses currentSite, which is set whenever the challenge entry is offered, because
				// that entry needs at least one site.
				String otp = totp.password(cal.getTime(), currentSite);
				get_stringCATResponse().setText(otp);
			}
		}
	}

	// =====================================================================
	// Initialization
	// =====================================================================

	private void init() {
		lastActivity = new Date();
		idleCheckEnabled = true;

		try {
			session = new CatManager("CatManagerName1", "SiteManagerName1", "SettingsManagerName1",
					ENCODE);
		} catch (Exception e) {
			getDisplay().setCurrent(get_formAlert());
			get_formAlert().setTitle("Site problem.");
			get_stringAlert().setText("Failed to Initialize. Reason: " + e.getMessage());
			return;
		}

		// Build Default password
		String dev = deviceId();
		// buildKey appends the device ID again, so this key contains the device ID twice before
		// padding or truncation.
		defaultPassword = buildKey("12AB34CD" + dev);

		// Non password symptom
		noPasswordMarker = "CAT Security (c) 2008";

		// Check initialization
		if (!session.isInitialized()) {
			try {
				session.setPassword(defaultPassword, noPasswordMarker);
			} catch (Exception e1) {
			}
		}

		// Check password
		if (session.open(defaultPassword)) {
			// Verify if symptom is no password
			String vs = session.getVerificationText();
			// A verification text other than the marker means a user password was set, so the
			// password is asked before anything is shown.
			if (!vs.equals( noPasswordMarker )) {
				// Has verification text. Ask user
				getDisplay().setCurrent(get_textEnterPW());
				return;
			}

			// No password

log += "; >> Def PW: ********";

			// Check for possible new site
			if (!checkForNewSite()) {
				return;
			}

			// Show menu
			getDisplay().setCurrent(get_formMain());

			// Set current site to first
			try {
				currentSite = session.sites.get(0);
				startSiteTimer();
			} catch (Exception err1) {
				String msg = err1.getMessage();
				getDisplay().setCurrent(get_formAlert());
				get_formAlert().setTitle("Site problem.");
				get_stringAlert().setText("Could not set as current site. " +
							"Reason: " + msg);
				return;
			}

		} else {
			getDisplay().setCurrent(get_formAlert());
			get_formAlert().setTitle("Site problem.");
			get_stringAlert().setText("Failed to Initialize. Reason: "+session.error);
		}

	}

	/**
	 * Offers the site given in the application properties. Returns false only when it has already
	 * switched screens and the caller must stop: an encrypted site now waiting for its
	 * installation password, or an addSite failure alert. It returns true when there is nothing to
	 * add, when the site already exists, or when an exception occurs.
	 */
	private boolean checkForNewSite() {
		String SiteName = null;
		String accountID = null;
		String encIBSD = null;
		String pwTypeStr = null;
		int pwType = 0;
		String pwLengthStr = null;
		int pwLength = 6;
		String SiteMessage = null;
		// See if Site data available
		try {
			// A missing property makes trim throw, which is caught below. That means "no site to
			// add", not an error.
			SiteName = getAppProperty("Site").trim();
			accountID = getAppProperty("Account").trim();
			encIBSD = getAppProperty("SD").trim();
		} catch (Exception err) {
			return true;
		}

		log += "; Check4NewSite. SD: ********";
		log += "; Encod: " + System.getProperty("microedition.encoding");

		if (SiteName.length() == 0 || encIBSD.length() == 0) {
			return true;
		}

		// Get password type
		pwTypeStr = getAppProperty("PWType");
		pwTypeStr = pwTypeStr == null ? "" : pwTypeStr.trim();
		pwType = 0;
		if (pwTypeStr.length() == 1) {
			if (pwTypeStr.equals("1")) {
				pwType = 1;
			}
			if (pwTypeStr.equals("2")) {
				pwType = 2;
			}
		}

		// Get password length
		pwLengthStr = getAppProperty("PWLength");
		pwLengthStr = pwLengthStr == null ? "" : pwLengthStr.trim();
		pwLength = 6;
		if (pwLengthStr.length() == 1) {
			try {
				int v = Integer.parseInt(pwLengthStr);
				if (v >= 6) {
					pwLength = v;
				}
			} catch (Exception e2) {}
		}

		// Get the Message
		SiteMessage = getAppProperty("Advert");
		SiteMessage = SiteMessage == null ? "" : SiteMessage.trim();
		if (SiteMessage.length() == 0) {
			SiteMessage = "CAT Strong Authentication Token";
		}
		// Save the advert message from this download
		Advert ad = new Advert(SiteMessage);
		try {
			session.settings.setAdvert(ad);
		} catch (Exception ee) {}

		// New record. See if SD is encoded. Then ask pw. Else - just add
		try {
			// Unlike the empty check above, this also requires a non-empty account ID before
			// anything is added.
			if (SiteName.length() <= 0 || accountID.length() <= 0 ||
				encIBSD.length() <= 0) {
				return true;
			}

			// See if record exists

log += "; CheckExist";

			if (session.sites.exists(SiteName, accountID)) {

log += "; Exist";

				// Exists.
				return true;
			}

log += "; Not Exist";

			// Not exist. See if SD is encoded.
			String Enc = getAppProperty("Enc");
			Enc = Enc == null ? "" : Enc.trim();

log += "; Enc=" + Enc;

			if (Enc.length() > 0) {
				// "Y", "1" and "TRUE" count as encrypted, with Y and TRUE matched in any case. Any
				// other value adds the SD as given.
				if (Enc.toUpperCase().equals("Y") ||
					Enc.equals("1") ||
					Enc.toUpperCase().equals("TRUE") ) {

log += "; Is encrypted";

					// Encrypted. Need password
					getDisplay().setCurrent(get_formAddSiteExplain());

					get_stringAddSiteExplain().setLabel(SiteName + "," + accountID);

					return false;
				}
			}

log += "; Not encrypted. Add site";

			// Not encrypted - new site now
			return addSite(SiteName, accountID, encIBSD,
				   pwType, pwLength);
		} catch (Exception e3) {
			return true;
		}
	}

	/**
	 * Adds activation to collection. Checks if exists
	 * Does not regenerate the menu.
	 */
	private boolean addSite(String SiteName, String accountID,
		   String encIBSD, int pwType,
		   int pwLength) {
		// Check if exists
		if (!session.sites.exists(SiteName, accountID)) {
			// Does not exist. Add
			try {
				session.sites.add(new Site(SiteName,
						  accountID, encIBSD, pwLength, 0, "", pwType));

log += "; Site Added: "+SiteName+","+accountID;

			} catch (Exception err2) {
				String msg = err2.getMessage();
				getDisplay().setCurrent(get_formAlert());
				get_formAlert().setTitle("CAT Get ID");
				get_stringAlert().setText("Could not add site: "+
					SiteName+","+accountID+". Reason: " + msg);
				return false;
			}
		}
		return true;
	}

	public Display getDisplay () {
		return Display.getDisplay(this);
	}

	/**
	 * notifyDestroyed does not call destroyApp, so resources are released here first.
	 */
	public void exitMIDlet() {
		getDisplay().setCurrent(null);
		destroyApp(true);
		notifyDestroyed();
	}


	// =====================================================================
	// GUI snipplet
	// =====================================================================

	/**
	 * Returns an initiliazed instance of mainForm component.
	 * @return the initialized component instance
	 */
	public Form get_formMain() {
		// updateMainForm runs only on first creation; later refreshes come from the site timer and
		// explicit calls.
		if (mainForm == null) {
			mainForm = new Form ("CAT Security", new Item[] { get_imageMain(),
			   	get_stringOTP(), get_stringCurrentTime(), get_gaugeCurrentTime() });
			mainForm.addCommand(this.get_exitFormMain());
			mainForm.addCommand(this.get_okFormMain());
			mainForm.setCommandListener(this);
			mainForm.setTicker(this.get_ticker());
			updateMainForm();
		}
		return mainForm;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_exitFormMain() {
		if (exitCommand == null) {
			exitCommand = new Command ("Exit", Command.EXIT, 1);
		}
		return exitCommand;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_okFormMain() {
		if (menuCommand == null) {
			menuCommand = new Command ("Menu", Command.OK, 1);
		}
		return menuCommand;
	}

	/**
	 * Returns an initiliazed instance of menuList component.
	 * @return the initialized component instance
	 */
	public List get_listMenu() {
		if (menuList == null) {
			menuList = new List (null, Choice.IMPLICIT, new String[] { }, new Image[] { });
			menuList.addCommand(this.get_backListMenu());
			menuList.addCommand(this.get_okListMenu());
			menuList.setCommandListener(this);
			menuList.setSelectedFlags(new boolean[] { });
			// menuList is already assigned before fillMenu calls back into this getter, so there
			// is no second construction.
			fillMenu();
		}
		return menuList;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_backListMenu() {
		if (backMenuCommand == null) {
			backMenuCommand = new Command ("Back", Command.BACK, 1);
		}
		return backMenuCommand;
	}

	/**
	 * Returns an initiliazed instance of ticker component.
	 * @return the initialized component instance
	 */
	public Ticker get_ticker() {
		if (ticker == null) {
			ticker = new Ticker ("CAT Strong Authentication is a product of Northwind "+
			   "Tokens (c)");
		}
		return ticker;
	}

	/**
	 * Returns an initiliazed instance of alertForm component.
	 * @return the initialized component instance
	 */
	public Form get_formAlert() {
		// One alert form is shared by every message; each caller overwrites its title and text
		// after showing it.
		if (alertForm == null) {
			alertForm = new Form (null, new Item[] { get_stringAlert() });
			alertForm.addCommand(this.get_backAlert());
			alertForm.setCommandListener(this);
		}
		return alertForm;
	}

	/**
	 * Returns an initiliazed instance of alertText component.
	 * @return the initialized component instance
	 */
	public StringItem get_stringAlert() {
		if (alertText == null) {
			alertText = new StringItem ("", "");
		}
		return alertText;
	}

	/**
	 * Returns an initiliazed instance of otpItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_stringOTP() {
		if (otpItem == null) {
			otpItem = new StringItem ("OTP:", "Initializing");
		}
		return otpItem;
	}

	/**
	 * Returns an initiliazed instance of timeItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_stringCurrentTime() {
		if (timeItem == null) {
			timeItem = new StringItem ("11:22", "");
		}
		return timeItem;
	}

	/**
	 * Returns an initiliazed instance of aboutForm component.
	 * @return the initialized component instance
	 */
	public Form get_formAbout() {
		if (aboutForm == null) {
			aboutForm = new Form ("About the CAT", new Item[] { get_imageAboutImage(), get_stringAbout() });
			aboutForm.addCommand(this.get_backAbout());
			aboutForm.setCommandListener(this);
			aboutForm.setTicker(this.get_ticker());
		}
		return aboutForm;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_backAbout() {
		if (backAboutCommand == null) {
			backAboutCommand = new Command ("Back", Command.BACK, 1);
		}
		return backAboutCommand;
	}

	/**
	 * Returns an initiliazed instance of newPasswordBox component.
	 * @return the initialized component instance
	 */
	public TextBox get_textNewPassword() {
		if (newPasswordBox == null) {
			// Digits only, at most 20, masked. The same limits apply to the retype and login
			// boxes.
			newPasswordBox = new TextBox ("Enter Password", null, 20, TextField.NUMERIC | TextField.PASSWORD);
			newPasswordBox.addCommand(this.get_backNewPW());
			newPasswordBox.addCommand(this.get_okNewPW());
			newPasswordBox.setCommandListener(this);
		}
		return newPasswordBox;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_backNewPW() {
		if (backNewPwCommand == null) {
			backNewPwCommand = new Command ("Back", Command.BACK, 1);
		}
		return backNewPwCommand;
	}

	/**
	 * Returns an initiliazed instance of newVerificationBox component.
	 * @return the initialized component instance
	 */
	public TextBox get_textNewVerificationText() {
		if (newVerificationBox == null) {
			newVerificationBox = new TextBox ("Verification Text", null, 25, TextField.ANY);
			newVerificationBox.addCommand(this.get_backNewVerificationText());
			newVerificationBox.addCommand(this.get_okNewVerificationText());
			newVerificationBox.setCommandListener(this);
		}
		return newVerificationBox;
	}

	/**
	 * Returns an initiliazed instance of retypePasswordBox component.
	 * @return the initialized component instance
	 */
	public TextBox get_textNewPasswordRetype() {
		if (retypePasswordBox == null) {
			retypePasswordBox = new TextBox ("Retype Password:", null, 20, TextField.NUMERIC | TextField.PASSWORD);
			retypePasswordBox.addCommand(this.get_backNewPWRetype());
			retypePasswordBox.addCommand(this.get_okNewPWRetype());
			retypePasswordBox.setCommandListener(this);
		}
		return retypePasswordBox;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_backNewPWRetype() {
		if (backRetypeCommand == null) {
			backRetypeCommand = new Command ("Back", Command.BACK, 1);
		}
		return backRetypeCommand;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_okNewPWRetype() {
		if (okRetypeCommand == null) {
			okRetypeCommand = new Command ("Ok", Command.OK, 1);
		}
		return okRetypeCommand;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_backNewVerificationText() {
		if (backVerificationCommand == null) {
			backVerificationCommand = new Command ("Back", Command.BACK, 1);
		}
		return backVerificationCommand;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_okNewVerificationText() {
		if (okVerificationCommand == null) {
			okVerificationCommand = new Command ("Ok", Command.OK, 1);
		}
		return okVerificationCommand;
	}

	/**
	 * Returns an initiliazed instance of verificationForm component.
	 * @return the initialized component instance
	 */
	public Form get_formVerificationText() {
		if (verificationForm == null) {
			verificationForm = new Form ("Verification", new Item[] { get_stringVerificationCheck() });
			verificationForm.addCommand(this.get_exitVerificationText());
			verificationForm.addCommand(this.get_okVerificationText());
			verificationForm.setCommandListener(this);
		}
		return verificationForm;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_exitVerificationText() {
		if (exitVerificationCommand == null) {
			exitVerificationCommand = new Command ("Back", Command.EXIT, 1);
		}
		return exitVerificationCommand;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_okVerificationText() {
		if (okVerifyCommand == null) {
			okVerifyCommand = new Command ("Ok", Command.OK, 1);
		}
		return okVerifyCommand;
	}

	/**
	 * Returns an initiliazed instance of mainImageItem component.
	 * @return the initialized component instance
	 */
	public ImageItem get_imageMain() {
		if (mainImageItem == null) {
			mainImageItem = new ImageItem (null, get_imageCAT2(), 0, null);
		}
		return mainImageItem;
	}

	/**
	 * Returns an initiliazed instance of enterPasswordBox component.
	 * @return the initialized component instance
	 */
	public TextBox get_textEnterPW() {
		if (enterPasswordBox == null) {
			enterPasswordBox = new TextBox ("Enter Password:", null, 20, TextField.NUMERIC | TextField.PASSWORD);
			enterPasswordBox.addCommand(this.get_exitEnterPW());
			enterPasswordBox.addCommand(this.get_okEnterPW());
			enterPasswordBox.setCommandListener(this);
		}
		return enterPasswordBox;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_exitEnterPW() {
		if (exitEnterPwCommand == null) {
			exitEnterPwCommand = new Command ("Exit", Command.EXIT, 1);
		}
		return exitEnterPwCommand;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_okEnterPW() {
		if (okEnterPwCommand == null) {
			okEnterPwCommand = new Command ("Ok", Command.OK, 1);
		}
		return okEnterPwCommand;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_okNewPW() {
		if (okNewPwCommand == null) {
			okNewPwCommand = new Command ("Ok", Command.OK, 1);
		}
		return okNewPwCommand;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_backAlert() {
		if (backAlertCommand == null) {
			backAlertCommand = new Command ("Back", Command.BACK, 1);
		}
		return backAlertCommand;
	}

	/**
	 * Returns an initiliazed instance of aboutText component.
	 * @return the initialized component instance
	 */
	public StringItem get_stringAbout() {
		if (aboutText == null) {
			aboutText = new StringItem ("Cellular Authentication Tken\n(Small Version 1.8.0)", "\nThe CAT is a TFA OTP Strong Authentication software token developed by Northwind Tokens (c) All rights Reserved.\n\nwww.northwind-tokens.example\nsupport@northwind-tokens.example");
		}
		return aboutText;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_okListMenu() {
		if (okListMenuCommand == null) {
			okListMenuCommand = new Command ("Select", Command.OK, 1);
		}
		return okListMenuCommand;
	}

	/**
	 * Returns an initiliazed instance of sitesList component.
	 * @return the initialized component instance
	 */
	public List get_listSites() {
		if (sitesList == null) {
			sitesList = new List ("Select Site", Choice.IMPLICIT, new String[] { }, new Image[] { });
			sitesList.addCommand(this.get_backListSites());
			sitesList.addCommand(this.get_okListSites());
			sitesList.setCommandListener(this);
			sitesList.setSelectedFlags(new boolean[] { });
		}
		return sitesList;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_backListSites() {
		if (backSitesCommand == null) {
			backSitesCommand = new Command ("Back", Command.BACK, 1);
		}
		return backSitesCommand;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_okListSites() {
		if (okSitesCommand == null) {
			okSitesCommand = new Command ("Select", Command.OK, 1);
		}
		return okSitesCommand;
	}

	/**
	 * Returns an initiliazed instance of addSiteExplainForm component.
	 * @return the initialized component instance
	 */
	public Form get_formAddSiteExplain() {
		if (addSiteExplainForm == null) {
			addSiteExplainForm = new Form ("Add Site", new Item[] { get_stringAddSiteExplain()});
			addSiteExplainForm.addCommand(this.get_exitAddSiteExplain());
			addSiteExplainForm.addCommand(this.get_okAddSiteExplain());
			addSiteExplainForm.setCommandListener(this);
		}
		return addSiteExplainForm;
	}

	/**
	 * Returns an initiliazed instance of addSiteExplainText component.
	 * @return the initialized component instance
	 */
	public StringItem get_stringAddSiteExplain() {
		if (addSiteExplainText == null) {
			addSiteExplainText = new StringItem (null, "This Site is protected by Installation Password. To enter the Installation Password for this site press OK.");
		}
		return addSiteExplainText;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_exitAddSiteExplain() {
		if (exitAddSiteCommand == null) {
			exitAddSiteCommand = new Command ("Exit", Command.EXIT, 1);
		}
		return exitAddSiteCommand;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_okAddSiteExplain() {
		if (okAddSiteCommand == null) {
			okAddSiteCommand = new Command ("Ok", Command.OK, 1);
		}
		return okAddSiteCommand;
	}

	/**
	 * Returns an initiliazed instance of sitePasswordBox component.
	 * @return the initialized component instance
	 */
	public TextBox get_textAddSitePW() {
		if (sitePasswordBox == null) {
			// Installation passwords accept any characters, up to 120.
			sitePasswordBox = new TextBox ("Installation Password", null, 120, TextField.ANY);
			sitePasswordBox.addCommand(this.get_backAddSitePW());
			sitePasswordBox.addCommand(this.get_okAddSitePW());
			sitePasswordBox.setCommandListener(this);
		}
		return sitePasswordBox;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_backAddSitePW() {
		if (backSitePwCommand == null) {
			backSitePwCommand = new Command ("Back", Command.BACK, 1);
		}
		return backSitePwCommand;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_okAddSitePW() {
		if (continueSitePwCommand == null) {
			continueSitePwCommand = new Command ("Continue", Command.OK, 1);
		}
		return continueSitePwCommand;
	}

	/**
	 * Loads and returns the catImage image component.
	 * @return the catImage component
	 */
	public Image get_imageCAT2() {
		if (catImage == null) {
			try {
				catImage = Image.createImage ("/CATIcnS2.jpg");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return catImage;
	}

	/**
	 * Returns an initiliazed instance of verificationText component.
	 * @return the initialized component instance
	 */
	public StringItem get_stringVerificationCheck() {
		if (verificationText == null) {
			verificationText = new StringItem ("Is this your Verification Text:", "");
		}
		return verificationText;
	}

	/**
	 * Returns an initiliazed instance of timeGauge component.
	 * @return the initialized component instance
	 */
	public Gauge get_gaugeCurrentTime() {
		if (timeGauge == null) {
			// Non-interactive, range 0 to 60, driven by the seconds value in the site timer.
			timeGauge = new Gauge (null, false, 60, 0);
		}
		return timeGauge;
	}

	/**
	 * Returns an initiliazed instance of addSiteForm component.
	 * @return the initialized component instance
	 */
	public Form get_formAddSiteManually() {
		if (addSiteForm == null) {
			addSiteForm = new Form ("Add Site", new Item[] { get_textSiteName(), get_textUserID(), get_textSecretData(), get_textOTPLength(), get_choicePasswordType() });
			addSiteForm.addCommand(this.get_okAddSiteManually());
			addSiteForm.addCommand(this.get_backAddSiteManually());
			addSiteForm.setCommandListener(this);
		}
		return addSiteForm;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_okAddSiteManually() {
		if (okAddManualCommand == null) {
			okAddManualCommand = new Command ("Ok", Command.OK, 1);
		}
		return okAddManualCommand;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_backAddSiteManually() {
		if (backAddManualCommand == null) {
			backAddManualCommand = new Command ("Back", Command.BACK, 1);
		}
		return backAddManualCommand;
	}

	/**
	 * Returns an initiliazed instance of siteNameField component.
	 * @return the initialized component instance
	 */
	public TextField get_textSiteName() {
		if (siteNameField == null) {
			siteNameField = new TextField ("Site Name:", null, 120, TextField.ANY);
		}
		return siteNameField;
	}

	/**
	 * Returns an initiliazed instance of userIdField component.
	 * @return the initialized component instance
	 */
	public TextField get_textUserID() {
		if (userIdField == null) {
			userIdField = new TextField ("User ID (Optional):", null, 120, TextField.ANY);
		}
		return userIdField;
	}

	/**
	 * Returns an initiliazed instance of secretDataField component.
	 * @return the initialized component instance
	 */
	public TextField get_textSecretData() {
		if (secretDataField == null) {
			secretDataField = new TextField ("Secret Data:", null, 120, TextField.ANY);
		}
		return secretDataField;
	}

	/**
	 * Returns an initiliazed instance of passwordTypeGroup component.
	 * @return the initialized component instance
	 */
	public ChoiceGroup get_choicePasswordType() {
		if (passwordTypeGroup == null) {
			passwordTypeGroup = new ChoiceGroup ("Password type", Choice.EXCLUSIVE, new String[] { "OTP", "Fixed", "OTP Numeric" }, new Image[] { null, null, null });
			passwordTypeGroup.setSelectedFlags(new boolean[] { false, false, false });
		}
		return passwordTypeGroup;
	}

	/**
	 * Returns an initiliazed instance of deleteSiteForm component.
	 * @return the initialized component instance
	 */
	public Form get_formDeleteSite() {
		if (deleteSiteForm == null) {
			deleteSiteForm = new Form ("Delete Site", new Item[] { get_stringDeleteSiteName(), get_stringDeletSiteExplain() });
			deleteSiteForm.addCommand(this.get_backDeleteSite());
			deleteSiteForm.addCommand(this.get_okDeleteSite());
			deleteSiteForm.setCommandListener(this);
		}
		return deleteSiteForm;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_backDeleteSite() {
		if (backDeleteCommand == null) {
			backDeleteCommand = new Command ("Back", Command.BACK, 1);
		}
		return backDeleteCommand;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_okDeleteSite() {
		if (okDeleteCommand == null) {
			okDeleteCommand = new Command ("Ok", Command.OK, 1);
		}
		return okDeleteCommand;
	}

	/**
	 * Returns an initiliazed instance of deleteSiteNameItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_stringDeleteSiteName() {
		if (deleteSiteNameItem == null) {
			deleteSiteNameItem = new StringItem ("You are about to delete Site:", "<Enter Text>");
		}
		return deleteSiteNameItem;
	}

	/**
	 * Returns an initiliazed instance of deleteSiteExplainItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_stringDeletSiteExplain() {
		if (deleteSiteExplainItem == null) {
			deleteSiteExplainItem = new StringItem ("Press OK to continue.", "");
		}
		return deleteSiteExplainItem;
	}

	/**
	 * Returns an initiliazed instance of aboutImageItem component.
	 * @return the initialized component instance
	 */
	public ImageItem get_imageAboutImage() {
		if (aboutImageItem == null) {
			aboutImageItem = new ImageItem (null, get_imageCAT2(), 0, null);
		}
		return aboutImageItem;
	}

	/**
	 * Returns an initiliazed instance of updateSiteForm component.
	 * @return the initialized component instance
	 */
	public Form get_formUpdateSiteDetails() {
		if (updateSiteForm == null) {
			updateSiteForm = new Form (null, new Item[] { get_textUpdateSite(), get_textUpdateUserID(), get_textUpdateSD(), get_textUpdateOTPLength(), get_choiceUpdPasswordType() });
			updateSiteForm.addCommand(this.get_backUpdateSiteDetails());
			updateSiteForm.addCommand(this.get_okUpdateSiteDetails());
			updateSiteForm.setCommandListener(this);
		}
		return updateSiteForm;
	}

	/**
	 * Returns an initiliazed instance of updateSiteNameField component.
	 * @return the initialized component instance
	 */
	public TextField get_textUpdateSite() {
		if (updateSiteNameField == null) {
			updateSiteNameField = new TextField ("Site:", null, 120, TextField.ANY);
		}
		return updateSiteNameField;
	}

	/**
	 * Returns an initiliazed instance of updateUserIdField component.
	 * @return the initialized component instance
	 */
	public TextField get_textUpdateUserID() {
		if (updateUserIdField == null) {
			updateUserIdField = new TextField ("User ID:", null, 120, TextField.ANY);
		}
		return updateUserIdField;
	}

	/**
	 * Returns an initiliazed instance of updateSecretField component.
	 * @return the initialized component instance
	 */
	public TextField get_textUpdateSD() {
		if (updateSecretField == null) {
			updateSecretField = new TextField ("Secret Data:", null, 120, TextField.ANY);
		}
		return updateSecretField;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_backUpdateSiteDetails() {
		if (backUpdateCommand == null) {
			backUpdateCommand = new Command ("Back", Command.BACK, 1);
		}
		return backUpdateCommand;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_okUpdateSiteDetails() {
		if (saveUpdateCommand == null) {
			saveUpdateCommand = new Command ("Save", Command.OK, 1);
		}
		return saveUpdateCommand;
	}

	/**
	 * Returns an initiliazed instance of updatePasswordTypeGroup component.
	 * @return the initialized component instance
	 */
	public ChoiceGroup get_choiceUpdPasswordType() {
		if (updatePasswordTypeGroup == null) {
			updatePasswordTypeGroup = new ChoiceGroup ("Password Type:", Choice.EXCLUSIVE, new String[] { "OTP", "Fixed", "OTP Numeric" }, new Image[] { null, null, null });
			updatePasswordTypeGroup.setSelectedFlags(new boolean[] { false, false, false });
		}
		return updatePasswordTypeGroup;
	}

	/**
	 * Returns an initiliazed instance of addSiteCrForm component.
	 * @return the initialized component instance
	 */
	public Form get_formAddSiteCRManualy() {
		if (addSiteCrForm == null) {
			addSiteCrForm = new Form ("Add Site CR", new Item[] { get_textAddSiteCRMannualySiteName(), get_textAddSiteCRMannualyUserID(), get_textAddSiteCROTPLength(), get_choiceAddSiteCRMannualyGroup() });
			addSiteCrForm.addCommand(this.get_backAddSiteCRMannualy());
			addSiteCrForm.addCommand(this.get_okAddSiteCRMannualy());
			addSiteCrForm.setCommandListener(this);
		}
		return addSiteCrForm;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_backAddSiteCRMannualy() {
		if (backAddCrCommand == null) {
			backAddCrCommand = new Command ("Back", Command.BACK, 1);
		}
		return backAddCrCommand;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_okAddSiteCRMannualy() {
		if (continueAddCrCommand == null) {
			continueAddCrCommand = new Command ("Continue", Command.OK, 1);
		}
		return continueAddCrCommand;
	}

	/**
	 * Returns an initiliazed instance of crSiteNameField component.
	 * @return the initialized component instance
	 */
	public TextField get_textAddSiteCRMannualySiteName() {
		if (crSiteNameField == null) {
			crSiteNameField = new TextField ("Site Name:", null, 120, TextField.ANY);
		}
		return crSiteNameField;
	}

	/**
	 * Returns an initiliazed instance of crUserIdField component.
	 * @return the initialized component instance
	 */
	public TextField get_textAddSiteCRMannualyUserID() {
		if (crUserIdField == null) {
			crUserIdField = new TextField ("User ID (Optional):", null, 120, TextField.ANY);
		}
		return crUserIdField;
	}

	/**
	 * Returns an initiliazed instance of crPasswordTypeGroup component.
	 * @return the initialized component instance
	 */
	public ChoiceGroup get_choiceAddSiteCRMannualyGroup() {
		if (crPasswordTypeGroup == null) {
			crPasswordTypeGroup = new ChoiceGroup ("Password type:", Choice.EXCLUSIVE, new String[] { "OTP", "Fixed", "OTP Numeric" }, new Image[] { null, null, null });
			crPasswordTypeGroup.setSelectedFlags(new boolean[] { false, false, false });
		}
		return crPasswordTypeGroup;
	}

	/**
	 * Returns an initiliazed instance of challengeResponseForm component.
	 * @return the initialized component instance
	 */
	public Form get_formChallengeResponse() {
		if (challengeResponseForm == null) {
			challengeResponseForm = new Form ("Secret Data entry", new Item[] { get_textSDChallenge(), get_textSDResponse() });
			challengeResponseForm.addCommand(this.get_backChallengeResponse());
			challengeResponseForm.addCommand(this.get_okChallengeResponse());
			challengeResponseForm.setCommandListener(this);
		}
		return challengeResponseForm;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_backChallengeResponse() {
		if (backChallengeCommand == null) {
			backChallengeCommand = new Command ("Back", Command.BACK, 1);
		}
		return backChallengeCommand;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_okChallengeResponse() {
		if (okChallengeCommand == null) {
			okChallengeCommand = new Command ("Ok", Command.OK, 1);
		}
		return okChallengeCommand;
	}

	/**
	 * Returns an initiliazed instance of sdResponseField component.
	 * @return the initialized component instance
	 */
	public TextField get_textSDResponse() {
		if (sdResponseField == null) {
			sdResponseField = new TextField ("SD Response:", null, 120, TextField.NUMERIC);
		}
		return sdResponseField;
	}

	/**
	 * Returns an initiliazed instance of sdChallengeField component.
	 * @return the initialized component instance
	 */
	public TextField get_textSDChallenge() {
		if (sdChallengeField == null) {
			sdChallengeField = new TextField ("SD Challenge:", null, 120, TextField.ANY);
		}
		return sdChallengeField;
	}

	/**
	 * Returns an initiliazed instance of otpLengthField component.
	 * @return the initialized component instance
	 */
	public TextField get_textOTPLength() {
		if (otpLengthField == null) {
			// At most two digits, starting at 6. The other OTP length fields use the same limits.
			otpLengthField = new TextField ("OTP Length:", "6", 2, TextField.NUMERIC);
		}
		return otpLengthField;
	}

	/**
	 * Returns an initiliazed instance of updateOtpLengthField component.
	 * @return the initialized component instance
	 */
	public TextField get_textUpdateOTPLength() {
		if (updateOtpLengthField == null) {
			updateOtpLengthField = new TextField ("OTP Length:", "6", 2, TextField.NUMERIC);
		}
		return updateOtpLengthField;
	}

	/**
	 * Returns an initiliazed instance of crOtpLengthField component.
	 * @return the initialized component instance
	 */
	public TextField get_textAddSiteCROTPLength() {
		if (crOtpLengthField == null) {
			crOtpLengthField = new TextField ("OTP Length:", "6", 2, TextField.NUMERIC);
		}
		return crOtpLengthField;
	}

	/**
	 * Returns an initiliazed instance of challengeOtpForm component.
	 * @return the initialized component instance
	 */
	public Form get_formChallengeOTP() {
		if (challengeOtpForm == null) {
			challengeOtpForm = new Form ("CAT Challenge", new Item[] { get_textOTPChallenge(), get_stringCATResponse() });
			challengeOtpForm.addCommand(this.get_okChallengeOTP());
			challengeOtpForm.addCommand(this.get_backChallengeOTP());
			challengeOtpForm.setCommandListener(this);
		}
		return challengeOtpForm;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_okChallengeOTP() {
		if (responseCommand == null) {
			responseCommand = new Command ("Response", Command.OK, 1);
		}
		return responseCommand;
	}

	/**
	 * Component getter.
	 * The component will be initialized immediately before first access.
	 * @return the new component instance
	 */
	public Command get_backChallengeOTP() {
		if (backChallengeOtpCommand == null) {
			backChallengeOtpCommand = new Command ("Back", Command.BACK, 1);
		}
		return backChallengeOtpCommand;
	}

	/**
	 * Returns an initiliazed instance of challengeField component.
	 * @return the initialized component instance
	 */
	public TextField get_textOTPChallenge() {
		if (challengeField == null) {
			challengeField = new TextField ("Enter Challenge:", null, 120, TextField.ANY);
		}
		return challengeField;
	}

	/**
	 * Returns an initiliazed instance of catResponseItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_stringCATResponse() {
		if (catResponseItem == null) {
			catResponseItem = new StringItem ("CAT Response:", "<Enter Text>");
		}
		return catResponseItem;
	}

	/**
	 * Called when MIDlet is started.
	 */
	public void startApp() {
	}

	/**
	 * Called when MIDlet is paused.
	 */
	public void pauseApp() {
	}

	/**
	 * Called to signal the MIDlet to terminate.
	 * @param unconditional if true, then the MIDlet has to
	 * be unconditionally terminated and all resources has to be released.
	 */
	public void destroyApp(boolean unconditional) {
		// Timer may not exist if first start up.
		try {
			// timer is null until the first site timer starts; that exception is ignored.
			timer.cancel();
		} catch (Exception e) {
		}
		session.settings.close();
		session.sites.close();
		session.close();
	}

	/**
	 * Cancels any previous timer so only one task updates the screen. The task captures
	 * currentSite when it is scheduled, so every change of current site must call this again. The
	 * first run is after 1 ms, then every 5 seconds.
	 */
	private void startSiteTimer() {
		try {
			timer.cancel();
		} catch (Exception err) {
		}

		timer = new Timer();
		final Site site = currentSite;
		timer.scheduleAtFixedRate(new TimerTask() {
			public final void run() {
				Date date = new Date();

				// Screen lock timer
				if (idleCheckEnabled) {
					// Idle minutes are counted from whole seconds, and more than 3 means at least
					// 4 full minutes. Example: 240 s since the last command gives 4 and locks,
					// while 239 s gives 3 and does not.
					long diff = date.getTime() / 1000 -
									lastActivity.getTime() / 1000;
					diff = diff / 60;
					if (diff > 3) {
					getDisplay().setCurrent(get_formAlert());
					get_formAlert().setTitle("CAT Closing.");
					// With no user password, noPasswordSet makes the alert's Back exit the app.
					// Otherwise Back leads to the cleared password entry box.
					if (session.getVerificationText().equals( noPasswordMarker )) {
						get_stringAlert().setText("The CAT was left open for more then: 3 minutes."+
							" CAT was closed.");
						noPasswordSet = true;
						return;
					}
					get_stringAlert().setText("The CAT was left open for more then: 3 minutes.");
					// Show enter PW screen
					get_textEnterPW().setString("");
					currentScreen = get_textEnterPW();
					return;
					}
				}

				if (site == null) {
					return;
				}
				Totp totp = new Totp();
				String otpStr = "OTP: ";
				String passStr = "";

				// Type 0 is the OTP in lower case, type 1 is shown as a fixed password "PW", and
				// type 2 is the OTP as returned. These numbers are the indexes of the "OTP",
				// "Fixed", "OTP Numeric" choices.
				switch (site.passwordType) {
				case 0:
					otpStr = totp.password(site).toLowerCase();
					passStr = "OTP";
					break;
				case 1:
					otpStr = totp.password(site);
					passStr = "PW";
					break;
				case 2:
					otpStr = totp.password(site);
					passStr = "OTP";
					break;
				}
				otpItem.setLabel("    ");
				otpItem.setText(passStr + ": " + otpStr);

				// Time
				timeItem.setLabel(currentTime() + "    ");

				// Second indicator
				int s = (int)((date.getTime() / 1000) % 60);
				timeGauge.setValue(s);

				mainForm.setTitle(site.name + "," + site.userId);
			}
		}, 1l, 5 * 1000l);
	}

	/**
	 * Formats the local time as zero-padded HH:mm:ss; 9:5:7 becomes "09:05:07". Returns an empty
	 * string on any exception.
	 */
	private static String currentTime() {
		Date cl = new Date();
		Calendar a = Calendar.getInstance();
		a.setTimeZone(TimeZone.getDefault());
		a.setTime(cl);

		try {
			int hr = a.get(Calendar.HOUR_OF_DAY);
			int m = a.get(Calendar.MINUTE);
			int s = a.get(Calendar.SECOND);
			String sec = String.valueOf(s);
			if (sec.length() == 1) {
				sec = "0" + sec;
			}
			String min = String.valueOf(m);
			if (min.length() == 1) {
				min = "0" + min;
			}
			String hh = String.valueOf(hr);
			if (hh.length() == 1) {
				hh = "0" + hh;
			}
			return hh + ":" + min + ":" + sec;
		} catch (Exception error) {
			return "";
		}
	}

	/**
	 * Builds 32 characters key for algorythm
	 *
	 */
	private String buildKey(String defKey) {
		// Append device ID
		String pw = defKey + deviceId();
		String il = "1234567890123456789012345678901234567890";
		if (pw.length() < 32) {
			// Pad with digits
			pw = pw + il.substring(0, 32 - pw.length());
		} else if (pw.length() > 32) {
			pw = pw.substring(0, 32);
		}
		// '-' and ' ' are mapped to letters after padding, so the key length stays 32.
		pw = pw.replace('-', 'M');
		pw = pw.replace(' ', 'B');
		return pw;
	}

	/**
	 * Returns the first non-null system property from the list below, tried in this order. Only
	 * the last fallback is trimmed. The result feeds every store key, so reordering or adding
	 * properties can change the key on a device that already has data.
	 */
	private static String deviceId() {

		String deviceID = null;

		if ((deviceID = System.getProperty("CellID")) != null) {
			return deviceID;
		}

		if ((deviceID = System.getProperty("com.imei")) != null) {
			return deviceID;
		}

		// Nokia
		if ((deviceID = System.getProperty("com.nokia.mid.imei")) != null) {
			return deviceID;
		}

		// Nokia
		if ((deviceID = System.getProperty("com.nokia.IMEI")) != null) {
			return deviceID;
		}

		// Siemens
		if ((deviceID = System.getProperty("com.siemens.IMEI")) != null) {
			return deviceID;
		}

		// SonyEricsson
		if ((deviceID = System.getProperty("com.sonyericsson.imei")) != null) {
			return deviceID;
		}

		// SonyEricsson
		if ((deviceID = System.getProperty("com.sonyericsson.IMEI")) != null) {
			return deviceID;
		}

		if ((deviceID = System.getProperty("IMEI")) != null) {
			return deviceID;
		}

		if ((deviceID = System.getProperty("phone.imei")) != null) {
			return deviceID;
		}

		if ((deviceID = System.getProperty("com.motorola.IMEI")) != null) {
			return deviceID;
		}

		if ((deviceID = System.getProperty("com.samsung.imei")) != null) {
			return deviceID;
		}

		deviceID = System.getProperty("com.siemens.imei");

		if (deviceID == null) {
			// Used only when no property gave an ID, so every such device derives the same default
			// key.
			deviceID = "N01ME1";
		}

		return deviceID.trim();
	}

	/**
	 * Rebuilds the visible list sorted by name. The sort reorders the Vector held by session.sites
	 * itself. compareTo is case-sensitive, so "Zeta" sorts before "alpha".
	 */
	private void refreshSitesList() {
		Vector v = session.sites.list;

		// Clean all
		while (get_listSites().size() > 0) {
			get_listSites().delete(0);
		}

		// Sort
		if (v.size() > 0) {
			for (int i = 0; i < v.size() - 1; i++) {
				for (int j = v.size() - 1; j > i; j--) {
					Site s1 = (Site)v.elementAt(i);
					Site s2 = (Site)v.elementAt(j);
					if (s1.name.compareTo(s2.name) > 0) {
						v.setElementAt(s2, i);
						v.setElementAt(s1, j);
					}
				}
			}
		}

		// Reload all
		for (int i = 0; i < v.size(); i++) {
			Site t = (Site)v.elementAt(i);
			get_listSites().append(t.name + "," + t.userId, null);
		}
	}

	/**
	 * Decrypts IBSD with an RC4 key made from the bytes of pw in ENCODE, or in the platform
	 * default encoding if ENCODE is not supported. The result is a new array the same length as
	 * the input. Both the installation password and the challenge-response paths decode their
	 * secret data through here.
	 */
	static byte[] decrypt(byte[] IBSD, String pw) {
		byte si[] = new byte[IBSD.length];

		byte[] password;
		try {
			password = pw.getBytes(ENCODE);
		} catch (Exception err2) {
			password = pw.getBytes();
		}

		RC4 rc4 = new RC4(password);
		rc4.init();
		rc4.crypt(IBSD, si);
		rc4.clear();
		return si;
	}

	/**
	 * Shows the first site as current, or a hint label when there are none. The ticker text is
	 * replaced only by a non-empty advert. Any exception shows "Error loading." in place of the
	 * OTP.
	 */
	private void updateMainForm() {
		String OTP = "";

		try {
			if (session.sites.list.size() > 0) {
				currentSite = session.sites.get(0);
			} else {
				get_stringOTP().setLabel("Use the Menu to Add Site manually");
			}
			// Display advert message
			String s;
			if ((s = session.settings.advert.text).length() > 0) {
				get_formMain().getTicker().setString(s);
			}
		} catch (Exception err) {
			OTP = "Error loading.";
		}

		get_stringOTP().setText(OTP);
		get_stringCurrentTime().setLabel(currentTime() + "    ");
	}

	/**
	 * Appends menu entries in a fixed order, gated on the site count. The same strings are matched
	 * in commandAction, so a renamed entry must be renamed in both places.
	 */
	private void fillMenu() {
		if (session.sites.list.size() > 1) {
			get_listMenu().append("Select Site", null);
		}
		get_listMenu().append("Set Password", null);
		get_listMenu().append("Add Site manually", null);
		get_listMenu().append("Add Site manually CR", null);
		if (session.sites.list.size() > 0) {
			get_listMenu().append("CAT Challenge", null);
			get_listMenu().append("Delete Site", null);
			get_listMenu().append("Update Site", null);
		}
		get_listMenu().append("About", null);
	}

	// === Fields ===
	private Form mainForm;
	private Command exitCommand;
	private Command menuCommand;
	private List menuList;
	private Command backMenuCommand;
	private Ticker ticker;
	private Form alertForm;
	private StringItem alertText;
	private StringItem otpItem;
	private StringItem timeItem;
	private Form aboutForm;
	private Command backAboutCommand;
	private TextBox newPasswordBox;
	private Command backNewPwCommand;
	private TextBox newVerificationBox;
	private TextBox retypePasswordBox;
	private Command backRetypeCommand;
	private Command okRetypeCommand;
	private Command backVerificationCommand;
	private Command okVerificationCommand;
	private Form verificationForm;
	private Command exitVerificationCommand;
	private Command okVerifyCommand;
	private ImageItem mainImageItem;
	private TextBox enterPasswordBox;
	private Command exitEnterPwCommand;
	private Command okEnterPwCommand;
	private Command okNewPwCommand;
	private Command backAlertCommand;
	private StringItem aboutText;
	private Command okListMenuCommand;
	private List sitesList;
	private Command backSitesCommand;
	private Command okSitesCommand;
	private Form addSiteExplainForm;
	private StringItem addSiteExplainText;
	private Command exitAddSiteCommand;
	private Command okAddSiteCommand;
	private TextBox sitePasswordBox;
	private Command backSitePwCommand;
	private Command continueSitePwCommand;
	private Image catImage;
	private StringItem verificationText;
	private Gauge timeGauge;
	private Form addSiteForm;
	private Command okAddManualCommand;
	private Command backAddManualCommand;
	private TextField siteNameField;
	private TextField userIdField;
	private TextField secretDataField;
	private ChoiceGroup passwordTypeGroup;
	private Form deleteSiteForm;
	private Command backDeleteCommand;
	private Command okDeleteCommand;
	private StringItem deleteSiteNameItem;
	private StringItem deleteSiteExplainItem;
	private ImageItem aboutImageItem;
	private Form updateSiteForm;
	private TextField updateSiteNameField;
	private TextField updateUserIdField;
	private TextField updateSecretField;
	private Command backUpdateCommand;
	private Command saveUpdateCommand;
	private ChoiceGroup updatePasswordTypeGroup;
	private Form addSiteCrForm;
	private Command backAddCrCommand;
	private Command continueAddCrCommand;
	private TextField crSiteNameField;
	private TextField crUserIdField;
	private ChoiceGroup crPasswordTypeGroup;
	private Form challengeResponseForm;
	private Command backChallengeCommand;
	private Command okChallengeCommand;
	private TextField sdResponseField;
	private TextField sdChallengeField;
	private TextField otpLengthField;
	private TextField updateOtpLengthField;
	private TextField crOtpLengthField;
	private Form challengeOtpForm;
	private Command responseCommand;
	private Command backChallengeOtpCommand;
	private TextField challengeField;
	private StringItem catResponseItem;
	/**
	 * Encoding for the store and for the decryption key bytes.
	 */
	public static final String ENCODE = "UTF-8";
	/**
	 * Days after the last password change before the change prompt is shown.
	 */
	public static final int TIME2RENEWPASSWORD = 90;
	/**
	 * Site used by Delete, Update and the challenge response. The site timer keeps its own copy
	 * taken when it starts.
	 */
	private Site currentSite;
}
