/*
 * Runs each webmail importer end to end against the local HTTP servers that StandIn.start opens,
 * mostly through FourInOne, and compares the imported contacts as one text block; a failed login
 * or a null result becomes a fixed string so one assertEquals covers every outcome.
 */
package brilavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

import brilavo.contactimport.common.Contact;
import brilavo.contactimport.common.FourInOne;
import brilavo.contactimport.fastmail.FastmailAddressImporter;
import brilavo.contactimport.rambler.RamblerAddressImporter;
import standin.StandIn;

/**
 * Runs the importers against the stand-in for the services' web sites and
 * the accounts in stubs/accounts.
 */
public class ImportTest {

	/**
	 * start returns early after its first call; it reads stubs/accounts by relative path and binds
	 * ports 80 and 443, so the tests must run from the project folder with rights to those ports.
	 */
	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	/**
	 * @return the contacts that FourInOne imports, one "name <email>" per line,
	 * or "not logged in", or "null"
	 */
	private static String importContacts(String type, String user, String password) {
		FourInOne importer = new FourInOne(user, password);
		// setType has to come before doLogin, because FourInOne's importer stays null until then.
		importer.setType(type);
		importer.doLogin();
		if (!importer.isLoggedIn())
			return "not logged in";
		Contact[] contacts = importer.getContacts();
		if (contacts == null)
			return "null";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < contacts.length; i++)
			sb.append(contacts[i].getName() + " <" + contacts[i].getEmailAddress() + ">\n");
		return sb.toString();
	}

	@Test
	public void mainPrintsTheRamblerContactsSortedByName() {
		// System.out is put back in finally so an exception from main cannot leave later output
		// captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Main.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// A case-sensitive comparison would put adam after Zoe, since lower-case letters follow
		// upper-case ones, so this expected order needs a case-insensitive sort.
		assertEquals("Number of Contacts: 3\n"
				+ "Name: adam Smith\nEmail Address: adam.smith@example.com\n"
				+ "Name: Maria Lopez\nEmail Address: maria.lopez@example.org\n"
				+ "Name: Zoe Walker\nEmail Address: zoe.walker@example.com\n", printed.toString());
	}

	@Test
	public void fastmailNamesANamelessContactAfterItsAddress() {
		FastmailAddressImporter first = new FastmailAddressImporter("alice", "fmSecret1");
		first.doLogin();
		// A second importer, for another user, is expected to yield null contacts while the first
		// login still reads its own three, so the two must not share a session.
		assertEquals("null", importContacts("fastmail", "nobody", "fmSecret2"));
		assertEquals("the first login keeps its own address book", 3, first.getContacts().length);
		assertEquals("Carol Young <carol@example.com>\nnameless <nameless@example.com>\nPeter Pan <peter@example.com>\n",
				importContacts("fastmail", "alice", "fmSecret1"));
	}

	@Test
	public void inAddsTheDomainToTheLogin() {
		assertEquals("Anita Desai <anita@example.com>\nVikram Seth <vikram@example.com>\n", importContacts("in", "raj", "inSecret1"));
	}

	@Test
	public void indiatimesReadsTheCsvEmail2Included() {
		assertEquals("Ajit Kumar Agarkar <ajit@example.com>\nSunil Kumar Gavaskar <sunil@example.com>\n",
				importContacts("indiatimes", "sita", "itSecret1"));
	}

	@Test
	public void paracallsDropsAnInvalidAddress() {
		assertEquals("Anil Kumble <anil@example.com>\nRahul Dravid <rahul@example.com>\n",
				importContacts("paracalls", "vijay@example.com", "pcSecret1"));
	}

	@Test
	public void rediffReadsTheOutlookCsv() {
		// The quoted CSV field keeps the comma of "Tendulkar," inside one field, so that name is
		// read back whole.
		assertEquals("Kapil Dev Nikhanj <kapil@example.com>\nMeera Devi Iyer <meera@example.com>\nTendulkar, Sachin R <sachin@example.com>\n",
				importContacts("rediff", "ravi", "rdSecret1"));
	}

	@Test
	public void onlyTheRightPasswordLogsInWhateverCharactersItHolds() {
		String[][] accounts = { { "rambler", "olga" }, { "fastmail", "bob" }, { "in", "amit+x" }, { "indiatimes", "gita" },
				{ "paracalls", "anil+x@example.com" }, { "rediff", "rohan" } };
		for (int i = 0; i < accounts.length; i++) {
			// The right password holds &, + and %, which StandIn's form parser splits on or
			// URL-decodes, so it matches only when the importer URL-encodes it; the + in two
			// logins is tested the same way.
			assertEquals(accounts[i][0], "not logged in", importContacts(accounts[i][0], accounts[i][1], "wrong"));
			assertNotEquals(accounts[i][0], "not logged in", importContacts(accounts[i][0], accounts[i][1], "Open&Sesame+1%"));
		}
	}

	@Test
	public void theSessionServesEachImportUntilLogOut() {
		RamblerAddressImporter rambler = new RamblerAddressImporter("sampleuser", "YOUR_PASSWORD");
		rambler.doLogin();
		assertEquals(3, rambler.getContacts().length);
		assertEquals(3, rambler.getContacts().length);
		rambler.doLogOut();
		assertFalse(rambler.isLoggedIn());
		assertNull(rambler.getContacts());
	}

	@Test(expected = IllegalArgumentException.class)
	public void anUnknownTypeIsRefused() {
		new FourInOne("sampleuser", "YOUR_PASSWORD").setType("yahoo");
	}
}
