// Stand-in for the host platform's availability zone node notifier: records which nodes joined a
// zone and, when this node joins or leaves it, tells the zone's AvailabilityZoneNotifiers (after
// the commit). There is one per zone once the engine has initialized it.
package com.tibco.ep.dtm.ha.notifiers;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.SharedMemory;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

import java.util.LinkedHashSet;
import java.util.Set;

@Managed
@Key(name = "ByZone", fields = { "zoneName" }, unique = true)
public class AvailabilityZoneNodeNotifier {
	private static volatile boolean initialized;

	private final String zoneName;
	private final Set<String> nodes = new LinkedHashSet<>();

	private AvailabilityZoneNodeNotifier(@KeyField(fieldName = "zoneName") String zoneName) {
		this.zoneName = zoneName;
	}

	/**
	 * Starts node tracking for this engine. As on the platform, this node is a member of the default
	 * cluster-wide zone (AvailabilityZone.DEFAULT_AVAILABILITY_ZONE), whose notifiers are told so.
	 */
	public static void initialize() {
		initialized = true;
		get("default-cluster-wide-availability-zone").join(SharedMemory.nodeName());
	}

	/** The zone's notifier, or null before initialize. */
	public static AvailabilityZoneNodeNotifier get(String zoneName) {
		if (!initialized) {
			return null;
		}
		KeyQuery<AvailabilityZoneNodeNotifier> kq = new KeyManager<AvailabilityZoneNodeNotifier>()
				.createKeyQuery(AvailabilityZoneNodeNotifier.class, "ByZone");
		KeyFieldValueList fields = new KeyFieldValueList();
		fields.add("zoneName", zoneName);
		kq.defineQuery(fields);
		return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
	}

	public void join(String nodeName) {
		if (nodes.add(nodeName) && nodeName.equals(SharedMemory.nodeName())) {
			tell(true);
		}
	}

	public void leave(String nodeName) {
		if (nodes.remove(nodeName) && nodeName.equals(SharedMemory.nodeName())) {
			tell(false);
		}
	}

	private void tell(boolean joined) {
		for (AvailabilityZoneNotifier n : ManagedObject.extent(AvailabilityZoneNotifier.class)) {
			if (n.availabilityZoneName.equals(zoneName)) {
				SharedMemory.notifyAfterCommit(() -> {
					if (!ManagedObject.isEmpty(n)) {
						if (joined) {
							n.join();
						} else {
							n.leave();
						}
					}
				});
			}
		}
	}

	static boolean localNodeJoined(String zoneName) {
		for (AvailabilityZoneNodeNotifier n : ManagedObject.extent(AvailabilityZoneNodeNotifier.class)) {
			if (n.zoneName.equals(zoneName)) {
				return n.nodes.contains(SharedMemory.nodeName());
			}
		}
		return false;
	}
}
