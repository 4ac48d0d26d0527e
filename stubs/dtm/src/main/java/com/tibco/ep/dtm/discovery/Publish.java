// Stand-in for the host platform's service discovery publisher: the service records this node
// publishes (name, type, optional address, optional properties), kept in memory.
package com.tibco.ep.dtm.discovery;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class Publish {
	private static final Map<String, Record> RECORDS = new ConcurrentHashMap<>();

	/** One published service. */
	public static final class Record {
		public final String name;
		public final String type;
		public final Optional<String> address;
		public final Map<String, String> properties;

		Record(String name, String type, Optional<String> address, Map<String, String> properties) {
			this.name = name;
			this.type = type;
			this.address = address;
			this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
		}

		@Override
		public String toString() {
			return type + " " + name + address.map(a -> " at " + a).orElse("") + " " + properties;
		}
	}

	public Publish() {
	}

	public void add(String name, String type, Optional<String> address, Optional<? extends Map<String, String>> properties)
			throws DiscoveryException {
		if (name == null || name.isEmpty() || type == null || type.isEmpty()) {
			throw new DiscoveryException("A service record needs a name and a type");
		}
		Record record = new Record(name, type, address, properties.isPresent() ? properties.get() : Collections.emptyMap());
		if (RECORDS.putIfAbsent(name, record) != null) {
			throw new DiscoveryException("Service " + name + " is already published");
		}
	}

	/** Withdraws a record; withdrawing one not published does nothing. */
	public void remove(String name) throws DiscoveryException {
		if (name == null || name.isEmpty()) {
			throw new DiscoveryException("A service record needs a name");
		}
		RECORDS.remove(name);
	}
}
