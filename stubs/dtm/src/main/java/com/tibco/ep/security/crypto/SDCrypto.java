// Stand-in for the host platform's secret value helpers: enciphered configuration values start
// with "#!".
package com.tibco.ep.security.crypto;

public final class SDCrypto {
	static final String ENCIPHERED_PREFIX = "#!";

	private SDCrypto() {
	}

	public static boolean isEncrypted(String value) {
		return value != null && value.startsWith(ENCIPHERED_PREFIX);
	}
}
