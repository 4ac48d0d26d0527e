// Stand-in for the host platform's OpenID Connect identity provider settings.
package com.tibco.ep.security.realm.oidc;

import java.util.Map;

public interface OIDCIdentityProviderConfig {
	String getDocumentDiscoveryURL();

	String getClientID();

	String getClientSecret();

	String getIdentityAttributeName();

	/** Maps of subject to provider-side names; may be null. */
	Map<String, String> getSubjectProviderMappings();
}
