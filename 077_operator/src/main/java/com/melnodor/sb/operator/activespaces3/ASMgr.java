package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.operator.Operator;
import com.tibco.datagrid.Connection;
import com.tibco.datagrid.DataGrid;
import com.tibco.datagrid.DataGridException;
import com.tibco.datagrid.DataGridRuntimeException;
import com.tibco.datagrid.Session;
import com.tibco.datagrid.Table;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class represents the singleton used to manage ActiveSpaces DataGrid connections
 */
public class ASMgr implements Operator.SharedObject {

	/**
	 * A map of datagrid names to session properties
	 */
	private ConcurrentHashMap<String, Properties> properties =  new ConcurrentHashMap<String, Properties>();

	/**
	 * A map of datagrid names to datagrid connections
	 */
	private ConcurrentHashMap<String, Connection> connections =  new ConcurrentHashMap<String, Connection>();
	/**
	 * A map of datagrid names to datagrid sessions
	 */
	private ConcurrentHashMap<String, Session> sessions =  new ConcurrentHashMap<String, Session>();
	/**
	 * A map of datagrid session to table names to table instances
	 */
	private ConcurrentHashMap<Session, ConcurrentHashMap<String, Table>> tables =  new ConcurrentHashMap<Session, ConcurrentHashMap<String, Table>>();
	/**
	 * A map of datagrid names to connection state listeners
	 */
	private ConcurrentHashMap<String, HashSet<IASConnectionListener>> listeners =  new ConcurrentHashMap<String, HashSet<IASConnectionListener>>();
	/**
	 * A reference to the configuration manager
	 */
	private final ASConfigurationMgr config;
	/**
	 * A reference to the datagrid connection retries property name
	 */
	private final String as4_TIBDG_CONNECTION_PROPERTY_LONG_REALM_CONNECT_RETRIES = "com.tibco.tibdg.realmconnectretries";

	/**
	 * Constructor
	 * @param cfg a reference to the configuration manager
	 */
	public ASMgr(ASConfigurationMgr cfg, Operator.LogLevel logLevel) {
		config = cfg;
	}

	/**
	 * Registers a listener of the specified datagrid, ensuring it gets call backs of connection state changes
	 * @param dgName the name of the datagrid
	 * @param listener the listener to tap into connection state changes
	 */
	public synchronized void registerHelper(String dgName, IASConnectionListener listener) {
		// Creates the grid's listener set on first use. Because it is a set, registering the same
		// helper twice keeps a single entry.
		HashSet<IASConnectionListener> dgListeners = listeners.get(dgName);
		if (dgListeners == null) {
			dgListeners = new HashSet<IASConnectionListener>();
			listeners.put(dgName, dgListeners);
		}
		dgListeners.add(listener);
	}

	/**
	 * Unregisters a listener of the specified datagrid. No longer receiving call backs on connection state changes
	 * @param dgName the name of the datagrid
	 * @param listener the listener to stop receiving connection state changes
	 */
	public void unregisterHelper(String dgName, IASConnectionListener listener) {
		// For an unknown grid an empty set is created, so the remove does nothing.
		HashSet<IASConnectionListener> dgListeners = listeners.get(dgName);
		if (dgListeners == null) {
			dgListeners = new HashSet<IASConnectionListener>();
			listeners.put(dgName, dgListeners);
		}
		dgListeners.remove(listener);
	}

	/**
	 * Gets a reference to the specified datagrid session, if connected
	 * @param dgName the name of the datagrid
	 * @returns a a reference to the datagrid session, or null if not active
	 * @throws StreamBaseException if a problem occurred
	 */
	public Session getSession(String dgName) throws StreamBaseException {
		// Null until startSession stores a session, and null again after stopSession.
		return sessions.get(dgName);
	}
	
	public Table getTable(ASBase owner, String dgName, String tableName) throws StreamBaseException {

		// With no session, reports "Not connected" on the owner's status port and returns null
		// instead of throwing.
		Session session = sessions.get(dgName);
		if (session == null) {
			owner.statusPort.onStatus("Error", new String[] {"Message", "Could not open table " + tableName, "Reason", "Not connected" });
			return null;
		}
		// Tables are cached per session, so a new session opens its own tables instead of reusing
		// ones closed with the old session.
		ConcurrentHashMap<String, Table> tablesForSession = tables.get(session);
		if (tablesForSession == null) {
			tablesForSession = new ConcurrentHashMap<String, Table>();
			ConcurrentHashMap<String, Table> existingMap = tables.putIfAbsent(session, tablesForSession);
			if (existingMap != null) {
				tablesForSession = existingMap;
			}
		}
		Table table = tablesForSession.get(tableName);
		if (table == null) {
			try {
				// Opens the table with the properties the session was created with. On failure the
				// error goes to the status port, null is returned and nothing is cached, so the
				// next call tries again.
				table = session.openTable(tableName, properties.get(dgName));
				Table cached = tablesForSession.putIfAbsent(tableName, table);
				if (cached != null) {
					try {
						table.close();
					} catch (DataGridException | DataGridRuntimeException ignore) {
					}
					table = cached;
				}
			} catch (final DataGridException | DataGridRuntimeException e) {
				owner.statusPort.onStatus(Operator.LogLevel.ERROR, "Error", new String[] {"Message", "Could not open table " + tableName, "Reason", e.getLocalizedMessage() });
			}
		}
		return table;
	}

	/**
	 * Starts a session for the specified datagrid, buffering it for later retrieval
	 * @param dgName the name of the datagrid
	 * @return The session
	 * @throws StreamBaseException if a problem occurred
	 */
	public synchronized Session startSession(String dgName) throws StreamBaseException {
		// Looked up by grid name, ignoring case.
		final AdapterConfigurationMgr.Section sect = config.getDatagridDefinition(dgName);

		final String dgID = sect.getValAsString(ASConfigurationMgr.TAG_DGID);
		final String dgURL = sect.getValAsString(ASConfigurationMgr.TAG_DG_URL);
		final String dgURL2 = sect.getValAsString(ASConfigurationMgr.TAG_DG_URL2);
		final boolean transacted = sect.getValAsBool(ASConfigurationMgr.TAG_TRANSACTED);
		final boolean trustAll = sect.getValAsBool(ASConfigurationMgr.TAG_TRUSTALL);
		final String trustFile = sect.getValAsString(ASConfigurationMgr.TAG_TRUSTFILE);
		final String user = sect.getValAsString(ASConfigurationMgr.TAG_AUTH_USER);
		String pwd = sect.getValAsString(ASConfigurationMgr.TAG_AUTH_PWD);
		// These three settings are read under the datagrid property names, not the TAG_ constants.
		// Here and below, -1 means unset, and an unset setting is left out of props.
		int bindStrat = sect.getValAsInt("com.tibco.tibdg.connectbindstrategy",-1);
		int numResponses = sect.getValAsInt("com.tibco.tibdg.connectnumresponses",-1);
		String proxyNames = sect.getValAsString("com.tibco.tibdg.connectproxynames");
		final int waittime = sect.getValAsInt(ASConfigurationMgr.TAG_CONNECT_INITTIMEOUT,-1);
		final int retries = sect.getValAsInt(ASConfigurationMgr.TAG_CONNECT_RETRIES,-1);
		final int timeout = sect.getValAsInt(ASConfigurationMgr.TAG_CONNECTION_TIMEOUT,-1);
		
		// A null or blank password becomes null.
		pwd = decipherPwd(pwd);

		Connection conn = null;
		Session session = null;

		Properties props = new Properties();
		// Stored under the grid name so getTable opens tables with these same properties.
		properties.put(dgName, props);
		
		props.setProperty("com.tibco.tibdg.realmurl",dgURL);		
		if (dgURL2 != null) {
			props.setProperty("com.tibco.tibdg.connection.secondaryrealm", dgURL2);
		}
		if (waittime != -1)
			props.setProperty("com.tibco.tibdg.connectwaittime", String.valueOf(waittime));
		if (retries != -1)
			props.setProperty(as4_TIBDG_CONNECTION_PROPERTY_LONG_REALM_CONNECT_RETRIES, String.valueOf(retries));
		if (timeout != -1)
			props.setProperty("com.tibco.tibdg.timeout", String.valueOf(timeout));			
		
		// The grid name is appended with no separator: grid "g1" gives
		// "TIBCO.StreamBase.ASAdapterg1".
		props.setProperty("com.tibco.tibdg.clientlabel", "TIBCO.StreamBase.ASAdapter" + dgName);
		
		try {
			// Strategy 0 adds numresponses and 1 adds proxy names, each only with its own
			// strategy. Any other value except unset -1 is rejected.
			if (bindStrat != -1) {
				if (bindStrat == 0) {
					props.setProperty("com.tibco.tibdg.connectbindstrategy", String.valueOf(bindStrat));
					if (numResponses != -1) {
						props.setProperty("com.tibco.tibdg.connectnumresponses", String.valueOf(numResponses));
					}				
				} else if (bindStrat == 1) {
					props.setProperty("com.tibco.tibdg.connectbindstrategy", String.valueOf(bindStrat));
					if (proxyNames != null) {
						props.setProperty("com.tibco.tibdg.connectproxynames", proxyNames);
					}			
				} else {
					throw new StreamBaseException(String.format("Unrecognized bind strategy '%d'",bindStrat));
				}
			}
			
			// Setting both trust-all and trust-filename is a configuration error.
			if (trustAll && trustFile != null) {
				throw new StreamBaseException(String.format("%s and %s are mutually exclusive options",ASConfigurationMgr.TAG_TRUSTALL,ASConfigurationMgr.TAG_TRUSTFILE));
			}

			if (trustAll) {
				props.setProperty("com.tibco.tibdg.trust.type",
						"trust_everyone");	
			} else if (trustFile != null) {
				props.setProperty("com.tibco.tibdg.trust.type",
						"trust_file");
				props.setProperty("com.tibco.tibdg.trust.file",
						trustFile);
			}
			if (user != null) {
				props.setProperty("com.tibco.tibdg.username", user);
				props.setProperty("com.tibco.tibdg.userpassword", pwd);
			}
			if (transacted) {
				props.setProperty("com.tibco.tibdg.transacted", String.valueOf(transacted));
			}
			
			// One connection per grid is reused by later calls; only the session is created anew.
			conn = connections.get(dgName);
			if (conn == null) {
				conn = DataGrid.connect(dgURL, dgID, props);			
				connections.put(dgName, conn);
			}
	
			// Each call creates a new session, replaces the stored one and passes it to every
			// registered listener.
			session = conn.createSession(props);			
			if (session != null) {
				sessions.put(dgName, session);
				for (IASConnectionListener listener : listeners.get(dgName)) {
					listener.onConnect(session);
				}
			}
			return session;						
		} catch (final Throwable t) {
			// Every failure, including the configuration errors above, is wrapped with the grid
			// name.
			throw new StreamBaseException("Could not connect to datagrid " + dgName, t);
		}
	}

	/**
	 * Stops the session for specified datagrid.
	 * All listeners are notified of the disconnect event.
	 * All table objects related to this session are closed.
	 * @param dgName the name of the datagrid
	 */
	public void stopSession(String dgName) {
		Session sess = sessions.get(dgName);
		if (sess == null) {
			return;
		}
		// closeSession closes the tables and notifies listeners before the session itself is
		// closed.
		closeSession(dgName, sess);
		tables.remove(sess);
		sessions.remove(dgName);
	}

	private void closeSession(String dgName, Session session) {
		ConcurrentHashMap<String, Table> tableMap = tables.get(session);
		if (tableMap != null) {
			// Close errors are ignored so the remaining tables still close.
			for (Table tbl : tableMap.values()) {
				try {
					tbl.close();
				} catch (DataGridException | DataGridRuntimeException ignore) {
				}
			}
			tableMap.clear();
		}
		// Listeners drop their session and table references before the session is closed.
		for (IASConnectionListener listener : listeners.get(dgName)) {
			listener.onDisconnect();
		}
		try {
			session.close();
		} catch (DataGridException | DataGridRuntimeException ignore) {
		}
	}

	/**
	 * This gets the decrypted password, if needed.
	 */
	private final String decipherPwd(String val) throws StreamBaseException {
		String pwd = null;

		if (val == null || val.trim().isEmpty())
			return null;

		try {
			pwd = MasterSecretManager.getInstance().decryptIfNeeded(val);
		} catch (SecurityRuntimeException e) {
			throw new StreamBaseException(e.getMessage(), e);
		}
		return pwd;
	}


	/**
	 * Does nothing; sessions start only when startSession is called.
	 */
	public void startObject() throws StreamBaseException {
	}

	public void resumeObject() throws StreamBaseException {
	}

	public void suspendObject() throws StreamBaseException {
	}

	public void shutdownObject() throws StreamBaseException {
		// Sessions, with their tables and listener notices, close before the connections they came
		// from.
		for (Map.Entry<String, Session> entry : sessions.entrySet()) {
			closeSession(entry.getKey(),entry.getValue());
		}
		sessions.clear();
		for (Connection c : connections.values()) {
			try {
				c.close();
			} catch (DataGridException | DataGridRuntimeException ignore) {
			}
		}
		connections.clear();
	}
	
}
