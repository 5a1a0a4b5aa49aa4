package brilavo.contactimport.common;

import brilavo.contactimport.fastmail.FastmailAddressImporter;
import brilavo.contactimport.in.InAddressImporter;
import brilavo.contactimport.indiatimes.IndiatimesAddressImporter;
import brilavo.contactimport.paracalls.ParacallsAddressImporter;
import brilavo.contactimport.rambler.RamblerAddressImporter;
import brilavo.contactimport.rediff.RediffMailAddressImporter;

/**
 * Imports the contacts through the importer that setType names:
 * "fastmail", "in", "indiatimes", "paracalls", "rambler" or "rediff".
 */
public class FourInOne implements Importer {
	private String user = "";
	private String password = "";
	/**
	 * Null until setType succeeds, so doLogin, isLoggedIn and getContacts throw
	 * NullPointerException before that.
	 */
	private Importer importer = null;

	public FourInOne(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/**
	 * @param type the name of the service to import from
	 * @throws IllegalArgumentException if no importer has that name
	 */
	public void setType(String type) {
		// Names are case-sensitive and a null type throws NullPointerException. Each call builds a
		// new importer and drops the login of the last one; an unknown name keeps the previous
		// importer.
		if (type.equals("fastmail"))
			importer = new FastmailAddressImporter(user, password);
		else if (type.equals("in"))
			importer = new InAddressImporter(user, password);
		else if (type.equals("indiatimes"))
			importer = new IndiatimesAddressImporter(user, password);
		else if (type.equals("paracalls"))
			importer = new ParacallsAddressImporter(user, password);
		else if (type.equals("rambler"))
			importer = new RamblerAddressImporter(user, password);
		else if (type.equals("rediff"))
			importer = new RediffMailAddressImporter(user, password);
		else
			throw new IllegalArgumentException("Unknown importer type: " + type);
	}

	public void doLogin() {
		importer.doLogin();
	}

	public boolean isLoggedIn() {
		return importer.isLoggedIn();
	}

	public Contact[] getContacts() {
		return importer.getContacts();
	}
}
