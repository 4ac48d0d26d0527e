/*
 * Replaces the parent's SOAP flow with the REST job API for execute and launch, while job status
 * requests go through the inherited processStatus. processTuple chooses a job name for the path
 * query, trims the job XML to its escaped as:Job element and calls processREST. processREST first
 * gets cookies and an XSRF token from getManifest and then POSTs the unescaped job XML. It then
 * either parses the reply at once for launch or polls until the job finishes for execute, using
 * waitParseAndSendJasonResult.
 */
package com.melnodor.sb.adapter.spotfireautomationservices;

import com.melnodor.org.apache.commons.lang3.StringEscapeUtils;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class SpotfireAutomationServiceRuntimeV0_2 extends SpotfireAutomationServiceRuntimeV0_1 {
	    
    /**
     * Both service types use the same start path; only the isExecute flag passed to processREST
     * tells them apart.
     */
    private static final String NEW_LAUNCHJOB2_URL 		 = "rest/as/job/start?path=";
    private static final String NEW_EXECUTEJOB2_URL 	 = "rest/as/job/start?path=";
		
	public SpotfireAutomationServiceRuntimeV0_2(SpotfireAutomationServices operator) {
		super(operator);
	}

	/**
	 * URLEncoder produces form encoding, where a space becomes "+"; the replace turns that into
	 * %20, so "My Job" becomes "My%20Job", while a literal + is already %2B before the replace.
	 */
	private static String encodeQueryValue(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
	
	  /**
	   * The superclass processTuple is not called; the tuple is handled entirely here.
	   */
	  @Override
	    public void	processTuple(int inputPort, Tuple tuple) throws StreamBaseException 
		{ 
	    	
	    	String jobName="";
	    			
		    if(operator.logger.isDebugEnabled())
		    	operator.logger.debug(String.format("processing a tuple at input port %d: %s", inputPort, tuple.toString() ));
		    
	 	    Schema inputSchema = tuple.getSchema();
	    	    	    	
	    	String urlString = getURL(tuple, inputSchema);
	    	if(urlString == null)
	    		return;
	    	
		   	int timeout = getTimeout(tuple, inputSchema);  

	    	// Job name precedence, lowest to highest: "Operator", the configured file name when
	    	// the job source is FILE, "TupleInput" when the tuple carries a non-empty JobXML
	    	// field, then a non-empty JobFileName field from the tuple.
	    	if (operator.getJobSource() == SpotfireAutomationServices.JobSource.FILE && !Util.isEmpty(operator.getJobFileName()))
	    		jobName = operator.getJobFileName();
	    	else
	    		jobName = "Operator";
	    	
	    	if(operator.getServiceType() == SpotfireAutomationServices.ServiceType.JOB_STATUS){
	            String jobId = getJobId(tuple, inputSchema);
	    		if(jobId == null)
	    			return;
	            processStatus(tuple, urlString, timeout, jobId);
	    	} else {	    		
	            String xml = getJobXML(operator.getJobXML(), tuple, inputSchema); 
	
	    		if(xml == null)
	    			return;
	    		
	    		Schema.Field jobXMLField =  inputSchema.hasField("JobXML") ? inputSchema.getField("JobXML"):null;
	    		if ((jobXMLField != null) && tuple.getField(jobXMLField) != null 
	    				&& tuple.getString(jobXMLField).length() > 0)
	    			jobName = "TupleInput";
		    	
	    		Schema.Field jobFileNameField =  inputSchema.hasField("JobFileName") ? inputSchema.getField("JobFileName"):null;
	    		if ((jobFileNameField != null) && tuple.getField(jobFileNameField) != null 
	    				&& tuple.getString(jobFileNameField).length() > 0)
	    	    		jobName = tuple.getString(jobFileNameField);
	    		
	    		// The bare base URL is kept because processREST and the execute polling need it
	    		// for the manifest and status calls.
	    		String baseURL = urlString;
	    		if(operator.getServiceType() == SpotfireAutomationServices.ServiceType.EXECUTE_JOB){
					// The body is cut to start at the escaped "&lt;as:Job". If that marker is
					// absent, the body is sent whole.
					int start = xml.indexOf("&lt;as:Job");
					if (start >= 0)
						xml = xml.substring(start);
	 
					urlString = urlString + NEW_EXECUTEJOB2_URL;
					// jobName is URL-encoded after "path=".
					urlString = urlString + encodeQueryValue(jobName);
					
					processREST(tuple, urlString, baseURL, xml, timeout, true);
	    		} else {
	    			int start = xml.indexOf("&lt;as:Job");
	    			if (start >= 0)
	    				xml = xml.substring(start);
	
					urlString = urlString + NEW_LAUNCHJOB2_URL;
					urlString = urlString + encodeQueryValue(jobName);
					
					processREST(tuple, urlString, baseURL, xml, timeout, false);
	    		} 
	    	}
	    }

	    
	    /**
	     * The cookies from getManifest are sent on the POST and, for execute, on every status
	     * poll. Content-Type falls back to application/xml with UTF-8 when the operator sets none.
	     */
	    protected void processREST(Tuple inputTuple, String urlString, String baseURL, String xmlPayload, int timeout, boolean isExecute) {
 
 		    try {
				String cookies[] = getManifest(baseURL, timeout);
				
				HttpURLConnection connection = createBaseHTTPConnectionObject(urlString, timeout);
		
			    connection.setRequestMethod("POST");
			    
			    if(timeout > 0)
			    	connection.setConnectTimeout(timeout);
			    
			    connection.setRequestProperty("charset", "utf-8");
			    connection.setRequestProperty("Content-Type", Util.isEmpty(operator.getJobContentType()) ? "application/xml; charset=utf-8" : operator.getJobContentType());
			    
			    if(!cookies[0].isEmpty())
					connection.setRequestProperty("Cookie", cookies[0]);
				if(!cookies[1].isEmpty())
					connection.setRequestProperty("X-XSRF-TOKEN", cookies[1]);
			    
			    connection.setDoInput(true);
			    connection.setDoOutput(true);

			    try(BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "utf-8"))) {
			    	if(operator.logger.isDebugEnabled())
				    	operator.logger.debug(String.format("Sending payload:\r\n%s", xmlPayload));
				    // The payload is held with XML entities escaped, so it is unescaped here and
				    // the server receives the raw job XML.
				    String xmlTmp=Xml.xmlUnescape(xmlPayload);  
				    writer.write(xmlTmp);
				}
				
				String output = StringEscapeUtils.unescapeHtml4(readConnectionBuffer(connection));
				
			    if(operator.logger.isDebugEnabled())
			    	operator.logger.debug(String.format("URL %s response:\r\n%s", urlString, output));
	
				// Launch replies are parsed immediately; execute replies keep this call blocked
				// while it polls for completion.
				if(!isExecute)
				    parseAndSendJasonResult(inputTuple, output);
				else
					waitParseAndSendJasonResult(inputTuple, baseURL, timeout, output, cookies);
		    }
		    catch(Exception e) {
		    	// Failures from any step, including the manifest GET and the polling, are reported
		    	// on the status port with the start URL and are not rethrown.
		    	String msg = String.format("Error processing request: %s", e.getMessage());
		        operator.statusPort.onStatus("Read", "Error", urlString, msg );
		    	operator.logger.warn(msg, operator.logger.isDebugEnabled() ? e : null);
		    }

	    }
	
}
