/*
 * Declares the contract for logging in to a source and fetching its contacts.
 */
package brilavo.contactimport.common;

public interface Importer {
	public boolean isLoggedIn();
	public void doLogin();
	public Contact[] getContacts();
}
