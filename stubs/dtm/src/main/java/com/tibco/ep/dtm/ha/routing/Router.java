// Stand-in for the host platform's router: a named managed object, per engine, that delivers byte
// payloads to its processRequest on the node owning the target. This single node owns every
// partition, so requests for a partition or for this node are processed here.
package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.SharedMemory;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;

@Managed
@Key(name = "ByRouterEngine", fields = { "m_routerName", "m_engineName" }, unique = true)
public abstract class Router {
	static {
		// the node comes up before a subclass reads its facts
		SharedMemory.nodeName();
	}

	/** Counters a router's owner keeps about the requests it routes and queues. */
	public static class Stats {
		public long totalTuplesRouted;
		public long currentQueuedTuples;
		public long totalQueuedTuples;
		public long flushedQueuedTuples;
		public long discardedQueuedTuples;

		@Override
		public String toString() {
			return "routed=" + totalTuplesRouted + ", queued=" + currentQueuedTuples + " (total " + totalQueuedTuples
					+ ", flushed " + flushedQueuedTuples + ", discarded " + discardedQueuedTuples + ")";
		}
	}

	protected final String m_routerName;
	protected final String m_engineName;
	private final Stats stats = new Stats();
	private boolean configured;

	protected Router(String routerName) {
		m_routerName = routerName;
		m_engineName = System.getProperty("com.kabira.platform.engine.name");
		SharedMemory.register(this);
	}

	/** Handles a payload sent by {@code sourceNode}. */
	public abstract void processRequest(String sourceNode, byte[] payload);

	public Stats getStats() {
		return stats;
	}

	/** Opens the router for requests. */
	public void configure() {
		configured = true;
	}

	/** Sends to a target: a partition or a node, depending on the router. */
	public abstract void sendRequest(RequestType type, String target, byte[] payload) throws ResourceUnavailableException;

	/** The router of this name on this engine, or null. */
	public static Router getRouter(String routerName) {
		KeyQuery<Router> kq = new KeyManager<Router>().createKeyQuery(Router.class, "ByRouterEngine");
		KeyFieldValueList fields = new KeyFieldValueList();
		fields.add("m_routerName", routerName);
		fields.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
		kq.defineQuery(fields);
		return kq.getSingleResult(LockMode.READLOCK);
	}

	/** Processes the payload on this node, now or after the commit as {@code type} says. */
	protected void deliver(RequestType type, byte[] payload) {
		if (!configured || ManagedObject.isEmpty(this)) {
			throw new ResourceUnavailableException("Router " + m_routerName + " is not configured");
		}
		byte[] copy = payload.clone();
		if (type == RequestType.SYNCHRONOUS) {
			processRequest(SharedMemory.nodeName(), copy);
		} else {
			SharedMemory.afterCommit(() -> {
				if (!ManagedObject.isEmpty(this)) {
					processRequest(SharedMemory.nodeName(), copy);
				}
			});
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + m_routerName + (configured ? "" : " (not configured)");
	}
}
