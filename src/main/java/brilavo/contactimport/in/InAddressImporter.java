/*
 * Logs into the in.com webmail site by reading its login form, then downloads the contact list
 * page and turns each table row into a Contact. doLogin must run first: it completes the user
 * name, posts the form together with its hidden f_sourceret value, sets loggedIn, and stores
 * addressUrl, which getContacts sends as the referrer of its request. The shared field r holds
 * whichever page was fetched last. The main method runs the same login-then-fetch sequence from
 * the command line.
 */
package brilavo.contactimport.in;

import brilavo.contactimport.common.AbstractImporter;
import brilavo.contactimport.common.Contact;
import brilavo.contactimport.common.Response;
import brilavo.contactimport.common.util.ImportUtils;
import brilavo.contactimport.common.util.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

public class InAddressImporter extends AbstractImporter {

    /**
     * Base site address, also copied into mailServer; the login action path and the contacts paths
     * are appended to it.
     */
    private static String startUrl;
    /**
     * Referrer for the contacts request; empty until doLogin sets it to the inbox page.
     */
    private String addressUrl;
    private String mailServer;
    /**
     * Latest page fetched, overwritten by every request in doLogin and getContacts.
     */
    Response r;

    /**
     * Sets up the HTTP client with the "rfc2109" cookie policy and a fixed browser user agent
     * before any request is made.
     */
    public InAddressImporter(String user, String pass) {
        super(user, pass);
        initializeHttpClient(false, "rfc2109");
        startUrl = "http://mail.in.com";
        addressUrl = "";
        mailServer = startUrl;
        USER_AGENT = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; (R1 1.6); .NET CLR 2.0.50727; .NET CLR 1.1.4322)";
    }

    public InAddressImporter() {
        super("", "");
        initializeHttpClient(false, "rfc2109");
        startUrl = "http://mail.in.com";
        addressUrl = "";
        mailServer = startUrl;
        USER_AGENT = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; (R1 1.6); .NET CLR 2.0.50727; .NET CLR 1.1.4322)";
    }

    /**
     * Main invocation method. Pass here the login (1st parameter), password
     * (2nd parameter)
     * 
     * @param args
     */
    public static void main(String args[]) throws Exception {
        // Exactly two arguments are required; any other count prints the usage line and exits with
        // status 1.
        if (args.length != 2) {
            System.err.println("Usage: java InAddressImporter <login> <password>");
            System.exit(1);
        } else {
            String user = args[0];
            String password = args[1];
            InAddressImporter app = new InAddressImporter(user, password);
            app.setDebugOutput(false);
            app.doLogin();
            if (app.isLoggedIn()) {
                app.getContacts();
            } else {
                System.out.println("Can not log in.");
            }
        }
    }

    public void doLogin() {
        boolean success = false;
        String paramString = "";
        String form = "";
        String loginUrl = "";
        String strHidden = "";
        try {
            if (user.indexOf("@") == -1) {
                user = user + "@in.com";
            }
            r = getHttpResponse(startUrl, "", true, false, "", false, true);

            // The form text is cut out only to read the hidden field from it; the action URL on
            // the next line is searched for in the whole page.
            form = StringUtils.parseValueBetween(r.getResponseBody(), "<form name=\"frmloginverify\" method=\"POST\"", "</form>", false, false);
            loginUrl = StringUtils.parseValueBetween(r.getResponseBody(), "action=\"", "\" >", false, false);
            loginUrl = new StringBuffer().append(mailServer).append(loginUrl).toString();

            strHidden = StringUtils.parseValueBetween(form, "f_sourceret\" value=\"", "\">", false, false);

            // Each value is URL-encoded with CHARACTER_ENCODING, so characters such as "&" or "="
            // in the password cannot break the form body.
            paramString = new StringBuffer().append("f_sourceret=").append(URLEncoder.encode(strHidden, CHARACTER_ENCODING)).append("&f_id=").append(URLEncoder.encode(user, CHARACTER_ENCODING)).append("&f_pwd=").append(URLEncoder.encode(password, CHARACTER_ENCODING)).toString();
            r = getHttpResponse(loginUrl, startUrl, true, true, paramString, false, true);

            // Set whether or not the login succeeds; getContacts uses it as the referrer.
            addressUrl = new StringBuffer().append(mailServer).append("/mails/inbox.php?nomail=&msgid=").toString();

            // the login form shown again means the login failed
            if (r.getResponseBody().indexOf("<input type=\"Password\" name=\"f_pwd\"") != -1) {
                success = false;
            } else {
                success = true;
            }
        } catch (Exception e) {
            // Any failure while fetching or cutting the page leaves loggedIn false.
            e.printStackTrace();
            success = false;
        }
        loggedIn = success;
    }

    /**
     * This method fetches the contacts of the address book.
     * 
     * @return the contacts, or null if none were found or an error occurred
     */
    public Contact[] getContacts() {
        ArrayList list = new ArrayList();
        Contact[] contacts = null;
        String tmpEmail = "";
        String tmpName = "";
        String addCols = "";
        String addTable = "";
        String[] rows = null;
        String[] columns = null;
        try {
            // Sends the inbox URL stored by doLogin as the referrer, so doLogin must have run
            // first.
            r = getHttpResponse(new StringBuffer().append(mailServer).append("/mails/getcontacts.php").toString(), addressUrl, false, "", true);
            // Without a contact row marker the method returns null rather than an empty array.
            if (r.getResponseBody().indexOf("<tr onmouseover=\"this.className='cont_h'") == -1) {
                return null;
            }
            addTable = StringUtils.parseValueBetween(r.getResponseBody(), "<tr onmouseover=\"this.className='cont_h'", "</table>", false, false);
            // Each contact row begins with this marker, so splitting on it gives one element per
            // row, and every element is parsed the same way from index zero.
            rows = addTable.split("<tr onmouseover=\"this.className='cont_h'\"");
            int count = 0;
            while (count < rows.length) {
                tmpEmail = "";
                tmpName = "";
                // The cell text has the form address">name, so splitting on "\">" gives the
                // address at index 0 and the name at index 1; a row without that separator throws,
                // and the whole call returns null.
                addCols = StringUtils.parseValueBetween(rows[count], ")\" title=\"", "</td>", false, false);
                columns = addCols.split("\">");
                tmpName = columns[1];
                tmpEmail = columns[0];
                list.add(getContact(tmpName, tmpEmail));
                count++;
            }
            // Sorted by Contact's natural ordering, then converted to the returned array by
            // ImportUtils.getDemoContacts.
            Collections.sort(list);
            contacts = ImportUtils.getDemoContacts(list);
            if (debugOutput)
                System.out.println(new StringBuffer().append("Total contacts found : ").append(list.size()).toString());
            return contacts;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @param name
     * @param email
     * @return Contact
     */
    private Contact getContact(String name, String email) {
        Contact c = new Contact();
        if (name.equals("")) {
            if (!email.equals("")) {
                try {
                    // With no "@", indexOf returns -1 and substring throws, so the full address
                    // becomes the name; the finally block sets whichever value is held.
                    name = email.substring(0, email.indexOf('@'));
                } catch (Exception e) {
                    System.err.println("Invalid email address.");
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
