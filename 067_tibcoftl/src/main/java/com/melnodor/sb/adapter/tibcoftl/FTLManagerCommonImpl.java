/*
 * Base class for FTL managers, keeping one realm connection on the thread that runs run() while
 * other threads steer it through volatile flags. Each loop pass connects when a connection is
 * wanted and missing. It disconnects when suspending, shutting down, disabled by an administrator
 * or no longer wanted, and otherwise dispatches the event queue. suspend and shutdown set their
 * flag, then wait up to 200 ms on disconnectSync for the loop to report the disconnect. Subclasses
 * provide connect, disconnect, the event queue and the application name.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Util;
import com.tibco.ftl.EventQueue;
import com.tibco.ftl.FTL;
import com.tibco.ftl.FTLException;
import com.tibco.ftl.Message;
import com.tibco.ftl.NotificationHandler;
import com.tibco.ftl.Realm;
import com.tibco.ftl.TibLock;
import com.tibco.ftl.TibProperties;
import com.tibco.ftl.exceptions.FTLClientShutdownException;
import com.tibco.ftl.group.Group;
import com.tibco.ftl.group.GroupFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public abstract class FTLManagerCommonImpl implements FTLManager, Runnable, NotificationHandler
{
	protected ConcurrentHashMap<String, TibLock> locks = new ConcurrentHashMap<String, TibLock>();
	protected final Operator operator;
	protected final Logger logger;
	protected final StatusPort statusPort;
	protected final String realmServerURL;
	/**
	 * The run loop calls notifyAll on this monitor after clearing connected, which lets suspend or
	 * shutdown return early.
	 */
	protected final Object disconnectSync = new Object();
	protected volatile boolean connected = false;
	protected volatile boolean shouldBeConnected = true;
	private volatile boolean suspending = false;
	private AtomicBoolean shuttingDown = new AtomicBoolean(false);
	/**
	 * Set only by a type 0 notification and never cleared here. Once it is set, run disconnects
	 * and exits.
	 */
	private volatile boolean administrativelyDisabled = false;
	protected Realm realm = null;
	protected Map<String, Group> joinedGroups = new ConcurrentHashMap<String, Group>();

	public FTLManagerCommonImpl(Operator operator, Logger logger, StatusPort statusPort, String realmServerURL, boolean shouldBeConnected) 
	{
		this.operator = operator;
		this.logger = logger;
		this.statusPort = statusPort;
		this.realmServerURL = realmServerURL;
		this.shouldBeConnected = shouldBeConnected;
	}

	@Override
	public void run() 
	{
		// Only the first failed connect attempt is reported and logged. This flag is never reset,
		// so later failed retries stay silent.
		boolean logInitialConnectionFailure = true;

		while (operator.shouldRun()) 
		{

			// On failure connected stays false, and the loop sleeps one second before trying
			// again.
			if (!this.connected && this.shouldBeConnected && !this.suspending) 
			{
				try 
				{
					this.connect();
					String msg = String.format(
							"Connected to realm server at URL %s", 
							this.realm.getServerUrl());
					this.statusPort.onStatus(Constants.STATUS_ACTION_CONNECTED, new String[]{"RealmURL", this.realm.getServerUrl()});
					if (this.logger.isInfoEnabled()) {
						this.logger.info(msg);
					}
					this.connected = true;
				} catch (Exception ex) {
					if (logInitialConnectionFailure && !this.shuttingDown.get()) {
						String msg = String.format("Error connecting to realm servers '%s': %s", this.realmServerURL, ex.getMessage());
						this.statusPort.onStatus(Constants.STATUS_ACTION_FAILED_TO_CONNECT, new String[]{"Reason", ex.getLocalizedMessage(), "RealmURL",this.realmServerURL});
						if (this.logger.isWarnEnabled()) this.logger.warn(msg, this.logger.isDebugEnabled() ? ex : null);
						logInitialConnectionFailure = false;
					}
				}
			}

			// Any of these conditions closes the connection within one pass. The Disconnected
			// status is sent only when neither suspending nor shutting down.
			if (this.connected && (!this.shouldBeConnected || this.suspending || this.shuttingDown.get() || this.administrativelyDisabled)) 
			{
				this.disconnect();
				String msg = String.format("Disconnected from realm server at URL '%s'", this.realmServerURL);
				if (!this.suspending && !this.shuttingDown.get()) {
					this.statusPort.onStatus(Constants.STATUS_ACTION_DISCONNECTED, new String[]{"RealmURL",this.realmServerURL});
				}
				if (this.logger.isInfoEnabled()) this.logger.info(msg);
				// Clearing connected and notifying under the same monitor that suspend and
				// shutdown check connected under means a waiter cannot miss the wakeup.
				synchronized (this.disconnectSync) {
					this.connected = false;
					this.disconnectSync.notifyAll();
				}
			}

			if (this.administrativelyDisabled) break;

			// While disconnected, the loop polls once a second. While connected, dispatch blocks
			// for up to 100 ms, which limits how soon flag changes are seen.
			if (!connected) Util.sleep(1000);
			else {
				try {
					this.getEventQueue().dispatch(Constants.DISPATCH_TIMEOUT, TimeUnit.MILLISECONDS);
				} catch (FTLException e) {
					String msg = String.format("Error dispatching event: %s", e.getMessage());
					this.statusPort.onStatus(Constants.STATUS_ACTION_FAILED, new String[]{"Reason", msg});
					if (this.logger.isWarnEnabled()) this.logger.warn(msg, this.logger.isDebugEnabled() ? e : null);
					// A client shutdown exception ends the loop. Other dispatch errors are
					// reported, and dispatching goes on.
					if (e instanceof FTLClientShutdownException) {
						/*
						 * The client has been shutdown; we should exit this loop
						 */
						Util.sleep(100);
						break;
					}
				}
			}

		}
	}

	@Override
	public void suspend() 
	{
		if (this.logger.isDebugEnabled()) this.logger.debug("Suspending");
		// The flag is set before the wait, so the next loop pass sees it. The wait is capped at
		// 200 ms, so suspend may return while still connected.
		this.suspending = true;
		synchronized (this.disconnectSync) {
			if (this.connected) 
			{
				try {
					this.disconnectSync.wait(200L);
				} catch (InterruptedException e) {}
			}
		}
	}
	
	private boolean firstResume = true;
	@Override
	public void resume() 
	{
		if (!firstResume &&  this.logger.isInfoEnabled()) 
			this.logger.debug("Resuming");
		firstResume = false;
		this.suspending = false;
	}

	@Override
	public void shutdown() 
	{
		if (this.logger.isDebugEnabled()) this.logger.debug("Shutting down");
		// Sets the flag that the run loop checks before disconnecting, then waits at most 200 ms
		// for the disconnect, as suspend does.
		this.shuttingDown.set(true);
		synchronized (this.disconnectSync) {
			if (this.connected) {
				try {
					this.disconnectSync.wait(200L);
				} catch (InterruptedException e) {}
			}
		}
		if (this.logger.isDebugEnabled()) this.logger.debug("Done shutting down");
	}

	/**
	 * Only type 0 is handled. It reports Disabled with the reason, or None when the reason is
	 * empty, and sets the flag that makes run disconnect and stop.
	 */
	@Override
	public void onNotification(int type, String reason) 
	{
		// Type 0: the application has been administratively disabled
		if (type == 0) 
		{
			String applicationName = this.getApplicationName();
			String msg = String.format(
					"Application '%s' has been administratively disabled, reason: %s", 
					applicationName, !Util.isEmpty(reason) ? reason : "None");
			this.statusPort.onStatus(Constants.STATUS_ACTION_DISABLED, new String[]{"Reason",
				!Util.isEmpty(reason) ? reason : "None",
				"ApplicationName",applicationName});
			if (this.logger.isWarnEnabled()) this.logger.warn(msg);
			this.administrativelyDisabled = true;
		} 
	}

	protected TibLock getLock(Realm realm, String key)
	{
		// On a cache miss the lock is created on the given realm and cached. If creation throws,
		// null is returned and nothing is cached, so the next call tries again.
		TibLock lock = locks.get(key);
		if (lock == null) {
			try {
				lock = realm.createLock(key , null);
				this.locks.put(key, lock);
			} catch (FTLException e) {}
		}
		return lock;
	}

	protected void destroyLocks()
	{
		for (Map.Entry<String, TibLock> entry : this.locks.entrySet()) {
			if (entry.getValue() != null) {
				try {
					entry.getValue().destroy();
					this.locks.remove(entry.getKey());
				} catch (FTLException e) {}
			}
		}
	}

	@Override
	public void joinGroup(String groupName, boolean isObserver, String descriptor, double activationInterval) throws FTLException 
	{
		// With no realm, or with a name already joined, the call reports Failed and returns
		// without throwing.
		if (realm == null) {
			statusPort.onStatus(Constants.STATUS_ACTION_FAILED, new String[]{"Reason", "Not connected to realm"});
			return;
		}
		if (joinedGroups.containsKey(groupName)) {
			logger.warn("Already joined group " + groupName);
			statusPort.onStatus(Constants.STATUS_ACTION_FAILED, new String[]{"Reason", "Already joined to group", "GroupName",groupName});
			return;
		}
		if (logger.isDebugEnabled()) logger.debug("Joining group " + groupName);
		boolean hasDescriptor = !Util.isEmpty(descriptor);
		TibProperties groupProps = FTL.createProperties();
		Message descriptorMsg = null;
		try {


			// The interval is set only when positive. The observer flag takes priority, and a
			// descriptor is attached only for a non-observer with a non-empty descriptor.
			if(activationInterval > (double)0) {
				groupProps.set("com.tibco.ftl.group.activationinterval", activationInterval);
			}

			if(isObserver) {
				groupProps.set("com.tibco.ftl.group.observer", true);
			} else if(hasDescriptor) {
				descriptorMsg = realm.createMessage("identifier_format");
				descriptorMsg.setString("my_descriptor_string", descriptor);
				groupProps.set("com.tibco.ftl.group.memberdescriptor", descriptorMsg);
			}

			// If join throws, no group is recorded and the exception propagates. Either way, the
			// finally block destroys the properties and any descriptor message.
			Group group = GroupFactory.join(realm, groupName, groupProps);
			joinedGroups.put(groupName, group);
			statusPort.onStatus(Constants.STATUS_ACTION_SUCCEDED, new String[]{"GroupName",groupName});
		} finally {
			groupProps.destroy();
			if (descriptorMsg != null) descriptorMsg.destroy();
		}
	}

	@Override
	public void leaveGroup(String groupName) throws FTLException
	{
		if (realm == null) {
			statusPort.onStatus(Constants.STATUS_ACTION_FAILED, new String[]{"Reason","Not connected to realm"});
			return;
		}
		Group group = joinedGroups.remove(groupName);
		if (null == group) {
			logger.warn("Not in group " + groupName);
			statusPort.onStatus(Constants.STATUS_ACTION_FAILED, new String[]{"Reason","Not joined to group","GroupName",groupName});
			return;
		}
		if (logger.isDebugEnabled()) logger.debug("Leaving group " + groupName);
		group.leave();
		statusPort.onStatus(Constants.STATUS_ACTION_SUCCEDED, new String[]{"GroupName",groupName});        
	}

	@Override
	public Set<String> getJoinedGroupNames()
	{
		// Groups a and b give JoinedGroup, a, JoinedGroup, b, in map order. The returned value is
		// the map's live key set view.
		List<String> info = new ArrayList<String>();
		for (String grp : this.joinedGroups.keySet()) {
			info.add("JoinedGroup");
			info.add(grp);
		}
		statusPort.onStatus("GetJoinedGroupNames", info.toArray(new String[]{}));
		return this.joinedGroups.keySet();
	}
	
	protected abstract void connect() throws FTLException;
	
	protected abstract void disconnect();
	
	protected abstract String getApplicationName();
	
	protected abstract EventQueue getEventQueue();
	
	public boolean isShuttingDown() { return this.shuttingDown.get(); }

}
