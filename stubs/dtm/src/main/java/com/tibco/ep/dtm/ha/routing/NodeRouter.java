// Stand-in for the host platform's node router: sends a payload to a named node. Only this node is
// reachable.
package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.SharedMemory;

public abstract class NodeRouter extends Router {
	protected NodeRouter(String routerName) {
		super(routerName);
	}

	@Override
	public void sendRequest(RequestType type, String nodeName, byte[] payload) throws ResourceUnavailableException {
		if (!SharedMemory.nodeName().equals(nodeName)) {
			throw new ResourceUnavailableException("Node " + nodeName + " is not active");
		}
		deliver(type, payload);
	}
}
