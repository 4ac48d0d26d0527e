// Stand-in for the host platform's NodeNotifier: a managed object told when a remote node becomes
// active or unavailable. A single node has no remote nodes, so neither call comes.
package com.kabira.platform.highavailability;

import com.kabira.platform.SharedMemory;
import com.kabira.platform.annotation.Managed;

@Managed
public abstract class NodeNotifier {
	static {
		// the node comes up before a subclass reads its facts
		SharedMemory.nodeName();
	}

	protected NodeNotifier() {
		SharedMemory.register(this);
	}

	protected abstract void active(String remoteNode);

	protected abstract void unavailable(String remoteNode);
}
