// Stand-in for the host platform's master secret manager. Plain values pass through; this node has
// no master secret, so an enciphered value cannot be used and is refused.
package com.tibco.ep.security.crypto;

import com.tibco.ep.security.SecurityRuntimeException;

public final class MasterSecretManager {
	private static final MasterSecretManager INSTANCE = new MasterSecretManager();

	private MasterSecretManager() {
	}

	public static MasterSecretManager getInstance() {
		return INSTANCE;
	}

	public String decryptIfNeeded(String value) {
		if (SDCrypto.isEncrypted(value)) {
			throw new SecurityRuntimeException("Enciphered values are not supported on this node; give the value in plain text");
		}
		return value;
	}

	/**
	 * Deciphers a value enciphered with the current or an earlier master secret. This node has
	 * no master secret: a plain value passes through, an enciphered one is refused.
	 */
	public String decryptKnownCurrentOrLegacy(String value) {
		return decryptIfNeeded(value);
	}
}
