package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.tibco.as.space.ASCommon;
import com.tibco.as.space.ASException;
import com.tibco.as.space.Member;
import com.tibco.as.space.MemberDef;
import com.tibco.as.space.Metaspace;
import com.tibco.as.space.Space;
import com.tibco.as.space.SpaceDef;
import com.tibco.as.space.security.AuthenticationCallback;
import com.tibco.as.space.security.AuthenticationInfo;
import com.tibco.as.space.security.UserPwdCredential;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Shared cache of Metaspace connections and of Space handles per Metaspace, keyed by name. The
 * lifecycle hooks do nothing, so handles are released only through disconnect.
 */
final class MetaspaceMgr implements Operator.SharedObject {

	// config is the other configMgr (in ASOperatorBase)

	// Synchronized maps
	private ConcurrentHashMap<String, Metaspace> metas =
			new ConcurrentHashMap<String, Metaspace>(); // key= metaspaceName
	private ConcurrentHashMap<String, ConcurrentHashMap<String, Space>> spacesByMeta =
			new ConcurrentHashMap<String, ConcurrentHashMap<String, Space>>();
	/**
	 * Holds keys such as "connectError_" plus the metaspace name. A failing Metaspace is logged
	 * once, until a later connect succeeds.
	 */
	private Set<String> alreadyWarned = new HashSet<String>();

	private Logger logger;
	
	ASConfigurationMgr config = null;

	
	MetaspaceMgr(ASOperatorBase op) {
		logger = AdapterUtil.getLogger("ActiveSpaces Metaspace Manager", op.getLogLevel());
		this.config = op.configMgr;
	}

	/**
	 * Connect to a TIBCO ActiveSpaces Metaspace and retrieve a handle to the given Space
	 * @param metaID
	 * @param spaceID
	 * @param op
	 * @return the Space, or null if it could not be connected
	 * @throws StreamBaseException
	 */
	public synchronized Space connect(String metaID, String spaceID, ASOperatorBase op) throws StreamBaseException {
		// Returns null without opening a Space when the helper is shutting down or the Metaspace
		// cannot be connected.
		Metaspace meta = connectMS(metaID, op);
		if (meta == null) return null;
		return connectSpace(metaID, spaceID);
	}

	/**
	 * Closes and forgets a single Space. The Metaspace stays connected unless disconnectMetaspace
	 * is true. An ASException while closing is ignored so the Metaspace disconnect still runs.
	 */
	public void disconnect(String metaID, String spaceID, boolean disconnectMetaspace) throws StreamBaseException {
		try {
			Metaspace meta = getMetaspace(metaID);
			if (meta != null) {
				Space space = getSpacesForMeta(metaID).remove(spaceID);
				if (space != null) {
					space.closeAll();
				}
			}
		}
		catch (ASException ignored) { }
		
		if (disconnectMetaspace)
			disconnectMS(metaID);
	}

	private Metaspace connectMS(String metaID, ASOperatorBase op) throws StreamBaseException {

		// Once the helper is shutting down, no new connection is made, even if one already exists.
		if (op.helper.isShuttingDown())
			// don't process any more tuples since the helper is actually shutting down
			return null;

		// A Metaspace that ASCommon already reports as connected is reused before any
		// configuration is read.
		Metaspace meta = getMetaspace(metaID);
		if (meta != null)
			return meta; //  <---------------  RETURN

		AdapterConfigurationMgr.Section msSection = config.getMetaspaceDefinition(metaID);

		String discoURL = msSection.getValAsString("discovery-url");
		String listenURL = msSection.getValAsString("listen-url");
		String memberName = msSection.getValAsString("member-name");

		String domainName = msSection.getValAsString("authentication-domain");
		String userName = msSection.getValAsString("authentication-username");
		String userPwd = msSection.getValAsString("authentication-pwd");
		String policyFile = msSection.getValAsString("security-policy-file");
		String tokenFile = msSection.getValAsString("security-token-file");
		String identityPwd = msSection.getValAsString("identity-pwd");
		String dataStore = msSection.getValAsString("data-store");

		// The timeout defaults to 30000 ms. A value of 0 for buffer size or thread count leaves
		// the MemberDef default in place.
		int connectionTimeout = msSection.getValAsInt("connection-timeout-ms", 30000);
		int rxBufSize = msSection.getValAsInt("rx-buffer-size", 0);
		int txThreads = msSection.getValAsInt("transport-thread-count", 0);

		// Null or blank passwords become null, so a blank password alone does not install the
		// authentication callback.
		userPwd = decipherPwd(userPwd);
		identityPwd = decipherPwd(identityPwd);
		MemberDef memberDef = MemberDef.create();
		memberDef.setDiscovery(discoURL);
		memberDef.setListen(listenURL);
		memberDef.setConnectTimeout( connectionTimeout );

		if (memberName != null)
			memberDef.setMemberName(memberName);
		if (rxBufSize != 0)
			memberDef.setRxBufferSize(rxBufSize);
		if (txThreads != 0) {
			memberDef.setTransportThreadCount(txThreads);
		}
		
		if ( dataStore != null)
			memberDef.setDataStore(dataStore);
		if (policyFile != null)
			memberDef.setSecurityPolicyFile(policyFile);
		if (tokenFile != null)
			memberDef.setSecurityTokenFile(tokenFile);

		// Any one of domain, user name or password installs the callback. The identity password is
		// applied only in that case.
		if (domainName != null || userName != null || userPwd != null) {
			memberDef.setAuthenticationCallback(new SBAuthCB(domainName, userName, userPwd));
			if (identityPwd != null)
				memberDef.setIdentityPassword(identityPwd.toCharArray());
		}

		try {
			meta = Metaspace.connect(metaID, memberDef);
		} catch (ASException ase) {
			// On failure the error is logged once per Metaspace, cached Spaces are dropped, and
			// null is returned rather than an exception thrown.
			if (alreadyWarned.add("connectError_"+metaID))
				logger.error( String.format("Could not connect to Metaspace %s: %s", metaID, ase.getLocalizedMessage()) );
			removeMeta(metaID);
			return null;
		}
		metas.put(metaID, meta);
		// Clearing the key after a successful connect means the next failure is logged again.
		alreadyWarned.remove("connectError_"+metaID);
		return meta;
	}

	/**
	 * Remove a metaspace from our internal list.
	 * <p>
	 * This method should be called when a call to ActiveSpaces indicates that the Metaspace 
	 * no longer exists, cleanly disconnects, or is no longer valid for some reason.  This 
	 * allows cleanup of state kept internally to reflect the existence of the Metaspace and 
	 * allows future methods to attempt to discover if the Metaspace again exists.
	 * 
	 * @param metaID the metaspace to remove
	 */
	private void removeMeta(String metaID) {		
		// Each Space is closed separately, and close errors are ignored so every remaining Space
		// is still closed.
		metas.remove(metaID);
		ConcurrentHashMap<String, Space> spcs = spacesByMeta.remove(metaID);
		if (spcs != null) {
			for (Space spc : spcs.values()) {
				try { spc.close(); } catch (ASException ignored) {}
			}
			spcs.clear();			
		}
	}


	/**
	 * Disconnect a ActiveSpaces Metaspace by name
	 * @param metaID
	 */
	private void disconnectMS(String metaID) {
		spacesByMeta.remove(metaID);
		Metaspace meta = metas.remove(metaID);
		if (meta == null)
			return;
		try {
			// cleanup spaces for this meta
			meta.closeAll();
		} catch (ASException ase) {
			logger.error( String.format("Could not disconnect from Metaspace %s: %s", metaID, ase.getLocalizedMessage()) );
		}
	}
	
	
	/**
	 * Returns the cached Space if there is one. Otherwise it opens the Space as SEEDER or LEECH
	 * according to the "is-seeder" setting. If that throws, null is returned and nothing is
	 * cached, so the next call retries.
	 */
	private Space connectSpace(String metaID, String spaceID) throws StreamBaseException {
		
		Metaspace meta = getMetaspace(metaID);
		if (meta == null) return null;

		Space space = getSpacesForMeta(metaID).get(spaceID);
		if (space != null) {
			return space;
		}

		try {
			AdapterConfigurationMgr.Section spaceSection = config.getSpaceDefinition(config.getMetaspaceDefinition(metaID), spaceID);			
			boolean isSeeder = spaceSection.getValAsBool( "is-seeder" );
			space = meta.getSpace(spaceID, isSeeder ? Member.DistributionRole.SEEDER : Member.DistributionRole.LEECH);
			if (logger.isDebugEnabled()) {
				logger.debug( "Got space " + spaceID + ", state is " + space.getSpaceState().toString() );
			}
			getSpacesForMeta(metaID).put(spaceID, space);
		} catch (Throwable e) {
			// any failure leaves the space unregistered
			logger.error( String.format("Could not get Space %s in Metaspace %s: %s", spaceID, metaID, e.getLocalizedMessage()), e );
		}

		return space;
		
	}
		

	/**
	 * Returns an active Metaspace object, or NULL if the Metaspace object doesn't exist.
	 * @param metaID
	 * @return the Metaspace, or null
	 */
	public Metaspace getMetaspace(String metaID) {
		// Any Throwable maps to null, so callers only need a null check.
		try {
			return ASCommon.getMetaspace(metaID);
		} catch (Throwable th) {
			logger.debug("ASCommon.getMetaspace() failed", th);
			return null;
		}
	}

	/**
	 * Returns an active Space object, or NULL if the Space object doesn't exist.
	 * @param metaID
	 * @param spaceID
	 * @return the Space, or null
	 */
	public Space getSpace(String metaID, String spaceID) {
		Metaspace ms = getMetaspace(metaID);
		if (ms == null) return null;
		// Only Spaces cached by connectSpace are returned. A Space not fetched through this
		// manager gives null.
		return getSpacesForMeta(metaID).get(spaceID);
	}


	@Override
	public void startObject() throws StreamBaseException {	/* nothing to do */ }

	@Override
	public void resumeObject() throws StreamBaseException {	/* nothing to do */ }

	@Override
	public void suspendObject() throws StreamBaseException {/* nothing to do */ }

	@Override
	public void shutdownObject() throws StreamBaseException {/* nothing to do */ }

	/**
	 * checks to see if we're connected to the specified space
	 * @param msID
	 * @param spaceID
	 * @return true if the space is known and in the READY state, false otherwise
	 */
	public boolean isConnected(String msID, String spaceID) {
		
		Space s = getSpace(msID, spaceID);
		return (s != null) && (s.getSpaceState() == SpaceDef.SpaceState.READY);
	}

	/**
	 * Creates and registers an empty map on first use, so callers never receive null.
	 */
	private ConcurrentHashMap<String, Space> getSpacesForMeta(String id) {
		ConcurrentHashMap<String, Space> spcs = spacesByMeta.get(id);
		if (spcs == null) {
			spcs = new ConcurrentHashMap<String, Space>();
			ConcurrentHashMap<String, Space> existing = spacesByMeta.putIfAbsent(id, spcs);
			if (existing != null)
				spcs = existing;
		}
		return spcs;
	}

	/**
	 * Null or blank input returns null. When decryption fails the value is logged and returned
	 * unchanged, so the connection is still attempted with it.
	 */
	private final String decipherPwd(String val) {
		if (val == null || val.trim().isEmpty())
			return null;

		try {
			return MasterSecretManager.getInstance().decryptIfNeeded(val);
		} catch (SecurityRuntimeException e) {
			logger.error("Error deciphering password string: " + e.getMessage(), e);
			return val;
		}
	}

	/**
	 * Fills in the configured domain, user and password only for USERPWD authentication. Other
	 * methods receive nothing.
	 */
	public static class SBAuthCB implements AuthenticationCallback 
	{
		private String domainName = null;
		private String userName = null;
		private String userPwd = null;

		SBAuthCB(String dom, String user, String pwd) {
			domainName = dom; userName = user; userPwd = pwd;
		}


		@Override
		public void createUserCredential(AuthenticationInfo info) {
			if (info.getAuthenticationMethod() == AuthenticationInfo.Method.USERPWD) {
				UserPwdCredential userCred = info.getUserCredential();
				userCred.setDomain(this.domainName);
				userCred.setUserName(this.userName);
				if (this.userPwd != null)
					userCred.setPassword(this.userPwd.toCharArray());
			}

		}

		@Override
		public void onCleanup() {
			// nothing to clean up
		}		
	}
}
