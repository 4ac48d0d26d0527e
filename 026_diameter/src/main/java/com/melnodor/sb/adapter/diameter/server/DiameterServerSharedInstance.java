/*
 * Holds server-side state shared through the runtime: one listener per configuration element, and
 * connected client handlers indexed by origin host and by origin realm. startListener writes host
 * and port into the element's configuration, replaces any running listener and starts a new one
 * from the factory; shutdownListener stops it and forgets it. Handlers enter and leave both
 * indexes together, and the output adapter queries them to route messages. shutdownObject stops
 * the listener of every configured element.
 */
package com.melnodor.sb.adapter.diameter.server;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.diameter.DiameterCommon;
import com.melnodor.sb.adapter.diameter.DiameterConfiguration;
import com.melnodor.sb.adapter.diameter.DiameterSharedInstance;
import com.melnodor.sb.adapter.diameter.client.DiameterClientHandler;
import com.melnodor.sb.operator.Operator;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DiameterServerSharedInstance extends DiameterSharedInstance {

	/**
	 * Key under which this object is registered with the runtime's shared object manager.
	 */
	public static final String DiameterSharedInstanceServerKey = "D5FB2CD9-D2E0-4E8F-A2DE-53DB5666B7CD";

	/**
	 * Keyed by configuration element, so at most one listener per element is kept.
	 */
	protected final ConcurrentHashMap<String, DiameterServerListener> diameterServerListeners = new ConcurrentHashMap<String, DiameterServerListener>();
	/**
	 * Handlers with the same origin host share one concurrent set, and the realm map below works
	 * the same way. A set stays in the map after its last handler is removed.
	 */
	protected final ConcurrentHashMap<String, Set<DiameterClientHandler>> clientHandlersByOriginHost = new ConcurrentHashMap<String, Set<DiameterClientHandler>>();
	protected final ConcurrentHashMap<String, Set<DiameterClientHandler>> clientHandlersByOriginRealm = new ConcurrentHashMap<String, Set<DiameterClientHandler>>();

	public DiameterServerSharedInstance() {
	}

	public void startObject() throws StreamBaseException {
	}

	public void resumeObject() throws StreamBaseException {
	}

	public void suspendObject() throws StreamBaseException {
	}

	@Override
	public void removeClientHandler(String sourceConfigElement, DiameterClientHandler diameterClientHandler) {

		// Base bookkeeping comes first, then removal from both indexes; a missing set means the
		// handler was never indexed under that key.
		super.removeClientHandler(sourceConfigElement, diameterClientHandler);

		Set<DiameterClientHandler> originHostHandlers = clientHandlersByOriginHost.get(diameterClientHandler.getOriginHost());
		if (originHostHandlers != null) {
			originHostHandlers.remove(diameterClientHandler);
		}

		Set<DiameterClientHandler> originRealmHandlers = clientHandlersByOriginRealm.get(diameterClientHandler.getOriginRealm());
		if (originRealmHandlers != null) {
			originRealmHandlers.remove(diameterClientHandler);
		}
	}

	/**
	 * ConcurrentHashMap rejects null keys, so the handler's origin host and realm must be known
	 * before this is called. computeIfAbsent creates each set atomically, so two handlers for one
	 * host land in the same set.
	 */
	@Override
	public void addClientHandlerByConfig(String sourceConfigElement, DiameterClientHandler diameterClientHandler) {

		// add by origin host
		Set<DiameterClientHandler> originHostHandlers = clientHandlersByOriginHost.computeIfAbsent(diameterClientHandler.getOriginHost(), key -> ConcurrentHashMap.newKeySet());
		originHostHandlers.add(diameterClientHandler);

		// add by origin realm
		Set<DiameterClientHandler> originRealmHandlers = clientHandlersByOriginRealm.computeIfAbsent(diameterClientHandler.getOriginRealm(), key -> ConcurrentHashMap.newKeySet());
		originRealmHandlers.add(diameterClientHandler);
	}

	/**
	 * Returns whichever handler the set's iterator yields first, with no defined order when
	 * several peers share a host. sourceConfigElement is not consulted, so the match spans every
	 * element.
	 */
	public DiameterClientHandler getClientHandlerForOriginHost(String sourceConfigElement, String originHost) {

		Set<DiameterClientHandler> handlers = clientHandlersByOriginHost.get(originHost);

		if (handlers != null && handlers.size() > 0) {
			return handlers.iterator().next();
		}

		return null;
	}

	public DiameterClientHandler getClientHandlerForOriginRealm(String sourceConfigElement, String originRealm) {

		Set<DiameterClientHandler> handlers = clientHandlersByOriginRealm.get(originRealm);

		if (handlers != null && handlers.size() > 0) {
			return handlers.iterator().next();
		}

		return null;
	}

	/**
	 * Stops the listener of each element in the inherited configuration map; an element without a
	 * listener is a no-op in shutdownListener.
	 */
	public void shutdownObject() throws StreamBaseException {
		for (Map.Entry<String, DiameterConfiguration> config : diameterConfigurations.entrySet()) {
			stop(config.getKey());
		}
	}

	public void shutdownListener(String sourceConfigElement) {
		DiameterServerListener diameterServerListener = diameterServerListeners.get(sourceConfigElement);

		if (diameterServerListener != null) {
			diameterServerListener.stop();
		}

		// The entry is removed even when no listener was found, so repeating the call does
		// nothing.
		diameterServerListeners.remove(sourceConfigElement);
	}

	/**
	 * Host and port come from the tuple's "host" and "port" fields, with the configuration's
	 * defaults as fallback. They are written before the new listener is built and started, so it
	 * binds to them. A running listener is reported with a WARN event, then stopped and replaced.
	 */
	public void startListener(String sourceConfigElement, Tuple tuple) {

		DiameterServerListener diameterServerListener = diameterServerListeners.get(sourceConfigElement);

		DiameterConfiguration config = getConfiguration(sourceConfigElement);

		config.setHost(DiameterCommon.getStringOrDefault(sourceConfigElement, tuple, "host", config.getDefaultHost()));
		config.setPort(DiameterCommon.getIntOrDefault(sourceConfigElement, tuple, "port", config.getDefaultPort()));

		if (diameterServerListener != null) {

			// listener already setup so shutdown
			getStatusPort(sourceConfigElement).onStatus(Operator.LogLevel.WARN, true, null, "Listen Error", new String[] { "Error", "Server is already running and will be shutdown to restart", "Host", diameterServerListener.diameterConfiguration.getHost(), "Port", "" + diameterServerListener.diameterConfiguration.getPort() });

			shutdownListener(sourceConfigElement);
		}

		diameterServerListener = DiameterServerListenerFactory.createDiameterServerListener(this, sourceConfigElement);

		// Registered before start, so shutdownListener can find it even if the bind later fails.
		diameterServerListeners.put(sourceConfigElement, diameterServerListener);

		diameterServerListener.start();
	}

	public void start(String sourceConfigElement, Tuple tuple) throws IOException {
		startListener(sourceConfigElement, tuple);
	}

	public void stop(String sourceConfigElement) {
		shutdownListener(sourceConfigElement);
	}

	/**
	 * Starts the listener with a null tuple only when startServerAtStartup is on and
	 * getAndSetConnectAtStartupTriggered returns false.
	 */
	public void checkStartup(String sourceConfigElement) throws IOException {
		DiameterServerConfiguration diameterServerConfiguration = (DiameterServerConfiguration) getConfiguration(sourceConfigElement);

		if (diameterServerConfiguration.getStartServerAtStartup()) {
			if (!diameterServerConfiguration.getAndSetConnectAtStartupTriggered()) {
				start(sourceConfigElement, null);
			}
		}
	}
}
