package com.melnodor.sb.adapter.activematrix.bpm;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;

/**
 * The HTTP side of the BPMServiceCall operator: sends one request to the ActiveMatrix BPM REST API
 * with the operator's connection settings (timeouts, proxy, certificate checks, authentication)
 * and returns the reply text.
 */
public class BPMWebServiceManager {

	public enum HttpRequestTypeEnum {
		REQUEST_TYPE_GET("GET"), REQUEST_TYPE_POST("POST"), REQUEST_TYPE_PUT("PUT"), REQUEST_TYPE_DELETE("DELETE");

		private final String method;

		private HttpRequestTypeEnum(String method) {
			this.method = method;
		}

		/**
		 * Returns the HTTP method name.
		 */
		public String toString() {
			return method;
		}
	}

	private final BPMServiceCall operator;

	public BPMWebServiceManager(BPMServiceCall operator) {
		this.operator = operator;
	}

	/**
	 * Sends the request and returns the body of a 2xx reply.
	 * 
	 * @param url the URL with its path parameters filled in
	 * @param params query parameters, each "key=encodedValue"
	 * @param body the request body, or null for none (a GET sends none)
	 * @param contentType the Content-Type of the request
	 * @param requestType the HTTP method
	 * @param baseUrl the operator's URL template, named in errors
	 * @param logger the operator's logger
	 * @throws StreamBaseException when the request fails or the reply is not 2xx
	 */
	public String processWebRequest(String url, List<String> params, String body, String contentType,
			HttpRequestTypeEnum requestType, String baseUrl, Logger logger) throws StreamBaseException {
		String uri = url;
		if (params != null && params.size() > 0) {
			uri += (uri.indexOf('?') < 0 ? "?" : "&") + Util.join("&", params);
		}
		if (logger.isTraceEnabled()) {
			logger.trace(String.format("HTTP %s %s", requestType, uri));
		}
		try {
			URL target = new URL(uri);
			HttpURLConnection connection = (HttpURLConnection) (operator.isUseProxy()
					? target.openConnection(new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(operator.getProxyHost(), operator.getProxyPort())))
					: target.openConnection());
			connection.setConnectTimeout(operator.getConnectTimeout());
			connection.setReadTimeout(operator.getReadTimeout());
			connection.setRequestMethod(requestType.toString());
			connection.setRequestProperty("Content-Type", contentType);
			connection.setRequestProperty("Accept", "application/json");
			if (operator.getIgnoreCertificateErrors() && connection instanceof HttpsURLConnection) {
				makeIgnoreCertificate((HttpsURLConnection) connection);
			}
			if (operator.getAuthentication() == BPMServiceCall.AuthenticationTypeEnum.BASIC_AUTHENTICATION) {
				String credentials = operator.getUsername() + ":" + operator.getPassword();
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.encodeBytes(credentials.getBytes(StandardCharsets.UTF_8), Base64.DONT_BREAK_LINES));
			}
			// HttpURLConnection turns a GET with output into a POST, so a GET sends no body.
			if (body != null && requestType != HttpRequestTypeEnum.REQUEST_TYPE_GET) {
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}

			int responseCode = connection.getResponseCode();
			if (responseCode >= 200 && responseCode < 300) {
				String result = read(connection.getInputStream());
				if (logger.isTraceEnabled()) {
					logger.trace(String.format("HTTP contents: %s", result));
				}
				return result;
			}
			throw new StreamBaseException(String.format("Error Response Code [%d] from %s: %s", responseCode, baseUrl,
					read(connection.getErrorStream())));
		} catch (IOException | GeneralSecurityException e) {
			throw new StreamBaseException(String.format("Error requesting %s: %s", uri, e.getMessage()), e);
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	private static void makeIgnoreCertificate(HttpsURLConnection connection) throws GeneralSecurityException {
		SSLContext sslContext = SSLContext.getInstance("SSL");
		sslContext.init(null, new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} }, null);
		connection.setSSLSocketFactory(sslContext.getSocketFactory());
		connection.setHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String s, SSLSession sslSession) {
				return true;
			}
		});
	}
}
