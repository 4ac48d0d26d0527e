package com.melnodor.sb.adapter.webserver.streams;

import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.adapter.webserver.common.WebObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * The servlet associated with the web input adapter. This servlet will process
 * incoming GET, POST, PUT and DELETE requests and send the respective tuples
 * through the web input adapter.
 */
public class WebInputServlet extends HttpServlet {

	/**
	 * The field representing meta-data about the request.
	 */
	public static final String REQUEST_DATA_FIELD = "SB_RequestData";

	/**
	 * The field representing meta-data about the response.
	 */
	public static final String RESPONSE_DATA_FIELD = "SB_ResponseData";

	/**
	 * The field representing HTTP headers associated with the request.
	 */
	public static final String HTTP_HEADERS_FIELD = "HttpHeaders";

	/**
	 * The value field of an HTTP header.
	 */
	public static final String HTTP_HEADER_VALUE_FIELD = "Value";

	/**
	 * The key field of an HTTP header.
	 */
	public static final String HTTP_HEADER_KEY_FIELD = "Key";

	/**
	 * The field representing the remote host for the socket connection.
	 */
	public static final String REMOTE_HOST_FIELD = "RemoteHost";

	/**
	 * The field representing the remote port for the socket connection.
	 */
	public static final String REMOTE_PORT_FIELD = "RemotePort";

	/**
	 * The field representing cookies associated with the request.
	 */
	public static final String COOKIES_FIELD = "Cookies";

	/**
	 * The comment field of a cookie.
	 */
	public static final String COOKIES_COMMENT_FIELD = "Comment";

	/**
	 * The domain field of a cookie.
	 */
	public static final String COOKIES_DOMAIN_FIELD = "Domain";

	/**
	 * The max age field of a cookie.
	 */
	public static final String COOKIES_MAX_AGE_FIELD = "MaxAge";

	/**
	 * The name field of a cookie.
	 */
	public static final String COOKIES_NAME_FIELD = "Name";

	/**
	 * The path field of a cookie.
	 */
	public static final String COOKIES_PATH_FIELD = "Path";

	/**
	 * The secure field of a cookie.
	 */
	public static final String COOKIES_SECURE_FIELD = "Secure";

	/**
	 * The http only field of a cookie.
	 */
	public static final String COOKIES_HTTP_ONLY_FIELD = "HttpOnly";

	/**
	 * The value field of a cookie.
	 */
	public static final String COOKIES_VALUE_FIELD = "Value";

	/**
	 * The version field of a cookie.
	 */
	public static final String COOKIES_VERSION_FIELD = "Version";

	/**
	 * The field representing the URI for the request.
	 */
	public static final String URI_FIELD = "URI";

	/**
	 * The field representing the URL for the request.
	 */
	public static final String URL_FIELD = "URL";

	/**
	 * The field representing the content length of the request.
	 */
	public static final String CONTENT_LENGTH_FIELD = "ContentLength";

	/**
	 * The field representing the content type of the request.
	 */
	public static final String CONTENT_TYPE_FIELD = "ContentType";

	/**
	 * The field representing the method of the request.
	 */
	public static final String METHOD_FIELD = "Method";

	/**
	 * The field representing parameters included in the request.
	 */
	public static final String PARAMETERS_LIST_FIELD = "ParametersList";

	/**
	 * The name field of a request parameter.
	 */
	public static final String PARAMETERS_LIST_NAME_FIELD = "Name";

	/**
	 * The value field of a request parameter.
	 */
	public static final String PARAMETERS_LIST_VALUE_FIELD = "Value";

	/**
	 * The status code of the response.
	 */
	public static final String STATUS_CODE_FIELD = "StatusCode";

	/**
	 * The parent web streams web server object.
	 */
	private WebStreamsServer webStreamsServer;

	/**
	 * The associated web input object.
	 */
	private WebInput webInput;

	/**
	 * The schema this adapter instance must send to the output port.
	 */
	private Schema schema;

	/**
	 * The logger for the adapter.
	 */
	private Logger logger;

	/**
	 * Constructor for the servlet.
	 * 
	 * @param webStreamsServer The parent web streams web server object.
	 * 
	 * @param webInput The associated web input object.
	 * 
	 * @param logger The logger for the adapter.
	 * 
	 * @param schema The schema this adapter instance must send to the output port.
	 */
	public WebInputServlet(WebStreamsServer webStreamsServer, WebInput webInput, Logger logger, Schema schema) {
		this.webStreamsServer = webStreamsServer;
		this.webInput = webInput;
		this.schema = schema;
		this.logger = logger;
	}

	@Override
	public void doPost(final HttpServletRequest request, final HttpServletResponse response) {		
		processBodyRequest(request, response);
	}

	@Override
	public void doPut(final HttpServletRequest request, final HttpServletResponse response) {
		processBodyRequest(request, response);
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processBodyRequest(request, response);
	}

	private void processBodyRequest(HttpServletRequest request, HttpServletResponse response) {
		try {
			BufferedReader reader = request.getReader();

			StringBuilder bodyReaderStringBuilder = new StringBuilder();
			String line = "";
			// readLine drops line terminators, so lines are joined with no separator. JSON whose
			// line breaks fall between tokens parses the same.
			while ((line = reader.readLine()) != null) {
				bodyReaderStringBuilder.append(line);
			}
			String body = bodyReaderStringBuilder.toString();

			Tuple tuple = schema.createTuple();
			TupleJSONUtil.setTupleFromJSONLoose(tuple, body);

			Map<String, String[]> parameters = extractParameters(request);

			sendTuple(request, response, tuple, parameters);
		} catch (IOException ex) {
			sendError(response, "Reading", ex);
		} catch (Exception ex) {
			sendError(response, "Parsing", ex);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			Map<String, String[]> parameters = extractParameters(request);

			Tuple tuple = schema.createTuple();

			// Only parameters that name a schema field and carry at least one value are applied.
			// Others are skipped here but still appear in ParametersList.
			for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
				if (schema.hasField(entry.getKey()) && entry.getValue() != null && entry.getValue().length > 0) {
					// For list fields every repeated value becomes an element, so ?ids=1&ids=2 on
					// a list of int gives [1, 2]. For flat fields only the first value is used.
					// Element types not listed leave the field null.
					if (tuple.getSchema().getField(entry.getKey()).getDataType() == DataType.LIST) {
						//Setup the list based on the element type.
						switch (tuple.getSchema().getField(entry.getKey()).getCompleteDataType().getElementType().getDataType()) {
						case BOOL:
							List<Boolean> booleanValues = new ArrayList<>();
							for (String value : entry.getValue()) {
								booleanValues.add(Boolean.parseBoolean(value));
							}
							tuple.setList(entry.getKey(), booleanValues);
							break;
						case DOUBLE:
							List<Double> doubleValues = new ArrayList<>();
							for (String value : entry.getValue()) {
								doubleValues.add(Double.parseDouble(value));
							}
							tuple.setList(entry.getKey(), doubleValues);
							break;
						case INT:
							List<Integer> intValues = new ArrayList<>();
							for (String value : entry.getValue()) {
								// A malformed number throws NumberFormatException, which fails the
								// whole request with a 500 "Parsing" error. Boolean.parseBoolean
								// never throws: anything but "true" (any case) gives false.
								intValues.add(Integer.parseInt(value));
							}
							tuple.setList(entry.getKey(), intValues);
							break;
						case LONG:
							List<Long> longValues = new ArrayList<>();
							for (String value : entry.getValue()) {
								longValues.add(Long.parseLong(value));
							}
							tuple.setList(entry.getKey(), longValues);
							break;
						case STRING:
							tuple.setList(entry.getKey(), Arrays.asList(entry.getValue()));
							break;
						case TIMESTAMP:
							List<Timestamp> tsValues = new ArrayList<>();
							for (String value : entry.getValue()) {
								// Timestamps are parsed with the linked input's date format. A
								// ParseException also ends in a 500 "Parsing" response.
								tsValues.add(new Timestamp(webInput.getSimpleDateFormat().parse(value)));
							}
							tuple.setList(entry.getKey(), tsValues);
							break;
						default:
							break;
						}
					} else {
						//It appears to be a flat field.
						switch (tuple.getSchema().getField(entry.getKey()).getCompleteDataType().getDataType()) {
						case BOOL:
							tuple.setBoolean(entry.getKey(), Boolean.parseBoolean(entry.getValue()[0]));
							break;
						case DOUBLE:
							tuple.setDouble(entry.getKey(), Double.parseDouble(entry.getValue()[0]));
							break;
						case INT:
							tuple.setInt(entry.getKey(), Integer.parseInt(entry.getValue()[0]));
							break;
						case LONG:
							tuple.setLong(entry.getKey(), Long.parseLong(entry.getValue()[0]));
							break;
						case STRING:
							tuple.setString(entry.getKey(), entry.getValue()[0]);
							break;
						case TIMESTAMP:
							tuple.setTimestamp(entry.getKey(), new Timestamp(webInput.getSimpleDateFormat().parse(entry.getValue()[0])));
							break;
						default:
							tuple.setField(entry.getKey(), entry.getValue()[0]);
							break;
						}
					}
				}
			}			

			sendTuple(request, response, tuple, parameters);
		} catch (IOException ex) {
			sendError(response, "Reading", ex);
		} catch (Exception ex) {
			sendError(response, "Parsing", ex);
		}
	}

	private void sendTuple(HttpServletRequest request, HttpServletResponse response, Tuple tuple, Map<String, String[]> parameters)
			throws IOException, TupleException {
		//Set the request data field (if it is on the schema).
		if (tuple.getSchema().hasField(REQUEST_DATA_FIELD)) {
			Tuple requestData = tuple.getSchema().getField(REQUEST_DATA_FIELD).getSchema().createTuple();

			processCookies(requestData, request);
			processHttpHeaders(requestData, request);
			processParameters(requestData, parameters);

			// URI holds the context path, not the full request URI.
			requestData.setString(URI_FIELD, request.getContextPath());
			requestData.setString(URL_FIELD, request.getRequestURL().toString());
			requestData.setString(REMOTE_HOST_FIELD, request.getRemoteAddr());
			requestData.setInt(REMOTE_PORT_FIELD, request.getRemotePort());
			// getContentLengthLong returns -1 when the length is unknown, and getContentType may
			// be null, for example on a GET with no body.
			requestData.setLong(CONTENT_LENGTH_FIELD, request.getContentLengthLong());
			requestData.setString(CONTENT_TYPE_FIELD, request.getContentType());
			requestData.setString(METHOD_FIELD, request.getMethod());

			tuple.setTuple(REQUEST_DATA_FIELD, requestData);
		}

		//Depending on whether or not there is a web output for this input,
		//do or don't wait for a response.
		if (webInput.getLinkedWebOutput() == null) {
			//Send the tuple with no result required.
			webInput.sendTuple(tuple);

			// With no linked web output, the client gets 200 with {"Status":"OK"} as soon as the
			// tuple is sent. No stream result is returned.
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setStatus(200);

			JSONObject obj = new JSONObject();
			obj.put("Status", "OK");
			response.getWriter().print(obj.toJSONString());
		} else {
			//Create a web object to track the connection and wait for the response.
			final WebObject webObject = new WebObject(request.getContextPath(), request, response, null);				

			//Prepare the listener for the async connection.
			webObject.addListener(new AsyncListener() {
				@Override
				public void onTimeout(AsyncEvent event) throws IOException {
					// On timeout the pending entry is dropped from the server, a 500 "Reading"
					// error is written, and the async context is completed.
					webStreamsServer.removeWebObject(webObject.getRequestId());
					sendError((HttpServletResponse) event.getSuppliedResponse(),
							"Reading",
							new Exception("A response was not created before a timeout occurred"));
					event.getAsyncContext().complete();
				}

				@Override
				public void onStartAsync(AsyncEvent event) throws IOException {}

				@Override
				public void onError(AsyncEvent event) throws IOException {
					webStreamsServer.removeWebObject(webObject.getRequestId());
					sendError((HttpServletResponse) event.getSuppliedResponse(),
							"Reading",
							event.getThrowable() == null ? new Exception("Unknown") : new Exception(event.getThrowable()));
					event.getAsyncContext().complete();
				}

				@Override
				public void onComplete(AsyncEvent event) throws IOException {}
			});

			// The web object is registered and its id stamped on the tuple before the tuple is
			// sent. Otherwise a response could come back for an id that is not yet tracked.
			webStreamsServer.addSerlvetResponse(webObject.getRequestId(), webObject);

			// The schema must contain the linked input's response id field. WebInputResponse reads
			// this field to route the reply to the waiting request.
			tuple.setString(webInput.getResponseIdFieldName(), webObject.getRequestId());

			//Send the tuple.
			webInput.sendTuple(tuple);
		}
	}

	/**
	 * Processes the HTTP headers associated with the request.
	 * 
	 * @param tuple The tuple to set the HTTP headers on.
	 * 
	 * @param request The request.
	 */
	public void processHttpHeaders(Tuple tuple, HttpServletRequest request) {
		//Set the http headers field (if it is on the schema).
		if (tuple.getSchema().hasField(HTTP_HEADERS_FIELD)) {
			try {
				Schema.Field headersField = tuple.getSchema().getField(HTTP_HEADERS_FIELD);
				ArrayList<Tuple> keyValueTuples = new ArrayList<>();

				Enumeration<String> names = request.getHeaderNames();
				while (names.hasMoreElements()) {
					String name = names.nextElement();
					String value = request.getHeader(name);

					// getHeader returns only the first value of a header that occurs several
					// times.
					Tuple keyValuePair = headersField.getCompleteDataType().getElementType().getSchema().createTuple();

					keyValuePair.setString(HTTP_HEADER_KEY_FIELD, name);
					keyValuePair.setString(HTTP_HEADER_VALUE_FIELD, value);

					keyValueTuples.add(keyValuePair);
				}

				tuple.setList(HTTP_HEADERS_FIELD, keyValueTuples);
			} catch (TupleException ex) {
				// A failure is only logged, and the request continues without headers.
				logger.error(
						String.format("Failure to set HTTP headers field: %s", ex.getMessage()),
						ex);
			}
		}
	}

	/**
	 * Processes the cookies associated with the request.
	 * 
	 * @param tuple The tuple to set the cookies on.
	 * 
	 * @param request The request.
	 */
	public void processCookies(Tuple tuple, HttpServletRequest request) {
		//Set the cookies field (if it is on the schema).
		if (tuple.getSchema().hasField(COOKIES_FIELD)) {
			try {
				Schema.Field cookiesField = tuple.getSchema().getField(COOKIES_FIELD);
				ArrayList<Tuple> cookieTuples = new ArrayList<>();

				Cookie[] cookies = request.getCookies();
				// getCookies returns null when the request has no cookies. An empty list is then
				// stored rather than leaving the field null.
				if (cookies != null) {
					for (Cookie cookie : cookies) {
						Tuple cookieTuple = cookiesField.getCompleteDataType().getElementType().getSchema().createTuple();

						cookieTuple.setString(COOKIES_COMMENT_FIELD, cookie.getComment());
						cookieTuple.setString(COOKIES_DOMAIN_FIELD, cookie.getDomain());
						cookieTuple.setInt(COOKIES_MAX_AGE_FIELD, cookie.getMaxAge());
						cookieTuple.setString(COOKIES_NAME_FIELD, cookie.getName());
						cookieTuple.setString(COOKIES_PATH_FIELD, cookie.getPath());
						cookieTuple.setBoolean(COOKIES_SECURE_FIELD, cookie.getSecure());
						cookieTuple.setString(COOKIES_VALUE_FIELD, cookie.getValue());
						cookieTuple.setInt(COOKIES_VERSION_FIELD, cookie.getVersion());
						cookieTuple.setBoolean(COOKIES_HTTP_ONLY_FIELD, cookie.isHttpOnly());

						cookieTuples.add(cookieTuple);
					}
				}

				tuple.setList(COOKIES_FIELD, cookieTuples);
			} catch (TupleException ex) {
				logger.error(
						String.format("Failure to set cookies field: %s", ex.getMessage()),
						ex);
			}
		}
	}

	/**
	 * Processes the parameters included in the request.
	 * 
	 * @param tuple The tuple to set the parameters on.
	 * 
	 * @param parameters The parameters to be set.
	 * 
	 * @throws NullValueException
	 * @throws TupleException
	 */
	public void processParameters(Tuple tuple, Map<String, String[]> parameters) throws NullValueException, TupleException {
		if (tuple.getSchema().hasField(PARAMETERS_LIST_FIELD)) {
			Schema parametersSchema = tuple.getSchema().getField(PARAMETERS_LIST_FIELD).getElementType().getSchema();

			List<Tuple> parameterTuples = new ArrayList<>();

			for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
				Tuple paramTuple = parametersSchema.createTuple();

				paramTuple.setString(PARAMETERS_LIST_NAME_FIELD, entry.getKey());

				// A parameter with no values keeps its name with a null Value list.
				if (entry.getValue() != null && entry.getValue().length > 0) {
					paramTuple.setList(PARAMETERS_LIST_VALUE_FIELD, Arrays.asList(entry.getValue()));
				}

				parameterTuples.add(paramTuple);
			}

			tuple.setList(PARAMETERS_LIST_FIELD, parameterTuples);
		}
	}

	/**
	 * Extracts parameters from the request.
	 * 
	 * @param request The request.
	 * 
	 * @return A map of parameter keys to values.
	 * 
	 * @throws TupleException
	 */
	public Map<String, String[]> extractParameters(HttpServletRequest request) throws TupleException {
		Map<String, String[]> params = new HashMap<>();

		// The request's map is copied into a new HashMap, so iteration order is unspecified.
		if (request.getParameterMap() != null) {
			for (Map.Entry<String, String[]> parameterKeyValue : request.getParameterMap().entrySet()) {
				params.put(parameterKeyValue.getKey(), parameterKeyValue.getValue());
			}
		}

		return params;
	}

	private void sendError(HttpServletResponse response, String errorType,
			Exception e1) {
		logger.error(
				"Error " + errorType + " REST Web Input Request: "
						+ e1.getMessage(), e1);
		// Error body example:
		// {"Error":"Parsing","Message":"...","Type":"java.lang.NumberFormatException"}.
		response.setStatus(500);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		try {
			JSONObject obj = new JSONObject();
			obj.put("Error", errorType);
			obj.put("Message", e1.getMessage());
			obj.put("Type", e1.getClass().getCanonicalName());
			response.getWriter().print(obj.toJSONString());
		} catch (IOException e2) {
			logger.error("Error sending error response: " + e2.getMessage(), e2);
		}
	}

}
