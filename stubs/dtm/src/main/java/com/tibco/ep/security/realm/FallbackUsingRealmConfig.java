// Stand-in for the host platform's settings of a realm that hands unknown users to a fallback realm.
package com.tibco.ep.security.realm;

public interface FallbackUsingRealmConfig extends RealmConfig {
	/** Name of the fallback realm. */
	String getFallbackAuthenticationRealm();

	boolean isRequireTrustedHostMembership();
}
