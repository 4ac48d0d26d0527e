// Stand-in for the host platform's registries of named configuration objects that other
// configurations refer to: which names exist, and who refers to each.
package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

abstract class ReferenceRegistry {
	private final String kind;
	private final Set<String> names = ConcurrentHashMap.newKeySet();
	private final Map<String, Map<String, Version>> referencers = new ConcurrentHashMap<>();

	ReferenceRegistry(String kind) {
		this.kind = kind;
	}

	public void register(String name) {
		names.add(name);
	}

	public void unregister(String name) {
		names.remove(name);
	}

	/** Refuses while something refers to the name. */
	void checkNotReferenced(String name) throws ConfigurationException {
		Map<String, Version> refs = referencers.get(name);
		if (refs != null && !refs.isEmpty()) {
			throw new ConfigurationException(kind + " " + name + " is in use by " + refs.keySet());
		}
	}

	public void checkIsReferenceable(String name) throws ConfigurationException {
		if (!names.contains(name)) {
			throw new ConfigurationException(kind + " " + name + " does not exist");
		}
	}

	public void addReferenceFrom(String referencer, Version version, String name) {
		referencers.computeIfAbsent(name, n -> new LinkedHashMap<>()).put(referencer, version);
	}

	public void removeReferenceFrom(String referencer, String name) {
		Map<String, Version> refs = referencers.get(name);
		if (refs != null) {
			refs.remove(referencer);
		}
	}
}
