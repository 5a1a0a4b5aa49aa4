/*
 * Stand-in for the web sites of the webmail services that the importers read
 * (Rambler, Fastmail, in.com, Indiatimes, Paracalls, Rediff), which can not be
 * reached from here. It serves only the pages and markers that the importers look
 * for, for the accounts and contacts in stubs/accounts, with a session cookie per
 * login. One server on 127.0.0.1 port 80, and port 443 over HTTPS with the
 * certificate in stubs/standin.p12, dispatching on the Host header; stubs/hosts
 * points the importers' host names at it.
 * Start it from the project's folder, as root for the ports: java stubs/standin/StandIn.java
 */
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StandIn implements HttpHandler {
	private static final String RAMBLER_LOGIN = "<form action=\"http://id.rambler.ru/script/auth.cgi\" method=\"post\">"
			+ "<input type=\"text\" name=\"login\"><input type=\"password\" name=\"passw\"></form>";
	private static final String FASTMAIL_LOGIN = "<form id=\"memail\" method=\"post\" action=\"https://www.fastmail.fm/mail/\">"
			+ "<input name=\"FLN-UserName\"><input type=\"password\" name=\"FLN-Password\"></form>";
	private static final String IN_LOGIN = "<form name=\"frmloginverify\" method=\"POST\" action=\"/mails/login.php\" >"
			+ "<input type=\"hidden\" name=\"f_sourceret\" value=\"inbox\"><input name=\"f_id\"><input type=\"Password\" name=\"f_pwd\"></form>";
	private static final String INDIATIMES_LOGIN = "<form name=\"loginfrm\" method=\"post\" action=\"http://email.indiatimes.com/cgi-bin/login?service=mail&amp;lang=en\">"
			+ "<input name=\"login\"><input type=\"password\" name=\"passwd\"></form>";
	private static final String REDIFF_LOGIN = "<form action=\"http://mail.rediff.com/cgi-bin/login.cgi\" method=\"post\">"
			+ "<input name=\"login\"><input type=\"password\" name=\"passwd\"></form>";

	private static List accounts = new ArrayList();
	private static Map sessions = new Hashtable();
	private static boolean started = false;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in serving on 127.0.0.1, ports 80 and 443");
	}

	/**
	 * Reads stubs/accounts and starts the servers, once.
	 */
	public static synchronized void start() throws Exception {
		if (started)
			return;
		BufferedReader in = new BufferedReader(new FileReader("stubs/accounts"));
		Account account = null;
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().length() == 0 || line.startsWith("#"))
				continue;
			if (Character.isWhitespace(line.charAt(0))) {
				String[] c = line.split("\\|");
				account.contacts.add(new String[] { c[0].trim(), c[1].trim(), c.length > 2 ? c[2].trim() : "1" });
			} else {
				account = new Account();
				String[] a = line.split(" ");
				account.service = a[0];
				account.login = a[1];
				account.password = a[2];
				accounts.add(account);
			}
		}
		in.close();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", new StandIn());
		http.start();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream("stubs/standin.p12"), "standin".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", new StandIn());
		https.start();
		started = true;
	}

	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
		String path = ex.getRequestURI().getPath();
		Map form = params(ex.getRequestURI().getRawQuery());
		form.putAll(params(new BufferedReader(new InputStreamReader(ex.getRequestBody())).readLine()));
		String page;
		if (host.endsWith(".rambler.ru"))
			page = rambler(ex, path, form);
		else if (host.equals("www.fastmail.fm"))
			page = fastmail(ex, path, form);
		else if (host.equals("mail.in.com"))
			page = in(ex, path, form);
		else if (host.equals("email.indiatimes.com"))
			page = indiatimes(ex, path, form);
		else if (host.equals("www.paracalls.com"))
			page = paracalls(ex, path, form);
		else
			page = rediff(ex, path, form);
		byte[] body = page.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(ex.getResponseHeaders().containsKey("Location") ? 302 : 200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private String rambler(HttpExchange ex, String path, Map form) {
		if (path.equals("/script/auth.cgi")) {
			if (login(ex, "rambler", (String) form.get("login"), (String) form.get("passw"), "; Domain=.rambler.ru") == null)
				return RAMBLER_LOGIN;
			ex.getResponseHeaders().set("Location", "http://mail.rambler.ru/mail/mail.cgi");
			return "";
		}
		Session s = session(ex, "rambler");
		if (s == null)
			return RAMBLER_LOGIN;
		if (!path.equals("/mail/contacts.cgi"))
			return "<a id=\"addressbook-link\" href=\"contacts.cgi\">Address book</a>";
		StringBuffer sb = new StringBuffer("<table id=\"mailbox-list\">\n");
		for (Iterator i = s.account.contacts.iterator(); i.hasNext();) {
			String[] c = (String[]) i.next();
			sb.append("<tr><td></td><td>" + c[0] + "</td><td></td><td></td><td>" + c[1] + "</td></tr>\n");
		}
		return sb.append("</table>").toString();
	}

	private String fastmail(HttpExchange ex, String path, Map form) {
		if (ex.getRequestMethod().equals("POST")) {
			String login = (String) form.get("FLN-UserName");
			if (login(ex, "fastmail", login, (String) form.get("FLN-Password"), "") == null)
				return "The user name (<b>" + login + "@fastmail.fm</b>) or password you entered was incorrect";
			return "<meta http-equiv=\"refresh\" content=\"0;url=https://www.fastmail.fm/mail/home\">";
		}
		Session s = session(ex, "fastmail");
		if (s == null)
			return FASTMAIL_LOGIN;
		if (!path.equals("/mail/addressbook") || !s.id.equals(form.get("u")))
			return "<ul><li><a><i>C</i>ompose</a></li><li><a href=\"/mail/addressbook?u=" + s.id + "\" class=\"tab\">Address book</a></li></ul>";
		if (s.account.contacts.isEmpty())
			return "<DIV CLASS=\"message\">No addresses</DIV>";
		StringBuffer sb = new StringBuffer("<table><tbody >\n");
		for (Iterator i = s.account.contacts.iterator(); i.hasNext();) {
			String[] c = (String[]) i.next();
			sb.append("<tr><td class=\"chevron\"></td><td><span class=\"contactName\">" + (c[0].equals("") ? "No name" : c[0])
					+ "</span></td><td><a title=\"Send a message to this contact\">" + c[1] + "</a></td></tr>\n");
		}
		return sb.append("</tbody></table>").toString();
	}

	private String in(HttpExchange ex, String path, Map form) {
		Session s;
		if (path.equals("/mails/login.php"))
			s = login(ex, "in", (String) form.get("f_id"), (String) form.get("f_pwd"), "");
		else
			s = session(ex, "in");
		if (s == null)
			return IN_LOGIN;
		if (!path.equals("/mails/getcontacts.php"))
			return "Inbox";
		StringBuffer sb = new StringBuffer("<table>\n");
		for (Iterator i = s.account.contacts.iterator(); i.hasNext();) {
			String[] c = (String[]) i.next();
			sb.append("<tr onmouseover=\"this.className='cont_h'\"><td onclick=\"pick()\" title=\"" + c[1] + "\">" + c[0] + "</td></tr>\n");
		}
		return sb.append("</table>").toString();
	}

	private String indiatimes(HttpExchange ex, String path, Map form) {
		if (path.equals("/cgi-bin/login")) {
			if (login(ex, "indiatimes", (String) form.get("login"), (String) form.get("passwd"), "") == null)
				return "Invalid User \r\nName or Password";
			ex.getResponseHeaders().set("Location", "http://email.indiatimes.com/mail/inbox");
			return "";
		}
		Session s = session(ex, "indiatimes");
		if (s == null)
			return INDIATIMES_LOGIN;
		if (!path.equals("/home/" + s.account.login + "/Contacts.csv"))
			return "Inbox";
		StringBuffer sb = new StringBuffer("\"title\",\"firstName\",\"middleName\",\"lastName\",\"email\",\"email2\",\"email3\",\"notes\"\n");
		for (Iterator i = s.account.contacts.iterator(); i.hasNext();)
			sb.append(csvLine((String[]) i.next(), 1, 8, 3));
		return sb.toString();
	}

	private String paracalls(HttpExchange ex, String path, Map form) {
		if (path.equals("/index.php") && "logval".equals(form.get("action")))
			return login(ex, "paracalls", (String) form.get("email"), (String) form.get("pass"), "") == null ? "Wrong email or password" : "Logging in ...";
		if (!path.equals("/contacts.php"))
			return "Paracalls";
		Session s = session(ex, "paracalls");
		List contacts = s == null ? new ArrayList() : s.account.contacts;
		StringBuffer sb = new StringBuffer("<contacts xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">\n");
		for (Iterator i = contacts.iterator(); i.hasNext();) {
			String[] c = (String[]) i.next();
			sb.append("<contact><Name><![CDATA[" + c[0] + "]]></Name><Email><![CDATA[" + c[1] + "]]></Email></contact>\n");
		}
		return sb.append("</contacts>").toString();
	}

	private String rediff(HttpExchange ex, String path, Map form) {
		Session s;
		if (path.equals("/cgi-bin/login.cgi")) {
			s = login(ex, "rediff", (String) form.get("login"), (String) form.get("passwd"), "; Domain=.rediff.com");
			if (s == null)
				return REDIFF_LOGIN;
			return "<script>window.location.replace(\"http://f4mail.rediff.com/bn/welcome.cgi?session_id=" + s.id + "&login=" + s.account.login + "\")</script>";
		}
		s = session(ex, "rediff");
		if (s != null && path.equals("/bn/welcome.cgi"))
			return "<a href=\"http://www.rediff.com/\">rediff.com</a><div class=\"floatR\"><a href=\"http://f4mail.rediff.com/bn/inbox.cgi?session_id=" + s.id
					+ "\"><b>Go to Inbox &gt;&gt;</b></a><div></div></div>";
		if (s != null && path.equals("/bn/inbox.cgi") && s.id.equals(form.get("session_id")))
			return "<script>var strELSKey = '" + s.key + "';</script><a href=\"/bn/logout.cgi\">Logout</a>";
		if (s == null || !path.equals("/prism/exportaddrbook") || !s.key.equals(form.get("els")))
			return REDIFF_LOGIN;
		StringBuffer sb = new StringBuffer("\"First Name\",\"Middle Name\",\"Last Name\",,,,,,,,,,,,,\"E-mail Address\",\"E-mail 2 Address\"\n");
		for (Iterator i = s.account.contacts.iterator(); i.hasNext();)
			sb.append(csvLine((String[]) i.next(), 0, 17, 14));
		return sb.toString();
	}

	/**
	 * @return one line of quoted CSV fields: the contact's name split in three
	 * from column first, its email in column email + the contact's slot
	 */
	private static String csvLine(String[] contact, int first, int columns, int email) {
		String[] fields = new String[columns];
		Arrays.fill(fields, "");
		String[] name = contact[0].split(" ", 3);
		System.arraycopy(name, 0, fields, first, name.length);
		fields[email + Integer.parseInt(contact[2])] = contact[1];
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < columns; i++)
			sb.append(i == 0 ? "\"" : ",\"").append(fields[i].replaceAll("\"", "\"\"")).append("\"");
		return sb.append("\n").toString();
	}

	/**
	 * Starts a session for the account with this login and password, and sets its cookie.
	 * @return the session, or null for a wrong login or password
	 */
	private static Session login(HttpExchange ex, String service, String login, String password, String cookieDomain) {
		for (Iterator i = accounts.iterator(); i.hasNext();) {
			Account a = (Account) i.next();
			if (a.service.equals(service) && a.login.equals(login) && a.password.equals(password)) {
				Session s = new Session();
				s.account = a;
				sessions.put(s.id, s);
				ex.getResponseHeaders().add("Set-Cookie", "sid=" + s.id + "; Path=/" + cookieDomain);
				return s;
			}
		}
		return null;
	}

	/**
	 * @return the session of the request's sid cookie, if it belongs to the service; else null
	 */
	private static Session session(HttpExchange ex, String service) {
		List headers = ex.getRequestHeaders().get("Cookie");
		for (int i = 0; headers != null && i < headers.size(); i++) {
			String[] cookies = ((String) headers.get(i)).split(";");
			for (int j = 0; j < cookies.length; j++) {
				String cookie = cookies[j].trim();
				Session s = cookie.startsWith("sid=") ? (Session) sessions.get(cookie.substring("sid=".length())) : null;
				if (s != null && s.account.service.equals(service))
					return s;
			}
		}
		return null;
	}

	private static Map params(String s) throws UnsupportedEncodingException {
		Map params = new HashMap();
		String[] pairs = s == null ? new String[0] : s.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq != -1)
				params.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static class Account {
		String service;
		String login;
		String password;
		List contacts = new ArrayList();
	}

	private static class Session {
		String id = UUID.randomUUID().toString();
		String key = UUID.randomUUID().toString();
		Account account;
	}
}
