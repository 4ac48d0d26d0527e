// Stand-in for the host platform's configuration-managed realm: a realm set up, updated and torn
// down from its configuration, and able to give the HTTP filter that authenticates for it.
package com.tibco.ep.security.realm;

import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import org.apache.shiro.web.filter.authc.AuthenticationFilter;

public interface ConfigManagedRealm {
	void init(RealmConfig realmConfig, TrustedHostsManager trustedHostsManager, RoleManager roleManager);

	void update(RealmConfig realmConfig);

	void deinit(RealmConfig realmConfig);

	AuthenticationFilter getFilter(SecureCommunicationServerConfig secureCommunicationConfig);
}
