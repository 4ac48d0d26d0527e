package com.melnodor.sb.adapter.deutsche.util;

import com.melnodor.sb.adapter.deutsche.services.interfaces.FxApiManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Common place to register a connection created for a remote endpoint and lookup 
 * existing connections for later use.
 *
 */

public class ConnectionManager {

	// Registered connections by key
	private Map<String, FxApiManager> registry = new HashMap<String, FxApiManager>();

	private static volatile ConnectionManager theInstance = null;
	private static Object lock = new Object();
	private static Object notifier = new Object();

	private ConnectionManager() {
		// Private constructor
	}

	public static ConnectionManager getInstance() {
		if (theInstance == null) {
			synchronized (lock) {
				if (theInstance == null)
					theInstance = new ConnectionManager();
			}
		}
		return theInstance;
	}

	/**
	 * Wakes every thread waiting on the shared notifier, so that a waiter can recheck the registry
	 * once a connection for its key appears. A duplicate key replaces the earlier connection.
	 */
	public void registerConnection(String key, FxApiManager api){
		synchronized (notifier) {
			registry.put(key,api);
			notifier.notifyAll();
		}	
	}

	public FxApiManager getConnection(String key){
		return registry.get(key);
	}

	/**
	 * Callers wait on this object to be woken when a connection is registered.
	 */
	public static Object getNotifier() {
		return notifier;
	}

}
