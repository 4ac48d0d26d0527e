// Stand-in for the host platform's OpenID Connect realm messages (MessageFormat patterns).
package com.tibco.ep.security.realm.oidc;

import com.tibco.ep.dtm.logging.MessageBundle;

public class OIDCMessageBundle extends MessageBundle {
	public static String OIDC_REALM_DESC = "OpenID Connect authentication realm";
	public static String OIDC_AUTHENTICATION_TIMEOUT = "Authentication with identity provider {0} timed out";
	public static String OIDC_CALLBACK_DATA_WITH_CODE_DESC = "Authorization code callback from identity provider {0}";
	public static String OIDC_DISCOVERY_INVALID_AUTHORIZATION_ENDPOINT = "Identity provider {0} gives an invalid authorization endpoint {1}";
	public static String OIDC_INCOMING_REQUEST_BAD_ARGUMENT = "Request has a bad argument: {0}";
	public static String OIDC_INCOMING_REQUEST_NON_HTTP = "Request is not an HTTP request";
	public static String OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT = "Identity provider {0} did not return {1}";
	public static String OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_FORWARD = "Identity provider {0} did not return {1} for {2}";
	public static String OIDC_PENDING_AUTHENTICATION_STATE_ERROR = "No pending authentication for state {0}";
	public static String OIDC_UNSUPPORTED_SIGNATURE_ALGORITHM = "Signature algorithm {0} is not supported";
	public static String OIDC_WARNING_INVALID_DEFAULT_REDIRECT_URL = "Default redirect URL {} is not valid";

	static {
		MessageBundle.initializeMessages(OIDCMessageBundle.class);
	}
}
