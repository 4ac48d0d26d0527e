// Stand-in for the host platform's registry of the node's Shiro realms, by name.
package com.tibco.ep.security.realm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.realm.AuthorizingRealm;

public final class ShiroRealmRegistry {
	private static final ShiroRealmRegistry INSTANCE = new ShiroRealmRegistry();

	private final Map<String, AuthorizingRealm> realms = new ConcurrentHashMap<>();

	private ShiroRealmRegistry() {
	}

	public static ShiroRealmRegistry getInstance() {
		return INSTANCE;
	}

	public void register(AuthorizingRealm realm) {
		realms.put(realm.getName(), realm);
	}

	public void unregister(String name) {
		realms.remove(name);
	}

	/** The realm of this name, or null. */
	public AuthorizingRealm getRealm(String name) {
		return name == null ? null : realms.get(name);
	}
}
