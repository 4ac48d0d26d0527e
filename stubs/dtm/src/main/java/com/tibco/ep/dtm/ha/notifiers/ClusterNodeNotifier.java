// Stand-in for the host platform's cluster node notifier: keeps the names of the remote nodes that
// are active, which the cluster notifiers count. A single node hears of no remote node.
package com.tibco.ep.dtm.ha.notifiers;

import com.kabira.platform.SharedMemory;
import com.kabira.platform.highavailability.NodeNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterNodeNotifier extends NodeNotifier {
	private static final Set<String> REMOTE_ACTIVE = ConcurrentHashMap.newKeySet();

	public ClusterNodeNotifier() {
	}

	@Override
	protected void active(String remoteNode) {
		REMOTE_ACTIVE.add(remoteNode);
	}

	@Override
	protected void unavailable(String remoteNode) {
		REMOTE_ACTIVE.remove(remoteNode);
	}

	/** This node and the remote nodes known to be active. */
	public static String[] activeNodes() {
		List<String> nodes = new ArrayList<>();
		nodes.add(SharedMemory.nodeName());
		nodes.addAll(REMOTE_ACTIVE);
		return nodes.toArray(new String[0]);
	}
}
