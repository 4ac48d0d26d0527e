/*
 * Fetches column metadata for a query from the LogLogic Unity REST API and turns it into a
 * StreamBase Schema. generateSchema sends the query to the validate/query endpoint through
 * processWebRequest, parses the JSON reply into a tuple shaped by createValidateQueryResultSchema,
 * and maps each column's type name to a StreamBase data type. processWebRequest builds the URL,
 * applies the proxy, certificate and authentication settings, and returns the response body or
 * throws with the server's message. xmlDocToString and main let the schema be printed from the
 * command line.
 */
package com.melnodor.sb.adapter.loglogic.unity.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.org.apache.commons.lang3.StringEscapeUtils;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.util.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class LogLogicUnityQuerySchema {

	/**
	 * Describes the part of the validate reply that is read: a list of column descriptors, each
	 * holding a name and a type string.
	 */
	private static Schema createValidateQueryResultSchema() {
		return new Schema("", new Schema.Field[]{
				new Schema.Field("columnDescriptors", CompleteDataType.forList(CompleteDataType.forTuple(
						new Schema("", new Schema.Field[]{
							new Schema.Field("name", CompleteDataType.forString()),
							new Schema.Field("type", CompleteDataType.forString())
				})))),
		});	
	}
	
	public static Schema generateSchema(String url, String query, String user, String pass, String proxyHost, int proxyPort, boolean ignoreCertificateErrors) throws Exception {
		// The query is escaped with JSON.toJSONString, so the query a"b gives the body
		// {"query":"a\"b","returnColumns":true}, sent with PUT.
		String results = processWebRequest(url, user, pass, "validate/query", null, "{\"query\":" + JSON.toJSONString(query) + ",\"returnColumns\":true}", "PUT", proxyHost, proxyPort, ignoreCertificateErrors);
		Tuple resultTuple = createValidateQueryResultSchema().createTuple();
		TupleJSONUtil.setTupleFromJSONLoose(resultTuple, results);
		java.util.List<?> columnObjects = resultTuple.getList("columnDescriptors");
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		for (Object columnObject : columnObjects) {
            Tuple columnTuple = (Tuple)columnObject;
            String name = columnTuple.getString("name");
            String dataType = columnTuple.getString("type");
            CompleteDataType completeDataType = null;
            // INET_ADDR columns become strings; any type name not listed here leaves
            // completeDataType null.
            if (dataType.equals("STRING") || dataType.equals("INET_ADDR")) {
            	completeDataType = CompleteDataType.forString();
            } else if (dataType.equals("INT")) {
            	completeDataType = CompleteDataType.forInt();
            } else if (dataType.equals("LONG")) {
            	completeDataType = CompleteDataType.forLong();
            } else if (dataType.equals("DOUBLE")) {
            	completeDataType = CompleteDataType.forDouble();
            } else if (dataType.equals("BOOLEAN")) {
            	completeDataType = CompleteDataType.forBoolean();
            } else if (dataType.equals("TIMESTAMP")) {
            	completeDataType = CompleteDataType.forTimestamp();
            }
            // Columns with an unmapped type or an empty name are skipped, and the rest keep the
            // order of the reply.
            if(completeDataType != null && !Util.isEmpty(name)) {
            	fields.add(new Schema.Field(name, completeDataType));
            }
		}
		return new Schema("", fields);
	}
	
	/**
	 * Sends one request to urlHost/api/v1/endPoint and returns the HTML-unescaped body on HTTP
	 * 200; any other status raises StreamBaseException.
	 */
	public static String processWebRequest(String urlHost, 
										String user,
										String pass,
										String endPoint,
										java.util.List<String> params,
										String body,
										String requestType,
										String proxyHost,
										int proxyPort,
										boolean ignoreCertificateErrors
									) throws IOException, StreamBaseException , KeyManagementException, NoSuchAlgorithmException{
			URL url = null;
			Proxy proxy = null;
			// A proxy is used only when a host name is given; proxyPort is ignored otherwise.
			if (!Util.isEmpty(proxyHost)) {
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
			}
			String uri = urlHost + (urlHost.endsWith("/") ? "" : "/") + "api/v1/" + endPoint;
			if (params != null && params.size() > 0) {
				// With params ["a=1","b=2"], this appends "?a=1&b=2"; a null or empty list adds no
				// query string.
				uri += "?" + Util.join("&", params);
			}
			url = new URL(uri);
		    HttpURLConnection connection = (HttpURLConnection)(proxy != null ? url.openConnection(proxy) : url.openConnection());
		    // Fixed five-second connect and read timeouts apply to every request made here.
		    connection.setConnectTimeout(5000);
		    connection.setReadTimeout(5000);
		    connection.setRequestMethod(requestType);
		    connection.setRequestProperty("Content-Type", "application/json");
		    
		    byte[] postData = null;
		    // With a null body, nothing is written and no Content-Length is set.
		    if (body != null) {
			    connection.setDoOutput(true);
		    	postData = body.getBytes(StandardCharsets.UTF_8);
		    	int postDataLength = postData.length;
			    connection.setRequestProperty("charset", "utf-8");
			    connection.setRequestProperty("Content-Length", Integer.toString( postDataLength ));
		    } 
		    // The certificate handling and the auth header are applied before the output stream is
		    // opened or the response code is read, because either of those connects, and request
		    // settings cannot be changed on a connection after that.
		    if(ignoreCertificateErrors && connection instanceof HttpsURLConnection) {
				LogLogicUnityCommon.makeIgnoreCertificate((HttpsURLConnection)connection);
			}
			LogLogicUnityCommon.setAuthHeader(connection, user, pass);
		    if (postData != null) {
		    	try( DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
		    	   wr.write( postData );
		    	}
		    }
		    int responseCode = connection.getResponseCode();
		    // Only 200 counts as success; any other status, including other 2xx codes, goes to the
		    // error branch.
		    if(responseCode == 200) {
		        return StringEscapeUtils.unescapeHtml4(LogLogicUnityCommon.readInputBuffer(connection.getInputStream()));
		    }
		    else {
		    	// Error messages may be json with a "message" field, otherwise the raw text is used
	    		String errorString = LogLogicUnityCommon.readInputBuffer(connection.getErrorStream());
	    		String message = errorString;
	    		try {
		    		// If the error text is not a JSON object, the cast or the parse throws and the
		    		// raw text is kept as the message.
		    		JSONObject jsonObject = (JSONObject)JSON.parse(errorString);
		    		String jsonMessage = jsonObject.getString("message");
		    		message = jsonMessage != null ? jsonMessage : errorString;
	    		} catch (Exception e) {
	    			message = errorString;
	    		}
		    	throw new StreamBaseException(message);
		    }
	}
	  /**
	    * Serialize the XML form of a schema as a string
	    * @param schema the schema to write as a string
	    * @return the xml doc as a string, or an empty string on failure
	    */
	    public static String xmlDocToString(Schema schema) {
	        try { 
	        	Document doc = schema.as_xml(false);
	            TransformerFactory tf = TransformerFactory.newInstance();
	            Transformer transformer;
	            transformer = tf.newTransformer();

	            // Leaving out the XML declaration, together with the line-break removal below,
	            // yields the schema as a single line.
	            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

	            
	            StringWriter writer = new StringWriter();
	            transformer.transform(new DOMSource(doc), new StreamResult(writer));
	            // strip line breaks
	            return writer.getBuffer().toString().replaceAll("\n|\r","");            
	        } catch (TransformerException e ) {
	            return "";
	        }
	    }
	/**
	 * Optional arguments, in order, are URL, query, user and password; any that are missing keep
	 * the defaults below.
	 */
	public static void main(String[] args) {
		String url = "http://logserver.example:9681/";
		String query = "USE unity | sys_domain = 'internal' and sys_eventTime in -1m | limit 1";
		String user = "admin";
		String pass = "<password>";
		if (args.length > 0) {
			url = args[0];
		}
		if (args.length > 1) {
			query = args[1];
		}
		if (args.length > 2) {
			user = args[2];
		}
		if (args.length > 3) {
			pass = args[3];
		}
		try {
			// An empty proxy host means no proxy is used, so the -1 port is never read.
			Schema schema = generateSchema(url, query, user, pass, "", -1, false);
			System.out.println("Schema:\r\n" + xmlDocToString(schema));
		} catch(Exception e) {
			System.err.println("Error trying to generate schema: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
