/*
 * Holds the Tropos realm's message texts as public static String fields that other code formats
 * with MessageFormat; the static block passes this class to initializeMessages when the class is
 * first loaded.
 */
package com.tibco.ep.security.realm.tropos;

import com.tibco.ep.dtm.logging.MessageBundle;

@SuppressWarnings("javadoc")
public class TroposMessageBundle
	extends MessageBundle
{
	public static String TROPOS_REALM_KEYSTORE_LOAD_ERROR;
	public static String TROPOS_REALM_KEYSTORE_READ_ERROR;
	public static String TROPOS_REALM_KEYSTORE_NO_ENTRY;
	public static String TROPOS_REALM_NO_KEY_ALIAS;
	/**
	 * The authentication filter formats this with the JWT header name as its only argument.
	 */
	public static String TROPOS_REALM_MISSING_JWT;
	public static String TROPOS_REALM_JWT_MISSING_KEY_ID;
	public static String TROPOS_REALM_JWT_INVALID;
	public static String TROPOS_REALM_UNSUPPORTED_SIG_ALG;
	public static String TROPOS_REALM_JWT_MISSING_CLAIM;
	public static String TROPOS_REALM_BAD_KEYSTORE_FETCH_RESPONSE;
	public static String TROPOS_REALM_DESC;

	static {
		initializeMessages(TroposMessageBundle.class);
	}
}
