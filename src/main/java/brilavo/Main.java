/*
 * Logs in through a FourInOne importer with fixed credentials and a type string, then prints the
 * contact count, names and email addresses, or a failure message.
 */
package brilavo;

import brilavo.contactimport.common.Contact;
import brilavo.contactimport.common.FourInOne;

public class Main {
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		String userName = "sampleuser";
		String passWord = "YOUR_PASSWORD";
		FourInOne imp = new FourInOne(userName,passWord);
		// The type is set before doLogin is called.
		imp.setType("rambler");
		imp.doLogin();
		// Contacts are fetched only after a successful login.
		if (imp.isLoggedIn()) {
			Contact ch[] = imp.getContacts();
			System.out.println("Number of Contacts: " + ch.length);
			for (int i = 0; i < ch.length; i++) {
				System.out.println("Name: " + ch[i].getName());
				System.out.println("Email Address: "+ch[i].getEmailAddress());
			}
		} else System.out.println("Invalid Login");
	}
}
