/*
 * Shared base for the operator's service runtimes, which check the operator's configuration
 * against its command input schema and turn each input tuple into job data. Per-tuple values such
 * as JobId, SpotfireURL, ConnectionTimeout, JobXML and JobFileName override the operator's
 * properties when the tuple carries a non-empty value. A missing required value produces a
 * "Rejected" status and a null return, which callers should treat as a signal to stop. HTTP
 * connections are built here, with a hook that subclasses can override to add authentication. XML
 * or JSON replies are mapped onto one data output tuple that also carries the input tuple.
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
import com.melnodor.sb.adapter.common.GetInputStream;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public abstract class SpotfireAutomationServiceRuntime {

	/**
	 * The owning operator; every method reads its properties and schemas and uses its status port,
	 * logger and output ports through this reference.
	 */
	protected SpotfireAutomationServices operator;

	public SpotfireAutomationServiceRuntime(SpotfireAutomationServices operator) {
		this.operator = operator;
	}

	/**
	 * Typecheck the operator
	 * 
	 * @throws TypecheckException
	 * @throws TupleException
	 */
	public void typecheck() throws TypecheckException, TupleException {
		// A status request needs only a string JobId field, so none of the job-definition checks
		// below apply to it.
		if (operator.getServiceType() == SpotfireAutomationServices.ServiceType.JOB_STATUS) {
			if (!operator.getInputSchema(SpotfireAutomationServices.COMMAND_INPUT_PORT_NUMBER).hasField("JobId")
					|| operator.getInputSchema(SpotfireAutomationServices.COMMAND_INPUT_PORT_NUMBER).getField("JobId").getDataType() != DataType.STRING) {
				throw new TypecheckException(
						"The adapter status service requires the input schema has a field named 'JobId' of type string");
			}
		} else {
			// ReplacementFields is optional, but when present it must be a tuple, because
			// parseReplacementFields casts it to Tuple.
			if (operator.getInputSchema(SpotfireAutomationServices.COMMAND_INPUT_PORT_NUMBER).hasField("ReplacementFields")
					&& operator.getInputSchema(SpotfireAutomationServices.COMMAND_INPUT_PORT_NUMBER).getField("ReplacementFields").getDataType() != DataType.TUPLE) {
				throw new TypecheckException(
						"The adapter requires the input schema field named 'ReplacementFields' be of type tuple");
			}
			if ((operator.getServiceType() == SpotfireAutomationServices.ServiceType.EXECUTE_JOB)
					|| (operator.getServiceType() == SpotfireAutomationServices.ServiceType.LAUNCH_JOB)) {
				if (operator.getJobSource() == SpotfireAutomationServices.JobSource.FILE) {
					// A file-based job is valid when either the JobFileName property is set or the
					// schema can supply a string JobFileName per tuple.
					if (Util.isEmpty(operator.getJobFileName()) && (!operator.getInputSchema(SpotfireAutomationServices.COMMAND_INPUT_PORT_NUMBER).hasField("JobFileName")
							|| operator.getInputSchema(SpotfireAutomationServices.COMMAND_INPUT_PORT_NUMBER).getField("JobFileName").getDataType() != DataType.STRING)) {
						throw new TypecheckException(
								"The adapter requires the JobFileName field have a value or the input schema has a field named 'JobFileName' of type string");
					} else if (operator.getJobFileName().length() > 0) {
						// When the property is set, the resource is opened at typecheck time only
						// to prove it exists and is readable, and then it is closed again in the
						// finally block.
						InputStream resourceContents = null;
						try {
							resourceContents = GetInputStream.getCompressedOrNot(operator, operator.getJobFileName());
						} catch (ResourceNotFoundException ex) {
							throw operator.new PropertyTypecheckException(operator, "JobFileName",
									String.format("Resource '%s' cannot be found", operator.getJobFileName()), ex);
						} catch (StreamBaseException ex) {
							throw operator.new PropertyTypecheckException(operator, "JobFileName",
									String.format("Resource '%s' could not be opened", operator.getJobFileName()), ex);
						} finally {
							Util.close(resourceContents);
						}
					}
				} else if (operator.getJobSource() == SpotfireAutomationServices.JobSource.JOB_XML && Util.isEmpty(operator.getJobXML())
						&& (!operator.getInputSchema(SpotfireAutomationServices.COMMAND_INPUT_PORT_NUMBER).hasField("JobXML")
								|| operator.getInputSchema(SpotfireAutomationServices.COMMAND_INPUT_PORT_NUMBER).getField("JobXML").getDataType() != DataType.STRING)) {
					throw new TypecheckException(
							"The adapter requires the JobXML field have a value or the input schema has a field named 'JobXML' of type string");

				}
			}
		}
	}

	/**
	 * The base implementation ignores every tuple.
	 */
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// do nothing
	}

	/**
	 * Returns the tuple's non-empty JobId. There is no property fallback, so a missing or empty
	 * field is reported as rejected and yields null.
	 */
	protected String getJobId(Tuple tuple, Schema inputSchema) throws NullValueException, TupleException {
		String jobId = "";
		// use the job id from the input tuple
		Schema.Field jobIDField = inputSchema.hasField("JobId") ? inputSchema.getField("JobId") : null;
		if ((jobIDField != null) && (tuple.getField(jobIDField) != null) && (tuple.getString(jobIDField).length() > 0)) {
			jobId = tuple.getString(jobIDField);
		}

		// perform common checks here
		if ((jobId == null) || (jobId.length() <= 0)) {
			String message = "No Job Id was found on the input tuple.";
			operator.statusPort.onStatus("UserInput", "Rejected", tuple.toString(true), message);
			operator.logger.warn(message);
			return null;
		}

		return jobId;
	}

	protected String getURL(Tuple tuple, Schema inputSchema) throws TupleException, NullValueException {
		String urlString = operator.getSpotfireURL();
		// use connection info from input tuple or from properties
		Schema.Field urlField = inputSchema.hasField("SpotfireURL") ? inputSchema.getField("SpotfireURL") : null;
		if ((urlField != null) && (tuple.getField(urlField) != null) && (tuple.getString(urlField).length() > 0)) {
			urlString = tuple.getString(urlField);
		}

		// perform common checks here
		if ((urlString == null) || (urlString.length() <= 0)) {
			String message = "No URL was specified on the input tuple and the default is empty.";
			operator.statusPort.onStatus("UserInput", "Rejected", tuple.toString(true), message);
			operator.logger.warn(message);
			return null;
		}

		if (!urlString.endsWith("/")) {
			urlString = urlString + "/";
		}
		return urlString;
	}

	/**
	 * A tuple value replaces the ConnectionTimeout property only when it is greater than zero, so
	 * a value of 0 or less on the tuple keeps the property value.
	 */
	protected int getTimeout(Tuple tuple, Schema inputSchema) throws TupleException, NullValueException {
		int timeout = operator.getConnectionTimeout();
		// use connection info from input tuple or from properties
		Schema.Field timeoutField = inputSchema.hasField("ConnectionTimeout") ? inputSchema.getField("ConnectionTimeout") : null;
		if ((timeoutField != null) && (tuple.getField(timeoutField) != null) && (tuple.getInt(timeoutField) > 0)) {
			timeout = tuple.getInt(timeoutField);
		}
		return timeout;
	}

	/**
	 * Each field of the ReplacementFields sub-tuple replaces every "$[FieldName]" placeholder. For
	 * example, Region="EU" turns "$[Region]" into "EU", and a null value becomes "". The entire
	 * result is XML-escaped after all substitution.
	 */
	public String parseReplacementFields(Schema inputSchema, Tuple tuple, String xml) throws TupleException {
		if (inputSchema.hasField("ReplacementFields")) {
			Tuple parseFields = (Tuple) tuple.getField("ReplacementFields");
			if ((parseFields != null) && (parseFields.getSchema().getFields() != null)) {
				for (Schema.Field fieldToParse : parseFields.getSchema().getFields()) {
					Object fieldValue = parseFields.getField(fieldToParse);
					xml = xml.replace("$[" + fieldToParse.getName() + "]",
							(fieldValue == null) ? "" : fieldValue.toString());
				}
			}
		}

		return Xml.xmlEscape(xml);
	}

	/**
	 * Returns the file contents, or "" on an empty name or a read error. The error is logged and
	 * not thrown, so getJobXML then sees empty XML and rejects the tuple.
	 */
	public String readJobFile(String fileName) {
		if (Util.isEmpty(fileName)) {
			operator.logger.error("Job XML file will not be read, the job filename is empty.");
			return "";
		}

		try {
			// Read in from the possibly compressed InputStream
			InputStream inputStream = GetInputStream.getCompressedOrNot(operator, fileName);

			StringBuilder sb = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					// Lines are rejoined with the platform separator; trim() below removes the
					// trailing one.
					sb.append(System.getProperty("line.separator"));
				}
			}

			String output = sb.toString().trim();
			byte[] outputBytes = output.getBytes();
			// if a file BOM was detected, skip it
			if ((outputBytes.length > 3) && (outputBytes[0] == (byte) 0xEF && outputBytes[1] == (byte) 0xBB && outputBytes[2] == (byte) 0xBF)) {
				operator.logger.debug("bom detected and skipping");
				byte[] newBytes = new byte[outputBytes.length - 3];
				int startPos = 3;
				for (int x = 0; x < outputBytes.length - 3; x++) {
					newBytes[x] = outputBytes[startPos++];
				}
				output = new String(newBytes);
			}

			return output;
		} catch (IOException | StreamBaseException e) {
			operator.logger.error("Error reading Job XML File: " + e.getMessage(), e);
			return "";
		}
	}

	/**
	 * Builds one data output tuple from the reply's Status, Message and JobId elements; any
	 * element that is not found becomes "". The original input tuple is attached so that
	 * downstream logic can correlate the reply with its request.
	 */
	protected void parseAndSendResult(Tuple tuple, String xml) throws StreamBaseException {
		// send the result
		Tuple dataOutputPortTuple = operator.dataOutputPortSchema.createTuple();
		dataOutputPortTuple.setField("Status", getXMLField(xml, "Status"));
		dataOutputPortTuple.setField("Message", getXMLField(xml, "Message"));
		dataOutputPortTuple.setField("JobId", getXMLField(xml, "JobId"));
		dataOutputPortTuple.setField("InputTuple", tuple);
		operator.sendOutput(SpotfireAutomationServices.DATA_OUTPUT_PORT_NUMBER, dataOutputPortTuple);
	}

	/**
	 * This is similar to the XML version but reads a JSON response
	 * 
	 * @param tuple
	 * @param json
	 * @throws StreamBaseException
	 */
	protected void parseAndSendJasonResult(Tuple tuple, String json) throws StreamBaseException {
		// The JSON key StatusCode fills the Status field, so both reply formats produce the same
		// output schema.
		JSONObject obj = (JSONObject) JSON.parse(json);
		// send the result
		Tuple dataOutputTuple = operator.dataOutputPortSchema.createTuple();
		dataOutputTuple.setField("Status", obj.getString("StatusCode"));
		dataOutputTuple.setField("Message", obj.getString("Message"));
		dataOutputTuple.setField("JobId", obj.getString("JobId"));
		dataOutputTuple.setField("InputTuple", tuple);
		operator.sendOutput(SpotfireAutomationServices.DATA_OUTPUT_PORT_NUMBER, dataOutputTuple);
	}

	/**
	 * Text between the first opening tag and the first closing tag. For
	 * "<r><Status>OK</Status></r>" and field Status, start is 3, and the substring runs from
	 * 3+8=11 to the closing tag at 13, giving "OK". Any result other than two positive indexes
	 * returns "".
	 */
	protected String getXMLField(String xml, String field) {
		int start = xml.indexOf("<" + field + ">");
		int end = xml.indexOf("</" + field + ">");
		if ((start > 0) && (end > 0)) {
			return xml.substring(start + ("<" + field + ">").length(), end);
		}

		return "";
	}

	protected HttpURLConnection createBaseHTTPConnectionObject(String urlString, int timeout) throws StreamBaseException {
		try {
			// Create the connection
			URL url = new URL(urlString);
			// The proxy port property is trimmed and parsed as an int. A non-numeric port throws
			// here and is wrapped by the catch below.
			HttpURLConnection connection = (HttpURLConnection) (operator.isUseProxy() ? url.openConnection(new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(operator.getProxyHost(), Integer.parseInt(operator.getProxyPort().trim()))))
					: url.openConnection());
			// Authentication is applied before the certificate settings and the timeout; the base
			// hook does nothing.
			setupConnectionAuth(connection);
			// Only HTTPS connections receive the certificate setting, so plain HTTP URLs skip it
			// even when the option is on.
			if (operator.isIgnoreCertificateErrors() && connection instanceof HttpsURLConnection) {
				makeIgnoreCertificate((HttpsURLConnection) connection);
			}

			// Per HttpURLConnection, the timeout is in milliseconds. When the value is not
			// positive, no timeout is set and the connection keeps its default.
			if (timeout > 0) {
				connection.setConnectTimeout(timeout);
			}
			return connection;
		} catch (Exception e) {
			throw new StreamBaseException("Error creating HTTP connection: " + e.getMessage(), e);
		}
	}

	/**
	 * A default implementation that does nothing
	 * 
	 * @param connection
	 */
	protected void setupConnectionAuth(HttpURLConnection connection) {
	}

	void makeIgnoreCertificate(HttpsURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext sslContext = SSLContext.getInstance("SSL");
		TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
		sslContext.init(null, trustManagers, null);
		connection.setSSLSocketFactory(sslContext.getSocketFactory());

		// turn off check for hostname and certificate against the host name
		connection.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String s, SSLSession sslSession) {
				return true;
			}
		});
	}

	/**
	 * The caller's xml is the property default. A non-empty JobXML field replaces it, and a
	 * non-empty JobFileName field is checked second, so a file wins when both are set. If the file
	 * fails to read, the result is "", which is rejected below.
	 */
	protected String getJobXML(String xml, Tuple tuple, Schema inputSchema) throws TupleException {
		// use job info from input tuple or from properties
		Schema.Field jobXMLField = inputSchema.hasField("JobXML") ? inputSchema.getField("JobXML") : null;
		if ((jobXMLField != null) && (tuple.getField(jobXMLField) != null) && (tuple.getString(jobXMLField).length() > 0)) {
			xml = tuple.getString(jobXMLField);
		}

		Schema.Field jobFileNameField = inputSchema.hasField("JobFileName") ? inputSchema.getField("JobFileName") : null;
		if ((jobFileNameField != null) && (tuple.getField(jobFileNameField) != null) && (tuple.getString(jobFileNameField).length() > 0)) {
			xml = readJobFile(tuple.getString(jobFileNameField));
		}

		// perform common checks here
		if ((xml == null) || (xml.length() <= 0)) {
			String message = "No Job XML was found on the input tuple and the default is empty.";
			operator.statusPort.onStatus("UserInput", "Rejected", tuple.toString(true), message);
			operator.logger.warn(message);
			return null;
		}

		// support field replacements
		xml = this.parseReplacementFields(inputSchema, tuple, xml);

		return xml;
	}

	/**
	 * Reads the whole response body and joins its lines with no separator between them. Failures
	 * from getInputStream, such as HTTP error responses, propagate as IOException.
	 */
	protected String readConnectionBuffer(HttpURLConnection connection) throws IOException {
		StringBuilder response = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
		}

		return response.toString();
	}

}
