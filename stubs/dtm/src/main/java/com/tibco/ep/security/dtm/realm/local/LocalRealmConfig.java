// Stand-in for the host platform's local authentication realm settings.
package com.tibco.ep.security.dtm.realm.local;

import com.tibco.ep.security.realm.RealmConfig;

public interface LocalRealmConfig extends RealmConfig {
	PrincipalConfig[] getInitialPrincipals();
}
