package com.tibco.ep.security.realm.tropos;

import com.tibco.ep.security.realm.FallbackUsingRealmConfig;

/**
 * Configuration for the Tropos JWT authentication realm.
 * <p>
 * The realm authenticates the user associated with a JWT received in an HTTP request.
 */
public interface TroposRealmConfig
	extends FallbackUsingRealmConfig
{

	/**
	 * Key store URL
	 * @return key store URL
	 */
	public String getJWTVerificationKeyStoreURL();
	/**
	 * Key store password
	 * @return key store password
	 */
	public String getJWTVerificationKeyStorePassword();

	/**
	 * Key store type
	 * @return key store type
	 */
	public String getJWTVerificationKeyStoreType();

	/**
	 * Key alias - the alias of the key to retrieve from the key store and to verify the user JWT
	 * @return key alias
	 */
	public String getJWTVerificationKeyAlias();

	/**
	 * Key password - the key's password
	 * @return key password
	 */
	public String getJWTVerificationKeyPassword();

	/**
	 * Audience - the expected audience of the JWT.
	 *
	 * @return the expected audience of the JWT
	 */
	public String getJWTAudience();

	/**
	 * Identity attribute name - attribute name of the JWT to use as a unique name for
	 * the authenticated user
	 * @return identity attribute name
	 */
	public String getIdentityAttributeName();
}
