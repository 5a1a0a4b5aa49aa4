/*
 * Logs into the Indiatimes webmail with a username and password, then downloads the account's
 * address book as a CSV file and builds sorted Contact objects from it. doLogin reads the login
 * form's action URL from the start page, posts the credentials there, records loggedIn, and keeps
 * the host of the page it lands on in the domain field. getContacts builds the CSV address from
 * that domain and the user name, so it only works after a successful doLogin. The CSV header row
 * decides which columns hold the name parts and the addresses.
 */
package brilavo.contactimport.indiatimes;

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

public class IndiatimesAddressImporter extends AbstractImporter {

    /**
     * Latest page fetched; each request replaces it.
     */
    Response r;
    /**
     * Stays empty until doLogin runs; afterwards holds the scheme and host ending in ".com", which
     * is the base of the CSV URL.
     */
    private String domain = "";

    /**
     * Main constructor.
     * 
     * @param user
     * @param pass
     */
    public IndiatimesAddressImporter(String user, String pass) {
        // Sets up the HTTP client with the "compatibility" cookie policy before any request.
        super(user, pass);
        initializeHttpClient(true, "compatibility");
    }

    public IndiatimesAddressImporter() {
        super("", "");
        initializeHttpClient(true, "compatibility");
    }

    /**
     * Main invocation method. Pass here the indiatimes login(1st parameter), indiatimes password
     * (2nd parameter)
     * 
     * @param args
     */
    public static void main(String args[]) throws Exception {
        // Fewer than two arguments prints the usage line and exits with status 1; extra arguments
        // are ignored.
        if (args.length < 2) {
            System.err.println("Usage: java IndiatimesAddressImporter username@indiatimes.com password");
            System.exit(1);
        }
        String user = args[0];
        String password = args[1];
        IndiatimesAddressImporter app = new IndiatimesAddressImporter(user, password);
        app.setDebugOutput(false);
        app.doLogin();
        if (app.isLoggedIn()) {
            app.getContacts();
        } else {
            System.out.println("Can not log in.");
        }
    }

    public void doLogin() {
        String startUrl = "http://email.indiatimes.com/";
        boolean success = false;
        try {
            r = getHttpResponse(startUrl, "", false, "", false);
            String htmlResponse = r.getResponseBody();
            // The page is cut down in steps: from just after the form name to the form's
            // "</form>", then to the text inside the quotes of its action attribute.
            String loginfrm = htmlResponse.substring(htmlResponse.indexOf("form name=\"loginfrm\"") + "form name=\"loginfrm\"".length());
            loginfrm = loginfrm.substring(0, loginfrm.indexOf("</form>"));
            String loginUrl = loginfrm.substring(loginfrm.indexOf("action=\"") + "action=\"".length());
            loginUrl = loginUrl.substring(0, loginUrl.indexOf("\""));
            // HTML writes "&" in attributes as "&amp;", so it is unescaped before the URL is
            // requested.
            loginUrl = loginUrl.replaceAll("&amp;", "&");
            // Credentials are URL-encoded with CHARACTER_ENCODING and posted as the login and
            // passwd fields.
            String postString = new StringBuffer().append("login=").append(URLEncoder.encode(user, CHARACTER_ENCODING)).append("&passwd=").append(URLEncoder.encode(password, CHARACTER_ENCODING)).toString();
            r = getHttpResponse(loginUrl, startUrl, true, true, postString, false, true);
            htmlResponse = r.getResponseBody();
            // keep the host of the page reached after login, up to and including ".com"
            domain = r.getLastURL().substring(0, r.getLastURL().indexOf(".com") + ".com".length());
            // Success is judged only by the absence of this error text, including its embedded
            // newline; any other page counts as logged in.
            if (htmlResponse.indexOf("Invalid User \nName or Password") == -1) {
                success = true;
            } else {
                success = false;
            }

        } catch (Exception e) {
            // Any failure, such as a missing "</form>" making substring throw, leaves loggedIn
            // false.
            e.printStackTrace();
            success = false;
        }
        loggedIn = success;
    }

    /**
     * This method fetches the contacts of the address book.
     * 
     * @return the contacts, or null if an error occurred
     */
    public Contact[] getContacts() {
        Contact[] contacts = null;
        ArrayList list = new ArrayList();
        CSVFileReader csv;
        List addressD = null;
        // The CSV is requested from domain + "/home/" + user + "/Contacts.csv", with the user
        // value inserted exactly as given at construction.
        String addressUrl = new StringBuffer().append(domain).append("/home/").append(user).append("/Contacts.csv").toString();
        String csvString = "";
        // Column indexes default to 0, so a header lacking one of these names makes that lookup
        // read the first column.
        int emailindex = 0;
        int emailindex2 = 0;
        int emailindex3 = 0;
        int firstName = 0;
        int lastName = 0;
        int middleName = 0;
        String csvIndex = "";
        String email = "";
        String name = "";
        String indexRows[];

        try {
            r = getHttpResponse(addressUrl, "", false, "", false);
            csvString = r.getResponseBody();
            // the first line of the CSV holds the column names
            csvIndex = csvString.substring(0, csvString.indexOf("\n"));

            // Names are compared after trimming; if a name appears twice, the later column wins.
            indexRows = csvIndex.split("\",\"");
            for (int i = 0; i < indexRows.length; i++) {
                if (indexRows[i].trim().equals("email")) {
                    emailindex = i;
                } else if (indexRows[i].trim().equals("email2")) {
                    emailindex2 = i;
                } else if (indexRows[i].trim().equals("email3")) {
                    emailindex3 = i;
                } else if (indexRows[i].trim().equals("firstName")) {
                    firstName = i;
                } else if (indexRows[i].trim().equals("lastName")) {
                    lastName = i;
                } else if (indexRows[i].trim().equals("middleName")) {
                    middleName = i;
                }
            }

            // The reader starts over at the header row, which then passes through the same checks
            // as the contact rows.
            csv = new CSVFileReader(new StringReader(csvString), ',', '\"');
            while ((addressD = csv.readFields()) != null) {
                try {
                    email = "";
                    // The first non-empty of the email, email2 and email3 columns is used; if all
                    // three are empty the address stays "".
                    if (!"".equals(addressD.get(emailindex))) {
                        email = (String) addressD.get(emailindex);
                    } else if (!"".equals(addressD.get(emailindex2))) {
                        email = (String) addressD.get(emailindex2);
                    } else if (!"".equals(addressD.get(emailindex3))) {
                        email = (String) addressD.get(emailindex3);
                    }
                    email = email.trim();
                    // The parts are joined with single spaces, so an empty middle name leaves two
                    // spaces, as in "Ravi", "", "Kumar" giving "Ravi  Kumar"; a name that is
                    // non-empty is later passed through stripTags in getContact.
                    name = new StringBuffer().append(addressD.get(firstName)).append(" ").append(addressD.get(middleName)).append(" ").append(addressD.get(lastName)).toString();
                    // A name made only of spaces is replaced by the part of the address before
                    // "@"; an address with no "@" makes substring throw, which ends the whole
                    // import with null.
                    if (name.trim().length() == 0 && email.length() > 0) {
                        name = email.substring(0, email.indexOf('@'));
                    }
                    // A name of spaces with an empty address is still non-empty here, so the
                    // address check below decides whether such a row is kept.
                    if (!name.equals("")) {
                        // Only rows whose address passes StringUtils.isValidEmail are added.
                        if (StringUtils.isValidEmail(email)) {
                            list.add(getContact(name, email));
                        }
                    }

                } catch (Exception e) {
                    // An error in any single row, such as a column index past that row's field
                    // count, abandons the whole import with null instead of skipping the row.
                    e.printStackTrace();
                    return null;
                }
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
    public Contact getContact(String name, String email) {
        Contact c = new Contact();
        // Calls from getContacts always pass a non-empty name, so from there only the stripTags
        // branch runs; otherwise an empty name falls back to the text before "@", or to the whole
        // address when there is no "@".
        if (name.equals("")) {
            if (!email.equals("")) {
                try {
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
