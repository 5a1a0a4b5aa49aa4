package brilavo.contactimport.common.util;

import brilavo.contactimport.common.Contact;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * This is a helper class for contact importing that
 * includes some generic static methods.
 */
public class ImportUtils
{
    /**
     * Upper bound on the contacts getDemoContacts returns while demoMode is on.
     */
    public final static int DEMO_COUNT = 5;
    /**
     * Nothing in this class changes demoMode, so getDemoContacts returns every item.
     */
    private static boolean demoMode=false;
    public ImportUtils() {}
    
    /**
     * Retrieves the redirection location after a request has been sent
     * @param method A <code>HttpMethod</code> on which execute() has been
     * already called
     * @return A <code>String</code> representing the location header value
     */
    public static String getRedirectLocation(HttpMethod method)
    {
        String redirectLocation = "";
        Header locationHeader = method.getResponseHeader("location");
        
        // A missing Location header throws rather than returning the empty default, so callers
        // never receive an empty target.
        if (locationHeader != null) {
            redirectLocation = locationHeader.getValue();
            return redirectLocation;
        } else
            throw new RuntimeException("Invalid redirection location.");

    }
    
    
    /**
     * Returns a String representing the session cookie(s) for this
     * <code>HttpClient</code> 
     * @param client An instance of HttpClient that has been 
     * executed on a HttpMethod (so that it maintains a session cookie)
     * @return A <code>String</code> containing the cookie(s)'s external form
     */
    public static String getCookieString(HttpClient client)
    {
        String cookieString = "";
        
        Cookie[] cookies = client.getState().getCookies();
        
        for (int i = 0; i < cookies.length; i++)
        {
            // Every cookie is followed by "; ", so two cookies give "a=1; b=2; " with a trailing
            // separator, and no cookies give "".
            cookieString += cookies[i].toExternalForm() + "; ";
        }

        return cookieString;
    }
    
    /**
     * Prints the cookies present in this <code>HttpClient</code> 
     * @param client An instance of HttpClient that has been 
     * executed on a HttpMethod (so that it maintains a session cookie)
     */
    public static void printCookies(HttpClient client)
    {
        Cookie[] cookies = client.getState().getCookies();
        
        System.out.println("Present cookies: ");
        
        for (int i = 0; i < cookies.length; i++)
            System.out.println(" - " + cookies[i].toExternalForm());
    }
    
    /**
     * Retrieves a <code>String</code> containing the response body by
     * reading the response stream line by line. This may change the state 
     * of the <code>HttpMethod</code>
     * 
     * @param httpMethod A <code>HttpMethod</code> on which execute() has 
     * already been called
     * @param fromStream currently unused; the stream is always read.
     * @param debugOutput whether display debug output.
     * @return A <code>String</code> representing the response body
     */
    public static String getResponseBody(HttpMethod httpMethod, boolean fromStream,boolean debugOutput){
    	if(debugOutput)
    	 System.out.println("Retrieving Response Content........");
		StringBuffer sb = new StringBuffer();
		try {
		    // InputStreamReader without a charset decodes with the platform default, not the
		    // charset the response declares.
		    BufferedReader response = new BufferedReader(
		            new InputStreamReader(httpMethod.getResponseBodyAsStream()));
		        
		    // readLine drops line terminators and each line gets "\n" back, so CRLF becomes LF and
		    // the result always ends in a newline unless the body is empty.
		    for (String line; (line = response.readLine()) != null; )
		        sb.append(line+"\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(debugOutput)
			System.out.println(sb.toString());
		
		return(sb.toString());
    }
    
    /**
     * Creates and returns a HttpMethod (either a GET or POST method)
     * using the specified url, type, and headers.
     * @param url The request url.
     * @param isPOST The request type, POST if true, GET if false.
     * @param handleRedirect Disables automatic following of redirects if true.
     * @param headers A list of NameValuePairs corresponding to the headers 
     * you want added to request, null if no headers are needed
     * @return The requested HttpMethod
     */
    public static HttpMethod createHttpMethod(String url, 
            boolean isPOST, boolean handleRedirect, List headers)	{
        HttpMethod request = null;

        if(!isPOST)
            request = new GetMethod(url);
        else
            request = new PostMethod(url);
        
        // A true flag turns automatic following off, so the caller can read the Location header
        // itself with getRedirectLocation.
        if(handleRedirect)
        	request.setFollowRedirects(false);
        
        // Every list element must be a NameValuePair, or the cast throws ClassCastException.
        if(headers != null)	{
            Iterator i = headers.iterator();
            NameValuePair header = null;
            while (i.hasNext())	{
            	header = (NameValuePair) i.next();
            	// setRequestHeader replaces an existing header of the same name, so a later
            	// duplicate in the list wins.
            	request.setRequestHeader(header.getName(), header.getValue());
            }
        }
        
        return request;
    }
    
    /**
     * Adds given parameter to given post method.
     * @param method postmethod reference
     * @param param parameter to be add to method
     * @param encodeURL Encodes url if true, or directly sumits parameter.
     * @param charSet characterset to be used to encode (UTF-8 recomended)
     *  if parameter type is string and not al already encoded parameter.
     * @throws RuntimeException if given 'method' is not a postmethod instance.
     */
    public static void addParameterToPostMethod(HttpMethod method, 
    		NameValuePair param, boolean encodeURL, String charSet){
    	if(method instanceof PostMethod){
    		PostMethod pm=(PostMethod)method;
    		try {
				if(encodeURL){
					// A blank charset falls back to UTF-8; a null charSet throws
					// NullPointerException here.
					if(charSet.trim().equals("")) charSet="UTF-8";
						pm.addParameter(param.getName(),
					    		URLEncoder.encode(param.getValue(),charSet));
				}
		        else pm.addParameter(
		        		param.getName(),URLDecoder.decode(param.getValue(),pm.getRequestCharSet()));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    	}
    	else throw new RuntimeException("method is not a PostMethod");
    }
    
    /**
     * Converts given list to contact array. if demoMode is true
     * it only converts first <code>DEMO_COUNT</code> items, else
     * all items in list.
     * @param list input list.
     * @return array. 
     */
    public static Contact[] getDemoContacts(List list){
    	Contact[] demoContacts = null;
    	// The list is truncated only when it is longer than DEMO_COUNT: eight items give the first
    	// five, and three items are returned whole.
    	if(demoMode && list.size()>DEMO_COUNT){
    		demoContacts=new Contact[DEMO_COUNT];
    		for(int i=0; i<DEMO_COUNT; i++){
    			demoContacts[i]=(Contact)list.get(i);
    		}
    	}
    	else{
    		 demoContacts=new Contact[list.size()];
    		 // The array is sized exactly, so toArray fills it; an element that is not a Contact
    		 // throws ArrayStoreException.
    		 list.toArray(demoContacts);
    	}
    	return demoContacts;
    }
    
}
