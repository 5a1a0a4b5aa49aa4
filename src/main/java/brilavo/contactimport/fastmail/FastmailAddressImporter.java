package brilavo.contactimport.fastmail;

import brilavo.contactimport.common.AbstractImporter;
import brilavo.contactimport.common.Contact;
import brilavo.contactimport.common.Response;
import brilavo.contactimport.common.util.ImportUtils;
import brilavo.contactimport.common.util.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

/**
 * FastmailAddressImporter class is used to import contact from fastmail service.
 * Program starts from login argument line, which takes
 * two parameter username/loginname and password.<br><br>
 * 
 * Logs in with the given user name and password, then fetches
 * the address book and parses the names and email addresses of
 * the contacts.
 */
public class FastmailAddressImporter extends AbstractImporter{
	
	/**
	 * Start page and also the prefix for the relative address book link built in doLogin.
	 */
	private static String startURL="https://www.fastmail.fm/";
	private String addressUrl="";
	/**
	 * After a successful login this becomes the home page, which getContacts sends as referer.
	 */
	private String referer=startURL;
    Response r;
	
	public FastmailAddressImporter(String user, String password){
        super(user, password);
        initializeHttpClient(false,"rfc2109");
    }
    
    public FastmailAddressImporter(){
    	super("","");
    	initializeHttpClient(false,"rfc2109");
    }
    
    /**
     *
     * @param args will be user-name/email-id and password respectively.
     * @throws Exception usual
     */
    public static void main (String[] args) throws Exception{
        // Exactly two arguments are required; any other count exits with status 1.
        if(args.length != 2){
          System.err.println(
            "Usage: java FastmailAddressImporter <login> <password>");
          System.exit(1);
        }
        String user = args[0];
        String password = args[1];
        FastmailAddressImporter app = new FastmailAddressImporter(user, password);
		app.setDebugOutput(false);
        app.doLogin();
        if(app.isLoggedIn()){
            app.getContacts();
        }
        else System.out.println("Can not log in.");
        
    }
    
    /**
     * Logs in through the login form found on the start page, then reads
     * the home page to find the address book url and stores it in addressUrl.
     */
    public void doLogin(){
    	boolean success=false;
    	String loginUrl="";
    	String postStr="";
    	String error="";
    	String homePage="";
    	try {
	    	r=getHttpResponse(startURL, "", 
	    			false, false, "", false,false);
	    	//HOMEPAGE
			loginUrl=r.getResponseBody().substring(
					r.getResponseBody().indexOf("<form id=\"memail\"")+
					"<form id=\"memail\"".length());
			loginUrl=loginUrl.substring(0,loginUrl.indexOf("</form>"));
			//LOGINFORM
			loginUrl=loginUrl.substring(
					loginUrl.indexOf("action=\"")+"action=\"".length());
			loginUrl=loginUrl.substring(0,loginUrl.indexOf("\""));
			//LOGINURL
			postStr= "MLS=LN-*&FLN-UserName="+URLEncoder.encode(user,CHARACTER_ENCODING)+"&FLN-Password="+
			URLEncoder.encode(password,CHARACTER_ENCODING)+"&MSignal_LN-AU*=Login&FLN-ScreenSize=-1";
			r=getHttpResponse(loginUrl, referer, 
	    			false, true, postStr,false,true);
			//LOGIN-RESPONSE
			error="The user name (<b>"+user+
				"@fastmail.fm</b>) or password you entered was incorrect";
			if(r.getResponseBody().indexOf(error)!=-1){
	    		success=false;
	    	}
	    	else{
	    		// The home page URL is taken from the first "url=" up to the following quote and
	    		// angle bracket.
	    		homePage=r.getResponseBody().substring(
	    				r.getResponseBody().indexOf("url=")+"url=".length());
	    		homePage=homePage.substring(0,homePage.indexOf("\">"));
	    		//HomePageURL
	    		r=getHttpResponse(homePage, "", 
		    			false, false, "",false,false);
	    		//HOMEPAGE
	    		addressUrl=r.getResponseBody().substring(
	    				r.getResponseBody().indexOf(
			    				"<i>C</i>ompose</a></li>")+
	    			  "<i>C</i>ompose</a></li>".length());
	    		addressUrl=addressUrl.substring(
	    				0,addressUrl.indexOf("\">Address"));
	    		//COMPOSE-TOOLBAR-LINKS
	    		addressUrl=addressUrl.substring(
	    				addressUrl.indexOf("<a href=\"/")+
	    				"<a href=\"/".length());
	    		addressUrl=addressUrl.substring(0,addressUrl.indexOf("\""));
	    		//CONTACT-LINK
	    		addressUrl=startURL+addressUrl;
	    		referer=homePage;
	    		success=true;
	    	}
    	}
    	catch (Exception e) {
    		// Any exception, including a failed parse, leaves loggedIn false.
    		e.printStackTrace();
			success=false;
		}
        loggedIn=success;
    }
    
    /**
     * Fetches the address book page and parses the contacts from it.
     * @return the sorted contacts, or null if there are none or an error occurs.
     */
    public Contact[] getContacts(){
    	ArrayList list=new ArrayList();
    	Contact[] contacts=null;
    	String addTable="";
    	String[] rows=null;
    	String tmpName="";
    	String tmpEmail="";
    	try{
			r=getHttpResponse(addressUrl, referer, 
	    			false, false, "",true,true);
			// An empty address book yields null, not an empty array.
			if(r.getResponseBody().indexOf("<DIV CLASS=\"message\">No addresses</DIV>")!=-1){
					return null;
			}
			addTable=r.getResponseBody().substring(
					r.getResponseBody().indexOf(
							"<tbody >"));
			addTable=addTable.substring(0, addTable.indexOf("</tbody>"));
			// Fragments without a contactName marker, such as the piece before the first row, are
			// skipped.
			rows=addTable.split("<td class=\"chevron\">");
			for(int i=0; i<rows.length; i++){
				if(rows[i].indexOf("contactName\">")!=-1){
					tmpName=rows[i].substring(
							rows[i].indexOf("contactName\">")+
							"contactName\">".length());
					tmpName=tmpName.substring(0, tmpName.indexOf("</span>"));
					tmpEmail=rows[i].substring(
							rows[i].indexOf("message to this contact\">")+
							"message to this contact\">".length());
					tmpEmail=tmpEmail.substring(0, tmpEmail.indexOf("</a>"));
					// The "No name" placeholder is cleared so that getContact derives the name
					// from the email.
					if(tmpName.equals("No name")) tmpName="";
					list.add(getContact(tmpName,tmpEmail));
				}
			}
			// Sorting relies on Contact's natural ordering.
			Collections.sort(list);
			contacts=ImportUtils.getDemoContacts(list);
			// Reports the full list size, which can exceed the returned array in demo mode.
			if(debugOutput)
				System.out.println("Total contacts found : "+list.size());
    	}catch (Exception e) {
    		e.printStackTrace();
	    	return null;
		}
		return contacts;
    }
    
    /**
     * A blank name becomes the part of the email before '@'. An email without '@' makes substring
     * throw, and the whole email is used instead. If both name and email are empty, the name is
     * never set.
     */
    private Contact getContact(String name,String email){
    	Contact c=new Contact();
    	if(name.equals("")){
    		//set name from email
    		if(!email.equals("")){
    			try{
	    			//name=parse from email
	    			name=email.substring(0,email.indexOf('@'));
	    		}catch (Exception e) {
	    			System.err.println("Invalid email address.");
	    			name=email;
				}finally{
		    		c.setName(name);
				}
    		}
    	}else{
    		//set name from name
    		c.setName(StringUtils.stripTags(name));
    	}
    	c.setEmailAddress(email);
    	if(debugOutput)
    		System.out.println(c.toString());
    	return c;
    }

}
