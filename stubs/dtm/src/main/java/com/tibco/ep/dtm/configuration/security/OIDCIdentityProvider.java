// Stand-in for the host platform's OpenID Connect identity provider configuration type.
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.security.realm.oidc.OIDCIdentityProviderConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;

public class OIDCIdentityProvider extends Configuration implements OIDCIdentityProviderConfig {
	@Mandatory
	String documentDiscoveryURL;
	@Mandatory
	String clientID;
	String clientSecret;
	String identityAttributeName = "sub";
	Map<String> subjectProviderMappings;

	/** Checks the discovery URL and the client id. */
	void validate() throws ConfigurationException {
		try {
			URI uri = new URI(documentDiscoveryURL);
			if (uri.getScheme() == null || uri.getHost() == null) {
				throw new ConfigurationException("Discovery URL " + documentDiscoveryURL + " is not absolute");
			}
		} catch (URISyntaxException e) {
			throw new ConfigurationException("Discovery URL " + documentDiscoveryURL + " is not valid: " + e.getMessage());
		}
		if (clientID == null || clientID.isEmpty()) {
			throw new ConfigurationException("Identity provider " + documentDiscoveryURL + " needs a client id");
		}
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
	public java.util.Map<String, String> getSubjectProviderMappings() {
		if (subjectProviderMappings == null) {
			return null;
		}
		java.util.Map<String, String> mappings = new LinkedHashMap<>();
		subjectProviderMappings.forEach((k, v) -> mappings.put(k, String.valueOf(v)));
		return mappings;
	}
}
