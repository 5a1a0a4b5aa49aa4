/*
 * Logs into RediffMail by posting the credentials and following the script redirect in the login
 * response. It passes an intermediate "Go to Inbox" page when one appears, and keeps the mail host
 * prefix and an els key from the pages it reaches. getContacts posts that key to the address-book
 * export URL and parses the returned CSV into sorted contacts. doLogin must run first: getContacts
 * builds its request from domain and els, which stay empty until a login sets them. Exceptions are
 * printed and become loggedIn false or a null result.
 */
package brilavo.contactimport.rediff;

import brilavo.contactimport.common.AbstractImporter;
import brilavo.contactimport.common.Contact;
import brilavo.contactimport.common.Response;
import brilavo.contactimport.common.util.CSVFileReader;
import brilavo.contactimport.common.util.ImportUtils;
import brilavo.contactimport.common.util.StringUtils;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RediffMail Importer widget.
 */
public class RediffMailAddressImporter extends AbstractImporter {

    /**
     * Holds the latest response; each request in doLogin and getContacts overwrites it.
     */
    Response htmlResponse;
    /**
     * The session_id query value of the redirect URL, read up to the next '&'.
     */
    private String sessionId = "";
    private String domain =  "";
    /**
     * Key read from the inbox page script and sent as the els parameter of the export request.
     */
    private String els = "";
	
    /**
     * Constructor sets some default parameter values.
     * 
     * @param u
     *          User login
     * @param p
     *          User password
     */
	public RediffMailAddressImporter(String u, String p) {
		super(u, p);
		initializeHttpClient(true,"compatibility");
		
	}
	
	/** 
	 Creates an importer with empty credentials. */
	public RediffMailAddressImporter() {
		super("", "");
		initializeHttpClient(true,"compatibility");		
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
		if (args.length < 2) {
			System.err.println("Usage: java RediffMailAddressImporter username@rediff.com password");
			System.exit(1);
		}
		
		String user = args[0];
		String password = args[1];
		
		RediffMailAddressImporter app = new RediffMailAddressImporter(user, password);
		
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
		String startUrl = "http://www.rediff.com/";
		boolean success = false;
		String paramString = "";
		
		try {
			htmlResponse = getHttpResponse(startUrl, "", false, "", false);
			
			String referrer = startUrl;
			String loginUrl = "http://mail.rediff.com/cgi-bin/login.cgi";
			paramString = "login=" + URLEncoder.encode(this.user, CHARACTER_ENCODING) + "&passwd=" + URLEncoder.encode(this.password, CHARACTER_ENCODING) + "&FormName=existing&proceed=GO";
			
			htmlResponse = getHttpResponse(loginUrl, referrer, true, paramString, true);
			
			if(htmlResponse.getResponseBody().indexOf("window.location.replace") != -1){
				// The redirect target is the text between replace(" and the next ").
				String nextUrl = htmlResponse.getResponseBody().substring(htmlResponse.getResponseBody().indexOf("replace(\"") + ("replace(\"").length());
				nextUrl = nextUrl.substring(0,nextUrl.indexOf("\")"));
				
				if(nextUrl.indexOf("session_id") != -1){
					// If no '&' follows the value, substring(0, -1) throws and the outer handler
					// marks the login as failed.
					this.sessionId = nextUrl.substring(nextUrl.indexOf("session_id=") + ("session_id=").length());
					this.sessionId = this.sessionId.substring(0,this.sessionId.indexOf("&"));
				}
				
				htmlResponse = getHttpResponse(nextUrl, "", false, false,"", false, true);
				
				// Taken from the final URL after redirects, so it names the host that actually
				// serves the mailbox.
				domain = htmlResponse.getLastURL().substring(0,htmlResponse.getLastURL().indexOf("com/") + "com/".length());
				
				// An intermediate page may have to be passed to reach the inbox
				if(htmlResponse.getResponseBody().indexOf("<b>Go to Inbox &gt;&gt;</b>") != -1){
					// The inbox link is the first href inside the floatR div, before the next
					// <div; domain is recomputed from that link because it may point to a
					// different host.
					nextUrl = htmlResponse.getResponseBody().substring(htmlResponse.getResponseBody().indexOf("<div class=\"floatR\">") + "<div class=\"floatR\">".length());
					nextUrl = nextUrl.substring(0,nextUrl.indexOf("<div"));
					
					nextUrl = nextUrl.substring(nextUrl.indexOf("href=\"") + "href=\"".length());
					nextUrl = nextUrl.substring(0,nextUrl.indexOf("\">"));
					domain = nextUrl.substring(0,nextUrl.indexOf("com/") + "com/".length());
					htmlResponse = getHttpResponse(nextUrl, "", false, false,"", false, true);
				}
				
				// The key appears in one of two script forms; the first form is preferred when
				// present.
				if(htmlResponse.getResponseBody().indexOf("strELSKey = '") != -1){
					els = StringUtils.parseValue(htmlResponse.getResponseBody(), "strELSKey = '", "'", false);
				}else{	
					els = StringUtils.parseValue(htmlResponse.getResponseBody(), "\"els\":'", "'", false);
				}
				
				// Login counts as successful only when the final page shows a Signout or Logout
				// link.
				if(htmlResponse.getResponseBody().indexOf("Signout") != -1 || htmlResponse.getResponseBody().indexOf("Logout") != -1){
					success = true;
				}else{
					success = false;
				}
				
			}else{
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

	public Contact[] getContacts() {
		Contact[] contacts = null;
		ArrayList list = new ArrayList();
		List addressD = null;
		try {
			String addUrl = domain + "prism/exportaddrbook?service=moutlook";
			String paramStr = "els="+URLEncoder.encode(els, CHARACTER_ENCODING)+"&exporttype=moutlook";
			
			htmlResponse = getHttpResponse(addUrl, "", true, paramStr, false);
			String csvString = htmlResponse.getResponseBody();
			CSVFileReader csv = new CSVFileReader(new StringReader(csvString),',','"');
			while ((addressD = csv.readFields()) != null) {
				try {
					// At least 17 fields are needed because index 16 is read; column 15 holds the
					// email, and column 16 is the fallback when it is empty.
					if(addressD.size() > 16){
						String email = (String) addressD.get(15);
						if(email.length() > 0){
							email = email.trim();
						}else{
							email = (String) addressD.get(16);
							email = email.trim();
						}
						String name = addressD.get(0) + " " + addressD.get(1) + " " + addressD.get(2);
						if(name.trim().length() == 0 && email.length() > 0){
							name = email.substring(0,email.indexOf('@'));
						}
						
						// The name is not trimmed, so trailing spaces from empty name columns are
						// kept.
						if(!name.equals("") && StringUtils.isValidEmail(email)){
							list.add(getContact(name, email));
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
					// A failure in any single row aborts the whole import with null.
					return null;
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
	public Contact getContact(String name, String email) {
		Contact c = new Contact();

		// An empty name falls back to the part of the email before '@'. With no '@', indexOf gives
		// -1, substring throws, and the whole email is used; finally sets the name either way.
		// When both name and email are empty, no name is set.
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
