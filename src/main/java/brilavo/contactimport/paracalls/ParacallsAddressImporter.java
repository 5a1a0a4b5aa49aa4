/*
 * Logs into the Paracalls site by posting the credentials, then fetches the contacts page and
 * extracts name and address pairs from the XML-like contact list in its body. doLogin sets
 * loggedIn from the text of the reply, and main calls getContacts only when that flag is true.
 * getContacts passes the page body to parse, sorts the result and converts it with
 * ImportUtils.getDemoContacts. No Response is kept between calls; each method holds its own in a
 * local variable.
 */
package brilavo.contactimport.paracalls;

import brilavo.contactimport.common.AbstractImporter;
import brilavo.contactimport.common.Contact;
import brilavo.contactimport.common.Response;
import brilavo.contactimport.common.util.ImportUtils;
import brilavo.contactimport.common.util.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.ssl.HttpSecureProtocol;
import org.apache.commons.ssl.TrustMaterial;

public class ParacallsAddressImporter extends AbstractImporter {

    /**
     * Both constructors set up the HTTP client with the "rfc2109" cookie policy before any
     * request.
     */
    public ParacallsAddressImporter() {
        super("", "");
        initializeHttpClient(false, "rfc2109");
    }

    public ParacallsAddressImporter(String user, String pass) {
        super(user, pass);
        initializeHttpClient(false, "rfc2109");
    }

    public static void main(String args[]) throws Exception {

        // Exactly two arguments are required; any other count prints the usage line and exits with
        // status 1.
        if (args.length != 2) {
            System.err.println("Usage: java YahooAddressImporter <login> <password>");
            System.exit(1);
        } else {
            String user = args[0];
            String password = args[1];
            ParacallsAddressImporter app = new ParacallsAddressImporter(user, password);
            app.setDebugOutput(false);
            app.doLogin();
            if (app.isLoggedIn())
                app.getContacts();
            else
                System.out.println("Can not log in.");
        }
    }

    public void doLogin() {
        boolean success = false;
        try {

            HttpSecureProtocol newprotocol = new HttpSecureProtocol();
            newprotocol.setCheckExpiry(false);
            newprotocol.setCheckCRL(false);
            newprotocol.setCheckHostname(false);
            newprotocol.setTrustMaterial(TrustMaterial.TRUST_ALL);
            ProtocolSocketFactory psf = newprotocol;
            Protocol trustHttps = new Protocol("https-expired", psf, 443);
            Protocol.registerProtocol("https-expired", trustHttps);

            String loginurl = "http://www.paracalls.com/index.php?";
            // The URL-encoded credentials are sent as the POST body together with action=logval
            // and keepMe=0.
            String paramString = new StringBuffer().append("action=logval&email=").append(URLEncoder.encode(user, CHARACTER_ENCODING)).append("&pass=").append(URLEncoder.encode(password, CHARACTER_ENCODING)).append("&keepMe=0").toString();
            Response r = getHttpResponse(loginurl, "", false, true, paramString, false, false);

            // The reply must contain the text "Logging in ..." to count as success; any other page
            // leaves loggedIn false.
            if (r.getResponseBody().indexOf("Logging in ...") == -1)
                success = false;
            else
                success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        loggedIn = success;

    }

    public Contact[] getContacts() {
        Response r;
        ArrayList list = new ArrayList();
        Contact[] contacts = null;
        String addressBookURL = "http://www.paracalls.com/contacts.php";

        try {

            HttpSecureProtocol newprotocol = new HttpSecureProtocol();
            newprotocol.setCheckExpiry(false);
            newprotocol.setCheckCRL(false);
            newprotocol.setCheckHostname(false);
            newprotocol.setTrustMaterial(TrustMaterial.TRUST_ALL);
            ProtocolSocketFactory psf = newprotocol;
            Protocol trustHttps = new Protocol("https-expired", psf, 443);
            Protocol.registerProtocol("https-expired", trustHttps);

            r = getHttpResponse(addressBookURL, "", false, "", false);

            // parse catches its own errors and returns the contacts collected so far, so a
            // malformed page gives a partial or empty list rather than null.
            list = parse(r.getResponseBody());

            Collections.sort(list);

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
        // Only a failure while fetching or sorting returns null; conversion of the list happens
        // after the try block.
        contacts = ImportUtils.getDemoContacts(list);
        return contacts;
    }

    private ArrayList parse(String cString) {
        ArrayList al = new ArrayList();
        try {
            cString = cString.substring(cString.indexOf("<contacts xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">") + "<contacts xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">".length());
            cString = cString.substring(0, cString.indexOf("</contacts>"));
            // Splitting on "<contact>" gives each entry its own element.
            String[] contacts = cString.split("<contact>");
            String tname = "";
            String temail = "";
            // the first element is the text before the first <contact>
            for (int i = 1; i < contacts.length; i++) {
                // The name and address are read from CDATA sections, so
                // "<Name><![CDATA[Asha]]></Name>" yields "Asha"; a missing closing marker makes
                // substring throw, which stops parsing but keeps the entries already added.
                tname = contacts[i].substring(contacts[i].indexOf("<Name><![CDATA[") + "<Name><![CDATA[".length());
                tname = tname.substring(0, tname.indexOf("]]></Name>"));
                temail = contacts[i].substring(contacts[i].indexOf("<Email><![CDATA[") + "<Email><![CDATA[".length());
                temail = temail.substring(0, temail.indexOf("]]></Email>"));

                // Entries with an empty or invalid address are skipped, while an empty name is
                // still accepted.
                if (!temail.equals("")) {
                    if (StringUtils.isValidEmail(temail)) {
                        al.add(getContact(tname, temail));
                    }
                }
            }
        } catch (Exception e) {
            // The error is printed but not rethrown, so the caller gets the list built so far.
            e.printStackTrace();
        }

        return al;
    }

    /**
     * @param name
     * @param email
     * @return Contact
     */
    private Contact getContact(String name, String email) {
        // The name and address are stored exactly as given, without tag stripping or a fallback
        // name.
        Contact c = new Contact();
        c.setName(name);
        c.setEmailAddress(email);
        if (debugOutput)
            System.out.println(c.toString());
        return c;
    }

}
