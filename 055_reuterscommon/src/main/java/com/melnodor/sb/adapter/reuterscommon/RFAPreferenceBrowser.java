package com.melnodor.sb.adapter.reuterscommon;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/** 
* Methods for accessing the effective RFA Prefences. In this class
* the variable <i>rfaprefs</i> is the Java Preferences object that points 
* to the root node /com/reuters/rfa. The "user" preferences supersede the 
* "system" preferences and methods in this class consider both sets.
*/
public class RFAPreferenceBrowser {
	/** Thrown by methods in RFAPreferenceBrowser */
	public static class RFAPreferenceBrowserException extends Exception {
		private static final long serialVersionUID = 1L;

		/** Constructor
	     * @param msg exception message
	     */
		public RFAPreferenceBrowserException(String msg) {
			super(msg);
		}
	}
	
	/** We don't want getSessions to return null if there are no session, 
	 * so we define this empty array of strings */
	private static final String[] NO_SESSIONS = new String[0];
	
	/** The name of the root RFA preferences node */
	private static final String RFAPreferences = "com/reuters/rfa";
	
	/** Relative name of the Sessions preference node */
	private static final String RFASessions = "Sessions";
	
	/** Attribute name (in a session Preference) set to the list 
	 * of connections within that section */
	private static final String RFAConnectionList = "connectionList";
	
	/** Attribute name (in a connection preference) set to the connection type */
	private static final String RFAConnectionType = "connectionType";
	
	/** Relative name of the connections preference */
	private static final String RFAConnections = "Connections";
	
	/** Name of the default namespace */
	private static final String RFADefaultNamespace = "_Default";
	
	/** Name of a link prefence that exists only if that node is linked to another one */
	private static final String RFALink = "_Link";
	
	/** Property/Attribute name (in a link preference) that indicates the path to the 
	 * linked (aliased) preference */
	private static final String RFALinkPath = "path";
	
	/** Logger for RFADataBrowser class */
	final static Logger _logger = Logger.getLogger("com.melnodor.sb.studio.reuters.rfa.RFADataBrowser");
	
	/** Determines the Versions that we support in this browser */
	public enum RFAVersion {
		
		/** RFA 6 Platform: All connection types will start with RSSL */
		RFA6 {
			@Override
			public String toString() {
				return "RFA 6";
			}
		},
		
		/** The RFA version of a session is undetermined - either because 
		 * the value of connectionType for one of its connections is not
		 * recognized or because different connections specify different
		 * versions */
		UNKNOWN;
	}
	
	/** Utility class to hold information related to Data Access Control Service.
	 */
	public static final class RFADACSInfo {
		/** A constant for empty DACS info */
		public static final RFADACSInfo NO_DACS = new RFADACSInfo("","","");
		private final String username;
		private final String applicationId;
		private final String position;
		/**
		 * Creates an RFADACSInfo object for the specified user info
		 * @param username Username valid for the applicationid specified
		 * @param applicationId Application id for which the username is valid
		 * @param position Position for application
		 */
		public RFADACSInfo(String username, String applicationId, String position) {
			this.username = username != null ? username : "";
			// Each field is kept only if the one before it is non-empty: a blank username clears
			// the application id, and a blank application id clears the position. For example ("",
			// "app", "pos") yields three empty strings.
			this.applicationId = applicationId == null ? "" : this.username.length() == 0 ? "" : applicationId;
			// The position depends on the already-normalized applicationId, so it is also empty
			// whenever the username is empty.
			this.position = position == null ? "" : this.applicationId.length() == 0 ? "" : position;
		}
		/** Returns the username value
		 * @return username */
		public final String getUsername() {
			return username;
		}
		/** Returns the application id value
		 * @return application id */
		public final String getApplicationId() {
			return applicationId;
		}
		/** Returns the position value
		 * @return position */
		public final String getPosition() {
			return position;
		}
	}
	
	/** Returns the connection types of all connections listed in the specified
	 * session. The method throws a RFAPreferenceBrowserException 
	 * if a) the session name does not include the namespace, b) the session
	 * has no connections or c) a listed connection does not exist. 
	 * @param sSession Session name including namespace
	 * @return The connection types of the session's connections 
	 * @throws RFAPreferenceBrowserException
	 */
	public static String[] getSessionConnectionTypes(String sSession)
	throws RFAPreferenceBrowserException {
		// The name must split into exactly two parts. For example "a::b::c" gives 3 parts, and
		// "ns::" gives 1 because split drops trailing empty strings; both are rejected. "::s"
		// gives 2 parts with an empty namespace.
		String[] tokens = sSession.split("::");
		if (tokens.length != 2) {
			throw new RFAPreferenceBrowserException("Invalid format for session name. " +
					"Expected 'namespace::sessionname', got " + sSession);
		}
		// Note that by default we consider connections to be in the same namespace as the session
		String sSessionNamespace = tokens[0];
		String sSessionName = tokens[1];
		String sConnectionList = "";
		try {
			Preferences sessionNode = getRFASessionNode(sSessionNamespace, sSessionName);
			// A missing session node and an empty connectionList attribute both end up as the same
			// "empty connection list" exception.
			if (sessionNode != null) {
				sConnectionList = sessionNode.get(RFAConnectionList, "");
			}
			if (sConnectionList.length() == 0) {
				throw new RFAPreferenceBrowserException("Empty connection list for session " + sSession);
			}
			
		} catch (BackingStoreException bse) {
			throw new RFAPreferenceBrowserException("Error reading preferences for session " + sSession);
		}
		// Entries are comma-separated and blank ones are skipped. For example "a, ,b" yields two
		// connections.
		String[] connections = sConnectionList.split(",");
		ArrayList<String> alTypes = new ArrayList<String>();
		for (String sConnection : connections) {
			if (sConnection == null || sConnection.trim().length() == 0) {
				continue;
			}
			String sConnectionName = sConnection.trim();
			String sConnectionNamespace = sSessionNamespace;
			// A connection may name its own namespace with "ns::name". Without one, it inherits
			// the session's namespace.
			if (sConnectionName.indexOf("::") != -1) {
				tokens = sConnectionName.split("::");
				sConnectionNamespace  = tokens[0];
				sConnectionName = tokens[1];
			}
			String sConnectionType = "";
			try {
				Preferences connectionNode = getRFAConnectionNode(sConnectionNamespace, sConnectionName);
				if (connectionNode == null) {
					throw new RFAPreferenceBrowserException (
							String.format("Connection %s::%s, listed in session %s, was not found. This session is considered invalid.", 
									sConnectionNamespace, sConnectionName, sSession));
				}
				// A connection without a connectionType attribute contributes "", which
				// getConnectionVersion maps to UNKNOWN.
				sConnectionType = connectionNode.get(RFAConnectionType, "");
				alTypes.add(sConnectionType);
			} catch (BackingStoreException bse) {
				throw new RFAPreferenceBrowserException("Error reading preferences for connection " + sConnection);
			}
		}
		return alTypes.toArray(new String[0]);
	}
	
	/** Returns for the specified session path either a single session type
	 * (if all the connection types of the session belong to the same type) 
	 * or UNKNOWN (if at least two connections of the session have different
	 * connection types). The method throws a RFAPreferenceBrowserException 
	 * if a) the session name does not include the namespace, b) the session
	 * has no connections or c) a listed connection does not exist. 
	 * @param sSession Session name including namespace
	 * @return The RFA Version of this session 
	 * @throws RFAPreferenceBrowserException
	 */
	public static RFAVersion getSessionVersion(String sSession) 
	throws RFAPreferenceBrowserException {
		// null stands for "no version seen yet". The first version is adopted, and a
		// later differing version ends the loop with UNKNOWN.
		RFAVersion version = null;
		// If every listed entry is blank, no types are returned and the result stays UNKNOWN.
		String[] connections = getSessionConnectionTypes(sSession);
		for (String sConnectionType : connections) {
			RFAVersion connectionVersion = getConnectionVersion(sConnectionType);
			if (version == null) {
				version = connectionVersion;
			}
			else if (version != connectionVersion) {
				return RFAVersion.UNKNOWN;
			}
		}
		return version == null ? RFAVersion.UNKNOWN : version;
	}
	
	/** Returns the preferences node that corresponds to the specified session.
	 * The process recursively resolves the linked preferences.
	 * @param sNamespace Namespace of the session to get
	 * @param sSession Session to get
	 * @return The Preferences node for that session. 
	 * @throws BackingStoreException If there are issues accessing the preferences
	 * @throws RFAPreferenceBrowserException If the session node is invalid
	 */
	private static Preferences getRFASessionNode(String sNamespace, String sSession) 
	throws BackingStoreException, RFAPreferenceBrowserException {
		return getRFANode(sNamespace, RFASessions, sSession);
	}
	
	/** Returns the preferences node that corresponds to the specified connection.
	 * The process recursively resolves the linked preferences.
	 * @param sNamespace Namespace of the connection to get
	 * @param sConnection Connection to get
	 * @return The Preferences node for that connection. 
	 * @throws BackingStoreException If there are issues accessing the preferences
	 * @throws RFAPreferenceBrowserException If the connection node is invalid
	 */
	private static Preferences getRFAConnectionNode(String sNamespace, String sConnection) 
	throws BackingStoreException, RFAPreferenceBrowserException {
		return getRFANode(sNamespace, RFAConnections, sConnection);
	}
	
	/** Returns the preferences node for a connection or a session entity.
	 * If the sNamespace does not exists, or the specified sEntityName does 
	 * not exist under that namespace, this method returns null.
	 * @param sNamespace Namespace of the entity ("" if none)
	 * @param sEntityType Type of entity (e.g. Sessions, Connections, etc.)
	 * @param sEntityName Name of the node to get 
	 * @return The preferences node specified or null if it does not exist
	 * @throws BackingStoreException
	 * @throws RFAPreferenceBrowserException
	 */
	private static Preferences getRFANode(String sNamespace, String sEntityType, String sEntityName) 
	throws BackingStoreException, RFAPreferenceBrowserException {
		
		// See if it exists in the user preferences
		Preferences node = getRFANode(Preferences.userRoot(), sNamespace, sEntityType, sEntityName);
		// User preferences are consulted first, so a user entry hides a system entry with the same
		// namespace and name.
		if (node != null) {
			return node;
		}
		
		// It doesn't exist in the user preference - try system preferences
		return getRFANode(Preferences.systemRoot(), sNamespace, sEntityType, sEntityName);		
	}
	
	/** Returns the preferences node for a connection or a session entity.
	 * If the sNamespace does not exists, or the specified sEntityName does 
	 * not exist under that namespace, this method returns null.
	 * @param root Preferences root (System or User)
	 * @param sNamespace Namespace of the entity ("" if none)
	 * @param sEntityType Type of entity (e.g. Sessions, Connections, etc.)
	 * @param sEntityName Name of the node to get 
	 * @return The preferences node specified or null if it does not exist
	 * @throws BackingStoreException
	 * @throws RFAPreferenceBrowserException
	 */
	private static Preferences getRFANode(Preferences root, String sNamespace, String sEntityType, String sEntityName) 
	throws BackingStoreException, RFAPreferenceBrowserException {
		// Existence is checked before calling node(), because Preferences.node creates missing
		// nodes and would otherwise write empty entries into the store.
		if (root.nodeExists(RFAPreferences + "/" + sNamespace)) {
			Preferences nsNode = root.node(RFAPreferences + "/" + sNamespace);
			if (nsNode.nodeExists(sEntityType + "/" + sEntityName)) {
				Preferences node = nsNode.node(sEntityType + "/" + sEntityName);
				// A _Link child turns this entry into an alias. Its path attribute names the real
				// entry, of the same entity type.
				if (node.nodeExists(RFALink)) {
					Preferences linkedNode = node.node(RFALink);
					String sLinkedNode = linkedNode.get(RFALinkPath, "");
					if (sLinkedNode.length() == 0) {
						throw new RFAPreferenceBrowserException("Invalid " + RFALink + " node for " 
								+ sNamespace + "::" + sEntityName + " (missing '" + RFALinkPath + "' value)");
					}
					// A link path without a namespace refers to an entity in the default namespace
					sNamespace = RFADefaultNamespace;
					sEntityName = sLinkedNode;
					if (sLinkedNode.indexOf("::") != -1) {
						String[] tokens = sLinkedNode.split("::");
						sNamespace = tokens[0];
						sEntityName = tokens[1];
					}
					// The target is looked up through the two-root search again, so it is resolved
					// from user preferences before system preferences, whichever root held the
					// link. Links to links are followed in turn.
					return getRFANode(sNamespace, sEntityType, sEntityName);
				}
				return node;
			}
		}
		return null;
	}
	
	
	/** Returns the RFA Version for this connection type. Currently all
	 * RFA6 conection types are like RSSL-{provider-type} */
	private static RFAVersion getConnectionVersion(String sConnectionType) {
		if (sConnectionType == null || sConnectionType.length() == 0) {
			return RFAVersion.UNKNOWN;
		}
		// The match is case-sensitive, and only the "RSSL" prefix is recognized. Every other type
		// counts as UNKNOWN.
		if (sConnectionType.startsWith("RSSL")) {
			return RFAVersion.RFA6;
		}
		return RFAVersion.UNKNOWN;
	}

	/** Gets a list of the valid sessions (by namespace) found in the system and user RFA configuration.
	 * 	
	 * @return	A string array containing the valid session names.
	 * @exception	RFAPreferenceBrowserException	The user preferences could not be read.
	 */
	public static String[] getSessions() throws RFAPreferenceBrowserException {
		// A TreeSet keeps the names sorted and drops a session that appears in both the system and
		// the user preferences.
		Set<String> sessionsSet = new TreeSet<String>();
			
		// First get the list of session from the System preferences
		try {
			Preferences sysroot = Preferences.systemRoot();
			if (sysroot.nodeExists(RFAPreferences)) {
				getSessionsFromRoot(sysroot.node(RFAPreferences), sessionsSet);	
			}
		} catch (BackingStoreException e) {
			// Ignore if there are no system preferences
		}
		
		// Now fill in the missing sessions from the user preferences
		try {
			Preferences userroot = Preferences.userRoot();
			if (userroot.nodeExists(RFAPreferences)) {
				getSessionsFromRoot(userroot.node(RFAPreferences), sessionsSet);
			}
		} catch (BackingStoreException bse) {
			throw new RFAPreferenceBrowserException("An error has occurred while getting RFA configuration information");
		}
		// With no sessions found, this returns a zero-length array, never null.
		return sessionsSet.toArray(NO_SESSIONS);
	}
	
	/** Gets all sessions under the namespaces of the Preferences node provided.
	 * Adds the full name (namespace::session) of all sessions found to the Set provided */
	private static void getSessionsFromRoot(Preferences rfaprefs, Set<String> sessionsSet) throws BackingStoreException {
		String[] sNamespaces = rfaprefs.childrenNames();
		
		// Sessions are listed under NS/Sessions for each namespace, skipping namespaces
		// that start with an underscore except the default one
		for (String sNamespace : sNamespaces) {
			// Underscore-prefixed children are not namespaces and are skipped, except _Default,
			// which holds sessions.
			if (sNamespace.startsWith("_") && !sNamespace.equals(RFADefaultNamespace)) {
				continue;
			}
			String sSessionNodeName = sNamespace + "/" + RFASessions;
			if (rfaprefs.nodeExists(sSessionNodeName)) {
				Preferences sessionNode = rfaprefs.node(sSessionNodeName);
				String[] sSessions = sessionNode.childrenNames();
				for (String sSession : sSessions) {
					// The "namespace::session" form is the one getSessionConnectionTypes and
					// getSessionVersion expect as input.
					String sFullName = sNamespace + "::" + sSession;
					sessionsSet.add(sFullName);
				}
			}
		}
	}
}
