package com.melnodor.sb.sbd.net;

import com.melnodor.sb.util.Util;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responses start with code 200. The protocol field is not used by createHeader, which always
 * writes HTTP/1.1.
 */
public class HttpResponseMessage {
	private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

	static final String CRLF = "\r\n";                                            
	/**
	 * CR LF CR LF, the blank line that ends a header block. The request scanner also matches
	 * against it.
	 */
	static final byte[] ENDOFHEADER = { 13, 10, 13, 10 };

	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int FORBIDDEN = 403;
	public static final int SERVER_ERROR = 500;

	private Map<String, String[]> headers = null;

	private ByteBuffer body;
	
	private int responseCode = HTTP_STATUS_SUCCESS;

	private String responseString = null;
	
	private String protocol;

	/**
	 * Contstruct message
	 */
	public HttpResponseMessage() {
	}

	/**
	 * Contruct message with contentype, responseCode, responseString, content
	 * @param responseCode the http reponse code as an integer
	 * @param responseString the http response string or null if canned is to be etc. This is the 
	 * string the appears on the first line of the http hearder after the response code 
	 * @param contentType the mime type, eg.: "text/xml"
	 * @param content the body of the http response, eg.: "<foo/>" or null if there is no body
	 */
	public HttpResponseMessage(int responseCode, String responseString, String contentType,
			CharSequence content) {
		setResponseCode(responseCode, responseString);
		// A Content-Type header is always added, even when contentType is null. Empty content
		// leaves the body null.
		addHeader("Content-Type", contentType);
		if (!Util.isEmpty(content)) {
			// Converts to ByteBuffer
			setBody(Util.stringToByteBuffer(content));
		}
	}

	// Canned response titles keyed on the response code
	private static String codeToStatus(int responseCode) {
		switch (responseCode) {
		case HTTP_STATUS_SUCCESS: return "OK";
		case HTTP_STATUS_NOT_FOUND: return "NOT FOUND";
		case FORBIDDEN: return "FORBIDDEN";
		case SERVER_ERROR: return "SERVER ERROR";
		// An unknown code gives an empty title, so the status line becomes "HTTP/1.1 302 \r\n".
		default:
			logger.debug("Unknown http response code: {}", responseCode);
			return "";
		}
	}
	
    /**
     * Get the response string or the cannned response string keyed on the response code
     * @return the reponse string e.g.: "OK"
     */
	public String getResponseString() {
		if (responseString == null) {
			return codeToStatus(getResponseCode());
		} else {
			return responseString;
		}
	}

	
    /**
     * Set the response string (eg.: "OK") used on the first line of the http response
     * @param responseString 
     */
	public void setResponseString(String responseString) {
		this.responseString = responseString;
	}

	public void addHeader(String name, String value) {
		HttpRequestMessage.addValue(checkHeaders(), name, value);
	}

	public void setHeader(String name, String value) {
		// keys are stored lower case
		checkHeaders().remove(name == null ? null : name.toLowerCase());
		addHeader(name, value);
	}

	public String getHeader(String name, String defaultValue) {
		String value = getHeader(name);
		return value == null ? defaultValue : value;
	}
		
	public String getHeader(String name) {
		String[] param = checkHeaders().get(name.toLowerCase());
		return param == null ? null : param[0];
	}

	public String[] getHeaders(String name) {
		String[] param = checkHeaders().get(name.toLowerCase());
		return param == null ? null : param;
	}

	private Map<String, String[]> checkHeaders() {
		if (headers == null) {
			headers = new HashMap<String, String[]>();
		}
		return headers;
	}

	public Map<String, String[]> getHeaders() {
		if (headers == null) {
			return Collections.emptyMap();
		} else {
			return Collections.unmodifiableMap(headers);
		}
	}
	
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * @return the protocol
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * Set response code and response string; a null response string uses the canned one
	 * keyed on the responseCode 
	 * @param responseCode 
	 * @param responseString 
	 */
	public void setResponseCode(int responseCode, String responseString) {
		this.responseCode = responseCode;
		setResponseString(responseString);
	}

	/**
	 * Set response code and use cannned response string keyed on the responseCode 
	 * @param responseCode 
	 */
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
		setResponseString(null);
	}

	
	/**
	 * @return the response code, eg.: 200 
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Set the body
	 * @param body
	 */
	public void setBody(ByteBuffer body) {
		this.body = body;
	}

	/**
	 * @return the body as a ByteBuffer
	 */
	public ByteBuffer getBody() {
		return body;
	}

	/**
	 * Create a header to send on the wire
	 * @return a String starting with "HTTP/1.1" and ending with "\r\n\r\n"
	 */
	public String createHeader() {
		StringBuilder header = new StringBuilder();

		header.append("HTTP/1.1");
		header.append(" ");
		header.append(String.valueOf(getResponseCode()));
		header.append(" ");
		header.append(getResponseString());
		header.append(CRLF);

		for (Map.Entry<String, String[]> entry : getHeaders().entrySet()) {
			String[] values = entry.getValue();

			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					header.append(entry.getKey());
					header.append(": ");
					header.append(values[i]);
					header.append(CRLF);
				}
			}
		}

		// This empty line ends the header block, which is what the ENDOFHEADER scan looks for.
		header.append(CRLF);
		
		return header.toString();
	}

	// Syntactic sugar for HTTP responses
	
	/**
	 * @return an "OK" HttpResponseMessage containing the supplied String
	 */
	public static HttpResponseMessage OK(String contentType, String content) {
		return  new HttpResponseMessage(HTTP_STATUS_SUCCESS, null, contentType, content);
	}
	
	public static HttpResponseMessage HTTPMESSAGE(int responseCode, String responseString, String message) {
		// a null response string shows the canned one
		String title = responseString == null ? codeToStatus(responseCode) : responseString;
		StringBuilder body = new StringBuilder();
		body.append("<html><head><title>");
		body.append(responseCode).append(" ").append(title).append("</title></head>");
		body.append("<body><h2>");
		body.append(responseCode).append(" ").append(title).append("</h2>");
		body.append(message);
		body.append("</body></html>");
		return  new HttpResponseMessage(responseCode, responseString, "text/html", body);
	}

	public static HttpResponseMessage FORBIDDEN(String statusMessage) {
		return HTTPMESSAGE(FORBIDDEN, null, statusMessage);
	}
	
	public static HttpResponseMessage SERVER_ERROR(String statusMessage) {
		return HTTPMESSAGE(SERVER_ERROR, null, statusMessage);
	}
}
