/*
 * Sends Spotfire Automation Services requests for each input tuple through SOAP endpoints, and
 * also holds REST helpers for job status. processTuple picks the service type, builds a job ID or
 * job XML body, splices it into one of three SOAP envelope templates and posts it through
 * processSOAP, which hands the response to parseAndSendResult. getManifest, getStatus,
 * processStatus and waitParseAndSendJasonResult work against the REST job API. In that API a
 * manifest GET collects cookies and an XSRF token, and each later status GET must send them back.
 * Connection creation, URL, timeout, job ID and job XML lookup are inherited from the parent
 * runtime.
 */
package com.melnodor.sb.adapter.spotfireautomationservices;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.org.apache.commons.lang3.StringEscapeUtils;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Util;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;

public class SpotfireAutomationServiceRuntimeV0_1 extends SpotfireAutomationServiceRuntime {
	
    
    /**
     * Relative path of the REST status call; getStatus appends it and then the job ID to the base
     * URL.
     */
    static final String NEW_GET_STATUS_URL       = "rest/as/job/status/";
    /**
     * Appended to the base URL for the GET in getManifest, whose Set-Cookie headers supply the
     * session cookies and XSRF token.
     */
    static final String MANIFEST_URL             = "/manifest";
     
    /**
     * SOAP endpoint paths, one per service type, appended directly to the URL from getURL in
     * processTuple.
     */
    static final String OLD_LAUNCHJOB2_URL       = "JobExecutor.asmx?op=LaunchJob2";
    static final String OLD_EXECUTEJOB2_URL      = "JobExecutor.asmx?op=ExecuteJob2";
    static final String OLD_GET_STATUS_URL       = "JobExecutor.asmx?op=GetStatus";
    
    /**
     * Split markers for the envelope templates: the payload goes after the first start tag and
     * before the first end tag, so each template must contain its tag pair with nothing between.
     */
    static final String JOB_XML_TAG_END = "</jobXml>";
    static final String JOB_XML_TAG_START = "<jobXml>";
    static final String JOB_ID_TAG_END = "</jobId>";
    static final String JOB_ID_TAG_START = "<jobId>";

    /**
     * Envelope templates with an empty jobXml or jobId element that processTuple fills by splicing
     * the payload into it.
     */
    private static String executeJobXML = 
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
			  "<soap:Body>" +
				"<ExecuteJob2 xmlns=\"urn:tibco:spotfire.dxp.automation\">"+
			      "<jobXml></jobXml>"+
				"</ExecuteJob2>"+
			  "</soap:Body>"+
			"</soap:Envelope>";
	private static String launchJobXML = 
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
			  "<soap:Body>" +
				"<LaunchJob2 xmlns=\"urn:tibco:spotfire.dxp.automation\">"+
				  "<jobXml></jobXml>"+
				"</LaunchJob2>"+
			  "</soap:Body>"+
			"</soap:Envelope>";
	private static String jobStatusXML =
			 "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
			 "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
			   "<soap:Body>" +
			   "<GetStatus xmlns=\"urn:tibco:spotfire.dxp.automation\">"+
				 "<jobId></jobId>"+
			    "</GetStatus>" +
			   "</soap:Body>" +
			 "</soap:Envelope>";
	/**
	 * SOAPAction header values sent with the matching envelope; the header names the operation the
	 * server runs.
	 */
	private static String executeJob2SOAPAction = "urn:tibco:spotfire.dxp.automation/ExecuteJob2";
	private static String launchJobSOAPAction = "urn:tibco:spotfire.dxp.automation/LaunchJob2";
	private static String jobStatusSOAPAction = "urn:tibco:spotfire.dxp.automation/GetStatus";
	
	
	public SpotfireAutomationServiceRuntimeV0_1(SpotfireAutomationServices operator) {
		super(operator);
	}

	public void typecheck() throws TypecheckException, TupleException {
		super.typecheck();
    		
		// Abort and library launch have no matching envelope in this runtime, so they fail at
		// typecheck rather than when a tuple arrives.
		if (operator.getServiceType() == SpotfireAutomationServices.ServiceType.ABORT_JOB) {
			throw new TypecheckException("The abort service type is not available with this API version ");
		} else if (operator.getServiceType() == SpotfireAutomationServices.ServiceType.LAUNCH_LIBRARY_JOB) {
			throw new TypecheckException("The launch library service type is not available with this API version ");
		}
		
		// Any mode other than NONE needs both credentials, because setupConnectionAuth puts them
		// into either a default authenticator or an Authorization header.
		if (operator.getAuthentication() != SpotfireAutomationServices.AuthenticationType.NONE) {
			if (Util.isEmpty(operator.getUsername()))
				throw operator.new PropertyTypecheckException("Username",
										  "A username must be specified when using authentication");
			if (Util.isEmpty(operator.getPassword()))
				throw operator.new PropertyTypecheckException("Password",
										  "A password must be specified when using authentication");
		}
	}
	
	  @Override
	    public void	processTuple(int inputPort, Tuple tuple) throws StreamBaseException 
		{ 
	    	super.processTuple(inputPort, tuple);
	    	
	   		if(operator.logger.isDebugEnabled())
	    		operator.logger.debug(String.format("processing a tuple at input port %d: %s", inputPort, tuple.toString() ));
	   		
	   		Schema inputSchema = tuple.getSchema();    	
	   		// A null URL, like a null job ID or job XML below, ends handling of this tuple with no
	   		// request sent.
	   		String urlString = getURL(tuple, inputSchema);
	   		if( urlString == null)
	   			return;
	   		
	   		int timeout = getTimeout(tuple, inputSchema);  

	   		String xml = operator.getJobXML();
	   		// For JOB_STATUS the configured job XML is discarded and the job ID becomes the
	   		// payload placed inside jobId.
	   		if(operator.getServiceType() == SpotfireAutomationServices.ServiceType.JOB_STATUS){
	   			xml = getJobId(tuple, inputSchema);
		   		if(xml == null)
		   			return;
	   		} else {
	   			xml = getJobXML(xml, tuple, inputSchema); 

	    		if(xml == null)
	    			return;
	   		}
	   		
	   		String fullXML = "";

	   		String soapAction = "";
	  		if(operator.getServiceType() == SpotfireAutomationServices.ServiceType.JOB_STATUS){
	    		// firstHalf ends just after the start tag and the other part begins at the end
	    		// tag, so a job ID of 42 yields <jobId>42</jobId>; the payload is inserted as is,
	    		// with no XML escaping here.
	    		String firstHalf = jobStatusXML.substring(0, jobStatusXML.indexOf(JOB_ID_TAG_START) + (JOB_ID_TAG_START.length()));
	    		String sendHalf = jobStatusXML.substring(jobStatusXML.indexOf(JOB_ID_TAG_END), jobStatusXML.length());
	    		fullXML = firstHalf + xml + sendHalf;
	    		soapAction = jobStatusSOAPAction;
	    		urlString = urlString + OLD_GET_STATUS_URL;
	    	} else if (operator.getServiceType() == SpotfireAutomationServices.ServiceType.EXECUTE_JOB){
	    		String firstHalf = executeJobXML.substring(0, executeJobXML.indexOf(JOB_XML_TAG_START) + (JOB_XML_TAG_START.length()));
	    		String sendHalf = executeJobXML.substring(executeJobXML.indexOf(JOB_XML_TAG_END), executeJobXML.length());
	    		fullXML = firstHalf + xml + sendHalf;
	    		soapAction = executeJob2SOAPAction;
	    		urlString = urlString + OLD_EXECUTEJOB2_URL;
	    	} else {
	    		// Every other service type is sent as LaunchJob2; typecheck has already rejected
	    		// abort and library launch.
	    		String firstHalf = launchJobXML.substring(0, launchJobXML.indexOf(JOB_XML_TAG_START) + (JOB_XML_TAG_START.length()));
	    		String sendHalf = launchJobXML.substring(launchJobXML.indexOf(JOB_XML_TAG_END), launchJobXML.length());
	    		fullXML = firstHalf + xml + sendHalf;
	    		soapAction = launchJobSOAPAction;
	    		urlString = urlString + OLD_LAUNCHJOB2_URL;
	    	}
	   		
	    	processSOAP(tuple, urlString, soapAction, fullXML, timeout);
	   		
	  }
	  
	  
	  /**
	   * Performs a GET on base URL plus /manifest and returns a two-slot array: [0] the cookie
	   * name=value pairs joined with "; " for a Cookie header, [1] the XSRF-TOKEN value. Each slot
	   * is an empty string when absent, never null, because callers call isEmpty on both.
	   */
	  protected String[] getManifest(String baseURL, int timeout) throws Exception {
		  
		  String result[] = new String [2];
		  
		  HttpURLConnection man = createBaseHTTPConnectionObject (baseURL + MANIFEST_URL, timeout);
		  man.setRequestMethod("GET");
		  man.setDoInput(true);
		  man.setRequestProperty("Keep-Alive", "");
		  // Reading the body sends the request and makes the response headers available to the
		  // loop below.
		  readConnectionBuffer(man);
		  
		  // Gather the response headers to get the cookies to send back.
		  String cookies = "";
		  String X_XSRF = "";
		  String hName = null;
		  // Index 0 is skipped because it holds the status line, whose key is null; the loop stops
		  // at the first null key after that.
		  for(int i = 1; (hName = man.getHeaderFieldKey(i)) != null; i++) {
		    if( hName.equals("Set-Cookie") ) {
		      String cookie = man.getHeaderField(i);
		      // Cookie attributes are dropped, so "XSRF-TOKEN=abc; Path=/" becomes
		      // "XSRF-TOKEN=abc" and sets X_XSRF to "abc".
		      int semicolon = cookie.indexOf(";");
		      if(semicolon >= 0)
		    	  cookie = cookie.substring(0, semicolon);
		      if(cookie.startsWith("XSRF-TOKEN")){
		    	  X_XSRF = cookie.substring(cookie.indexOf("=") + 1);
		      }
		      if(cookies.isEmpty())
		    	  cookies = cookie;
		      else
		    	  cookies = cookies + "; " + cookie; 
		    }
		  }
		  
		  result[0] = cookies;
		  result[1] = X_XSRF;
		  return result; 
	  }
	  
	  /**
	   * Fetches fresh cookies, queries the REST status for jobId and passes the JSON to
	   * parseAndSendJasonResult. Any failure is reported on the status port with the status URL
	   * and logged, with the stack trace attached only at debug level, and is not rethrown.
	   */
	  protected void processStatus(Tuple inputTuple, String baseURL, int timeout, String jobId) throws StreamBaseException {
		    try {
				String cookies[] = getManifest(baseURL, timeout );
				String status = getStatus(jobId, baseURL, cookies, timeout);
				parseAndSendJasonResult(inputTuple, status);
		    }
		    catch(Exception e) {
		    	String msg = String.format("Error processing status request: %s", e.getMessage());
		        operator.statusPort.onStatus("Read", "Error", baseURL + NEW_GET_STATUS_URL + jobId, msg );
		    	operator.logger.warn(msg, operator.logger.isDebugEnabled() ? e : null);
		    }
	  }
	    
	  /**
	   * GETs base URL + status path + jobId, sending the Cookie and X-XSRF-TOKEN headers only when
	   * non-empty, and returns the body with HTML entities unescaped. cookies must be the two-slot
	   * array from getManifest.
	   */
	  String getStatus (String jobId, String baseURL, String cookies[], int timeout) throws Exception {

		    String output = "";
		    String urlString = "";

			urlString = baseURL + NEW_GET_STATUS_URL + jobId;
			
			HttpURLConnection connection = createBaseHTTPConnectionObject(urlString, timeout);
		
		    if(!cookies[0].isEmpty())
				connection.setRequestProperty("Cookie", cookies[0]);
			if(!cookies[1].isEmpty())
				connection.setRequestProperty("X-XSRF-TOKEN", cookies[1]);

		    connection.setDoInput(true);
		    connection.setRequestMethod("GET");
	
			output = StringEscapeUtils.unescapeHtml4(readConnectionBuffer(connection));
		    
		    if(operator.logger.isDebugEnabled())
		    	operator.logger.debug(String.format("URL %s response:\r\n%s", urlString, output));
		    
		    return output;
	  }
		    
	    /**
	     * POSTs the envelope with its SOAPAction header and hands the unescaped response to
	     * parseAndSendResult; errors go to the status port and the log instead of being thrown.
	     */
	    protected void processSOAP(Tuple inputTuple, String urlString, String soapAction, String xmlPayload, int timeout) {
		    try {
			    HttpURLConnection connection = createBaseHTTPConnectionObject(urlString, timeout);
		
			    connection.setRequestMethod("POST");
			    
			    // A timeout of zero or less leaves the connection's default connect and read
			    // timeouts in place.
			    if(timeout > 0)
			    	connection.setConnectTimeout(timeout);
			    
			    connection.setRequestProperty("charset", "utf-8");
			    connection.setRequestProperty("SOAPAction", soapAction);
			    connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			    connection.setDoInput(true);
			    connection.setDoOutput(true);
			    if(timeout > 0)
			    	connection.setReadTimeout(timeout);			    
			    
			    // Closing the writer at the end of this block completes the request body before
			    // the response is read.
			    try(BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "utf-8"))) {
			    	if(operator.logger.isDebugEnabled())
				    	operator.logger.debug(String.format("Sending payload:\r\n%s", xmlPayload));
				    writer.write(xmlPayload);
				}
	
				String output = StringEscapeUtils.unescapeHtml4(readConnectionBuffer(connection));
				
			    if(operator.logger.isDebugEnabled())
			    	operator.logger.debug(String.format("URL %s response:\r\n%s", urlString, output));
	
			    parseAndSendResult(inputTuple, output);
		    }
		    catch(Exception e) {
		    	String msg = String.format("Error processing request: %s", e.getMessage());
		        operator.statusPort.onStatus("Read", "Error", urlString, msg );
		    	operator.logger.warn(msg, operator.logger.isDebugEnabled()? e : null);
		    }
	    }
	    
	    /**
	     * Handles the start reply of an execute job. It reads JobId and StatusCode, then polls
	     * getStatus until the status equals the configured finished code, and emits one data tuple
	     * with that status, message and job ID. If the loop ends first, it emits a tuple with
	     * status Timeout instead.
	     */
	    protected void waitParseAndSendJasonResult(Tuple inputTuple, String baseURL, int timeout, String responseString, String []cookies) throws Exception {
	    	JSONObject obj = (JSONObject)JSON.parse(responseString);
		    
	    	String jobId = obj.getString("JobId");
		    String status = obj.getString("StatusCode");
		    
		    long startMS = System.currentTimeMillis();
		    // The execute timeout is compared with elapsed milliseconds; with a timeout of 0 the
		    // loop body does not run, so Timeout is sent even when the first status is already
		    // finished.
		    while( (System.currentTimeMillis() - startMS) < operator.getExecuteTimeout()
		    		|| (operator.getExecuteTimeout() > 0 && status.equalsIgnoreCase(operator.getExecuteFinishedStatusCode())) ) {
		    	if(status.equalsIgnoreCase(operator.getExecuteFinishedStatusCode())){
			    	
				    Tuple dataOutputTuple = operator.dataOutputPortSchema.createTuple();
				    
				    dataOutputTuple.setField("Status", obj.getString("StatusCode"));
				    dataOutputTuple.setField("Message", obj.getString("Message"));
				    dataOutputTuple.setField("JobId", obj.getString("JobId"));
				    dataOutputTuple.setField("InputTuple", inputTuple);
				    
				    operator.sendOutput(SpotfireAutomationServices.DATA_OUTPUT_PORT_NUMBER, dataOutputTuple);
				    
				    return;
		    	}
		    	
		    	// Each poll reuses the cookies from the start request, and the 500 ms sleep
		    	// follows the poll, so the next pass checks the newly fetched status.
		    	responseString = getStatus(jobId, baseURL, cookies, timeout);
			    obj = (JSONObject)JSON.parse(responseString);
			    status = obj.getString("StatusCode");
			    Thread.sleep(500);
		    }
	    	
			Tuple dataOutputTuple = operator.dataOutputPortSchema.createTuple();
			
			dataOutputTuple.setField("Status", "Timeout");
			dataOutputTuple.setField("Message", "Job timed out waiting for execution to finish");
			dataOutputTuple.setField("JobId", jobId);
			dataOutputTuple.setField("InputTuple", inputTuple);
			
			operator.sendOutput(SpotfireAutomationServices.DATA_OUTPUT_PORT_NUMBER, dataOutputTuple);
	    	
	    }

	    
	    /**
	     * After the parent's setup, Windows authentication installs a default Authenticator that
	     * supplies the operator's credentials on a challenge. The JDK applies that authenticator
	     * process-wide, not just to this connection. Basic authentication adds an Authorization
	     * header of "Basic " plus the Base64 of username:password, and NONE adds nothing here.
	     */
	    protected void setupConnectionAuth(HttpURLConnection connection) {
			super.setupConnectionAuth(connection);
			
			String encoding = null;
			if( operator.getAuthentication() == SpotfireAutomationServices.AuthenticationType.WINDOWS_AUTHENTICATION ) {
			    Authenticator.setDefault (new Authenticator() {
		            protected PasswordAuthentication getPasswordAuthentication() {
		                return new PasswordAuthentication(operator.getUsername(), operator.getPassword().toCharArray());
		            }
		        });
			} else if( operator.getAuthentication() == SpotfireAutomationServices.AuthenticationType.BASIC_AUTHENTICATION ) {
				encoding = Base64.encodeBytes((operator.getUsername()+":"+ operator.getPassword()).getBytes(), 8);
			}
			
			if(encoding != null) {			  
				connection.setRequestProperty  ("Authorization", "Basic " + encoding);
			}
	    	
	    }
	 


	
}
