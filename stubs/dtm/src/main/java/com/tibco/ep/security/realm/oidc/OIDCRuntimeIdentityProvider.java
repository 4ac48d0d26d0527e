// Stand-in for the host platform's identity provider settings as an OIDC realm runs with them.
package com.tibco.ep.security.realm.oidc;

import java.util.Map;

public class OIDCRuntimeIdentityProvider implements OIDCIdentityProviderConfig {
	private final String documentDiscoveryURL;
	private final String clientID;
	private final String clientSecret;
	private final String identityAttributeName;
	private final Map<String, String> subjectProviderMappings;

	public OIDCRuntimeIdentityProvider(String documentDiscoveryURL, String clientID, String clientSecret,
			String identityAttributeName, Map<String, String> subjectProviderMappings) {
		this.documentDiscoveryURL = documentDiscoveryURL;
		this.clientID = clientID;
		this.clientSecret = clientSecret;
		this.identityAttributeName = identityAttributeName;
		this.subjectProviderMappings = subjectProviderMappings;
	}

	@Override
	public String getDocumentDiscoveryURL() {
		return documentDiscoveryURL;
	}

	@Override
	public String getClientID() {
		return clientID;
	}

	@Override
	public String getClientSecret() {
		return clientSecret;
	}

	@Override
	public String getIdentityAttributeName() {
		return identityAttributeName;
	}

	@Override
	public Map<String, String> getSubjectProviderMappings() {
		return subjectProviderMappings;
	}
}
