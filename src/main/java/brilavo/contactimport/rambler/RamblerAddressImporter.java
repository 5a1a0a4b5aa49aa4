package brilavo.contactimport.rambler;

import brilavo.contactimport.common.AbstractImporter;
import brilavo.contactimport.common.Contact;
import brilavo.contactimport.common.Response;
import brilavo.contactimport.common.util.ImportUtils;
import brilavo.contactimport.common.util.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Rambler Mail Importer widget.
 */
public class RamblerAddressImporter extends AbstractImporter {

	/**
	 * Static, so it is shared by every instance; both constructors set it to the same start page.
	 */
	private static String startUrl;
	private String addressUrl;
	private String mailServer;
	Response r; 
	
    /**
     * Constructor sets some default parameter values.
     * 
     * @param u
     *          User login
     * @param p
     *          User password
     */
	public RamblerAddressImporter(String u, String p) {
		super(u, p);
		initializeHttpClient(false,"default");
		startUrl = "http://mail.rambler.ru";
		addressUrl = "";
		mailServer = "";
		USER_AGENT = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; (R1 1.6); .NET CLR 2.0.50727; .NET CLR 1.1.4322)";
       
	}

	/**
	 * Creates an importer with empty credentials.
	 */
	public RamblerAddressImporter() {
		super("", "");
		initializeHttpClient(false,"default");
		startUrl = "http://mail.rambler.ru";
		addressUrl = "";
		mailServer = "";
		USER_AGENT = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; (R1 1.6); .NET CLR 2.0.50727; .NET CLR 1.1.4322)";
	}
    /**
     * Main method. Can be used for local testing.
     * 
     * @param args
     *          User and password command line arguments.
     * @throws Exception
     *           Any kind of errors.
     */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: java RamblerAddressImporter <login> <password>");
			System.exit(1);
		}
		String user = args[0];
		String password = args[1];
		RamblerAddressImporter app = new RamblerAddressImporter(user, password);
		app.setDebugOutput(false);
		app.doLogin();
		if(app.isLoggedIn()){
			app.getContacts();
		}else{
			System.out.println("Can not log in.");
		}
	}
	/**
     * doLogin method handles actual login. 
     */
	 
	public void doLogin() {
		boolean success = false;
		String loginUrl = "";
		String paramString = "";
		try {
			// The start page is requested before the credentials are posted; its response is
			// replaced by the next request.
			r = getHttpResponse(startUrl, "", false, "", false);
			loginUrl = "http://id.rambler.ru/script/auth.cgi";
			// Credentials are URL-encoded with CHARACTER_ENCODING so that an '&' or '=' in them
			// cannot split the form fields.
			paramString = "url=7&login=" + URLEncoder.encode(user, CHARACTER_ENCODING) + "&passw=" + URLEncoder.encode(password, CHARACTER_ENCODING) + "&Login=%C2%EE%E9%F2%E8%21&long_session=on";
			r = getHttpResponse(loginUrl, startUrl, true,true, paramString, false, true);
			// The final URL after redirects is kept as the referrer for the address book request.
			mailServer = r.getLastURL();	
			// A password field in the response means the login form was shown again
			if (r.getResponseBody().indexOf("<input type=\"password\" name=\"passw\"") == -1) {
				addressUrl = StringUtils.parseValueBetween(r.getResponseBody(),"id=\"addressbook-link\" href=\"", "\"", false,false);
				success = true;
			} else {
				success = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		loggedIn = success;	
	}
	
	/**
     * getContacts returns just contacts. They come in a form of 
     * Contact objects (assuming parsing is successful).
     * 
     * @return the contacts, or null on failure
     */

	public  Contact[] getContacts() {
		ArrayList list = new ArrayList();
		Contact[] contacts = null;
		String tmpEmail ="";
        String tmpName ="";
        String addTable="";
        String addCols="";
        String[] rows = null;
        String[] columns = null;

		try {
			// Depends on doLogin having run, since addressUrl and mailServer both come from it.
			r = getHttpResponse("http://mail.rambler.ru/mail/"+addressUrl,mailServer,false,"",false);
			if (r.getResponseBody().indexOf("<table id=\"mailbox-list\"") == -1) {
				return null;
			} else {
				addTable = StringUtils.parseValueBetween(r.getResponseBody(), "<table id=\"mailbox-list\"", "</table>", false, false);
				// Part 0 is the markup before the first "<tr>", so the loop starts at 1. Each row
				// needs at least five "</td>"-separated parts, with the name in part 1 and the
				// email in part 4. A shorter row throws, and the whole method then returns null.
				rows = addTable.split("<tr>");
				for (int count=1;count < rows.length;count++){
					tmpEmail ="";
			        tmpName ="";
			        addCols = rows[count];
					columns = addCols.split("</td>");
					tmpName = StringUtils.stripTags(columns[1].trim()).trim();
					tmpEmail = StringUtils.stripTags(columns[4].trim()).trim();	
					list.add(getContact(tmpName, tmpEmail));
				}
			}
			Collections.sort(list);
			contacts = ImportUtils.getDemoContacts(list);
			if (debugOutput) {
				System.out.println("Total contacts found : " + list.size());
			}
			return contacts;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}	
	}
	/**
     * getContact creates an actual Contact object.
     * 
     * @param name 
     *          Contact name.
     * @param email 
     *          Contact email.
     * @return the created contact
     */
	private Contact getContact(String name, String email) {
		Contact c = new Contact();

		if (name.equals("")) {
			if (!email.equals("")) {
				try {
					name = email.substring(0, email.indexOf('@'));
				} catch (Exception e) {
					System.err
							.println("Invalid email address.");
					name = email;
				} finally {
					c.setName(name);
				}
			}
		} else {
			c.setName(StringUtils.stripTags(name));
		}

		c.setEmailAddress(email);

		if (debugOutput) {
			System.out.println(c.toString());
		}

		return c;
	}
}
