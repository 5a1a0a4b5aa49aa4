package brilavo.contactimport.common;

/**
 * Encapsulate a response. 
 */
public final class Response {
	/** The body of the response */
	private String responseBody="";
	/** The URL used to get this response */
	private String lastURL="";
	/**
	 * Create an empty response. 
	 */
	public Response(){
		// Both fields start as empty strings, so the getters and toString never yield null unless
		// a setter is given null.
		responseBody="";
		lastURL="";
	}
	/**
	 * @return Returns the lastURL.
	 */
	public String getLastURL() {
		return lastURL;
	}
	/**
	 * @param lastURL The lastURL to set.
	 */
	public void setLastURL(String lastURL) {
		this.lastURL = lastURL;
	}
	/**
	 * @return Returns the responseBody.
	 */
	public String getResponseBody() {
		return responseBody;
	}
	/**
	 * @param responseBody The responseBody to set.
	 */
	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}
	public String toString(){
		// The source URL and a dashed separator line come before the body.
		return "Response got from "+lastURL+"\n----------------------------\n"+responseBody;
	}
	public void indexOf(String string) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
