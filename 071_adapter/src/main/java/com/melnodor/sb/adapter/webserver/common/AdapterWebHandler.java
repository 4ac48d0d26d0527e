package com.melnodor.sb.adapter.webserver.common;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.webserver.data.IRequestDataTransformer;
import com.melnodor.sb.adapter.webserver.data.IRequestDataTupleSender;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;

/**
 * This class represents an instance of a web handler registered to a web
 * adapter. The goal of this class is to assist in simplifying the incoming
 * requests for the adapter.
 *
 */
public class AdapterWebHandler extends AbstractHandler {
	
	/**
	 * The presence of this query or form parameter sets hasCallback. That makes empty-valued
	 * parameter names count as request data.
	 */
	private static final String CALLBACK_PARAMETER_NAME = "callback";

	private WebServerRequestAdapterData requestAdapterData = null;

  /**
   * Public constructor for the class.
   * @param adapter the adapter to which this handler is associated
   * @param webRequestSchema the schema describing the incoming web request
   * @param webServer the implementation of the web server used to process a web request for the adapter
   */
  public AdapterWebHandler(IWebServerRequestAdapter adapter,
      Schema webRequestSchema, WebServer webServer) {

  	this.requestAdapterData = new WebServerRequestAdapterData(adapter, webRequestSchema, webServer);
  }

	/**
	 * This method is called by the web server to handle an incoming request for
	 * this handler. The goal of this method is to create the initial tuple for
	 * the incoming request so that the response via the collector is able to
	 * be associated with the request.
	 * @param target
	 * @param baseRequest
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	@Override
	public void handle(String target, Request baseRequest,
	    HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// The target argument is replaced by the request URI, which is the path without the query
		// string. The URI field and path-variable matching both use this value.
		target = request.getRequestURI();
		// Without a schema no tuple can be built. Returning here happens before the request is
		// registered, so nothing is sent and no response is tied to it.
		if (this.requestAdapterData.getSchema() == null) {
			// we do not have a schema so we cannot do anything
			if (this.requestAdapterData.getAdapter().getLogger() != null) {
			  this.requestAdapterData.getAdapter().getLogger().error("Error initializing the output tuple, schema missing.");
			}
			return;
		}

		// create the outbound web request object
		WebObject webObject = new WebObject(target, request, response, this.requestAdapterData.getAdapter());

		// create an instance of the web object to keep in mind for the incoming request
		if (this.requestAdapterData.getAdapter().getLogger()!= null && this.requestAdapterData.getAdapter().getLogger().isTraceEnabled()) {
			this.requestAdapterData.getAdapter().getLogger().trace(String.format(
						"Incoming request %s with context path %s on thread %s",
						webObject.getRequestId(), target, Thread.currentThread().getId()));
		}
		// Registration must come before processBody sends the tuple, so that the response for this
		// request ID can find its web object.
		this.requestAdapterData.getAdapter().addRequest(webObject.getRequestId(), this.requestAdapterData.getWebServer());
		this.requestAdapterData.getWebServer().addWebRequest(webObject);

		// generate the output tuple
		Tuple tuple = this.requestAdapterData.getSchema().createTuple();

		// A TupleException from any fixed field skips every later step, including processBody, so
		// no tuple is sent for this request.
		try {
			// set the request ID
			tuple.setString(this.requestAdapterData.getAdapter().getRequestIdFieldName(), webObject.getRequestId());

			// set the URI field
			tuple.setString("URI", target);

			// set the URL field
			tuple.setString("URL", request.getRequestURL().toString());

			// set the RemoteHost field
			tuple.setString("RemoteHost", request.getRemoteAddr());

			// set the RemotePort field
			tuple.setInt("RemotePort", request.getRemotePort());

			// set the ContentLength field
			tuple.setLong("ContentLength", request.getContentLengthLong());

			// set the ContentType field
			tuple.setString("ContentType", request.getContentType());

			// set the Method field
			tuple.setString("Method", request.getMethod());
			
			// set any path variable fields
			processContextPathVariables(this.requestAdapterData, tuple, target);

			// process any jsonp callback value
			processCallbackValue(tuple, request);
			
			// process any HTTP request headers
			processHttpHeaders(this.requestAdapterData, tuple, request);
			
			// process any HTTP request cookies
			processCookies(this.requestAdapterData, tuple, request);

			// process any body HTTP request other parameters
			processBody(this.requestAdapterData, tuple, request, baseRequest);

			if (this.requestAdapterData.getAdapter().getLogger() != null && this.requestAdapterData.getAdapter().getLogger().isTraceEnabled()) {
			  this.requestAdapterData.getAdapter().getLogger().trace(String.format(
			      "Request %s produced tuple: \r\n%s", webObject.getRequestId(), tuple.toString(true)));
			}

			// if you need to do any request parameter validation for a security
			// implementation you can do it here

		} catch (TupleException e) {
		  if (this.requestAdapterData.getAdapter().getLogger() != null) {
		    this.requestAdapterData.getAdapter().getLogger().error("Unable to create the output request tuple", e);
		  }
		}
	}

	/**
	 * Copies each header as a Key/Value element tuple. getHeader returns only the first value, so
	 * a repeated header contributes one entry. A failure is logged at debug level and the field
	 * stays unset.
	 */
	public static void processHttpHeaders(WebServerRequestAdapterData requestAdapterData, Tuple tuple, HttpServletRequest request) {
		// process HTTP headers
		if (tuple.getSchema().hasField("HttpHeaders")) {
			try {
				Schema.Field headersField = tuple.getSchema().getField("HttpHeaders");
				
				List<Tuple> keyValueTuples = new ArrayList<Tuple>();
				
				Enumeration<String> names = request.getHeaderNames();
				String name;
				String value;
				Tuple keyValuePair;
				while (names.hasMoreElements()) {
					name = names.nextElement();
					value = request.getHeader(name);
					keyValuePair = headersField.getCompleteDataType().getElementType().getSchema().createTuple();
					keyValuePair.setString("Key", name);
					keyValuePair.setString("Value", value);
				  keyValueTuples.add(keyValuePair);
				}
				tuple.setList("HttpHeaders", keyValueTuples);
			} catch (TupleException e) {
				if (requestAdapterData.getAdapter().getLogger() != null && requestAdapterData.getAdapter().getLogger().isDebugEnabled()) {
				  requestAdapterData.getAdapter().getLogger().debug(String.format("Failure to set HTTP headers field"), e);
				}
			}
		}
	}
	
	public static void processCookies(WebServerRequestAdapterData requestAdapterData, Tuple tuple, HttpServletRequest request) {
		// process Cookies
		if (tuple.getSchema().hasField("Cookies")) {
			try {
				Schema.Field cookiesField = tuple.getSchema().getField("Cookies");
				List<Tuple> cookieTuples = new ArrayList<Tuple>();
				// getCookies returns null when the request has no cookies. In that case an empty
				// list is still set.
				Cookie[] cookies = request.getCookies();
				if (cookies != null) {
					Tuple cookieTuple;
					for (Cookie cookie : cookies ) {
						cookieTuple = cookiesField.getCompleteDataType().getElementType().getSchema().createTuple();
						cookieTuple.setString("Comment", cookie.getComment());
						cookieTuple.setString("Domain", cookie.getDomain());
						cookieTuple.setInt("MaxAge", cookie.getMaxAge());
						cookieTuple.setString("Name", cookie.getName());
						cookieTuple.setString("Path", cookie.getPath());
						cookieTuple.setBoolean("Secure", cookie.getSecure());
						cookieTuple.setString("Value", cookie.getValue());
						cookieTuple.setInt("Version", cookie.getVersion());
						cookieTuple.setBoolean("HttpOnly", cookie.isHttpOnly());
						cookieTuples.add(cookieTuple);
					}
				}
				tuple.setList("Cookies", cookieTuples);
			} catch (TupleException e) {
				if (requestAdapterData.getAdapter().getLogger() != null && requestAdapterData.getAdapter().getLogger().isDebugEnabled()) {
				  requestAdapterData.getAdapter().getLogger().debug(String.format("Failure to set cookies field"), e);
				}
			}
		}
	}

  /**
   * Only GET and POST are handled; other methods leave the parameter fields unset. Both take only
   * the first value of a repeated parameter. A POST with no parameters skips setRequestParameters,
   * but a GET always calls it, even with none.
   */
  public static void processRequestParameters(WebServerRequestAdapterData requestAdapterData, Tuple tuple, HttpServletRequest request) {
    // process the request parameters
    if (tuple.getSchema().hasField("ParametersList") || tuple.getSchema().hasField("Parameters")) {
        boolean hasCallback = false;

		  	String value;
      	if (HttpMethod.GET.is(request.getMethod()) ){
	  			Enumeration<String> names = request.getParameterNames();
	  			Map<String, String> parameters = new HashMap<String, String>();
	  			String name;
	  			while (names.hasMoreElements()) {
	  				name = names.nextElement();
	  				value = request.getParameter(name);
	  				parameters.put(name, value);
	  				if (name.equals(CALLBACK_PARAMETER_NAME)) hasCallback = true;
	  			}
	  			setRequestParameters(request, requestAdapterData, tuple, parameters, hasCallback);
      	} else if (HttpMethod.POST.is(request.getMethod())) {
      		Map<String, String> parameters = new HashMap<String, String>();
      		for (Map.Entry<String, String[]> parameterKeyValue : request.getParameterMap().entrySet() ) {
      			// An empty value array becomes "", not null.
      			parameters.put(parameterKeyValue.getKey(), parameterKeyValue.getValue().length > 0 ? parameterKeyValue.getValue()[0] : "");
      			if (parameterKeyValue.getKey().equals(CALLBACK_PARAMETER_NAME)) hasCallback = true;
      		}
	  			if (parameters.size() > 0) setRequestParameters(request, requestAdapterData, tuple, parameters, hasCallback);
      	}
    }
  }
  
  /**
   * Fills ParametersList with every entry and Parameters with entries whose names match its
   * sub-schema. Either field may be absent. HashMap order is unspecified, so when several entries
   * write the same field, which one is kept is not fixed.
   */
  private static void setRequestParameters(HttpServletRequest request, WebServerRequestAdapterData requestAdapterData, Tuple tuple, Map<String, String> parameters, boolean hasCallback) {
    if (tuple.getSchema().hasField("ParametersList") || tuple.getSchema().hasField("Parameters")) {
      try {
        Schema.Field parametersListField = tuple.getSchema().hasField("ParametersList") ? tuple.getSchema().getField("ParametersList") : null; 
        
        Schema.Field parametersField = tuple.getSchema().hasField("Parameters") ? tuple.getSchema().getField("Parameters") : null;
        Tuple parametersTuple = null;
        if (parametersField != null) {
          parametersTuple = parametersField.getSchema().createTuple();
        }

        List<Tuple> keyValueTuples = new ArrayList<Tuple>();
        Tuple keyValuePair;
        for (Map.Entry<String, String> parameterKeyValue : parameters.entrySet() ) {
		  		  // A failure on one parameter is logged and the loop moves on to the next.
		  		  try {
		  		  	if (requestAdapterData.getAdapter().getRequestParameterName().equals(parameterKeyValue.getKey())) {
		  		  		addRequestDataToTuple(request, requestAdapterData, tuple, parameterKeyValue.getValue(), false);
		  		  	} 
		  		  	// With a callback present, a parameter that has a name but no value is treated
		  		  	// as the request data. For example, "callback=f&payload" makes "payload" the
		  		  	// request data.
		  		  	if (hasCallback && Util.isEmpty(parameterKeyValue.getValue())) {
  		  		  	addRequestDataToTuple(request, requestAdapterData, tuple, parameterKeyValue.getKey(), true);
		  		  	}
		  		  	
		  		  	if (parametersListField != null) {
		  		  		keyValuePair = parametersListField.getCompleteDataType().getElementType().getSchema().createTuple();
		  		  		keyValuePair.setString("Key", parameterKeyValue.getKey());
		  		  		keyValuePair.setString("Value", parameterKeyValue.getValue());
		  		  		keyValueTuples.add(keyValuePair);
		  		  	}
	
		  		  	// Only names that exist in the Parameters sub-schema are copied. Other
		  		  	// parameters appear only in ParametersList.
		  		  	if (parametersField != null && parametersTuple != null && parametersField.getSchema().hasField(parameterKeyValue.getKey())) {
		  		  		setParameterAsTimestamp(requestAdapterData.getAdapter().getParametersTimestampFormat(), parametersTuple, parametersField.getSchema().getField(parameterKeyValue.getKey()).getDataType(), parameterKeyValue.getKey(), parameterKeyValue.getValue());
		  		  	}
	
		  		  	// The same name-only parameter is also stored under the request-parameter
		  		  	// field of Parameters.
		  		  	if (hasCallback && Util.isEmpty(parameterKeyValue.getValue()) && parametersField != null && parametersTuple != null && parametersField.getSchema().hasField(requestAdapterData.getAdapter().getRequestParameterName())) {
		  		  		setParameterAsTimestamp(requestAdapterData.getAdapter().getParametersTimestampFormat(), parametersTuple, parametersField.getSchema().getField(requestAdapterData.getAdapter().getRequestParameterName()).getDataType(), requestAdapterData.getAdapter().getRequestParameterName(), parameterKeyValue.getKey());
		  		  	}
		  		  	
		  		} catch (TupleException e) {
		  			if (requestAdapterData.getAdapter().getLogger() != null && requestAdapterData.getAdapter().getLogger().isWarnEnabled()) {
		  				requestAdapterData.getAdapter().getLogger().warn(String.format("Failure to set parameters field"), e);
		  			}
		  		}
        }
        // Both fields are written after the loop, replacing any values set by an earlier call for
        // the same tuple.
        if (parametersListField != null) tuple.setList(parametersListField, keyValueTuples);
        if (parametersField != null) tuple.setTuple(parametersField, parametersTuple);
      } catch (TupleException e) {
      	if (requestAdapterData.getAdapter().getLogger() != null && requestAdapterData.getAdapter().getLogger().isWarnEnabled()) {
      	  requestAdapterData.getAdapter().getLogger().warn(String.format("Failure to set parameters field"), e);
      	}
      }
    } 
  }
  
  /**
   * Only TIMESTAMP fields are parsed with the configured format; every other type is set from the
   * raw string. A new SimpleDateFormat per call avoids sharing that non-thread-safe class across
   * request threads. ParseException is rethrown as TupleException so callers handle one type.
   */
  private static void setParameterAsTimestamp(String timestampFormat, Tuple tuple, DataType dataType, String field, String value) throws TupleException {
    if (dataType.equals(DataType.TIMESTAMP)) {
      try {
        tuple.setTimestamp(field, new Timestamp(new SimpleDateFormat(timestampFormat).parse(value)));
      } catch (ParseException e) {
        throw new TupleException(e);
      }
    } else {
      tuple.setField(field, value);
    }
    
  }
  
  /**
   * Matches path segments by position. With context path "/orders/{id}/items" and inbound
   * "/orders/42/items", both split into ["", "orders", ..., "items"], so id becomes "42". A
   * segment only counts as a variable when it starts with '{'. Segments beyond the inbound path
   * are skipped.
   */
  public static void processContextPathVariables(WebServerRequestAdapterData requestAdapterData, Tuple tuple, String inboundContextPath) {
  	if (tuple.getSchema().hasField("PathVariables")) {
  		try {
  			Schema.Field pathVariablesField = tuple.getSchema().getField("PathVariables");
  			Tuple pathVariableTuple = pathVariablesField.getCompleteDataType().getSchema().createTuple();
  			if (requestAdapterData.getContextPath().contains("{")) {
  			  // get the named parts of the context path
  				String[] parts = requestAdapterData.getContextPath().split("/");
  			  // get the inbound parts of the context path
  				String[] inboundParts = inboundContextPath.split("/");
  				
  				String part;
  				String value;
  				String variableName;
  				// loop through the parts so we can check those that start with parameters
  				for (int x=0;x<parts.length;x++) {
  				  // get the named part
  					part = parts[x];
  					// get the corresponding part for the incoming request path
  					value = x < inboundParts.length ? inboundParts[x] : null;
  					// check to see if this starts with a parameter
  					if ((part.indexOf('{') == 0) && (part.indexOf('}') > 0)) {
  						// get the variable name
  						variableName = part.substring(part.indexOf('{')+1, part.indexOf('}'));
  						// if the value is not null, make sure the variable is in the schema
  						if (value != null && pathVariableTuple.getSchema().hasField(variableName)) {
  							// set the value for the variable
  							pathVariableTuple.setString(variableName, value);
  						}
  					}
  				}
  			}
  			// Set even when the context path has no variables, so the field is never left null on
  			// success.
  			tuple.setTuple("PathVariables", pathVariableTuple);
  		} catch (TupleException e) {
  			if (requestAdapterData.getAdapter().getLogger() != null && requestAdapterData.getAdapter().getLogger().isDebugEnabled()) {
  			  requestAdapterData.getAdapter().getLogger().debug(String.format("Failure to set path variables field"), e);
  			}
  		}
  	}
  }

	/**
	 * Sets the JSONP callback field from the callback parameter of a GET request.
	 * @param tuple
	 * @param request
	 */
	private void processCallbackValue(Tuple tuple, HttpServletRequest request) {
		// Only GET requests fill the callback field, and only from the first value. A callback in
		// a POST body is seen only through hasCallback.
		if (HttpMethod.GET.is(request.getMethod()) ){
			Map<String, String[]> parameters = request.getParameterMap();
			if (parameters.containsKey(CALLBACK_PARAMETER_NAME) && tuple.getSchema().hasField(this.requestAdapterData.getAdapter().getJsonpCallbackName())) {
				try {
					// set the callback field
					tuple.setString(this.requestAdapterData.getAdapter().getJsonpCallbackName(), parameters.get(CALLBACK_PARAMETER_NAME)[0]);
				} catch (TupleException e) {
					if (this.requestAdapterData.getAdapter().getLogger() != null && this.requestAdapterData.getAdapter().getLogger().isDebugEnabled()) {
					  this.requestAdapterData.getAdapter().getLogger().debug(String.format("Failure to set callback field"), e);
					}
				}
			}
		}
	}

	/**
	 * @param requestAdapterData
	 * @param tuple
	 * @param request
	 * @param baseRequest
	 */
	private void processBody(final WebServerRequestAdapterData requestAdapterData, final Tuple tuple, final HttpServletRequest request,
			Request baseRequest) {

		boolean continueProcessing = true;
		
		// A request data schema with fields enables the transformer path. A matching transformer
		// sends the tuple itself, so this method must not send it again.
		if (requestAdapterData.getAdapter().getRequestDataSchema() != null && 
				requestAdapterData.getAdapter().getRequestDataSchema().getFieldCount() > 0) {
			// there is a request schema, process the body to get the request data
			continueProcessing = !processBodyWithRequestSchema(requestAdapterData, tuple, request, baseRequest, true);
		}

		if (continueProcessing) {
			// the body was not handled by a request data transformer
			// check to see if there is a body field for this URI
			if (tuple.getSchema().hasField("Body")) {
				try {
					// set the body field from reading the body of the reader as a string
					BufferedReader reader;
					reader = request.getReader();
					StringBuilder bodyReaderStringBuilder = new StringBuilder();
					String line = "";
					// readLine drops line terminators, so the lines are joined without them; for
					// example "a\nb" becomes "ab".
					while ((line = reader.readLine()) != null) {
						bodyReaderStringBuilder.append(line);
					}
					String body = bodyReaderStringBuilder.toString();
					tuple.setString("Body", body);
					addRequestDataToTuple(request, requestAdapterData, tuple, body, false);
						
	  			// The content type must equal one of these two strings exactly.
	  			// "application/x-www-form-urlencoded; charset=UTF-8" does not match, and such a
	  			// body is not decoded here.
	  			if (request.getContentType() != null && (request.getContentType().toLowerCase().equals("x-www-form-urlencoded") || request.getContentType().toLowerCase().equals("application/x-www-form-urlencoded"))) {
	          MultiMap<String> params = new MultiMap<String>();
	          // The body is decoded as UTF-8 whatever charset the request declares.
	          UrlEncoded.decodeTo(body, params, "UTF-8");
	          boolean hasCallback = false;

	          Map<String, String> parameters = new HashMap<String, String>();
	          for (Map.Entry<String, List<String>> parameterKeyValue : params.entrySet() ) {
	          	parameters.put(parameterKeyValue.getKey(), parameterKeyValue.getValue().size() > 0 ? parameterKeyValue.getValue().get(0) : "");
	          	if (parameterKeyValue.getKey().equals(CALLBACK_PARAMETER_NAME)) hasCallback = true;
	          }
						setRequestParameters(request, requestAdapterData, tuple, parameters, hasCallback);
	  			}
				} catch (IOException e) {
					if (requestAdapterData.getAdapter().getLogger() != null && requestAdapterData.getAdapter().getLogger().isDebugEnabled()) {
					  requestAdapterData.getAdapter().getLogger().debug(String.format("Failure reading body of web request"), e);
					}
				} catch (TupleException e) {
					if (requestAdapterData.getAdapter().getLogger() != null && requestAdapterData.getAdapter().getLogger().isDebugEnabled()) {
					  requestAdapterData.getAdapter().getLogger().debug(String.format("Failure to set body field"), e);
					}
				}
			}
			// Runs after any form-body handling. When it calls setRequestParameters, the lists and
			// tuple written here replace those set from the body.
			processRequestParameters(requestAdapterData, tuple, request);
			// The tuple is sent here only on the non-transformer path.
			requestAdapterData.getAdapter().sendWebRequestOutput(tuple);
		}
	}
	
	
	/**
	 * Returns true once a transformer's content-type pattern matches, even if the transformer
	 * throws. The caller then skips its own body handling and sending.
	 */
	public static boolean processBodyWithRequestSchema(final WebServerRequestAdapterData requestAdapterData, 
		final Tuple tuple, 
		final HttpServletRequest request,
		Request baseRequest, 
		final boolean processRequestParam) {
		

		final IWebServerRequestAdapter webServerRequestAdapter = requestAdapterData.getAdapter();
		if (!Util.isEmpty(webServerRequestAdapter.getRequestDataOutgoingFieldName()) && tuple.getSchema().hasField(webServerRequestAdapter.getRequestDataOutgoingFieldName())) {
			
			// A null content type becomes "", and matching uses the lowercased value.
			String contentType = request.getContentType() == null ? "" : request.getContentType().toLowerCase();
			
			for (String requestContentType : webServerRequestAdapter.getRequestDataTransformers().keySet()) {
				// Keys are regular expressions that must match the whole content type; for example
				// "application/json.*" matches "application/json; charset=utf-8". Only the first
				// key to match in the map's iteration order is used.
				if ((Util.isEmpty(contentType) && requestContentType.equals(".*")) || Pattern.matches(requestContentType, contentType)) {

					try {
						IRequestDataTransformer requestDataTransformer = webServerRequestAdapter.getRequestDataTransformers().get(requestContentType);
						// Both callbacks fill the same shared tuple and send it. A transformer
						// that calls them more than once sends that one tuple again each time. A
						// null request tuple still leads to a send, without request data.
						requestDataTransformer.transformRequestData(new IRequestDataTupleSender() {
							@Override
							public void sendTupleAsync(Tuple requestTuple) {
								if (requestTuple != null) {
									try {
										tuple.setTuple(webServerRequestAdapter.getRequestDataOutgoingFieldName(), requestTuple);
									} catch (TupleException e) {
										if (webServerRequestAdapter.getLogger() != null  && webServerRequestAdapter.getLogger().isWarnEnabled()) {
											webServerRequestAdapter.getLogger().warn(String.format("Failure to set the request data to the outgoing tuple for the HTTP request: " + e.getMessage()), e);
										}
									}
								}
								if (processRequestParam) {
									AdapterWebHandler.processRequestParameters(requestAdapterData, tuple, request);
								}
								webServerRequestAdapter.sendWebRequestOutput(tuple);
							}

							@Override
							public void sendTuple(Tuple requestTuple) {
								if (requestTuple != null) {
									try {
										tuple.setTuple(webServerRequestAdapter.getRequestDataOutgoingFieldName(), requestTuple);
									} catch (TupleException e) {
										if (webServerRequestAdapter.getLogger() != null && webServerRequestAdapter.getLogger().isWarnEnabled()) {
											webServerRequestAdapter.getLogger().warn(String.format("Failure to set the request data to the outgoing tuple for the HTTP request: " + e.getMessage()), e);
										}
									}
								}
								if (processRequestParam) {
									AdapterWebHandler.processRequestParameters(requestAdapterData, tuple, request);
								}
			
								webServerRequestAdapter.sendWebRequestOutput(tuple);
							}
						},
						webServerRequestAdapter.getLogger(),
						webServerRequestAdapter.getRequestDataTransformerSettings(requestDataTransformer.getClass().getSimpleName()),
						webServerRequestAdapter.getRequestDataSchema(), 
						request,  
						baseRequest);
					} catch (StreamBaseException e) {
						if (webServerRequestAdapter.getLogger() != null && webServerRequestAdapter.getLogger().isWarnEnabled()) {
							webServerRequestAdapter.getLogger().warn(String.format("Failure to set the request data to the outgoing tuple for the HTTP request: " + e.getMessage()), e);
						}
				 	}
					return true;
				}
			}
		}
		return false;
	}
	
	
	
	/**
	 * Simple method used to add the request data to the tuple. The request data 
	 * is only added when the output field name is specified in the properties
	 * using RequestDataOutgoingFieldName and only when the field is a string.
	 * @param request
	 * @param requestAdapterData
	 * @param tuple
	 * @param requestData
	 * @param forceJSON
	 */
	private static void addRequestDataToTuple(HttpServletRequest request, WebServerRequestAdapterData requestAdapterData, Tuple tuple, String requestData, boolean forceJSON) {
		// Writes only non-empty data, and only when the configured outgoing field exists and is a
		// plain string. When that field holds a tuple, the transformer path fills it instead.
		try {
			if (!Util.isEmpty(requestData)
					&& !Util.isEmpty(requestAdapterData.getAdapter().getRequestDataOutgoingFieldName()) 
					&& tuple.getSchema().hasField(requestAdapterData.getAdapter().getRequestDataOutgoingFieldName()) 
					&& tuple.getSchema().getField(requestAdapterData.getAdapter().getRequestDataOutgoingFieldName()).getCompleteDataType().equals(CompleteDataType.forString())) {

				tuple.setString(requestAdapterData.getAdapter().getRequestDataOutgoingFieldName(), requestData);

			}
		} catch (TupleException e) {
			if (requestAdapterData.getAdapter().getLogger() != null && requestAdapterData.getAdapter().getLogger().isWarnEnabled()) {
				requestAdapterData.getAdapter().getLogger().warn(String.format("Failure to set the request data to the outgoing tuple for the HTTP request: " + e.getMessage()), e);
			}
	 	}
	}
	
}
