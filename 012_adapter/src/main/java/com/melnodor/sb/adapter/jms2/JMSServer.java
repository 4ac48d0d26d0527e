package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.StreamBaseException;

import java.lang.reflect.Constructor;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates the functionality to make a connection to a single
 * JMS server.
 */
public class JMSServer implements ExceptionListener  {
	
	
	//
	// Connection listener interface and registration mechanism
	//
	public interface IConnectionListener {
		
		public void onConnected(JMSServer _server);
		public void onConnectionClosed(JMSServer _server);
		public void onConnectionLost(JMSServer _server);
		public void onException(JMSServer _server, JMSException e);
		public void onStatus(JMSServer _server, String _statusMsg);
		public void logError(JMSServer _server, String _errString, Throwable thr);
	}

	/**
	 * Iteration works on a snapshot, so listeners may register or unregister from inside a
	 * callback. Adding the same listener twice has no effect.
	 */
	private Set<IConnectionListener> connectionListeners = new CopyOnWriteArraySet<IConnectionListener>();
	public IConnectionListener registerConnectionListener(IConnectionListener lsnr) {

		// A listener added after the connection is up is told at once, because it missed the
		// onConnected broadcast.
		connectionListeners.add(lsnr);
		
		// if we're already connected, inform the listener
		if (isServerStarted()) {
			lsnr.onConnected(this);
		}
		
		return lsnr;
	}
	
	public IConnectionListener unregisterConnectionListener(
			IConnectionListener lsnr) {
		connectionListeners.remove(lsnr);

		return lsnr;
	}
	
	
	//
	// Server state 
	//
	private Connection jmsConnection;
	private final ConfigurationFileReader.ServerConfig config;
	private final JNDISettings jndi;
	private IConnectionBuilderInterface builder;
	private final String expectedJMSProvider;
	
	/**
	 * @param serverConfig - configuration object used to create this server
	 */
	public JMSServer(ConfigurationFileReader.ServerConfig serverConfig, String jmsProvider) 
	{
		config = serverConfig;
		expectedJMSProvider = jmsProvider;

		// only set jndi if the config instructs us to
		if( (config.isJNDI()) ) {
			// When JNDI is not configured, the builder receives a null jndi.
			jndi = new JNDISettings( config, logger );
		}
		else {
			jndi = null;
		}
	}
	
	private void initConnection() 
	throws StreamBaseException
	{
		try {
			@SuppressWarnings("unchecked")
			Class<IConnectionBuilderInterface> builderClass = (Class<IConnectionBuilderInterface>) Class.forName(config.connectionBuilder);
			Constructor<IConnectionBuilderInterface> ctor = builderClass.getConstructor();
			builder = ctor.newInstance();
			if (jmsConnection != null) {
				try {
					jmsConnection.close();
				} catch (JMSException closeException) {
					// Ignore errors closing the previous connection.
				}
			}
			jmsConnection = builder.createConnectionObject(config, jndi, logger);

		} catch (ClassNotFoundException cnfe) {
			String instantiationError = String.format("Could not find ConnectionBuilderInterface implementer class %s: %s",
									config.connectionBuilder,
									cnfe.getLocalizedMessage());
			throw new StreamBaseException(instantiationError, cnfe);
		} catch (StreamBaseException sbe) {
			String instantiationError = String.format("Could not create javax.jms.Connection object: %s",
					sbe.getLocalizedMessage());
			throw new StreamBaseException(instantiationError, sbe);
		} catch (Exception exception) {
			String instantiationError = String.format("Could not instantiate ConnectionBuilderInterface implementer class %s: %s",
							config.connectionBuilder,
							exception.getLocalizedMessage());
			throw new StreamBaseException(instantiationError, exception);
		}

		try {
			jmsConnection.setExceptionListener(this);
		} catch (JMSException jmsException) {
			String exceptionListenerErrorString = String.format("Failed to set exception listener for server %s: %s",
					config.name, jmsException.getLocalizedMessage());
			throw new StreamBaseException(exceptionListenerErrorString);
		}
	}

	/**
	 * Start the connection to this server.
	 * @param blockIfConnecting Should this method wait if there is a connection attempt in progress already?
	 * @return true if a connection attempt was made (or we were already connected), false if an attempt is already in progress and blockIfConnecting is false
	 */
	public boolean startConnection(boolean blockIfConnecting)
	throws StreamBaseException
	{
		// getAndSet lets exactly one caller see false and claim the attempt. Later callers see
		// true and either return false at once or, when blocking, wait on the synchronized
		// startConnectionSync.
		boolean connecting = currentlyConnecting.getAndSet(true);
		
		if (connecting && !blockIfConnecting) return false;
	
		startConnectionSync();
		return true;
	}
	
	private synchronized void startConnectionSync() {
		
		// A blocking caller that waited on the monitor while another thread connected returns here
		// without connecting a second time.
		if (isServerStarted) { 
			currentlyConnecting.set(false);
			return;  // We are connected, don't connect again.
		}
			
		shouldConnect = true;
		int nNumRetries = config.serverNumRetries;
		while (shouldConnect) {
			try {		
				
				// notify listeners that we are beginning the connection
				// process
				for (IConnectionListener lsnr : connectionListeners) {
					lsnr.onStatus(this, "Connecting");
				}
		
				initConnection();
			
				// if jmsProvider specified, ensure we're using the right one
				if (expectedJMSProvider != null
						&& !expectedJMSProvider.trim().isEmpty()
						&& !jmsConnection
								.getClass()
								.getName()
								.startsWith(expectedJMSProvider))
					throw new StreamBaseException("Wrong JMS provider");
				
				// start it
				jmsConnection.start();
				// This is set only after start() succeeds, so listeners and isServerStarted()
				// never report a connection that failed to start.
				isServerStarted = true;
				
				// just connected -- we are not connecting anymore.
				currentlyConnecting.set(false);
				
				// log a message
				if( logger.isInfoEnabled() ) {
					
					StringBuilder sbMsg = new StringBuilder();
					sbMsg.append( String.format("Connected to JMS server '%s'\n", config.name) );
					
					if( logger.isDebugEnabled() ) {
						sbMsg.append( String.format("\tuser-name: '%s'\n", config.userName) );
						
						if( config.isJNDI() ) {
							sbMsg.append( String.format("\tprovider-context-factory: '%s'\n", config.providerContextFactory) );
							sbMsg.append( String.format("\tprovider-url: '%s'\n", config.providerURL) );
							sbMsg.append( String.format("\tconnection-factory-name: '%s'\n", config.connectionFactoryName) );
						}
						else {
							sbMsg.append( String.format("\tconnection-factory-class: '%s'\n", config.connectionFactoryClass) );
							sbMsg.append( String.format("\tconnection-factory-url: '%s'\n", config.connectionFactoryURL) );
						}
						
						
					}
					
					logger.info( sbMsg.toString() );
				}

				// notify listeners that we successfully connected
				for (IConnectionListener lsnr : connectionListeners) {
					lsnr.onConnected(this);
				}

				
			} catch (Exception connectException) {			
				String errorString = String.format("Could not start connection for JMS server %s",
						config.name);
				logError(errorString, connectException);
				if (jmsConnection != null) {
					try {
						jmsConnection.close();
					} catch (JMSException ce) {
						// Ignore errors closing the failed connection.
					}
				}
				
				// notify listeners that the connection attempt failed
				for (IConnectionListener lsnr : connectionListeners) {
					lsnr.onStatus(this, "Connection Failed");
				}

				// A negative serverNumRetries is never decremented below, so it retries forever.
				// Zero gives up after the first failure. For example, 2 allows three attempts in
				// total.
				if (nNumRetries != 0) {
				   logError(String.format("Retrying connection in %d seconds...", config.serverReconnectInterval), null );
				   
				   try {
					   // The interval is configured in seconds, so 5 sleeps 5000 ms.
					   Thread.sleep(config.serverReconnectInterval * 1000); 
				   } catch (InterruptedException ie) {
					   errorString = "Reconnection attempt for JMS Server " + config.name
								+ " interrupted; giving up.";
					   logError(errorString, ie);
					   
						// notify listeners that we are giving up
						for (IConnectionListener lsnr : connectionListeners) {
							lsnr.onStatus(this, "Connection Retries Exceeded");
						}
						break;
				   }
				   if (nNumRetries > 0) nNumRetries--;
				   // The loop condition is checked again here, so a stopConnection during the
				   // sleep ends retrying before the next attempt.
				   continue;
				} else {
					// retries exceeded
					errorString = "Exceeded number of connection retries for JMS Server " + config.name + ". Giving up.";
					logError(errorString, null);
					
					// notify listeners that we are giving up
					for (IConnectionListener lsnr : connectionListeners) {
						lsnr.onStatus(this, "Connection Retries Exceeded");
					}

					// we have given up
					currentlyConnecting.set(false);
                    
					break;
				}
			}

			// successful connection: we are done
			break;
		}
		// A stop during the retries ends the attempt too.
		currentlyConnecting.set(false);
	}

	/**
	 * Stop the connection to this server.
	 * @param fireListeners False if we are not to notify our listeners
	 */
	public void stopConnection( boolean fireListeners )
	{
		try {
            // This is cleared before closing, so isServerStarted() reports false even if close()
            // throws.
            isServerStarted = false;
			// Clearing this makes a retry loop that is in progress stop at its next check.
			shouldConnect = false;
			if (jmsConnection != null) {
				jmsConnection.close();
			}
			
			if( logger.isInfoEnabled() ) {
				String sMsg = String.format("Disconnected from JMS server '%s'\n", config.name);
				logger.info( sMsg );
			}

		} catch (JMSException e) {
			// Ignore exceptions thrown when closing connection
		} finally {
			// Listeners are notified from finally, so they hear of the close even when close()
			// throws.
			if( fireListeners ) {
			    for (IConnectionListener lsnr : connectionListeners) {
			    	lsnr.onConnectionClosed(this);
			    }
			}
		}
	}
	
	public Connection getJMSConnection() {
		return jmsConnection;
	}
	
	public boolean isServerStarted() {
	   return isServerStarted;
	}
	
	public ConfigurationFileReader.ServerConfig getConfig() {
		return config;
	}
	
	private volatile boolean isServerStarted = false;
	private volatile boolean shouldConnect = false;
	/**
	 * If true, a connection attempt is already in progress (that has not yet succeeded or failed).
	 */
	private AtomicBoolean currentlyConnecting = new AtomicBoolean(false);

    /**
     * This is called on the provider's thread. A serverNumRetries of 0 disables automatic
     * reconnection.
     */
    public void onException(JMSException ex) {
    	isServerStarted = false;
	    logger.warn("Exception from server " + config.name + ": " + ex.toString());
	    
	    // notify listeners of the exception
	    for (IConnectionListener l : connectionListeners) {
	    	l.onException(this, ex);
	    }
	    // reconnect if not configured otherwise
	    if (config.serverNumRetries != 0) {
	    	// reconnect on a separate thread so the caller's thread is not blocked
	    	(new Thread("Reconnect thread for JMS server "+config.name){
	    		@Override
				public void run() {
	    			try {
						// This blocks until any attempt already in progress finishes, rather than
						// being skipped.
						startConnection(true);
					} catch (StreamBaseException e) {
						// Connection error notifications are sent elsewhere
					}
	    		}	    		
	    	}).start();
	    }
	}
    
	//
	// logging
	//
	private final Logger logger = LoggerFactory.getLogger( getClass() );

    /**
     * Notify connection listeners that an error has occurred
     */
    public void logError(String msg, Throwable thr) {
	// notify listeners of the error
	    for (IConnectionListener l : connectionListeners) {
		l.logError(this, msg, thr);
	    }

	}
}
