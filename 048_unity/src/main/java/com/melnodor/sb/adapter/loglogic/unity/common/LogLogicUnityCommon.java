package com.melnodor.sb.adapter.loglogic.unity.common;

import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP helpers shared by the LogLogic Unity query adapter and its schema generator.
 */
public class LogLogicUnityCommon {

	public enum AuthenticationTypeEnum {
		NONE("None"), BASIC_AUTHENTICATION("Basic Authentication");

		private final String rep;

		private AuthenticationTypeEnum(String text) {
			rep = text;
		}

		public String toString() {
			return rep;
		}
	}

	/**
	 * Turns off the certificate and host name checks of an HTTPS connection.
	 */
	public static void makeIgnoreCertificate(HttpsURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext sslContext = SSLContext.getInstance("SSL");
		TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
		sslContext.init(null, trustManagers, null);
		connection.setSSLSocketFactory(sslContext.getSocketFactory());
		connection.setHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String s, SSLSession sslSession) {
				return true;
			}
		});
	}

	/**
	 * Sends the user and password as a Basic Authorization header; no user, no header.
	 */
	public static void setAuthHeader(HttpURLConnection connection, String user, String pass) {
		if (Util.isEmpty(user))
			return;
		String credentials = user + ":" + (pass == null ? "" : pass);
		connection.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes(credentials.getBytes(StandardCharsets.UTF_8), Base64.DONT_BREAK_LINES));
	}

	/**
	 * Reads a response body as UTF-8 text; a response without a body (null stream) reads as "".
	 */
	public static String readInputBuffer(InputStream in) throws IOException {
		if (in == null)
			return "";
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
