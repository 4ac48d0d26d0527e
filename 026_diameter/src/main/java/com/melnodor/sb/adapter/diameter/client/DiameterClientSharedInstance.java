/*
 * Client-side shared instance that tracks one DiameterClientHandler per config element and drives
 * connect and disconnect for each. A connect first disconnects any registered handler, then fills
 * host and port into the shared configuration and starts a fresh connector built by
 * DiameterClientConnectorFactory for that config element. Handlers are registered and removed
 * through the add and remove overrides, and shutdown walks the map to disconnect each one. Start,
 * resume and suspend do nothing here.
 */
package com.melnodor.sb.adapter.diameter.client;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.diameter.DiameterCommon;
import com.melnodor.sb.adapter.diameter.DiameterConfiguration;
import com.melnodor.sb.adapter.diameter.DiameterSharedInstance;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client adapter shared instance
 */
public class DiameterClientSharedInstance extends DiameterSharedInstance {
	public static final String DiameterSharedInstanceClientKey="81BD3922-C2E3-4DAB-92B9-BF3F626E30CE";
	
	/**
	 * Registered client handlers, key is config element
	 */
	protected final ConcurrentHashMap<String, DiameterClientHandler> clientHandlersByConfig = new ConcurrentHashMap<>();
	
	public void startObject() throws StreamBaseException {
	}

	public void resumeObject() throws StreamBaseException {
	}

	public void suspendObject() throws StreamBaseException {
	}

	/**
	 * Only handlers currently in the map are disconnected; a config element with no registered
	 * handler is skipped.
	 */
	public void shutdownObject() throws StreamBaseException {
		for (Map.Entry<String, DiameterClientHandler> config : clientHandlersByConfig.entrySet()) {
			disconnect(config.getKey());
		}
	}

	/**
	 * Unregisters the client handler of the given config element
	 * @param diameterClientHandler
	 */
	@Override
	public void removeClientHandler(String configElement, DiameterClientHandler diameterClientHandler) {
		super.removeClientHandler(configElement, diameterClientHandler);
		// The two-argument remove only drops the entry if it still maps to this exact handler, so
		// a newer handler registered under the same config element survives.
		clientHandlersByConfig.remove(configElement, diameterClientHandler);
	}
	
	@Override
	public void addClientHandlerByConfig(String configElement, DiameterClientHandler diameterClientHandler) {
		// Replaces any handler already registered for the config element.
		clientHandlersByConfig.put(configElement, diameterClientHandler);
	}
	
	public DiameterClientHandler getClientHandlerByConfig(String configElement) {
		return clientHandlersByConfig.get(configElement);
	}

	public void startClientConnector(String configElement, Tuple tuple) {
		DiameterConfiguration config = getConfiguration(configElement);

		//value from the tuple, or the configured default
		config.setHost(DiameterCommon.getStringOrDefault(configElement, tuple, "host", config.getDefaultHost()));
		// These setters change the shared configuration object, so any later reader of this
		// configuration sees the host and port of the most recent connect.
		config.setPort(DiameterCommon.getIntOrDefault(configElement, tuple, "port", config.getDefaultPort()));

		//create a new Connector based on transport
		DiameterClientConnectorFactory.createDiameterClientConnector(this, configElement).start();
	}
	
	public void connect(String configElement, Tuple tuple) throws IOException {
		// Disconnecting first keeps a config element from ending up with the old connection alive
		// alongside the new connector.
		disconnect(configElement);
		startClientConnector(configElement, tuple);
	}
	
	public void disconnect(String configElement) {
		if (getClientHandlerByConfig(configElement) != null) {
			getClientHandlerByConfig(configElement).disconnect();
		}
	}
	
	public void checkConnectStartup(String configElement) throws IOException {
		DiameterClientConfiguration clientConfig = (DiameterClientConfiguration) getConfiguration(configElement);
		// Only a call that finds the triggered flag still unset connects, so the startup connect
		// runs at most once per configuration while connectAtStartup is enabled.
		if (clientConfig.getConnectAtStartup() && !clientConfig.getAndSetConnectAtStartupTriggered()) {
			connect(configElement, null);
		}
	}
}
