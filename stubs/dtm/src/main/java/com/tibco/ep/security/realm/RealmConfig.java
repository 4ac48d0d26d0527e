// Stand-in for the host platform's authentication realm settings.
package com.tibco.ep.security.realm;

public interface RealmConfig {
	String getName();
}
