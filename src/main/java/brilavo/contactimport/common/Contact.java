package brilavo.contactimport.common;

/**
 * A contact of an address book: a name and an email address.
 * Contacts are ordered by name, ignoring case.
 */
public class Contact implements Comparable {
	private String name = "";
	private String emailAddress = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/**
	 * Throws ClassCastException for anything but a Contact, and NullPointerException when either
	 * name was set to null.
	 */
	public int compareTo(Object o) {
		return name.compareToIgnoreCase(((Contact) o).getName());
	}

	public String toString() {
		return "Contact: " + name + " <" + emailAddress + ">";
	}
}
