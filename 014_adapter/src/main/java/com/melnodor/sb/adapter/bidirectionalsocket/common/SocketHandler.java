/*
 * Ties a reader adapter and an optional writer adapter to one shared set of socket connections,
 * and routes tuples between the adapters and those connections. In server mode a ServerListener
 * thread accepts clients. In client mode each CONNECT starts a ClientConnecter thread. Both modes
 * rely on one ClientSelector thread, started when first needed. Live connections sit in
 * socketChannels under keys from socketIdentifierLookup; the reader side stamps that key on output
 * tuples and the writer side uses it to pick a target. Control-port tuples start and stop
 * listeners and connections, and the static get method pairs writer adapters with reader adapters
 * through managerObjects and adaptersInLimbo so both ends share one handler.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.common;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

/**
 * This class contains the main functionality of the StreamBase Socket Adapter.
 */
public class SocketHandler {
	static short SERVER_MODE_LISTEN_TIMEOUT = 250;				
	static String STATUS_TYPE_SERVER = "Server";
	static String STATUS_TYPE_CONNECTION_INFO = "Connection";
	
	static String STATUS_ACTION_CONNECTED = "Connected";
	static String STATUS_ACTION_DISCONNECTED = "Disconnected";
	static String STATUS_ACTION_FAILED = "Failed";
	static String STATUS_ACTION_LIMIT = "Limit";
	static String STATUS_ACTION_STOPPED = "Stopped";

	static String STATUS_ACTION_STARTED = "Started";

	/**
	 * Supplies host, port, logger, status port and mode to the getters below. get sets it for
	 * reader adapters and standalone writers, but a writer placed in adaptersInLimbo gets only
	 * writerAdapter until a reader claims the handler.
	 */
	private ISocketHandler adapter = null;
	
	/**
	 * This handler is used by Server Mode Adapters to wait for new client connections
	 */
	ClientSelector clientSelector = null;
    
    /**
     * Either may be null: a null reader makes shouldPerformReadOperation false, and a null writer
     * makes isCloseConnectionAfterWrite false.
     */
    ISocketReaderHandler readerAdapter;
    ISocketWriterHandler writerAdapter;
        
    /**
     * Kept so shutdown can join each of them for up to one second after stopping.
     */
    Thread serverListenerThread, clientSelectorThread;
	
	/**
	 * Cleared once by shutdown; sendDataOutput checks it, so no tuples reach the reader adapter
	 * after that.
	 */
	boolean running = true;			
	/**
	 * Built lazily by sendDataOutput from the first tuple's schema and reused afterwards, with
	 * outputTuple recycled through clear, so later tuples are expected to have that same schema.
	 */
	TupleCopier tupleCopier = null;
	Tuple outputTuple = null;
	
	/**
	 * Open connections, keyed by socketIdentifierLookup output or, for server-side DISCONNECT, by
	 * the bare identifier. The wrapper guards single calls; loops over its entries lock the map
	 * itself, as the synchronizedMap contract requires.
	 */
	final Map<String, ClientHandler> socketChannels = 
		Collections.synchronizedMap(new HashMap<String, ClientHandler>());
	ServerListener serverListener = null;
	
	public SocketHandler () { }
	
	public void setAdapter(ISocketHandler adapter) {
		this.adapter = adapter;
	}

	public void setReaderAdapter(ISocketReaderHandler adapter) {
		this.readerAdapter = adapter;
	}
	
	public void setWriterAdapter(ISocketWriterHandler adapter) {
		this.writerAdapter = adapter;
	}
	
	public ISocketReaderHandler getReaderAdapter() {
		return readerAdapter;
	}
	
	public ISocketWriterHandler getWriterAdapter() {
		return writerAdapter;
	}
	
	public ISocketHandler getAdapter() {
		return adapter;
	}
	
	boolean isCloseConnectionAfterWrite() {
		return (writerAdapter == null ? false : writerAdapter.isCloseConnectionAfterWrite());
	}
	
	
	boolean shouldPerformReadOperation () {
		return readerAdapter != null;
	}
	
	boolean shouldPerformWriteOperation () {
		return writerAdapter != null;
	}
    
    /**
     * These getters delegate to the adapter field and so need it set.
     */
    int getReconnectCount() {
    	return adapter.getReconnectCount();    	
    }
    
    
    int getTimeoutPeriod() {
    	return adapter.getTimeoutPeriod();    	
    }
    
    Logger getLogger() {
    	return adapter.getLogger();    	
    }
    
    String getHost() {
    	return adapter.getHost();    	
    }
    
    int getPort() {
    	return adapter.getPort();    	
    }
    
    int getConnectionBacklog() {
        return adapter.getConnectionBacklog();    	
    }
	
    /**
     * Both getters dereference their adapter, so they need the matching reader or writer adapter
     * to be set.
     */
    public String getReaderSocketIdentifierFieldName() {
    	return getReaderAdapter().getSocketIdentifierFieldName();
    }
    
    public String getWriterSocketIdentifierFieldName() {
    	return getWriterAdapter().getSocketIdentifierFieldName();
    }
    
    int getMaxConnectionCount() {
    	return adapter.getMaxConnectionCount();
    }
    
    StatusPort getStatusPort() {
    	return adapter.getStatusPort();
    }
    
	/**
	 * Creates a tuple on the status port as following:
	 *  Type: "Connection" or "Server"<br>
	 *  Object: (e.g. "192.168.1.72:1842" or "1842")<br>
	 *  Action: "Connected", "Disconnected", "Failed", "Stopped", "Started"<br>
	 *  Message: (arbitrary, but should contain Reason from the event if available)<br>
	 * @param type (Connection, Server)
	 * @param action (Connected, Disconnected, Failed, Stopped, Started)
	 * @param object (list of identifiers but not limited by (e.g. 192.168.1.72:1842))
	 * @param message (the message field in the status tuple)
	 */
	public void writeStatusMessage(String type, String action, String object, String message) {
		// With no status port the event is dropped without error.
		StatusPort statusPort = getStatusPort();
		if (statusPort != null) {			
			statusPort.onStatus(type, action, object, message);
		}
	}
	
	public boolean isServerMode() {
		return adapter.isServerMode();
	}
	
	Schema getOutputSchema() {
		return readerAdapter.getOutputSchema();
	}
	
	Schema getUserOutputSchema() {
		return readerAdapter.getUserOutputSchema();
	}
	
	
	/**
	 * Used to output tuples received from the socket connections
	 */
	public void sendDataOutput(Tuple tuple, String socketIdentifierLookup) {
	
		try {			
			// With no identifier field configured, the received tuple goes out unchanged.
			// Otherwise it is copied into the wider output schema so the connection key can be
			// added.
			if (Util.isEmpty(getReaderSocketIdentifierFieldName())) {
				if (running)
					readerAdapter.sendDataOutput(tuple);
			} else {				
				// need to append the socket identifier to be output and use a special output schema
				if (tupleCopier == null)
					tupleCopier = new TupleCopier(tuple.getSchema(), getOutputSchema(), false);
				
				// One output tuple is reused across calls and cleared before each copy, so no
				// field from the previous tuple carries into this one.
				if (outputTuple == null)
					outputTuple = getOutputSchema().createTuple();
				else
					outputTuple.clear();				
				
				tupleCopier.copyTuple(tuple, outputTuple);
								
				outputTuple.setField(getReaderSocketIdentifierFieldName(), socketIdentifierLookup);
				
				if (running)
					readerAdapter.sendDataOutput(outputTuple);
			}
		} catch (Exception e) {
			// Failures are logged and not rethrown, so they never propagate to the caller.
			getReaderAdapter().getLogger().error(String.format("Error outputing tuple for connection %s", socketIdentifierLookup), e);
		}
	}
	
	public void startListener(int port, int backload) {							
		
		// A second START restarts: stopListener first closes every client connection, the selector
		// and the old listener.
		if (serverListener != null) {
			getLogger().warn(String.format("Server is already running on port %s and will be shutdown to restart", port));			
			stopListener();
		}
		serverListener = new ServerListener(this, port, backload);
		serverListenerThread = new Thread(serverListener, "Server Listener");
		// Errors escaping the listener thread are only logged here.
		serverListenerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				getLogger().error(String.format("Unhandled error in server listener"), e);				
			}
		});
		serverListenerThread.start();
		
	}
	
	private void stopListener() {
		// Connections close before the selector and listener stop. serverListener is then nulled
		// so a later startListener does not stop it again.
		shutdownClientConnections();
		stopClientSelector();
		if (serverListener != null)
			serverListener.stop();			
		serverListener = null;
	}
	
	private void stopClientSelector() {
		if (this.clientSelector != null)
			this.clientSelector.stop();
		this.clientSelector = null;
	}
	
	public void startClientSelector() {
		
		try {
			// One selector per handler; later calls do nothing until stopClientSelector nulls the
			// field.
			if (clientSelector == null) {
				clientSelector = new ClientSelector(this);
				clientSelectorThread = new Thread(clientSelector, "Client Selector");
				clientSelectorThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread t, Throwable e) {
						getLogger().error(String.format("Unhandled error in client selector"), e);						
					}
				});
				clientSelectorThread.start();
			}
		} catch (IOException e) {
			String msg = String.format("Failed to start the client selector");
			// A null object field marks a failure not tied to a particular connection.
			writeStatusMessage(STATUS_TYPE_CONNECTION_INFO, STATUS_ACTION_FAILED, null, msg);
			getLogger().error(msg, e);
		}
	}
	
	private void shutdownClientConnections() {
		
		synchronized (socketChannels) {
			// Entries are removed through the iterator while the map lock is held, and each
			// connector is shut down before its ClientHandler closes.
			Iterator<Map.Entry<String,  ClientHandler>> iter = socketChannels.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String,  ClientHandler> entry = iter.next();
				if (entry.getValue().clientConnecter != null)
					entry.getValue().clientConnecter.shutdown();
				entry.getValue().close(null);
				iter.remove();
			}		
			
			socketChannels.clear();
		}
	}
	
	public void startClient(final String host, final int port, final String socketIdentifier) {
		
		// Establish the client connection					
		String key = socketIdentifierLookup(host, port, socketIdentifier);
		// A second CONNECT for the same host, port and identifier is rejected with a Failed
		// status, and no thread is started.
		if (socketChannels.containsKey(key)) {
			String msg = String.format("A connection is already connected with the current host, port, and socket identifier %s", key);
			writeStatusMessage(STATUS_TYPE_CONNECTION_INFO, STATUS_ACTION_FAILED, key, msg);
			getLogger().info(msg);						
			return;
		}
		
		// The selector is started before the connector thread.
		startClientSelector();				

		// Each connection attempt runs on its own thread named after the key, so this call returns
		// without waiting for the connection.
		Thread connectThread = new Thread(new ClientConnecter(this, host, port, socketIdentifier), String.format("Client Connector %s", key));
		connectThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				getLogger().error(String.format("Unhandled error in client %s connection thread", key), e);
			}		
		});							
		connectThread.start();
		
	}
	
	public void closeClientConnection(String host, int port, String socketIdentifier) {

		// Client-mode key: host "h", port 80 and identifier "" give "h:80".
		String key = socketIdentifierLookup(host, port, socketIdentifier);
		if (!socketChannels.containsKey(key)) {
			String msg = String.format("Host and port not found for shutdown: %s", key);
			writeStatusMessage(STATUS_TYPE_CONNECTION_INFO, STATUS_ACTION_FAILED, null, msg);
			getLogger().info(msg);
			return;
		}

		// Any connector still attached is shut down before the handler closes and the entry is
		// dropped.
		if (socketChannels.get(key).clientConnecter != null)
			socketChannels.get(key).clientConnecter.shutdown();
		socketChannels.get(key).close(null);
		socketChannels.remove(key);
	}
	
	public void closeClientConnection(String socketIdentifier) {

		// Used by server-mode DISCONNECT, where the given identifier is itself the map key.
		if (!socketChannels.containsKey(socketIdentifier)) {
			String msg = String.format("Host and port not found for shutdown: %s", socketIdentifier);
			writeStatusMessage(STATUS_TYPE_CONNECTION_INFO, STATUS_ACTION_FAILED, null, msg);
			getLogger().info(msg);
			return;
		}

		if (socketChannels.get(socketIdentifier).clientConnecter != null)
			socketChannels.get(socketIdentifier).clientConnecter.shutdown();
		socketChannels.get(socketIdentifier).close(null);
		socketChannels.remove(socketIdentifier);
	}	
	
	public void shutdown() {
	
		// A stopped handler is no link target for adapters started later.
		managerObjects.remove(this);
		// Removal from managerObjects happens before this check, so a second shutdown still
		// deregisters the handler but skips the stop work.
		if (!running)
			return;
		try {
			// Cleared first so sendDataOutput stops emitting while the listener and connections
			// are torn down.
			running = false;
			stopListener();
			try {
				// Waits at most one second per thread; an interrupt is logged and the wait
				// abandoned.
				if (serverListenerThread != null) serverListenerThread.join(1000);
				if (clientSelectorThread != null) clientSelectorThread.join(1000);
			} catch (InterruptedException e) {
				getLogger().error(String.format("Failed to shutdown the client selector or server listener properly."));
			}
		} catch (Exception e) {
			getLogger().error(String.format("Failed to shutdown the socket handler properly."), e);
		}
	}
	
	public String socketIdentifierLookup(String host, int port, String socketIdentifier) {
		return host + ":" + port + (socketIdentifier.length() > 0 ? ":" + socketIdentifier : "");
	}		
	
	public void processTuple(Tuple tuple) throws StreamBaseException {
        // Targeted sending needs both a configured identifier field and that field in the tuple's
        // schema; otherwise the tuple goes to every connection.
        if (getWriterSocketIdentifierFieldName().length() > 0 && tuple.getSchema().hasField(getWriterSocketIdentifierFieldName())) {
        	String socketIdentifier = "";
        	boolean outgoingSocketFound = false;
        	if (tuple.getField(getWriterSocketIdentifierFieldName()) != null) {
	        	//tuple has the socket identifier so just send to that one client
	        	socketIdentifier = tuple.getString(getWriterSocketIdentifierFieldName());
	            
	            if (socketChannels.containsKey(socketIdentifier)) {
	            	// The identifier field is stripped so the connection receives only the payload
	            	// fields.
	            	Tuple sendTuple = AdapterUtil.removeFields(tuple, new String[]{getWriterSocketIdentifierFieldName()});
	    			socketChannels.get(socketIdentifier).write(sendTuple);
	            	outgoingSocketFound = true;
					if (getWriterAdapter().getLogger().isDebugEnabled())
						getWriterAdapter().getLogger().debug(String.format("Sending tuple [%s] to socket identifier [%s]", tuple.toString(), socketIdentifier));
	            }
        	}
        	
        	// A null identifier value leaves socketIdentifier empty, so such a tuple is not
        	// broadcast but dropped with this warning, as is one whose key matches no connection.
        	if (!outgoingSocketFound && getWriterAdapter().getLogger().isWarnEnabled())
				getWriterAdapter().getLogger().warn(String.format("The outgoing socket for socket identifier [%s] could not be found while trying to write tuple: %s", socketIdentifier, tuple.toString()));	            
                	
        } else {
			if (getWriterAdapter().getLogger().isDebugEnabled())
				getWriterAdapter().getLogger().debug(String.format("Sending tuple [%s] to all connections", tuple.toString()));
			
			// The lock is held for the whole broadcast, so connections cannot be added or removed
			// during the loop.
			synchronized (socketChannels) {				
		        for (final Map.Entry<String, ClientHandler> entry : socketChannels.entrySet()) {
					entry.getValue().write(tuple);
		        }
			}
        }
	}
	
	public void processControlPortTuple(Tuple tuple, String defaultHost, int defaultPort) throws StreamBaseException {

		// A missing or empty Command is logged and ignored; commands are upper-cased, so "start"
		// works like "START".
		if (tuple.getField("Command") == null || Util.isEmpty(tuple.getString("Command"))) {
			getLogger().warn(String.format("The command field must have a value, valid values are: %s and %s", (isServerMode() ? "START" : "CONNECT"), (isServerMode() ? "STOP" : "DISCONNECT")));
			return;
		}
		
		String cmd = tuple.getString("Command").toUpperCase();
		// Port falls back to defaultPort when absent or not positive: Port null gives defaultPort,
		// Port -5 gives defaultPort, Port 8080 gives 8080.
		int port = (tuple.getField("Port") == null ? defaultPort : (tuple.getInt("Port") <= 0 ? defaultPort : tuple.getInt("Port")));		
		
		// Every command but STOP needs a positive port. With defaultPort 0 and no Port field,
		// START returns here while STOP goes on.
		if (!cmd.equals("STOP") && port <= 0) {
			getLogger().warn(String.format("The command %s must include a port value greater than 0", cmd));
			return;
		}
		
		
		if (isServerMode()) {
			if (cmd.equals("START")) {								
				startListener(port, getConnectionBacklog());
			} else if (cmd.equals("STOP")) {				
				stopListener();
			} else if (cmd.equals("DISCONNECT")) {
				
				// Server-side DISCONNECT needs a SocketIdentifier, which is used directly as the
				// map key.
				String socketIdentifier = (tuple.getSchema().hasField("SocketIdentifier") && tuple.getField("SocketIdentifier") != null ? tuple.getString("SocketIdentifier") : "");
				if (Util.isEmpty(socketIdentifier)) {
					getLogger().warn(String.format("The command %s must include a %s value", cmd, "SocketIdentifier"));
					return;
				}
				closeClientConnection(socketIdentifier);
				
			} else {
				getLogger().warn(String.format("Invalid command on control input port: %s, valid commands for server mode are %s and %s", cmd, "START", "STOP"));
			}
		} else {
			
			// Host falls back to defaultHost when absent or empty, and a command with neither is
			// refused.
			String host = (tuple.getField("Host") != null && !Util.isEmpty(tuple.getString("Host")) ? tuple.getString("Host") : defaultHost);			
			if (Util.isEmpty(host)) {
				getLogger().warn(String.format("The command %s must include a host value", cmd));
				return;
			}
			
			String socketIdentifier = (tuple.getSchema().hasField("SocketIdentifier") && tuple.getField("SocketIdentifier") != null ? tuple.getString("SocketIdentifier") : "");
			
			if (cmd.equals("CONNECT")) {
				startClient(host, port, socketIdentifier);
				
			} else if (cmd.equals("DISCONNECT")) {
				closeClientConnection(host, port, socketIdentifier);
			} else if (cmd.equals("STOP")) {
				// Client-mode STOP closes every connection but leaves the selector thread running.
				shutdownClientConnections();
			} else {
				getLogger().warn(String.format("Invalid command on control input port: %s, valid commands for client mode are %s and %s", cmd, "CONNECT", "DISCONNECT"));
			}
			
		}
	}
	
	
	// static methods to handle global collection for search

	public static final List<SocketHandler> managerObjects = new ArrayList<SocketHandler>();
	/**
	 * Holds handlers for writer adapters whose named reader adapter has not registered yet, while
	 * managerObjects holds handlers in use. The TreeMap orders and finds its keys by their natural
	 * ordering.
	 */
	public static final Map<ISocketWriterHandler, SocketHandler> adaptersInLimbo = new TreeMap<ISocketWriterHandler, SocketHandler>();

	/**
	 * Returns the handler an adapter should use and registers it, so the other side of a shared
	 * connection can find it.
	 */
	public static SocketHandler get(ISocketHandler adapter) throws StreamBaseException {
    
		SocketHandler socketHandler = null;
    
		// A reader adapter takes over a handler that a matching writer left in limbo, or else
		// starts a new one. Either way the handler becomes managed.
		if (adapter instanceof com.melnodor.sb.adapter.bidirectionalsocket.common.ISocketReaderHandler) {
    	
			Map.Entry<ISocketWriterHandler, SocketHandler> entry = matchAgainstLimboList((ISocketReaderHandler)adapter);
			if (entry != null) {
				//Move from limbo to the managed
				socketHandler = entry.getValue();
				// Taken out of limbo so no second reader can claim the same handler.
				adaptersInLimbo.remove(entry.getKey());
			} else {
				socketHandler = new SocketHandler();
			}
    	
			socketHandler.setAdapter(adapter);
			socketHandler.setReaderAdapter((com.melnodor.sb.adapter.bidirectionalsocket.common.ISocketReaderHandler) adapter);
			    	
			managerObjects.add(socketHandler);
    	       	
		} else if (!Util.isEmpty(((com.melnodor.sb.adapter.bidirectionalsocket.common.ISocketWriterHandler)adapter).getSharedConnectionsAdapter() )) {

			// A writer naming a shared reader joins that reader's managed handler, or parks a new
			// handler in limbo until the reader registers. The adapter field is not set on this
			// path.
			SocketHandler handler = matchAgainstSharedObjectList(adapter);
			if (handler != null) {
				//Match wth an existing one
				socketHandler = handler;
			} else {
				//Put on limbo         
				socketHandler = new SocketHandler();
				adaptersInLimbo.put(((com.melnodor.sb.adapter.bidirectionalsocket.common.ISocketWriterHandler)adapter), socketHandler);
			}
    	
			socketHandler.setWriterAdapter(((com.melnodor.sb.adapter.bidirectionalsocket.common.ISocketWriterHandler)adapter));    	  	
		} else {
			// A writer with no shared reader gets its own handler and serves as its adapter.
			socketHandler = new SocketHandler();
			socketHandler.setWriterAdapter(((com.melnodor.sb.adapter.bidirectionalsocket.common.ISocketWriterHandler)adapter));
			socketHandler.setAdapter(adapter);

			managerObjects.add(socketHandler);
		}
    
		return socketHandler;

	}

	/**
	 * Function will check within the current limbo for possible adapter
	 * 
	 * @param out the requesting adapter
	 * @return matching adapter from limbo
	 * @throws StreamBaseException 
	 */
	private static Map.Entry<ISocketWriterHandler, SocketHandler> matchAgainstLimboList(ISocketReaderHandler out) throws StreamBaseException {

		// Collects cross-module candidates; a same-module candidate is returned at once.
		List<Map.Entry<ISocketWriterHandler, SocketHandler>> possibleMatches = new ArrayList<Map.Entry<ISocketWriterHandler, SocketHandler>>(); 
    
		for (Map.Entry<ISocketWriterHandler, SocketHandler> entry : adaptersInLimbo.entrySet()) {
			ISocketWriterHandler in = entry.getKey();    	
    	
			// A candidate must be in the same container and must name this reader as its
			// shared-connections adapter.
			if (in.getContainerName().compareTo(out.getContainerName()) != 0) {
				//not within the same container no match
				continue;
			}
    	
			String sTargetInputAdapter = in.getSharedConnectionsAdapter(); //we have already checked to ensure that we are calling this
			// function only when the string is not zero. 
			if (sTargetInputAdapter.compareTo(out.getAdapterName()) != 0) {			
				continue;        
			}   
    	
			// Only the text before the last '.' is compared; for "a.b.c" that is "a.b".
			String inModuleName = in.getFullyQualifiedName().substring(0, in.getFullyQualifiedName().lastIndexOf('.'));
			// Only the text before the last '.' is kept, so both names need a '.': otherwise
			// lastIndexOf returns -1 and substring(0, -1) throws.
			String outModuleName = out.getFullyQualifiedName().substring(0, out.getFullyQualifiedName().lastIndexOf('.'));
    	
			if (inModuleName.compareTo(outModuleName) == 0) {
				//we have both in the same module
				return entry; //Return the first one
			}    	

			possibleMatches.add(entry);
		}
    
		// Exactly one cross-module candidate is accepted. Two or more cannot be told apart and
		// raise an error listing their names. None gives null.
		if (possibleMatches.size() == 1) {
			return possibleMatches.get(0);
		} else if (possibleMatches.size() > 1) { // If there is more than one object that wants to match
			StringBuilder sMsg = new StringBuilder();
			sMsg.append(String.format("More than one Output adapters wants to link with an Input adapter named '%s', and no uniques matches can be found to satisfy all of them. Those Output adapters are:", out.getAdapterName()));
			for (Map.Entry<ISocketWriterHandler, SocketHandler> entry : possibleMatches) {
				sMsg.append("\n  - "+ entry.getKey().getFullyQualifiedName());
			}    	
			throw new StreamBaseException (sMsg.toString());    	
		}
		return null;
	}

	/**
	 * Will check within the current java object spaces.
	 * 
	 * @param in adapter that we are trying to match
	 * 
	 * @throws StreamBaseException
	 * 
	 * Condition context: If no adapters were found returns null
	 * 					  If a single adapter was found and there is a matching input adapter return that one
	 * 					  If a single adapter was found and there is a not matching input adapter throw exception
	 * 					  If multiple adapters were found return an exception
	 */
	private static SocketHandler matchAgainstSharedObjectList(ISocketHandler in) throws StreamBaseException {
    
		List<SocketHandler> possibleMatches = new ArrayList<SocketHandler>();
    
		// Scans managed handlers for the reader that this writer names.
		for (SocketHandler obj : managerObjects) {        

			ISocketHandler owner = obj.getAdapter();
			// Each managed handler must have its owner set; one without is an error.
			if (owner == null) throw new StreamBaseException ("Found a shared object without an owner!");
        
			// Handlers whose owner is an OutputAdapter are skipped.
			if (owner instanceof OutputAdapter) {        	
				continue;
			}

			if (in.getContainerName().compareTo(owner.getContainerName()) != 0) {
				//not within the same container no match
				continue;
			}
        
			// A handler that already has a writer is passed over, so this scan links at most one
			// writer to each reader.
			String sTargetInputAdapter = ((ISocketWriterHandler)in).getSharedConnectionsAdapter(); //we have already checked to ensure that we are calling this
			// function only when the string is not zero. 
			if (sTargetInputAdapter.compareTo(owner.getAdapterName()) != 0 ||
				obj.getWriterAdapter() != null) {

				//not the same input adapter name
				// or already has something
				continue;        
			}
       
			//potential match    
			//remove all "box" names to see if we are within the same module    	    	
			String inModuleName = in.getFullyQualifiedName().substring(0, in.getFullyQualifiedName().lastIndexOf('.'));
			String outModuleName = owner.getFullyQualifiedName().substring(0, owner.getFullyQualifiedName().lastIndexOf('.'));    	

			if (inModuleName.compareTo(outModuleName) == 0) {
				//we have both in the same module
				return obj; //Return the first one
			}

			possibleMatches.add(obj);
		}
		// A single cross-module candidate is returned only if it has no reader adapter; one with a
		// reader raises an error naming both adapters. Two or more candidates raise an error
		// listing them.
		if (possibleMatches.size() == 1) {
			SocketHandler obj = possibleMatches.get(0);
			if (obj.getReaderAdapter() != null)
				throw new StreamBaseException(String.format("Output adapter %s attempted to link with Input adapter %s, but that Input adapter is in a different module.", in.getFullyQualifiedName(), obj.getReaderAdapter().getFullyQualifiedName()));
			return possibleMatches.get(0);
		} else if (possibleMatches.size() > 1) { // If there is more than one object that wants to match
			StringBuilder sMsg = new StringBuilder();
			sMsg.append(String.format("Output adapter %s wants to link with an Input adapter named '%s', but multiple Input adapters with that name were found. Those adapters are:", in.getFullyQualifiedName(), ((ISocketWriterHandler)in).getSharedConnectionsAdapter()));
			for (SocketHandler obj : possibleMatches) {
				if (obj.getWriterAdapter() != null) {
					sMsg.append("\n  - " + obj.getWriterAdapter().getFullyQualifiedName());
				} else if (obj.getReaderAdapter() != null) {
					sMsg.append("\n  - " + obj.getReaderAdapter().getFullyQualifiedName());
				}
			}    	
			throw new StreamBaseException (sMsg.toString());    	
		}
		return null;
	}	
	
}
