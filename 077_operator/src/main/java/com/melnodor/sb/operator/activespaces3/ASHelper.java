package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.tibco.datagrid.Connection;
import com.tibco.datagrid.Session;
import com.tibco.datagrid.Table;

import org.slf4j.Logger;

/**
 * This class is the superclass for the helper classes, which perform the real work for an operator.
 */
public abstract class ASHelper implements IASHelper, IASConnectionListener {
	/**
	 * The datagrid connection
	 */
	protected Connection conn = null;
	/**
	 * The datagrid session
	 */
	protected Session session = null;
	/**
	 * The datagrid table
	 */
	protected Table table = null;
	/**
	 * The ASMgr shared object registry key
	 */
	protected static final String SHARED_OBJECT_KEY = "ActiveSpaces DataGrid Manager";
	/**
	 * A reference to the ASMgr singleton
	 */
	protected ASMgr mgr;
	/** a reference to owner's logger */
	protected Logger logger;

	protected ASBase owner;
	/** Whether we are shutting down */
	protected volatile boolean shuttingDown = false;

	/** Whether we are supposed to try to be connected */
	protected volatile boolean shouldConnect = true;
	/** The thread which attempts to reestablish the connection, if any */
	protected Thread connectionThread = null;
	/** The Input Schema */
	protected Schema inputSch;
	protected Schema.Field passthrough = null;

	/**
	 * Initializes the Helper, primarily obtaining a reference to the singleton ASMgr
	 * Derived classes should cache any metadata from the input and/or output schemas (if needed) in this method
	 */
	@Override
	public void init(ASBase owner) throws StreamBaseException {
		this.owner = owner;
		logger = owner.logger;
		// All operators share one ASMgr under SHARED_OBJECT_KEY. The first helper to init creates
		// it with its owner's config and log level, and later helpers reuse that instance.
		Operator.SharedObjectManager sharedObjectManager = owner.getRuntimeEnvironment().getSharedObjectManager();
		mgr = (ASMgr)sharedObjectManager.getSharedObject(SHARED_OBJECT_KEY);
		if (mgr == null) {
			mgr = new ASMgr(owner.configMgr, owner.getLogLevel());
			sharedObjectManager.registerSharedObject(SHARED_OBJECT_KEY, mgr);
		}		
		// Registering before any session starts lets startSession reach this helper through
		// onConnect.
		mgr.registerHelper(owner.getDatagridID(),this); 
		// The schema comes from the command port, which need not be port 0.
		inputSch = owner.getInputSchema(owner.getCommandPort());

		// Caches an input field named exactly "passthrough"; otherwise passthrough stays null.
		if (inputSch.hasField("passthrough")) {
			passthrough = inputSch.getField("passthrough");
		}
	}

	@Override
	public String getState() throws StreamBaseException {
		// Reflects the session set by onConnect and cleared by onDisconnect.
		return (session != null) ? "Connected" : "Disconnected";
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		
	}

	@Override
	public void connect() throws StreamBaseException {
		return;		
	}

	@Override
	public void disconnect() throws StreamBaseException {
		return;		
	}
	@Override
	public void resume() {
		return;		
	}

	@Override
	public void suspend() {
		return;		
	}

	@Override
	public void shutdown() {
		// Set before disconnect so shouldConnect() is already false while disconnecting. Errors
		// from disconnect are swallowed so shutdown always returns.
		shuttingDown = true;
		try {
			disconnect();
		} catch (Throwable ignore) {
		}
	}

	@Override
	public void postShutdown() {
		return;
	}

	@Override
	public boolean isShuttingDown() {
		return shuttingDown;
	}

	protected boolean shouldConnect() {
		return shouldConnect && !isShuttingDown();
	}

	protected void cacheFields() throws StreamBaseException {
		return;
	}

	/**
	 * Called by the shared singleton, a listener on the grid, to indicate connect event
	 */
	@Override
	public void onConnect(Session sess) {
		session = sess;		
	}

	/**
	 * Called by the shared singleton, a listener on the grid, to indicate disconnect event
	 */
	@Override
	public void onDisconnect() {
		// The table belongs to the dropped session and ASMgr closes it, so it is dropped too.
		table = null;
		session = null;
	}

}
