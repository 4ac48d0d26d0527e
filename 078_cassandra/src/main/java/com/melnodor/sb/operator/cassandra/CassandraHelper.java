/*
 * Base helper that owns one operator's link to a Cassandra cluster through a ClusterMgr shared by
 * the whole runtime. init finds or creates that manager and registers the helper under its cluster
 * id. connect starts one background thread that keeps asking the manager to start the cluster
 * until it succeeds or connecting is stopped. The manager's onConnect and onDisconnect callbacks
 * fill or clear the cached cluster and session and send status tuples. disconnect and shutdown
 * stop the retry loop, wait for the thread and close the cluster for this owner.
 */
package com.melnodor.sb.operator.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.melnodor.org.apache.commons.lang3.exception.ExceptionUtils;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;

import org.slf4j.Logger;

public abstract class CassandraHelper implements ICassandraHelper, IConnectionEvent {

	@Override
	public void onConnect() {
		try {
			// Both the cluster and the session are fetched again from the manager by cluster id.
			// They are not taken from the connect thread.
			cluster = mgr.getCluster( owner.getClusterID() );
			// Get the session here so we can cache any metadata that might
			// exist even before the adapter enters the RUNNING state
			session = mgr.getSession( owner.getClusterID() );
			cacheFields();
			// Send a connected message
			owner.sendStatus( "Connected", owner.getClusterID() );
		} catch ( StreamBaseException e ) {
			// A failed lookup or cacheFields call is reported as a status tuple instead of being
			// thrown.
			owner.sendStatus( "Error", "Could not initialize after connection to cluster", e.getLocalizedMessage() );
		}
	}

	@Override
	public void onDisconnect() {
		cluster = null;
		session = null;
		// The cached handles are cleared first, so that code running later sees no live session.
		owner.sendStatus( "Disonnected", owner.getClusterID() );		
	}


	protected Cluster cluster = null;
	protected Session session = null;
	protected static final String SHARED_OBJECT_KEY = "Cassandra Cluster Manager";
	protected ClusterMgr mgr;
	protected Logger logger;
	protected CassandraBase owner;

	/**
	 * These flags are volatile because the connection thread reads them while operator threads
	 * write them.
	 */
	protected volatile boolean shuttingDown = false;
	protected volatile boolean shouldConnect = true;

	protected Thread connectionThread = null;

	@Override
	public void init( CassandraBase owner ) throws StreamBaseException {
		this.owner = owner;
		logger = owner.logger;

		Operator.SharedObjectManager som = owner.getRuntimeEnvironment().getSharedObjectManager();
		// One ClusterMgr per runtime is shared by all operators under this key. The first helper
		// to run init creates it with its owner's configuration and log level.
		mgr = (ClusterMgr)som.getSharedObject( SHARED_OBJECT_KEY );
		if( mgr == null ) {
			mgr = new ClusterMgr( owner.configMgr, owner.getLogLevel());

			som.registerSharedObject( SHARED_OBJECT_KEY, mgr );
		}
		// Registration by cluster id is what lets the manager call onConnect and onDisconnect on
		// this helper.
		mgr.registerHelper( owner.getClusterID(), this );
	}

	@Override
	public void connect() throws StreamBaseException {
		// Is the cluster already connected?
		if( cluster != null ) return;

		// Only one connection thread exists at a time, and the flag is reset to true so that a
		// connect after a disconnect can retry again.
		if( connectionThread == null ) {
			shouldConnect = true;
			connectionThread = new Thread( "Connection thread for " + owner.getDisplayName()) {

				@Override
				public void run () {
					while( shouldConnect()) {
						try {
							cluster = mgr.startCluster( owner.getClusterID());
							if( cluster != null ) break;
						} catch( Throwable e ) {
							owner.sendStatus( "Error", ExceptionUtils.getRootCauseMessage( e ));
							// An interrupt during the wait ends the retry loop. The wait length
							// comes from the owner's reconnect interval.
							try{ Thread.sleep( owner.getReconnectInterval()); } catch( Exception thrEx ) { break; }
						}
					}	 
					if( !shouldConnect()) return;
				}};
			connectionThread.start();
		}
	}

	@Override
	public void disconnect() throws StreamBaseException {
		// The flag is cleared before the join so that the retry loop exits at its next check.
		shouldConnect = false;
		if( connectionThread != null ) {
			// Waits at most 5000 ms. If the thread is still alive after that, the reference is
			// kept, and a later connect will not start a new thread.
			try{ connectionThread.join( 5000 ); connectionThread = null; } catch( InterruptedException e ){}
		}
		if( mgr != null ) mgr.close( owner.getClusterID(), owner );
		cluster = null;
	}

	@Override
	public String getState() throws StreamBaseException {
		// Reports "Disconnected" when init has not yet obtained a manager.
		if( mgr == null ) return "Disconnected";
		return mgr.isConnected( owner.getClusterID()) ? "Connected" : "Disconnected";
	}

	@Override
	public void processTuple( int inputPort, Tuple tuple )
			throws StreamBaseException {
	}

	@Override
	public void resume() {
	}

	@Override
	public void suspend() {
	}

	@Override
	public void shutdown() {
		// This is set before disconnect, so shouldConnect returns false even if connect is called
		// again.
		shuttingDown = true;
		try {
			disconnect();
		} catch( Throwable e ) {}
	}

	@Override
	public void postShutdown() {
	}

	// Default implementation returns with no error
	protected void cacheFields() throws StreamBaseException { }

	@Override
	public boolean isShuttingDown() {
		return shuttingDown;
	}

	protected boolean shouldConnect() {
		return shouldConnect && !isShuttingDown();
	}
}
