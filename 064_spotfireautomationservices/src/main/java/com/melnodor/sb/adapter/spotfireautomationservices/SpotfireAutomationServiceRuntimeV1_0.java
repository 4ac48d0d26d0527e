/*
 * Sends commands from input tuples to an automation-services REST API, using an OAuth2
 * client-credentials token that is cached between tuples. Typecheck limits which service types and
 * input fields are allowed. Each tuple is then resolved to a base URL, timeout and credentials, a
 * token is fetched or reused, and the configured service type picks one request: job status,
 * abort, XML job start or library job start. Each request helper builds a bearer-authorized
 * connection, reads the response and hands it to the shared result parser. Failures in the token
 * and request steps are reported on the status port rather than thrown out of processTuple.
 */
package com.melnodor.sb.adapter.spotfireautomationservices;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.spotfireautomationservices.SpotfireAutomationServices.LibrarySource;
import com.melnodor.sb.adapter.spotfireautomationservices.SpotfireAutomationServices.ServiceType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.util.Objects;

/**
 * Runtime implementation of the adapter.
 */
public class SpotfireAutomationServiceRuntimeV1_0 extends SpotfireAutomationServiceRuntime {

	//end points
	final static String URL_ACCESS_TOKEN 		= "oauth2/token";
	/**
	 * Endpoint paths are appended directly to the tuple's base URL with no separator added, so the
	 * base URL must supply the trailing slash; only the two start endpoints also get the scope
	 * parameter in their query.
	 */
	final static String URL_START_JOB 			= "api/rest/as/job/start-content";
	final static String URL_START_LIBRARY_JOB 	= "api/rest/as/job/start-library";
	final static String URL_JOB_STATUS 			= "api/rest/as/job/status/"; 		//requires +Jobid
	final static String URL_JOB_ABORT 			= "api/rest/as/job/abort/"; 		//requires +Jobid
	
	//URL parameters
	final static String SCOPE_PARAMETER = "scope=api.rest.automation-services-job.execute";
	/**
	 * Client-credentials grant: the token is requested with the client id and secret alone, sent
	 * as Basic authorization.
	 */
	final static String GRANT_PARAMETER = "grant_type=client_credentials";
	
	
	//hold our access token for reuse.
	private String	accessToken = "";
	
	//holds the timeout value for access token.
	//after this time we will need to get a new access token before trying any requests
	private long	tokenTimeout = System.currentTimeMillis();
	
	//the client credentials the cached access token was obtained with.
	private String	tokenClientId = null;
	/**
	 * Set only after a non-empty token comes back, so a failed fetch does not record these
	 * credentials; Objects.equals lets a null credential match a null one.
	 */
	private String	tokenClientSecret = null;

	public SpotfireAutomationServiceRuntimeV1_0(SpotfireAutomationServices operator) {
        super(operator);
    }
    
    @Override
    public void typecheck() throws TypecheckException, TupleException {
    	// Base checks run first; the rules below then add per-service-type requirements on the
    	// command input port schema.
    	super.typecheck();
    	
    	// Only abort and library launch add schema rules here; job status and XML launch need
    	// nothing extra at this point.
    	if (operator.getServiceType() == ServiceType.EXECUTE_JOB) {
    		throw new TypecheckException("The execute job service type is not available with this API version ");
    	} 
    	else if (operator.getServiceType() == ServiceType.ABORT_JOB) {
    		if (operator.getInputSchema(SpotfireAutomationServices.COMMAND_INPUT_PORT_NUMBER).hasField("JobId") == false || operator.getInputSchema(SpotfireAutomationServices.COMMAND_INPUT_PORT_NUMBER).getField("JobId").getDataType() != DataType.STRING)
    			throw new TypecheckException("The adapters abort service requires the input schema has a field named 'JobId' of type string");
    	}
    	else if (operator.getServiceType() == ServiceType.LAUNCH_LIBRARY_JOB) {
    		// Library launch accepts either a non-empty LibrarySourceValue property or a string
    		// LibrarySourceValue input field; at run time a non-empty field value wins over the
    		// property.
    		boolean hasLibrarySourceValueField = operator.getInputSchema(SpotfireAutomationServices.COMMAND_INPUT_PORT_NUMBER).hasField("LibrarySourceValue") && operator.getInputSchema(SpotfireAutomationServices.COMMAND_INPUT_PORT_NUMBER).getField("LibrarySourceValue").getDataType() == DataType.STRING;
    		
    		if (Util.isEmpty(operator.getLibrarySourceValue()) && hasLibrarySourceValueField == false)
    			throw new TypecheckException("The adapters launch library job service requires the LibrarySourceValue field has a value or the input schema has a one of the fields named 'LibrarySourceValue of type string");
    	}
    	
    	// These properties are required even though a tuple's ClientId or ClientSecret field can
    	// replace them for that tuple.
    	if (Util.isEmpty(operator.getClientId())) {
    		throw operator.new PropertyTypecheckException("ClientId", "A client Id must be specified");
    	}
    	
    	if (Util.isEmpty(operator.getClientSecret())) {
    		throw operator.new PropertyTypecheckException("ClientSecret", "A client secret must be specified");
    	}
    }



	@Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		super.processTuple(inputPort, tuple);
		if (operator.logger.isDebugEnabled()) {
			operator.logger.debug(String.format("processing a tuple at input port %d: %s", inputPort, tuple.toString()));
		}

		Schema inputSchema = tuple.getSchema();
		
		// A null base URL ends handling of this tuple with no request made; the same holds below
		// for a null job id or job XML.
		String urlString = getURL(tuple, inputSchema);
		if (urlString == null)
			return;
		
		int timeout = getTimeout(tuple, inputSchema);
		// Credentials can differ from tuple to tuple, so they are resolved before the cache check,
		// which compares them with the ones the cached token was obtained for.
		String clientId = getClientId(tuple, inputSchema);
		String clientSecret = getClientSecret(tuple, inputSchema);
		
		try {
			//Check to see if we have timed the access token
			//update if necessary
			try {
				// tokenTimeout starts at construction time, so the first tuple always fetches a
				// token. Later tuples with the same credentials reuse it until the server-given
				// lifetime runs out.
				if (System.currentTimeMillis() >= tokenTimeout || !Objects.equals(clientId, tokenClientId) || !Objects.equals(clientSecret, tokenClientSecret)) {
					accessToken = getAccessToken(urlString, timeout, clientId, clientSecret);
					// An empty token rejects the tuple without updating the cached credentials, so
					// the next tuple tries to fetch again unless its credentials match the older
					// ones.
					if (accessToken == null || accessToken.length() <= 0) {
						final String message = "Failed to get an access token.";
						operator.statusPort.onStatus("UserInput", "Rejected", tuple.toString(true), message);
							operator.logger.warn(message);
						return;
					}
					tokenClientId = clientId;
					tokenClientSecret = clientSecret;
					
					if (operator.logger.isDebugEnabled()) {
						operator.logger.debug("Access token obtained");
					}
				} else {
					if (operator.logger.isDebugEnabled()) {
						operator.logger.debug("Access token still valid");
					}
				}
			}
			catch(NumberFormatException | IOException e) {
				// Token failures are wrapped here and then caught by the outer handler, so they
				// reach the status port as Read errors instead of leaving processTuple.
				throw new StreamBaseException("Error getting access token: " + e.getMessage(), e);
			}
			
			if (operator.getServiceType() == ServiceType.JOB_STATUS){
				final String jobId = getJobId(tuple, inputSchema);
				if (jobId == null)
					return;
				
				getJobStatus(urlString, timeout, accessToken, tuple, jobId);
			} 
			else if (operator.getServiceType() == ServiceType.ABORT_JOB) {
				final String jobId = getJobId(tuple, inputSchema);
				if (jobId == null)
					return;
				
				abortJob(urlString, timeout, accessToken, tuple, jobId);
			} 
			else if (operator.getServiceType() == ServiceType.LAUNCH_JOB) {
				final String jobXML = getJobXML(operator.getJobXML(), tuple, inputSchema);
				if (jobXML == null)
					return;
				
				startXMLJob(urlString, timeout, accessToken, tuple, jobXML);
			}
			else if (operator.getServiceType() == ServiceType.LAUNCH_LIBRARY_JOB) {
				String librarySourceValue = operator.getLibrarySourceValue();
				Schema.Field libraryValueField = inputSchema.hasField("LibrarySourceValue") ? inputSchema.getField("LibrarySourceValue") : null;
				// The tuple value overrides the default only when present and non-empty: a null or
				// empty field falls back to the LibrarySourceValue property, and if that is empty
				// too the tuple is rejected.
				if (libraryValueField != null && tuple.getField(libraryValueField) != null && tuple.getString(libraryValueField).length() > 0)
					librarySourceValue = tuple.getString(libraryValueField);
				
				if (librarySourceValue == null || librarySourceValue.length() <= 0) {
					final String message = "No Library source value was found on the input tuple and the default is empty.";
					operator.statusPort.onStatus("UserInput", "Rejected", tuple.toString(true), message);
					operator.logger.warn(message);
					return;
				}
				
				startLibraryJob(urlString, timeout, accessToken, tuple, operator.getLibrarySource(), librarySourceValue);
			}
		} catch(Exception e) {
			// Any failure in the token or request steps is reported with the base URL as the
			// subject; the stack trace is logged only when debug logging is on.
			final String message = String.format("Error processing request: %s", e.getMessage());
			operator.statusPort.onStatus("Read", "Error", urlString, message);
			operator.logger.warn(message, operator.logger.isDebugEnabled() ? e : null);
		}
    }
	
	/**
	 * Returns the tuple's ClientId field when the schema has it and its value is not null,
	 * otherwise the ClientId property; an empty string in the field is still used as given.
	 */
	protected String getClientId(Tuple tuple, Schema inputSchema) throws TupleException, NullValueException {
		Schema.Field clientIdField = inputSchema.hasField("ClientId") ? inputSchema.getField("ClientId") : null;
		if (clientIdField != null && tuple.getField(clientIdField) != null)
			return tuple.getString(clientIdField);
		else 
			return operator.getClientId();
	}	
	
	/**
	 * Same lookup as getClientId, applied to the ClientSecret field and property.
	 */
	protected String getClientSecret(Tuple tuple, Schema inputSchema) throws TupleException, NullValueException {
		Schema.Field clientSecretField = inputSchema.hasField("ClientSecret") ? inputSchema.getField("ClientSecret") : null;
		if (clientSecretField != null && tuple.getField(clientSecretField) != null)
			return tuple.getString(clientSecretField);
		else 
			return operator.getClientSecret();
	}	
	
	 /******************************************************************************************************************
		 * <Spotfire Connection Utility methods>
		 */
    private String getAccessToken(String urlString, int timeout, String clientId, String clientSecret) throws StreamBaseException, IOException {
    	// Grant and scope go in the query string and the POST carries no body; the credentials
    	// travel only in the Basic header.
    	String accessURL = urlString + URL_ACCESS_TOKEN + '?' + GRANT_PARAMETER + '&' + SCOPE_PARAMETER;
    	HttpURLConnection connection = createBaseHTTPConnectionObject(accessURL, timeout);
    	
    	// option 8: encode without line breaks
    	String encoded = Base64.encodeBytes( (clientId + ":" + clientSecret).getBytes(),  8 );

        connection.setRequestProperty ("Authorization", "Basic " + encoded);
        connection.setRequestMethod("POST");

		String response = readConnectionBuffer(connection);
        
        if (operator.logger.isDebugEnabled())
        	operator.logger.debug("Access token response received");

        // expires_in is in seconds: with 3600 the token is reused until now plus 3,600,000 ms, and
        // a missing expires_in sets the deadline to now so the next tuple fetches again. The
        // deadline is set even if access_token turns out empty; the response is parsed once for
        // each of the two values.
        Integer timeoutSeconds = ((JSONObject)JSON.parse(response.toString())).getInteger("expires_in");
        tokenTimeout = System.currentTimeMillis() + (timeoutSeconds == null ? 0 : timeoutSeconds * 1000);
		return ((JSONObject)JSON.parse(response.toString())).getString("access_token");
	 }
 

/**
 * Creates a connection object for the given complete url, authorized with the access token
 * and using the given request method.
 * @param url
 * @param timeout
 * @param accessToken
 * @param requestMethod
 * @return
 */
private HttpURLConnection createHTTPConnectionWithAccessToken(String url, int timeout, String accessToken, String requestMethod) throws StreamBaseException, ProtocolException {

	HttpURLConnection connection = createBaseHTTPConnectionObject(url, timeout);
	
	  // Every job request uses the cached token as a Bearer credential; the caller picks the
	  // method and writes any body.
	  connection.setRequestProperty  ("Authorization", "Bearer " + accessToken );
      connection.setRequestMethod(requestMethod);
	
	return connection;
}	

	private void startXMLJob(String urlString, int timeout, String accessToken, Tuple tuple, String jobXML) throws StreamBaseException {
		try {
			final String url = urlString + URL_START_JOB + '?' + SCOPE_PARAMETER;
			final HttpURLConnection connection = createHTTPConnectionWithAccessToken(url, timeout, accessToken, "POST");
	        // An empty JobContentType property falls back to application/xml.
	        connection.setRequestProperty ("Content-Type", Util.isEmpty(operator.getJobContentType()) ? "application/xml" :  operator.getJobContentType());
	        connection.setDoOutput(true);
	        
	        OutputStream os = connection.getOutputStream();
	        // Closing the writer also closes the request body stream, which has to happen before
	        // the response is read below.
	        try(BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"))) {
	        	
	            if (operator.logger.isDebugEnabled())
	            	operator.logger.debug(String.format("Sending payload:\r\n%s", jobXML));
	            
	            // The configured XML is unescaped before sending, so entity-escaped text such as
	            // &lt;job&gt; goes out as <job>; the debug log above shows the text before
	            // unescaping.
	            String xmlTmp = Xml.xmlUnescape(jobXML);
	            writer.write(xmlTmp);
	        }			
	        
			String response = readConnectionBuffer(connection);
			
	        parseAndSendJasonResult(tuple, response);
		} catch(Exception e) {
			throw new StreamBaseException("Error starting job: " + e.getMessage(), e);
		}
	}


	private void startLibraryJob(String urlString, int timeout, String accessToken, Tuple tuple, LibrarySource librarySource, String librarySourceValue) throws StreamBaseException {
		try {
			String url = urlString + URL_START_LIBRARY_JOB + '?' + SCOPE_PARAMETER + '&';
			// LibraryId selects an id= query and every other LibrarySource value selects path=.
			// The value is URL-encoded, so a path /Reports/Q1 Sales becomes
			// path=%2FReports%2FQ1+Sales.
			switch(librarySource) {
				case LibraryId:
					url += "id=" + URLEncoder.encode(librarySourceValue, "UTF-8");
					break;
				default:
					url += "path=" + URLEncoder.encode(librarySourceValue, "UTF-8");
					break;
			}
			
			// The library job start is a POST with no request body; everything it needs is in the
			// query string.
			final HttpURLConnection connection = createHTTPConnectionWithAccessToken(url, timeout, accessToken, "POST");
			String response = readConnectionBuffer(connection);
 
	        parseAndSendJasonResult(tuple, response);
		} catch(Exception e) {
			throw new StreamBaseException("Error starting library job: " + e.getMessage(), e);
		}
	}

	private void abortJob(String urlString, int timeout, String accessToken, Tuple tuple, final String jobId) throws StreamBaseException {
		final HttpURLConnection connection;
		try {
			// The job id is appended to the abort path and the request is a POST; unlike the start
			// requests, no scope parameter is added.
			connection = createHTTPConnectionWithAccessToken(urlString + URL_JOB_ABORT + jobId, timeout, accessToken, "POST");
			String response = readConnectionBuffer(connection);
			
			parseAndSendJasonResult(tuple, response);
		} catch(Exception e) {
			throw new StreamBaseException("Error aborting job: " + e.getMessage(), e);
		}
	}

	private void getJobStatus(String urlString, int timeout, String accessToken, Tuple tuple, final String jobId) throws StreamBaseException {
		try {
			// Status is a GET on the status path plus the job id; its response goes through the
			// same parser as the other requests, and any failure is rethrown with a
			// status-specific prefix.
			final HttpURLConnection connection = createHTTPConnectionWithAccessToken(urlString + URL_JOB_STATUS + jobId, timeout, accessToken, "GET");
			final String response = readConnectionBuffer(connection);
			parseAndSendJasonResult(tuple, response);
		} catch(Exception e) {
			throw new StreamBaseException("Error executing job status: " + e.getMessage(), e);
		}
	}
	

}
