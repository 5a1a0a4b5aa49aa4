/*
 * Base class for contact importers. It holds the credentials, a login flag, one shared HttpClient
 * whose cookie state carries over between requests, and a debug switch that prints status codes,
 * cookies and redirects. Subclasses call initializeHttpClient before logging in, since
 * validateBeforeLogin rejects a null client. They then call the protected getHttpResponse
 * overloads. Those that take a "&"-separated parameter string split it into name/value pairs and
 * delegate to private list-based versions, which add headers, run the request and follow 302/303
 * redirects by hand. Two other overloads skip the shared client: one uses a fresh HttpClient, the
 * other writes raw HTTP over a socket.
 */
package brilavo.contactimport.common;

import brilavo.contactimport.common.util.ImportUtils;
import brilavo.contactimport.common.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * This class is the abstract class for importer.
 */
public abstract class AbstractImporter implements Importer {
	/**
	 * Used to encode POST parameters, and in the socket path for both the written request and the
	 * Content-Length byte count.
	 */
	protected static final String CHARACTER_ENCODING = "UTF-8";
	/**
	 * Sent as the User-Agent header on every request made through the shared client and the socket
	 * path. It is protected and not final, so a subclass can replace it.
	 */
	protected String USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.0.3) Gecko/2008092417 Firefox/3.0.3";
	/**
	 * This class never sets loggedIn to true; doLogOut only resets it to false.
	 */
	protected boolean loggedIn = false;
	protected String user = "";
	protected String password = "";
	/**
	 * Stays null until initializeHttpClient or setClient runs. Every request made with the shared
	 * client uses its cookie state.
	 */
	protected HttpClient client = null;
	protected boolean debugOutput = false;
	protected String debresult = "";
	
	/**
	 * @return true if the importer is ready to log in
	 */
	protected boolean validateBeforeLogin() {
		// Throws instead of returning false, so the method either returns true or does not return
		// at all.
		if (loggedIn) {
			throw new IllegalStateException("Already logged in as " + this.user);
		}

		// Trimming means a whitespace-only user or password counts as empty. A null value throws
		// NullPointerException here.
		if (user.trim().length() == 0 || password.trim().length() == 0) {
			throw new IllegalStateException("User name/password can not be empty");
		}

		if (this.client == null) {
			throw new IllegalStateException("HttpClient is not initialized");
		}
		return true;
	}

	public void doLogOut() {
		// The chained assignment clears both credentials, so a later login needs setUser and
		// setPassword to be called first.
		this.user = this.password = "";
		this.loggedIn = false;
		// This resets to the "default" cookie policy with separate cookie headers. The fresh
		// HttpState drops the session cookies, while the same client object is kept.
		initializeHttpClient(false, "default");
	}

	/**
	 * Constructs an importer for the given credentials.
	 */
	protected AbstractImporter(String user, String pass) {
		super();
		this.user = user;
		this.password = pass;
	}

	protected void initializeHttpClient(boolean enableSingleCookieHeader, String cookiePolicy) {
		// An existing client is reused rather than replaced, so parameters set on it earlier
		// survive.
		if (client == null)
			client = new HttpClient();
		// A new HttpState discards every cookie and credential gathered so far.
		client.setState(new HttpState());
		// Connection timeout in milliseconds: 30000 is 30 seconds.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
		client.getParams().setCookiePolicy(cookiePolicy);
		// Tells HttpClient whether to send all cookies in one Cookie header or one header per
		// cookie.
		client.getParams().setParameter("http.protocol.single-cookie-header", new Boolean(enableSingleCookieHeader));
	}

	/**
	 * List-based request with manual redirect following and relative-location handling by string
	 * prefixing. It returns the final body and the last URL reached.
	 */
	private Response getHttpResponse(String startURL, String referer, boolean handleRedirect, boolean isPost, List postParams, boolean encodeURL, boolean includeHeaderInBody) throws Exception { 
		Response retVal = new Response();
		HttpMethod method = null;
		StringBuffer sb = null;
		String nextURL = ""; 
		int result = -1;
		// The header list starts with only the User-Agent pair, and further headers are appended
		// to it. A null referer would throw on trim.
		List headers = StringUtils.extractNameValuePairsFromString("User-Agent=" + USER_AGENT, "&");

		if (!(referer.trim().equals(""))) {
			headers.add(new NameValuePair("Referer", referer));
		}

		// handleRedirect and the header list are passed on to the method factory unchanged.
		method = ImportUtils.createHttpMethod(startURL, isPost, handleRedirect, headers);
		if (isPost) {
			for (Iterator i = postParams.iterator(); i.hasNext();) {
				NameValuePair param = (NameValuePair) i.next();
				// Parameters are added in list order. encodeURL and UTF-8 are passed on for each
				// one.
				ImportUtils.addParameterToPostMethod(method, param, encodeURL, CHARACTER_ENCODING);
			}
		}
		result = client.executeMethod(method);

		if (debugOutput)
			ImportUtils.printCookies(client);
		// Headers of the first response are collected here, each followed by a blank line. Later
		// hops append to the same buffer.
		if (includeHeaderInBody) {
			sb = new StringBuffer();
			Header[] h = method.getResponseHeaders();
			for (int i = 0; i < h.length; i++)
				sb.append(h[i].toExternalForm() + "\n\n");
		}
		// Only 302 and 303 are followed. Any other status, including other 3xx codes, ends the
		// loop and its body is returned.
		while (result == HttpStatus.SC_MOVED_TEMPORARILY || result == HttpStatus.SC_SEE_OTHER) {
			// The connection is released before the method object is re-executed or replaced.
			method.releaseConnection();
			nextURL = ImportUtils.getRedirectLocation(method);
			// relative location: prefix it with the current scheme and host
			if (!nextURL.startsWith("http")) {
				String uri = method.getURI().toString();
				String path = method.getPath();
				if (path.equals("/"))
					nextURL = uri.substring(0, uri.lastIndexOf(path)) + nextURL;
				else
					nextURL = uri.substring(0, uri.indexOf(path)) + nextURL;
			}
			if (debugOutput)
				System.out.println("Redirecting from " + startURL + "\nTo\n" + nextURL);

			// If the previous execution is POST, the redirection will be
			// executed using GET so the post parameter will be lost for the
			// target of redirection.
			if (isPost) {
				// The redirect becomes a fresh GET carrying only User-Agent. The Referer header
				// and the POST parameters are not carried over.
				headers = StringUtils.extractNameValuePairsFromString("User-Agent=" + USER_AGENT, "&");
				method = ImportUtils.createHttpMethod(nextURL, false, handleRedirect, headers);
			} else {
				// For GET the same method object is retargeted, so its headers, including Referer,
				// stay.
				method.setURI(new URI(nextURL, false));
			}
			result = client.executeMethod(method);
			if (debugOutput) {
				System.out.println("Response status code: " + result);
				ImportUtils.printCookies(client);
			}
			if (includeHeaderInBody) {
				Header[] h = method.getResponseHeaders();
				for (int i = 0; i < h.length; i++)
					sb.append(h[i].toExternalForm() + "\n\n");
			}
		}
		// The body is the headers collected across all hops, followed by the body of the final
		// response only.
		String responseBody = (includeHeaderInBody ? sb.toString() : "") + ImportUtils.getResponseBody(method, false, debugOutput);
		retVal.setResponseBody(responseBody);
		// The last URL is where the redirects ended, not startURL.
		retVal.setLastURL(method.getURI().toString());
		if (debugOutput) {
			System.out.println("Response got from " + retVal.getLastURL() + " : ");
			ImportUtils.printCookies(client);
		}
		method.releaseConnection();
		return retVal;
	}

	/**
	 * Same as the redirect-following version, but redirects are not handled in the loop and
	 * parameters are never URL-encoded. A 302 response comes back as is, and its URI is the last
	 * URL.
	 */
	private Response getHttpResponse(String startURL, String referer, boolean isPost, List postParams, boolean includeHeaderInBody) throws Exception {
		Response retVal = new Response();
		HttpMethod method = null;
		StringBuffer sb = null;
		String nextURL = "";
		int result = -1;
		List headers = StringUtils.extractNameValuePairsFromString("User-Agent=" + USER_AGENT, "&");
		if (!(referer.trim().equals(""))) {
			headers.add(new NameValuePair("Referer", referer));
		}
		method = ImportUtils.createHttpMethod(startURL, isPost, false, headers);
		if (isPost) {
			for (Iterator i = postParams.iterator(); i.hasNext();) {
				NameValuePair param = (NameValuePair) i.next();
				ImportUtils.addParameterToPostMethod(method, param, false, CHARACTER_ENCODING);
			}
		}
		result = client.executeMethod(method);
		if (debugOutput) {
			System.out.println("Response status code: " + result);
			ImportUtils.printCookies(client);
		}

		if (includeHeaderInBody) {
			sb = new StringBuffer();
			Header[] h = method.getResponseHeaders();
			for (int i = 0; i < h.length; i++)
				sb.append(h[i].toExternalForm() + "\n\n");
		}

		String responseBody = (includeHeaderInBody ? sb.toString() : "") + ImportUtils.getResponseBody(method, false, debugOutput);
		retVal.setResponseBody(responseBody);

		retVal.setLastURL(method.getURI().toString());
		if (debugOutput) {
			System.out.println("Response got from " + retVal.getLastURL() + " : ");
			ImportUtils.printCookies(client);
		}

		method.releaseConnection();
		return retVal;
	}

	/**
	 * @param startURL
	 * @param referer
	 * @param isPost
	 * @param postParamString
	 * @param includeHeaderInBody
	 * @return the response of the request
	 * @throws Exception
	 */
	protected Response getHttpResponse(String startURL, String referer, boolean isPost, String postParamString, boolean includeHeaderInBody) throws Exception {
		// The string is split even for GET, but the list is read only when isPost is true.
		List paramList = StringUtils.extractNameValuePairsFromString(postParamString, "&");
		return getHttpResponse(startURL, referer, isPost, paramList, includeHeaderInBody);
	}

	/**
	 * @param startURL
	 * @param referer
	 * @param handleRedirect
	 * @param isPost
	 * @param postParamString
	 * @param encodeURL
	 * @param includeHeaderInBody
	 * @return the response of the request
	 * @throws Exception
	 */
	protected Response getHttpResponse(String startURL, String referer, boolean handleRedirect, boolean isPost, String postParamString, boolean encodeURL, boolean includeHeaderInBody)
			throws Exception {
		// Same splitting on "&" as above, with handleRedirect and encodeURL passed through.
		List paramList = StringUtils.extractNameValuePairsFromString(postParamString, "&");
		return getHttpResponse(startURL, referer, handleRedirect, isPost, paramList, encodeURL, includeHeaderInBody);
	}

	/**
	 * Like the list-based redirect version, plus one extra request header. It is skipped when
	 * headerName is blank, and a null headerName throws.
	 */
	private Response getHttpResponse(String startURL, String referer, boolean handleRedirect, boolean isPost, List postParams, boolean encodeURL, boolean includeHeaderInBody, String headerName, String headerValue)
			throws Exception {
		Response retVal = new Response();
		HttpMethod method = null;
		StringBuffer sb = null;
		String nextURL = "";
		int result = -1;
		List headers = StringUtils.extractNameValuePairsFromString("User-Agent=" + USER_AGENT, "&");
		if (!(referer.trim().equals(""))) {
			headers.add(new NameValuePair("Referer", referer));
		}
		if (!(headerName.trim().equals(""))) {
			headers.add(new NameValuePair(headerName, headerValue));
		}

		method = ImportUtils.createHttpMethod(startURL, isPost, handleRedirect, headers);
		if (isPost) {
			for (Iterator i = postParams.iterator(); i.hasNext();) {
				NameValuePair param = (NameValuePair) i.next();
				ImportUtils.addParameterToPostMethod(method, param, encodeURL, CHARACTER_ENCODING);
			}
		}

		result = client.executeMethod(method);

		if (debugOutput) {
			System.out.println("Response status code: " + result);
			ImportUtils.printCookies(client);
		}

		if (includeHeaderInBody) {
			sb = new StringBuffer();
			Header[] h = method.getResponseHeaders();
			for (int i = 0; i < h.length; i++)
				sb.append(h[i].toExternalForm() + "\n\n");
		}
		while (result == HttpStatus.SC_MOVED_TEMPORARILY || result == HttpStatus.SC_SEE_OTHER) {
			method.releaseConnection();
			// The Location value is resolved against the current URI by the URI(base, relative)
			// constructor, so both absolute and relative locations yield a full URL.
			nextURL = new URI(method.getURI(), ImportUtils.getRedirectLocation(method), false).getURI();

			if (debugOutput)
				System.out.println("Redirecting from " + startURL + "\nTo\n" + nextURL);

			// If the previous execution is POST, the redirection will be
			// executed using GET so the post parameter will be lost for the
			// target of redirection.
			if (isPost) {
				// The extra header, like Referer, is not sent on a redirect that was converted
				// from POST to GET.
				headers = StringUtils.extractNameValuePairsFromString("User-Agent=" + USER_AGENT, "&");
				method = ImportUtils.createHttpMethod(nextURL, false, handleRedirect, headers);
			} else {
				method.setURI(new URI(nextURL, false));
			}
			result = client.executeMethod(method);
			if (debugOutput) {
				System.out.println("Response status code: " + result);
				ImportUtils.printCookies(client);
			}
			if (includeHeaderInBody) {
				Header[] h = method.getResponseHeaders();
				for (int i = 0; i < h.length; i++)
					sb.append(h[i].toExternalForm() + "\n\n");
			}
		}

		String responseBody = (includeHeaderInBody ? sb.toString() : "") + ImportUtils.getResponseBody(method, false, debugOutput);
		retVal.setResponseBody(responseBody);

		retVal.setLastURL(method.getURI().toString());
		if (debugOutput) {
			System.out.println("Response got from " + retVal.getLastURL() + " : ");
			ImportUtils.printCookies(client);
		}

		method.releaseConnection();
		return retVal;
	}

	protected Response getHttpResponse(String startURL, String referer, boolean handleRedirect, boolean isPost, String postParamString, boolean encodeURL, boolean includeHeaderInBody, String headerName,
			String headerValue) throws Exception {
		List paramList = StringUtils.extractNameValuePairsFromString(postParamString, "&");
		return getHttpResponse(startURL, referer, handleRedirect, isPost, paramList, encodeURL, includeHeaderInBody, headerName, headerValue);
	}

	// Sends the raw parameter string as a plain text body using a fresh HttpClient.
	protected Response getHttpResponse(String startURL, String referer, boolean isPost, String postParamString, boolean isRequestHeaders, boolean requestHeader) throws Exception {
		Response retVal = new Response();
		HttpMethod method = null;
		if (isPost) {
			PostMethod pm = new PostMethod(startURL);
			// The whole parameter string is sent unsplit as the request body.
			RequestEntity req = new StringRequestEntity(postParamString);
			pm.setRequestEntity(req);
			pm.setRequestHeader("Content-Type", "text/plain");
			method = pm;
		} else {
			GetMethod gm = new GetMethod(startURL);
			gm.setRequestHeader("Content-Type", "text/plain");
			method = gm;
		}

		HttpClient client = new HttpClient();
		// A failure during execution is printed and not rethrown, and the code goes on to read the
		// body.
		try {
			client.executeMethod(method);
		} catch (Exception e) {
			e.printStackTrace();
		}

		retVal.setResponseBody(method.getResponseBodyAsString());

		// The last URL is always startURL as given.
		retVal.setLastURL(startURL);
		method.releaseConnection();
		return retVal;
	}

	/**
	 * Like the other list-based versions, but it takes extra headers as "Name: value" strings.
	 * headerList must be non-null because its length is read.
	 */
	private Response getHttpResponse(String startURL, String referer, boolean handleRedirect, boolean isPost, List postParams, boolean encodeURL, boolean includeHeaderInBody, String[] headerList)
			throws Exception {
		Response retVal = new Response();
		HttpMethod method = null;
		StringBuffer sb = null;
		String nextURL = "";
		int result = -1;
		List headers = StringUtils.extractNameValuePairsFromString("User-Agent=" + USER_AGENT, "&");
		if (!(referer.trim().equals(""))) {
			headers.add(new NameValuePair("Referer", referer));
		}
		if (headerList.length != 0) {
			for (int num = 0; num < headerList.length; num++) {
				// Splitting only at the first colon keeps colons in the value: "X:a:b" becomes
				// name "X" and value "a:b". An entry with no colon or a blank name is skipped.
				String cols[] = headerList[num].split(":", 2);
				if (cols.length == 2 && !(cols[0].trim().equals(""))) {
					headers.add(new NameValuePair(cols[0].trim(), cols[1].trim()));
				}
			}
		}
		method = ImportUtils.createHttpMethod(startURL, isPost, handleRedirect, headers);
		if (isPost) {
			for (Iterator i = postParams.iterator(); i.hasNext();) {
				NameValuePair param = (NameValuePair) i.next();
				ImportUtils.addParameterToPostMethod(method, param, encodeURL, CHARACTER_ENCODING);
			}
		}

		result = client.executeMethod(method);
		if (debugOutput) {
			System.out.println("Response status code: " + result);
			ImportUtils.printCookies(client);
		}

		if (includeHeaderInBody) {
			sb = new StringBuffer();
			Header[] h = method.getResponseHeaders();
			for (int i = 0; i < h.length; i++)
				sb.append(h[i].toExternalForm() + "\n\n");
		}
		while (result == HttpStatus.SC_MOVED_TEMPORARILY || result == HttpStatus.SC_SEE_OTHER) {
			method.releaseConnection();
			// The redirect target is resolved against the current URI, the same way as in the
			// single-header version.
			nextURL = new URI(method.getURI(), ImportUtils.getRedirectLocation(method), false).getURI();

			if (debugOutput)
				System.out.println("Redirecting from " + startURL + "\nTo\n" + nextURL);
			// POST turns into a bare GET with only User-Agent, which drops Referer and the
			// headerList entries.
			if (isPost) {
				headers = StringUtils.extractNameValuePairsFromString("User-Agent=" + USER_AGENT, "&");
				method = ImportUtils.createHttpMethod(nextURL, false, handleRedirect, headers);
			} else {
				method.setURI(new URI(nextURL, false));
			}
			result = client.executeMethod(method);
			if (debugOutput) {
				System.out.println("Response status code: " + result);
				ImportUtils.printCookies(client);
			}
			if (includeHeaderInBody) {
				Header[] h = method.getResponseHeaders();
				for (int i = 0; i < h.length; i++)
					sb.append(h[i].toExternalForm() + "\n\n");
			}
		}

		String responseBody = (includeHeaderInBody ? sb.toString() : "") + ImportUtils.getResponseBody(method, false, debugOutput);
		retVal.setResponseBody(responseBody);
		retVal.setLastURL(method.getURI().toString());
		if (debugOutput) {
			System.out.println("Response got from " + retVal.getLastURL() + " : ");
			ImportUtils.printCookies(client);
		}
		method.releaseConnection();
		return retVal;
	}

	protected Response getHttpResponse(String startURL, String referer, boolean handleRedirect, boolean isPost, String postParamString, boolean encodeURL, boolean includeHeaderInBody, String[] headerList)
			throws Exception {
		List paramList = StringUtils.extractNameValuePairsFromString(postParamString, "&");
		return getHttpResponse(startURL, referer, handleRedirect, isPost, paramList, encodeURL, includeHeaderInBody, headerList);
	}

	/**
	 * Holds the socket of the most recent socket request. Each call replaces it.
	 */
	private Socket socket;
	
	// Writes the HTTP request by hand over a plain socket on port 80.
    private Response getHttpResponse(String startURL, String referer, boolean isPost, String param, boolean includeHeaderInBody,
        String[] headerList, boolean isSocketPost) throws Exception {
        
    	// When isSocketPost is false, no request is made and this empty Response is returned.
    	Response retVal = new Response();
        
        String host="";
        String path="";
        String headerStr="";
        // The request always goes to port 80. Any port or scheme in startURL is ignored.
        int httpPort=80;
        URL aUrl = new URL(startURL);
        host=aUrl.getHost();
        // getFile keeps the query string, so "/p?q=1" is sent as the request target.
        path=aUrl.getFile();
        
        if(isSocketPost){
            // The request line is always POST. When isPost is false, Content-Length is 0 and no
            // body is written.
            headerStr="POST " + path + " HTTP/1.1 \r\n";
            if(headerList.length!=0){
                for(int i=0;i<headerList.length;i++){
                    // Entries are appended verbatim, so each must already end with "\r\n". The
                    // list-based version, by contrast, parses "Name: value" strings.
                    headerStr+=headerList[i];
                }
            }
            if (!(referer.trim().equals(""))) {
                headerStr+="Referer: " + referer + " \r\n";
            }
            headerStr+="Accept-Language: en-us \r\n"; 
            headerStr+="User-Agent: "+ USER_AGENT +" \r\n"; 
            headerStr+="Host: " + host + " \r\n"; 
            // The length counts UTF-8 bytes, not characters: "a=é" is 3 characters but 4 bytes.
            headerStr+="Content-Length: " + (isPost ? param.getBytes(CHARACTER_ENCODING).length : 0) + " \r\n"; 
            headerStr+="Connection: close \r\n"; 
            // Cookies gathered by the shared client are replayed by hand, which ties this request
            // to the earlier session. The empty line that follows ends the headers.
            headerStr+="Cookie: "+ImportUtils.getCookieString(client)+" \r\n\r\n";
            
			socket = new Socket(host, httpPort);
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), CHARACTER_ENCODING)); 
            // The reader decodes with the platform default charset, not CHARACTER_ENCODING.
            BufferedReader d = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            wr.write(headerStr);
            
            // If it is a POST HTTP request then only it will be sent
            if(isPost) wr.write(param); 
            
            wr.flush();
            String line = "";
            String body="";
            // Connection: close lets this loop end when the server closes the stream. readLine
            // drops line breaks, so the status line, headers and body run together in one string
            // whatever includeHeaderInBody says.
            while ((line = d.readLine()) != null)
                body+=line;
            socket.close();
            retVal.setResponseBody(body);
        	retVal.setLastURL(startURL);
        }
        return retVal;
    }
    
	/**
	 * The trailing p is not read. Every other argument is forwarded to the private socket
	 * overload.
	 */
	protected Response getHttpResponse(String startURL, String referer, boolean isPost, String postParamString, boolean includeHeaderInBody, String[] headerList, boolean isSocketPost, String p)
			throws Exception {
		return getHttpResponse(startURL, referer, isPost, postParamString, includeHeaderInBody, headerList, isSocketPost);
	}

	public boolean isLoggedIn() {
		return this.loggedIn;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Exposes the shared client along with its live cookie state.
	 */
	public HttpClient getClient() {
		return client;
	}

	/**
	 * Replacing the client changes the cookie state used by later requests. Setting null makes
	 * validateBeforeLogin throw.
	 */
	public void setClient(HttpClient client) {
		this.client = client;
	}

	/**
	 * When on, status codes, cookies and redirect targets are printed to standard output.
	 */
	public void setDebugOutput(boolean debugOutput) {
		this.debugOutput = debugOutput;
	}

	/**
	 * @return an array of Contact objects.
	 */
	public abstract Contact[] getContacts();

	/**
	 * Subclasses perform the login here; isLoggedIn reports the loggedIn flag.
	 */
	public abstract void doLogin();
}
