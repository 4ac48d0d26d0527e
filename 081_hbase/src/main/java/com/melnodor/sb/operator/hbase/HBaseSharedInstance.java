package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;

/**
 * An operator shared object used to share an HBase {@link Connection} between
 * multiple operators running on the same node. Use of this object to share a
 * connection is optional.
 * 
 */
public class HBaseSharedInstance implements Operator.SharedObject {
	/**
	 * If a connection is created with this key, then it will be shared
	 * among all operators on the node.
	 */
	public static final String HBaseSharedInstanceKey = "D9C18ABC-D729-40C6-B0E7-00AC6E2B94FE";
	
	
	/**
	 * Map of connection ids to connections. Connection id can be any unique
	 * identifier, but must be unique to this shared object
	 */
	public final ConcurrentHashMap<String, Connection> connections = new ConcurrentHashMap<String, Connection>();

	/**
	 * Register an HBase connection and associate it with a unique connectionId
	 * @param connectionId Unique string identifier for the connection
	 * @param connection The HBase connection object
	 */
	public void put(String connectionId, Connection connection) {
		// The first connection stored under an id is kept; a later one for the same id is ignored
		// and not closed.
		if (!connections.containsKey(connectionId)) {
			connections.put(connectionId, connection);
		}
	}

	/**
	 * Fetch an existing HBase connection using its connection id
	 * @param connectionId Identifier of the connection
	 * @return The HBase connection, or null if a connection was not found
	 * with the specified connectionId
	 */
	public synchronized Connection get(String connectionId) {
		if (connections.containsKey(connectionId)) {
			return connections.get(connectionId);
		} else {
			return null;
		}
	}
	
	/**
	 * Map of HBase Connection IDs to HBase connect listeners
	 */
	private final ConcurrentHashMap<String, List<IHBaseConnectListener>> connectListeners = new ConcurrentHashMap<String, List<IHBaseConnectListener>>();
	
	/**
	 * Add a connect listener to the given HBase Connection ID
	 * @param connectionId The connection ID
	 * @param connectListener A connection listener which will be notified when connection status changes
	 */
	public synchronized void addConnectListener(String connectionId, IHBaseConnectListener connectListener){
		// Each id gets its own listener list, and a listener already registered for that id is not
		// added twice.
		if(!connectListeners.containsKey(connectionId)){
			connectListeners.put(connectionId, new ArrayList<IHBaseConnectListener>());
		}

		if(!connectListeners.get(connectionId).contains(connectListener)){
			connectListeners.get(connectionId).add(connectListener);
		}
	}
	
	/**
	 * Open a connection to HBase using the specified configuration and store
	 * under the given connection id.
	 * @param connectionId A unique id to refer to the connection
	 * @param hbaseConfigValues A map of hbase configuration parameters used to
	 * configure the connection.
	 * @param connectListener Not used; listeners registered with
	 * addConnectListener are notified of the result
	 */
	public synchronized void connect(String connectionId, Map<String, String> hbaseConfigValues, IHBaseConnectListener connectListener){
		try {
			// Connecting again with an id already in use opens nothing and notifies no listeners.
			if (connections.containsKey(connectionId)) {
				// only open a connection if it has not already been
				// used
				return;
			}
			Configuration config = HBaseConfiguration.create();
			if (hbaseConfigValues != null) {
				for (Map.Entry<String, String> entry : hbaseConfigValues
						.entrySet()) {
					// set values in the hbase config object under
					// any key that isn't used to configure
					// operator behavior
					if(!entry.getKey().equals("id") && !entry.getKey().equals("connectAtStartup")){
						// Every entry except "id" and "connectAtStartup" overrides the defaults
						// from HBaseConfiguration.create(); a null map leaves the defaults
						// unchanged.
						config.set(entry.getKey(), entry.getValue());
					}
				}
			}
			Connection connection = ConnectionFactory.createConnection(config);
			
			// A connection only counts as usable once it can list tables; creating it alone is not
			// taken as proof of a working cluster.
			try{
				// Test if we are able to connect
				try (Admin admin = connection.getAdmin()) {
					admin.listTableNames();
				}
			}catch(IOException ex){
				// A connection that fails the probe is closed before the error is rethrown, so an
				// untested connection is never left open outside the map; the outer catch then
				// reports the failure to listeners.
				connection.close();
				throw ex;
			}
			
			// The connection is stored only after the probe succeeds, and listeners then receive a
			// null exception to signal success.
			put(connectionId, connection);
			sendConnectEvent(connectionId, null);
		} catch (IOException e) {
			sendConnectEvent(connectionId, e);
		}
	}

	/**
	 * Close an existing HBase connection
	 * @param connectionId Identifier of the connection
	 */
	public synchronized void disconnect(String connectionId){
		try{
			Connection connection = get(connectionId);
			// Closed or aborted connections are not closed again; the id is removed and listeners
			// notified either way, including for an unknown id.
			if(connection != null && !connection.isClosed() && !connection.isAborted()){
				connection.close();
			}
			remove(connectionId);
			sendDisconnectEvent(connectionId, null);
		}catch(IOException ex){
			// When close fails, the id stays in the map and listeners receive the exception.
			sendDisconnectEvent(connectionId, ex);		
		}
		
	}
	
	/**
	 * Used to send a disconnect event to all disconnect listeners of the given connection ID. 
	 * This method is called by the disconnect operation
	 * @param ex An optional exception which is part of the disconnect event
	 * @param connectionId The connection ID associated to this HBase Connection
	 */
	private void sendDisconnectEvent(String connectionId, IOException ex){
		
		// Ids with no registered listeners produce no events.
		if(connectListeners.containsKey(connectionId)){
			List<IHBaseConnectListener> disconnectListenerList = connectListeners.get(connectionId);
			for(IHBaseConnectListener disconnectListener : disconnectListenerList){
				disconnectListener.Disconnected(connectionId, ex);
			}
		}
	}
	
	/**
	 * Used to send a connect event to all connect listeners of the given connection ID. 
	 * This method is called by the connect operation
	 * @param ex An optional exception which is part of the connect event
	 * @param connectionId The connection ID associated to this HBase Connection
	 */
	private void sendConnectEvent(String connectionId, IOException ex){
		
		if(connectListeners.containsKey(connectionId)){
			List<IHBaseConnectListener> disconnectListenerList = connectListeners.get(connectionId);
			for(IHBaseConnectListener disconnectListener : disconnectListenerList){
				disconnectListener.Connected(connectionId, ex);
			}
		}
	}
	
	
	/**
	 * Remove a single connection from the cache.
	 * @param connectionId Identifier of the connection
	 */
	public void remove(String connectionId) {
		if (connections.containsKey(connectionId)) {
			connections.remove(connectionId);
		}
	}

	/**
	 * Connections are opened only through connect, so start, resume and suspend have nothing to
	 * do.
	 */
	@Override
	public void startObject() throws StreamBaseException {
	}

	@Override
	public void resumeObject() throws StreamBaseException {		
	}

	@Override
	public void suspendObject() throws StreamBaseException {		
	}

	@Override
	public void shutdownObject() throws StreamBaseException {
		// The first close failure ends the loop, leaving later connections unclosed; entries are
		// not removed from the map.
		for (Map.Entry<String, Connection> entry : connections.entrySet()) {
			try {
				entry.getValue().close();
			} catch (IOException e) {
				throw new StreamBaseException(
						"Error closing HBase connection: " + e.getMessage(), e);
			}
		}
	}
}
