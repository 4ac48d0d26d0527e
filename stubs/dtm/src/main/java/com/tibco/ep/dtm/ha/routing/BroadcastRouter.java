// Stand-in for the host platform's broadcast router: sends a payload to every node of the cluster,
// here the one node.
package com.tibco.ep.dtm.ha.routing;

public abstract class BroadcastRouter extends Router {
	protected BroadcastRouter(String routerName) {
		super(routerName);
	}

	public void sendRequest(RequestType type, byte[] payload) {
		deliver(type, payload);
	}

	/** A broadcast reaches every node whatever the target names. */
	@Override
	public void sendRequest(RequestType type, String target, byte[] payload) {
		deliver(type, payload);
	}
}
