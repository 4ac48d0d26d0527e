// Stand-in for the host platform's security messages (MessageFormat patterns).
package com.tibco.ep.security;

import com.tibco.ep.dtm.logging.MessageBundle;

public class SecurityMessageBundle extends MessageBundle {
	public static String REALM_INVALID_CREDENTIALS = "Invalid credentials";
	public static String REALM_PERMISSION_DENIED = "Permission {0} denied to {1}";
	public static String REALM_WRONG_CONFIG_TYPE = "Expected a realm configuration of type {0}, not {1}";
	public static String SECURITY_NULL_VALUE = "{0} must not be null";

	static {
		MessageBundle.initializeMessages(SecurityMessageBundle.class);
	}
}
