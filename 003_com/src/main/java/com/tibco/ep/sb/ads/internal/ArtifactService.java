package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.CacheManager;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Artifact Distribution Service implementation.
 *
 */
public class ArtifactService
{
	/**
	 * The service name of the Artifact Distribution Service (ADS).
	 * The service name is used for service discovery registration
	 * and logging service messages.
	 */
	public static final String SERVICE_NAME = "Artifact Distribution Service";

	/**
	 * Polling interval used while waiting for artifacts.
	 */
	private static final int SLEEP_INTERVAL_MS = 100;

	/**
	 * The service discovery service type for the Artifact Distribution Service (ADS).
	 */
	public static final String ARTIFACT_SERVICE_TYPE = "artifact";
	public static final String ARTIFACT_NODENAME_PROPERTY = "nodename";

	/**
	 * This is read once, when the class loads. Later calls elsewhere in this class read the
	 * property again.
	 */
	private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");

	/**
	 * 20 * 1000 = 20000 ms, which is 20 seconds. This timeout is used when an engine has no
	 * recorded state.
	 */
	private static final long DEFAULT_ARTIFACT_WAIT_TIMEOUT_MILLISECONDS = 20*1000;
	private static final String CANNOT_CREATE_CONTAINER_SERVICE_MESSAGE =
			"Unable to create artifact service discovery record for ";

	/**
	 * Returns a new artifact service for the current engine.
	 */
	public static ArtifactService getArtifactService()
	{
		// Each call returns a new instance. The replication flag and the service name section
		// belong to that instance, while all registrations and states live in shared managed
		// objects.
		return new ArtifactService();
	}

	/**
	 * Attaches any causes for the exception to the given string and returns the result.
	 *
	 * @param e is the exception.
	 * @return the resulting string.
	 */
	public static String getExceptionCauseString(Exception e)
	{
		// Each cause is appended with its toString(). For example, "x Caused by:
		// java.io.IOException: y." If the top-level message is null, the text starts with "null".
		StringBuilder sb = new StringBuilder();
		sb.append(e.getMessage());
		for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
			sb.append(" Caused by: ");
			sb.append(cause.toString());
			sb.append(".");
		}
		return sb.toString();
	}

	private ArtifactService()
	{
		// By default the engine section of the service name is the engine name.
		m_engineName = System.getProperty("com.kabira.platform.engine.name");
		m_engineServiceName = m_engineName;
	}

	/*
	 * Creates the artifact cache directory and the state for the local engine.
	 */
	void initialize() throws ArtifactException
	{
		try {
			// The cache directory is created before the engine state. An IOException is rethrown
			// as an ArtifactException that includes the cause chain.
			new ArtifactCacheDirectory(Paths.get(getArtifactCacheDirectory())).createArtifactDirectory();
		} catch (IOException e) {
			throw new ArtifactException(getExceptionCauseString(e), e);
		}
		EngineState.initialize(m_engineName);
	}

	/*
	 * Indicates if the distribution service has been started
	 * for the local engine.
	 */
	boolean isStarted()
	{
		EngineState state = EngineState.get(m_engineName);
		return (state == null) ? false : state.isStarted();
	}

	/**
	 * Registers a notifier for the given operator and artifact type.
	 *
	 * @param operatorName specifies the name of the operator the notifier
	 *        is associated with.
	 * @param artifactType specifies the type of the artifact the notifier
	 *        will be called on.
	 * @param notifier is the notifier being installed.
	 * @return the notifier that was replaced. If no notifier was replaced,
	 *         null is returned.
	 */
	public ArtifactNotifier registerArtifactNotifier(String operatorName, String artifactType, ArtifactNotifier notifier)
	{
		ArtifactNotifierRegistration reg = ArtifactNotifierRegistration.getOrCreate(operatorName, artifactType);
		ArtifactNotifier oldNotifier = reg.getNotifier();
		reg.setNotifier(notifier);
		return oldNotifier;
	}

	/**
	 * Unregisters a notifier for the given operator and artifact type.
	 *
	 * @param operatorName specifies the name of the operator the notifier
	 *        is associated with.
	 * @param artifactType specifies the type of the artifact that the notifier
	 *        was called on.
	 * @return the notifier that was installed. If no notifier was installed,
	 *         null is returned.
	 */
	public ArtifactNotifier unregisterArtifactNotifier(String operatorName, String artifactType) {
		ArtifactNotifier notifier = null;
		ArtifactNotifierRegistration reg = ArtifactNotifierRegistration.get(m_engineName, operatorName, artifactType, LockMode.WRITELOCK);
		// The isEmpty check skips registrations that have already been deleted. The notifier is
		// read before the object is deleted.
		if (reg != null && !ManagedObject.isEmpty(reg)) {
			notifier = reg.getNotifier();
			ManagedObject.delete(reg);
		}
		return notifier;
	}
	
	/**
	 * Returns any notifier that's registered for the given operator and artifact type.
	 *
	 * @param operatorName specifies the name of the operator the notifier
	 *        is associated with.
	 * @param artifactType specifies the type of the artifact that the notifier
	 *        was called on.
	 * @return the notifier that was installed. If no notifier is currently 
	 * 		   registered, null is returned.
	 */
	public ArtifactNotifier getArtifactNotifier(String operatorName, String artifactType) {
		ArtifactNotifier notifier = null;
		ArtifactNotifierRegistration reg = ArtifactNotifierRegistration.get(m_engineName, operatorName, artifactType, LockMode.READLOCK);
		if (reg != null) {
			notifier = reg.getNotifier();
		}
		return notifier;
	}

	/**
	 * Cancels a notifier registration.
	 */
	void cancelNotifierRegistration(ArtifactNotifierRegistration notifierReg)
	{
		if (notifierReg != null && !ManagedObject.isEmpty(notifierReg)) {
			ManagedObject.delete(notifierReg);
		}
	}

	/*
	 * Registers for an artifact. The operator must have a notifier
	 * installed for the artifact type. A registration created by an
	 * administrator for the same artifact takes precedence.
	 */
	public void registerForArtifact(String operatorName, ArtifactDescriptor artifactDescriptor)
	throws ArtifactException
	{
		String type = artifactDescriptor.getType();
		String name = artifactDescriptor.getName();
		String version = artifactDescriptor.getVersion();
		// Type and name must be non-empty. Version must be non-null but may be empty.
		if (type == null || type.length() == 0) {
			throw new ArtifactException("The type attribute must be set to a non-empty value when registering for an artifact.");
		} else if (name == null || name.length() == 0) {
			throw new ArtifactException("The name attribute must be set to a non-empty value when registering for an artifact.");
		} else if (version == null) {
			throw new ArtifactException("The version attribute cannot be null registering for an artifact.");
		}
		// Registration is refused unless the operator already has a notifier for this type on the
		// local engine.
		ArtifactNotifierRegistration notifierReg = ArtifactNotifierRegistration.get(m_engineName, operatorName, type, LockMode.READLOCK);
		if (notifierReg == null) {
			throw new ArtifactException("Operator " + operatorName + " does not have an artifact notifier installed for artifact type " + artifactDescriptor.getType());
		}
		// An administrator override wins only when both name and version match. In that case no
		// registration is created and no exception is raised.
		OverriddenRegistration override = OverriddenRegistration.get(m_engineName, operatorName, type);
		if (override != null && name.equals(override.getArtifactName()) && version.equals(override.getArtifactVersion())) {
			logger.info(MessageFormat.format("Operator {0} not registered for artifact type={1},name={2},version={3}. Registration created by administrator takes precedence.", operatorName, type, name, version));
			return;
		}

		ArtifactRegistration reg = ArtifactRegistration.getOrCreate(m_engineName, operatorName, artifactDescriptor);
		reg.getCreatedFlag();
		reg.setRequiredAtStartup(artifactDescriptor.getRequiredAtStartup());
		reg.setCreator(ArtifactRegistration.Creator.OPERATOR);
		// A wait sprite is created only for artifacts required at startup, and only those sprites
		// hold up the startup wait.
		if (reg.getRequiredAtStartup()) {
			ArtifactWaitSprite.create(reg);
		}
	}

	/*
	 * Unregisters for an artifact.
	 */
	public void unregisterForArtifact(String operatorName, ArtifactDescriptor artifactDescriptor)
	{
		ArtifactRegistration reg = ArtifactRegistration.get(m_engineName, operatorName, artifactDescriptor, LockMode.WRITELOCK);
		cancelRegistration(reg);
	}

	/*
	 * Deletes all registrations for the given operator and artifact type.
	 */
	void unregisterForArtifactType(String operatorName, String artifactType)
	{
		for (ArtifactRegistration reg : ArtifactRegistration.getForOperatorAndType(operatorName, artifactType, LockMode.WRITELOCK)) {
			cancelRegistration(reg);
		}
	}

	/**
	 * Cancels a registration.
	 */
	void cancelRegistration(ArtifactRegistration reg)
	{
		// The wait sprite is removed before the registration. Registrations that have already been
		// deleted are skipped.
		if (reg != null && !ManagedObject.isEmpty(reg)) {
			ArtifactWaitSprite.delete(reg);
			ManagedObject.delete(reg);
		}
	}

	/**
	 * Returns a registration.
	 */
	public ArtifactRegistration getArtifactRegistration(String operatorName, ArtifactDescriptor artifactDescriptor)
	{
		return ArtifactRegistration.get(m_engineName, operatorName, artifactDescriptor, LockMode.READLOCK);
	}

	/**
	 * Set the node name pattern to replicate artifacts to.
	 *
	 * @param nodePattern A node name pattern.
	 */
	public void setReplicationNodePattern(String nodePattern)
	{
		ArtifactReplication.get().setReplicationNodePattern(nodePattern);
	}

	/**
	 * Get the current node name pattern to replicate artifacts to.
	 *
	 * @return The current replication node pattern.
	 */
	public String getReplicationNodePattern()
	{
		return ArtifactReplication.get().getReplicationNodePattern();
	}

	/**
	 * Get the default node name pattern to replicate artifacts to.
	 * 
	 * @return The default replication node pattern.
	 */
	public String getDefaultReplicationNodePattern()
	{
		return ArtifactReplication.get().getDefaultReplicationNodePattern();
	}

	/**
	 * Set the artifact cache directory in the service properties.
	 *
 	 * @param artifactCacheDirectory The location for the artifact cache directory.
	 */
	public void setArtifactCacheDirectory(String artifactCacheDirectory)
	{
		ServiceProperties.getOrCreate(LockMode.WRITELOCK).setArtifactCacheDirectory(artifactCacheDirectory);
	}

	/**
	 * Get the current artifact cache directory.
	 *
	 * @return The artifact cache directory.
	 */
	public String getArtifactCacheDirectory()
	{
		return ServiceProperties.getOrCreate(LockMode.READLOCK).getArtifactCacheDirectory();
	}

	/**
	 * Get the default artifact cache directory.
	 * 
	 * @return The default artifact cache directory.
	 */
	public String getDefaultArtifactCacheDirectory()
	{
		return ArtifactCacheDirectory.getDefaultArtifactCacheDirectory();
	}
	
	/**
	 * Audit an artifact cache directory.
	 *
	 * @param artifactCacheDirectory The location for the artifact cache directory.
	 */
	public void auditArtifactCacheDirectory(String artifactCacheDirectory) throws ArtifactException
	{
		new ArtifactCacheDirectory(Paths.get(artifactCacheDirectory)).auditArtifactCacheDirectory();
	}

	/**
	 * Set the maximum number of replica nodes.
	 *
	 * @param numberOfReplicaNodes The maximum number of nodes to replicate artifacts to.
	 */
	public void setNumberOfReplicaNodes(long numberOfReplicaNodes)
	{
		ArtifactReplication.get().setNumberOfReplicaNodes(numberOfReplicaNodes);
	}

	/**
	 * Get the current maximum number of replica nodes.
	 *
	 * @return The current number of replicated nodes.
	 */
	public long getNumberOfReplicaNodes()
	{
		return ArtifactReplication.get().getNumberOfReplicaNodes();
	}

	/**
	 * Get the default maximum number of replica nodes.
	 *
	 * @return The default number of replicated nodes.
	 */
	public long getDefaultNumberOfReplicaNodes()
	{
		return ArtifactReplication.get().getDefaultNumberOfReplicaNodes();
	}

	/*
	 * Wait for artifacts.
	 * If the engine doesn't register for an artifact (no notifiers installed),
	 * the method returns immediately.
	 *
	 * The initializeEngineState transaction marks the engine as started
	 * and records the wait timeout.
	 */
	public void artifactWait(long waitDuration, TimeUnit unit) throws ArtifactException
	{
		// This runs before the usesArtifacts check, so the engine is marked started and its
		// timeout recorded even when it has no notifiers.
		initializeEngineState(waitDuration, unit);
		if (!engineUsesArtifacts()) {
			logger.debug("Fragment does not use artifacts.");
			return;
		}
		// Replication is initialized and awaited before configured artifacts are loaded and
		// registrations are applied.
		if (m_replicationEnabled) {
			ArtifactReplication.initializeAndWait(waitDuration, unit);
		}
		loadConfiguredArtifacts();
		ArtifactRegistration[] engineRegistrations = getEngineRegistrations();
		// All operator registrations are applied before any administrator registration. Each apply
		// method skips registrations of the other creator, so every registration is applied once,
		// each in its own transaction.
		for (ArtifactRegistration reg : engineRegistrations) {
			applyOperatorRegistration(reg);
		}
		for (ArtifactRegistration reg : engineRegistrations) {
			applyAdministratorRegistration(reg);
		}
		// Now that we've requested all the required artifacts (the ArtifactWaitSprites exist),
		// publish the service discovery record.
		publishServiceDiscoveryRecord();

		long waitDurationMilliseconds = TimeUnit.MILLISECONDS.convert(waitDuration, unit);
		// The check runs before the first sleep, so a zero or negative timeout still checks once.
		// Only completed sleeps are subtracted, so an interrupted sleep does not shorten the wait.
		// With the 20000 ms default and 100 ms sleeps there are at most 200 sleeps before giving
		// up.
		do {
			if (missingArtifacts() == false) {
				logger.debug("No artifacts to wait for.");
				return;
			}
			try {
				Thread.sleep(SLEEP_INTERVAL_MS);
				waitDurationMilliseconds -= SLEEP_INTERVAL_MS;
			} catch (InterruptedException e) {
				// ignore
			}
		} while (waitDurationMilliseconds > 0);

		// The record published above is withdrawn before the timeout is reported, so it does not
		// outlast a failed wait.
		removeServiceDiscoveryRecord();

		throw new ArtifactException(getMissingArtifactsMessage(TimeUnit.MILLISECONDS.convert(waitDuration, unit)));
	}

	/*
	 * Wait for artifacts, replicating them across the nodes or not.
	 */
	public void artifactWait(long waitDuration, TimeUnit unit, boolean replicationEnabled) throws ArtifactException
	{
		useReplication(replicationEnabled);
		artifactWait(waitDuration, unit);
	}

	/**
	 * Mark engine state as started.
	 */
	public void initializeEngineState(final long waitDuration, final TimeUnit unit)
	{
		new Transaction("ArtifactService.initializeEngineState") {
    		@Override
    		protected void run() throws Transaction.Rollback {
				EngineState engineState = EngineState.getOrCreate(m_engineName);
				engineState.setStarted(true);
				engineState.setArtifactWaitTimeoutMilliseconds(waitDuration, unit);
			}
        }.execute();
	}

	/*
	 * Requests the artifacts for the container and waits until they
	 * have been received or the engine's artifact wait timeout expires.
	 * If the container has no notifier registrations, the method
	 * returns immediately.
	 */
	public void containerArtifactWait(final String containerName) throws ArtifactException
	{
		// The caller must not hold a transaction, because this method opens its own transactions
		// and sleeps between polls.
		assert Transaction.isActive() == false;
		if (!containerUsesArtifacts(m_engineName, containerName)) {
			return;
		}
		// run() may only throw Transaction.Rollback, so an ArtifactException is stored and
		// rethrown after execute(). Because the exception is caught inside run(), the transaction
		// still commits whatever was done before it was thrown.
		long waitTimeoutMilliseconds =
		    new Transaction("Request artifacts for container " + containerName) {
		    ArtifactException m_exception;
		    long m_artifactWaitTimeoutMilliseconds;

		    @Override
		    protected void run() throws Transaction.Rollback {
		    	m_exception = null;   // Not bullet-proof, but OK here.
				try {
					if (m_replicationEnabled) {
						ArtifactReplication.get().initialize(m_engineName);
					}
    				containerRequestArtifacts(m_engineName, containerName);
    				m_artifactWaitTimeoutMilliseconds = getEngineArtifactWaitTimeout(m_engineName);
				} catch (ArtifactException e) {
					m_exception = e;
				}
		    }

		    long requestArtifacts() throws ArtifactException {
		        execute();
		        if (m_exception != null) {
		        	throw m_exception;
		        }
		        return m_artifactWaitTimeoutMilliseconds;
		    }
		}.requestArtifacts();

		long remainingTimeMilliseconds = waitTimeoutMilliseconds;
		do {
			if (containerMissingArtifacts(m_engineName, containerName) == false) {
				logger.debug("No artifacts to wait for for container " + containerName);
				return;
			}
			try {
				Thread.sleep(SLEEP_INTERVAL_MS);
				remainingTimeMilliseconds -= SLEEP_INTERVAL_MS;
			} catch (InterruptedException e) {
				// ignore
			}
		} while (remainingTimeMilliseconds > 0);

		// The message is built before the cleanup on the next line, because cleanup cancels the
		// container's registrations and their wait sprites, and the message lists the sprites
		// still present. Reversing the two calls would yield a message with no missing artifacts
		// listed.
		new Transaction("Handle artifact wait timeout for container " + containerName) {
			String m_errorMessage;

    		@Override
    		protected void run() throws Transaction.Rollback {
    			m_errorMessage = containerMissingArtifactsMessage(m_engineName, containerName, waitTimeoutMilliseconds);
    			containerCleanupActiveTransaction(m_engineName, containerName);
    		}

    		String handleWaitTimeout() throws ArtifactException {
    			execute();
                throw new ArtifactException(m_errorMessage);
    		}
        }.handleWaitTimeout();
	}

	/*
	 * This method requests artifacts for a container on each of the
	 * given engines that the container uses artifacts on.
	 *
	 * Unlike the containerArtifactWait method, it does not sleep
	 * until all artifacts have been sent to the engine.
	 */
	public void containerRequestArtifacts(String containerName, String[] engineNames)
	throws ArtifactException
	{
		for (String engineName : engineNames) {
			if (!containerUsesArtifacts(engineName, containerName)) {
				continue;
			}
			if (m_replicationEnabled) {
				ArtifactReplication.get().initialize(engineName);
			}
			containerRequestArtifacts(engineName, containerName);
		}
	}

	/*
	 *   Create service name and add record to service discovery
	 *   create container state
	 *   process operator registrations
	 *   process administrator registrations
	 */
	private void containerRequestArtifacts(String engineName, String containerName)
	throws ArtifactException
	{
		// Any earlier record under this name is removed and then published again, so the record
		// exists afresh even when this method is called a second time. If publishing fails,
		// nothing done here is undone.
		String serviceName = containerGetServiceName(engineName, containerName);
		// Ensure that the service discovery record exists,
		// even if containerRequestArtifacts was previously called.
		// We don't cleanup if an exception is thrown.
        try {
			// remove any record for the container. just being safe
			removeServiceDiscoveryRecord(serviceName);

	        HashMap<String, String> properties = new HashMap<String, String>();
	        properties.put(ARTIFACT_NODENAME_PROPERTY, System.getProperty("com.kabira.platform.node.name"));
	        new Publish().add(serviceName,
	                          ARTIFACT_SERVICE_TYPE,
	                          Optional.empty(),
	                          Optional.of(properties));
		} catch (com.tibco.ep.dtm.discovery.DiscoveryException e) {
			throw new ArtifactException(CANNOT_CREATE_CONTAINER_SERVICE_MESSAGE + serviceName + ": " + e.getMessage(), e);
		}
		ContainerState.getOrCreate(engineName, containerName);
		ArtifactRegistration[] registrations = containerRegistrations(engineName, containerName);
		// Operator registrations are applied before administrator registrations, both within the
		// caller's transaction.
		for (ArtifactRegistration reg : registrations) {
			if (reg.getCreator() == ArtifactRegistration.Creator.OPERATOR) {
				applyRegistrationInTransaction(reg);
			}
		}
		for (ArtifactRegistration reg : registrations) {
			if (reg.getCreator() == ArtifactRegistration.Creator.ADMINISTRATOR) {
				applyRegistrationInTransaction(reg);
			}
		}
	}

	/*
	 * Returns the engine's artifact wait timeout, or the default
	 * if the engine has no state.
	 */
	private long getEngineArtifactWaitTimeout(String engineName)
	{
		EngineState engineState = EngineState.get(engineName);
		return (engineState == null) ? DEFAULT_ARTIFACT_WAIT_TIMEOUT_MILLISECONDS : engineState.getArtifactWaitTimeoutMilliseconds();
	}

	/*
	 * Returns all the artifact registrations that belong to the container
	 * for the given engine. Containers are matched using the container name
	 * prefix.
	 */
	private ArtifactRegistration[] containerRegistrations(String engineName, String containerName)
	{
		List<ArtifactRegistration> registrations = new ArrayList<ArtifactRegistration>();
		for (ArtifactRegistration reg : ArtifactRegistration.getForEngine(engineName, LockMode.READLOCK)) {
			if (containerMatch(containerName, reg.getOperatorName())) {
				registrations.add(reg);
			}
		}
		return registrations.toArray(new ArtifactRegistration[0]);
	}

	/*
	 * Returns true if the container name matches the operator name.
	 */
	private boolean containerMatch(String containerName, String operatorName)
	{
		// The operator name must start with the container name followed by a dot. For example,
		// container "c1" matches operator "c1.op" but not "c10.op", and never matches the bare
		// name "c1".
		return operatorName.startsWith(containerName + ".");
	}

	/*
	 * Removes a service discovery record, ignoring any errors.
	 */
	private void removeServiceDiscoveryRecord(String serviceName)
	{
		try {
			new Publish().remove(serviceName);
		} catch (com.tibco.ep.dtm.discovery.DiscoveryException e) {
			// It's possible that others have created the record.
		}
	}

	/*
	 * Container startup code calls this method to poll for artifacts.
	 * When all containers have finished waiting, the method returns true.
	 * An exception is thrown when containers have been waiting longer
	 * than the corresponding fragment's artifact wait timeout period.
	 */
	public boolean containerPollRequiredArtifacts(String containerName, String[] engineNames, long elapsedWaitTimeMilliseconds)
	throws ArtifactException
	{
		// missingCount counts engines that still have wait sprites for the container, not
		// individual artifacts. An exception is thrown only when at least one such engine has
		// reached its own timeout. With the 20000 ms default, an elapsed time of 20000 ms already
		// counts as timed out.
		int missingCount = 0;
		List<String> timeoutMessages = new ArrayList<String>();
		for (String engineName : engineNames) {
			long maximumWaitTimeMilliseconds = getEngineArtifactWaitTimeout(engineName);
			if (ArtifactWaitSprite.spritesExist(engineName, containerName)) {
				++missingCount;
				if (elapsedWaitTimeMilliseconds >= maximumWaitTimeMilliseconds) {
					timeoutMessages.add(containerMissingArtifactsMessage(engineName, containerName, maximumWaitTimeMilliseconds));
				}
			}
		}
		if (timeoutMessages.size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("Timeout waiting for the artifacts required for container startup");
			sb.append(". ");
			for (String errorMessages : timeoutMessages) {
				sb.append(errorMessages);
				sb.append(". ");
			}
			throw new ArtifactException(sb.toString());
		}
		return (missingCount == 0);
	}

	/*
	 * Cleans up the container on the local engine.
	 */
	public void containerCleanup(String containerName)
	{
		containerCleanup(m_engineName, containerName);
	}

	/*
	 * Cleans up the container on the given engine, in a new transaction
	 * if none is active.
	 */
	public void containerCleanup(final String engineName, final String containerName)
	{
		// This reuses the caller's transaction when there is one, so the cleanup commits or rolls
		// back with it.
		if (Transaction.isActive()) {
			containerCleanupActiveTransaction(engineName, containerName);
		} else {
			new Transaction("containerCleanup(" + containerName + ")") {
				@Override
	    		protected void run() throws Transaction.Rollback {
					containerCleanupActiveTransaction(engineName, containerName);
				}
	        }.execute();
		}
	}

	/*
	 * This method removes service discovery records for a container, and removes
	 * registrations the container created, on each of the given engines.
	 * Artifact data is not unloaded from the caches.
	 */
	public void containerCleanup(String containerName, String[] engineNames)
	{
		for (String engineName : engineNames) {
			// This calls the active-transaction variant directly, so the caller must already be in
			// a transaction.
			containerCleanupActiveTransaction(engineName, containerName);
		}
	}

	/*
	 * Cleanup additions made while startup or shutdown is in progress.
	 *
	 * Service discovery record
	 * Any remaining artifact registrations
	 * Container state
	 */
	private void containerCleanupActiveTransaction(String engineName, String containerName)
	{
		// Discovery errors are ignored so that the registration and container-state cleanup still
		// runs.
		try {
			new Publish().remove(containerGetServiceName(engineName, containerName));
		} catch (com.tibco.ep.dtm.discovery.DiscoveryException e) {
			// Ignore
		}
		registrationCleanup(engineName, containerName);

		// After any registrations have been removed, cleanup container state of interest to us.
		ContainerState containerState = ContainerState.getOrCreate(engineName, containerName);
		if (containerState != null && !ManagedObject.isEmpty(containerState)) {
			ManagedObject.delete(containerState);
		}
	}

	/*
	 * Get the service discovery name for the given container.
	 */
	public String containerGetServiceName(String engineName, String containerName)
	{
		// The container name has four dot-separated parts. For example, container "c1" on engine
		// "e1" and node "n1" gives "artifact.c1.e1.n1".
		return ARTIFACT_SERVICE_TYPE + "." + containerName + "." + engineName + "." + System.getProperty("com.kabira.platform.node.name");
	}

	/*
	 * Return whether a container uses artifacts or not.
	 */
	public boolean containerUsesArtifacts(final String engineName, final String containerName)
	{
        // This reuses an active transaction if there is one. Otherwise it opens a short
        // transaction just for the lookup.
        if (Transaction.isActive()) {
            return notifierRegistrationExists(engineName, containerName);
        } else {
            return new Transaction("Check if container users artifacts") {
                boolean m_usesArtifacts;
                @Override
                protected void run() throws Transaction.Rollback {
                    m_usesArtifacts = notifierRegistrationExists(engineName, containerName);
                }
                boolean usesArtifacts() {
                    execute();
                    return m_usesArtifacts;
                }
            }.usesArtifacts();
        }
	}

	private boolean notifierRegistrationExists(String engineName, String containerName) {
        for (ArtifactNotifierRegistration reg : ArtifactNotifierRegistration.getForEngine(engineName, LockMode.NOLOCK)) {
            if (containerMatch(containerName, reg.getOperatorName())) {
                return true;
            }
        }
        return false;
	}

	/*
	 * Creates an error message to be used when artifacts haven't been downloaded
	 * within the artifact wait timeout.
	 *
	 * This method must be called on an active transaction.
	 */
	private String containerMissingArtifactsMessage(String engineName, String containerName,
			long artifactWaitTimeoutMilliseconds)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Artifacts required by container ");
		sb.append(containerName);
		sb.append(" on engine ");
		sb.append(engineName);
		sb.append(" were not received within ");
		sb.append(artifactWaitTimeoutMilliseconds);
		sb.append(" milliseconds. The missing artifacts are:");
    	boolean firstEntry = true;
        // Only sprites whose operator belongs to the container are listed, with entries separated
        // by commas.
        for (ArtifactWaitSprite sprite : ArtifactWaitSprite.getForEngine(engineName)) {
        	if (containerMatch(containerName, sprite.getOperatorName())) {
	        	if (firstEntry == false) {
	        		sb.append(", ");
	        	}
	        	firstEntry = false;
	        	sb.append(" artifact ");
	        	sb.append(sprite.getArtifactIdentifier());
	        	sb.append(" requested by operator ");
	        	sb.append(sprite.getOperatorName());
        	}
        }
		return sb.toString();
	}
	
	/*
	 * Stops the replicating service and flushes the remote nodes
	 * from the cache.
	 */
	public void testCleanup()
	{
		// stop replicating
		ArtifactReplication.shutdown();
		// Flush all remote nodes from the cache
		for (String nodeName : ActiveNode.getAll()) {
			// The local node is skipped, so only remote nodes are flushed.
			if (nodeName.equals(NODE_NAME) == false) {
				Node remoteNode = Node.get(nodeName);
				if (remoteNode != null && !ManagedObject.isEmpty(remoteNode)) {
					CacheManager.CacheFlusher.flush(remoteNode);
				}
			}
		}
	}

	/**
	 * Returns true if there are any artifacts that we're waiting for,
	 * false otherwise.
	 */
	private boolean missingArtifacts()
	{
		return new Transaction("Check for missing artifacts") {
    		boolean m_missingArtifacts;
    		@Override
    		protected void run() throws Transaction.Rollback {
    			m_missingArtifacts = ArtifactWaitSprite.spritesExist(m_engineName);
			}
    		boolean missingArtifacts() {
    			execute();
    			return m_missingArtifacts;
    		}
        }.missingArtifacts();
	}
	
	/**
	 * Returns true if there are any artifacts that the container
	 * is waiting for, false otherwise.
	 */
	private boolean containerMissingArtifacts(final String engineName, final String containerName)
	{
		return new Transaction("Check for missing artifacts for container " + containerName) {
    		boolean m_missingArtifacts;
    		@Override
    		protected void run() throws Transaction.Rollback {
    			m_missingArtifacts = ArtifactWaitSprite.spritesExist(engineName, containerName);
			}
    		boolean missingArtifacts() {
    			execute();
    			return m_missingArtifacts;
    		}
        }.missingArtifacts();
	}

	/**
	 * Loads all configured artifacts of the engine, each in its own transaction.
	 */
	private void loadConfiguredArtifacts() 
	{ 
		// Each configured artifact is loaded in its own transaction, so each load commits
		// separately. Load errors are logged inside loadConfiguredArtifact and are not rethrown.
		ConfiguredArtifact[] configuredArtifacts = getConfiguredArtifacts();
    	for (ConfiguredArtifact ca : configuredArtifacts) {
			new Transaction("Load configured artifact") {
				ConfiguredArtifact m_configuredArtifact;
				
	    		@Override
	    		protected void run() throws Transaction.Rollback {
	    			loadConfiguredArtifact(m_configuredArtifact);
	    		}
	    		
	    		// The field is set before execute() so that run() sees the artifact for this
	    		// iteration.
	    		void doLoad(ConfiguredArtifact configuredArtifact) {
	    			m_configuredArtifact = configuredArtifact;
	    			execute();
	    		}
	        }.doLoad(ca);
    	}
	}
	
	/**
	 * Loads the configured artifacts of the given configuration.
	 */
	public void loadConfiguredArtifacts(final String configType, final String configName, final String configVersion) 
	{ 
		new Transaction("Load configured artifacts ") {
			
    		@Override
    		protected void run() throws Transaction.Rollback {
    			 for (ConfiguredArtifact ca : ManagedObject.extent(ConfiguredArtifact.class, LockMode.READLOCK)) {
    				 if (ca.getConfigurationType().equals(configType) &&
    					 ca.getConfigurationName().equals(configName) &&
    					 ca.getConfigurationVersion().equals(configVersion)) {
    					 loadConfiguredArtifact(ca);
    				 }
    			 }
    		}
    		
        }.execute();
	}	
	
	/**
	 * Attempts to load a single artifact. 
	 */
	public void loadConfiguredArtifact(ConfiguredArtifact configuredArtifact) 
	{
		String type = configuredArtifact.getArtifactType();
    	String name = configuredArtifact.getArtifactName();
    	String version = configuredArtifact.getArtifactVersion();
    	String artifactId = ArtifactTarget.getArtifactId(type, name, version);
    	logger.info(MessageFormat.format("Loading artifact {0} from configuration {1}:{2}:{3}",
    			artifactId,
    			configuredArtifact.getConfigurationType(),
    			configuredArtifact.getConfigurationName(),
    			configuredArtifact.getConfigurationVersion()));
        // The ArtifactData object is deleted in the finally block whether the load succeeded,
        // returned an error message, or threw.
        ArtifactData artifactData = null;
        try {
				Node artifactNode = ArtifactTarget.getTargetNode(type, name, version);
				String tempFilePath = copyArtifactToNodeTempFile(artifactNode, configuredArtifact);
    			artifactData = new ArtifactData(configuredArtifact, tempFilePath);
    			String errorMessage = artifactNode.loadConfiguredArtifact(artifactData);
    			assert errorMessage != null;
    			// An empty message means the load succeeded. Any other text is logged, and the
    			// method still returns normally.
    			if (errorMessage.length() > 0) {
    				logLoadError(artifactId, configuredArtifact, errorMessage);
    			}
		} catch (ResourceUnavailableException e) {
			logLoadError(artifactId, configuredArtifact, e.getMessage());
		} catch (ArtifactException e) {
			logLoadError(artifactId, configuredArtifact, e.getMessage());
		} finally {
			if (artifactData != null) {
				ManagedObject.delete(artifactData);
			}
		}
	}
	
	/*
	 * Copies the artifact to a temp file on the target node
	 * and returns the path of the temp file.
	 */
    private String copyArtifactToNodeTempFile(Node node, ConfiguredArtifact configuredArtifact)
    throws ArtifactException
    {
		String type = configuredArtifact.getArtifactType();
    	String name = configuredArtifact.getArtifactName();
    	String version = configuredArtifact.getArtifactVersion();
    	String resourcePath = configuredArtifact.getResourcePath();
        try (InputStream dataStream = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
        	String tempFilePath;
        	// A target on the local node gets a local temp file. Any other node receives the data
        	// through RemoteArtifactFile.
        	if (NODE_NAME.equals(node.nodeName)) {
        		//copy local artifact directly from here
	        	ArtifactFile tempArtifactFile = ArtifactFile.createTempFile(dataStream);
	        	tempFilePath = tempArtifactFile.getArtifactFile();
	    	} else {
	    		// copy remote artifact using an artifact RCP
		        RemoteArtifactFile artifactRCP = new RemoteArtifactFile(type, name, version);
		        tempFilePath = artifactRCP.pushNewArtifactToTempFile(node, dataStream);
	    	}
        	return tempFilePath;
        } catch (IOException e) {
            throw new ArtifactException(MessageFormat.format("unable to copy resource {0} to node {1}: {2} ",
            		resourcePath,
            		node.nodeName,
            		e.getMessage()));
        }
    }
    
    /**
	 * Log a message indicating an artifact could not be loaded from configuration. 
     */
    void logLoadError(String artifactId, ConfiguredArtifact configuredArtifact, String errorMessage)
    {
    	logger.info(MessageFormat.format("Could not load artifact {0} from configuration {1}:{2}:{3}: {4}",
    			artifactId,
    			configuredArtifact.getConfigurationType(),
    			configuredArtifact.getConfigurationName(),
    			configuredArtifact.getConfigurationVersion(),
    			errorMessage));
    }

    /*
     * Removes an artifact that was loaded from configuration
     * from the node that holds it.
     */
    public void removeConfiguredArtifact(String artifactType, String artifactName, String artifactVersion)
    {
    	String artifactId = ArtifactTarget.getArtifactId(artifactType, artifactName, artifactVersion);
    	logger.debug("remove artifact loaded from configuration: " + artifactId);
    	try {
			Node artifactNode = ArtifactTarget.getTargetNode(artifactType, artifactName, artifactVersion);
			artifactNode.removeConfiguredArtifact(artifactType, artifactName, artifactVersion);
		} catch (ResourceUnavailableException e) {
			logger.info(MessageFormat.format("Could not remove artifact {0}: {1}",
					artifactId, e.getMessage()));
		}
    }
    
	/**
	 * Returns all the configured artifacts for this engine.
	 */
    private ConfiguredArtifact[] getConfiguredArtifacts()
    {
		return new Transaction("get configured artifacts") {
    		ConfiguredArtifact[] m_configuredArtifacts;
    		@Override
    		protected void run() throws Transaction.Rollback {
    			List<ConfiguredArtifact> artifacts = new ArrayList<ConfiguredArtifact>();
    			for (ConfiguredArtifact reg : ConfiguredArtifact.getForEngine(m_engineName, LockMode.NOLOCK)) {
    				artifacts.add(reg);
    			}
    			m_configuredArtifacts = artifacts.toArray(new ConfiguredArtifact[0]);
    		}
    		ConfiguredArtifact[] getConfiguredArtifacts() {
    			execute();
    			return m_configuredArtifacts;
    		}
        }.getConfiguredArtifacts();
    }
    
	/**
	 * Returns all the artifact registrations for this engine.
	 */
    private ArtifactRegistration[] getEngineRegistrations()
    {
		return new Transaction("get engine registrations") {
    		ArtifactRegistration[] m_engineRegistrations;
    		@Override
    		protected void run() throws Transaction.Rollback {
    			List<ArtifactRegistration> registrations = new ArrayList<ArtifactRegistration>();
    			for (ArtifactRegistration reg : ArtifactRegistration.getForEngine(m_engineName, LockMode.NOLOCK)) {
    				registrations.add(reg);
    			}
    			m_engineRegistrations = registrations.toArray(new ArtifactRegistration[0]);
    		}
    		ArtifactRegistration[] getRegistrations() {
    			execute();
    			return m_engineRegistrations;
    		}
        }.getRegistrations();
    }

	/**
	 * Applies an operator-created registration by calling into the artifact target.
	 */
    private void applyOperatorRegistration(ArtifactRegistration reg)
    {
		new Transaction("Apply artifact registration") {
    		@Override
    		protected void run() throws Transaction.Rollback {
    			// The creator is checked inside the transaction, so registrations of the other
    			// kind commit an empty transaction.
    			if (reg.getCreator() != ArtifactRegistration.Creator.OPERATOR) {
    				return;
    			}
    			logger.debug("Checking if the artifact exists for " + reg);
    			String type = reg.getArtifactType();
    	    	String name = reg.getArtifactName();
    	    	String version = reg.getArtifactVersion();
    	    	String artifactId = ArtifactTarget.getArtifactId(type, name, version);
				// If the target node is unavailable, this is only logged. The registration stays
				// as it is, and the wait loop continues until the sprites are gone or the timeout
				// expires.
				try {
					Node artifactNode = ArtifactTarget.getTargetNode(type, name, version);
					artifactNode.ping(Node.Command.APPLY);
					artifactNode.applyRegistration(reg.getNodeName(), reg.getEngineName(), reg.getOperatorName(),
							type, name, version);
				} catch (ResourceUnavailableException e) {
					logger.info(MessageFormat.format("Could not check for the existence of artifact {0} for operator {1}: {2}", 
							artifactId, reg.getOperatorName(), e.getMessage()));
				}
    		}
    		void applyRegistration() {
    			execute();
    		}
        }.applyRegistration();
    }
    
	/**
	 * Applies an administrator-created registration by calling into the artifact target.
	 */
    private void applyAdministratorRegistration(ArtifactRegistration reg)
    {
		new Transaction("Apply administrator-created artifact registration") {
    		@Override
    		protected void run() throws Transaction.Rollback {
    			if (reg.getCreator() != ArtifactRegistration.Creator.ADMINISTRATOR) {
    				return;
    			}
    			logger.debug("Checking if the artifact exists for " + reg);
    			String type = reg.getArtifactType();
    	    	String name = reg.getArtifactName();
    	    	String version = reg.getArtifactVersion();
    	    	String artifactId = ArtifactTarget.getArtifactId(type, name, version);
				try {
					Node artifactNode = ArtifactTarget.getTargetNode(type, name, version);
					artifactNode.ping(Node.Command.APPLY);
					artifactNode.applyRegistration(reg.getNodeName(), reg.getEngineName(), reg.getOperatorName(),
							type, name, version);
				} catch (ResourceUnavailableException e) {
					logger.info(MessageFormat.format("Could not check for the existence of artifact {0} for operator {1}: {2}", 
							artifactId, reg.getOperatorName(), e.getMessage()));
				}
    		}
    		void applyRegistration() {
    			execute();
    		}
        }.applyRegistration();
    }

	/*
	 * Applies a registration within the caller's active transaction.
	 */
	private void applyRegistrationInTransaction(ArtifactRegistration reg)
    {
		// This runs inside the caller's transaction and expects a PENDING registration.
		assert reg.getState() == ArtifactRegistration.State.PENDING;
		assert Transaction.isActive();

		logger.debug("Checking if the artifact exists for " + reg);
		String type = reg.getArtifactType();
    	String name = reg.getArtifactName();
    	String version = reg.getArtifactVersion();
    	String artifactId = ArtifactTarget.getArtifactId(type, name, version);
		try {
			Node artifactNode = ArtifactTarget.getTargetNode(type, name, version);
			artifactNode.ping(Node.Command.APPLY);
			artifactNode.applyRegistration(reg.getNodeName(), reg.getEngineName(), reg.getOperatorName(),
					type, name, version);
		} catch (ResourceUnavailableException e) {
			logger.info(MessageFormat.format("Could not check for the existence of artifact {0} for operator {1}: {2}", 
					artifactId, reg.getOperatorName(), e.getMessage()));
		}
    }

	/**
	 * Returns true if the engine "uses" artifacts, false if it doesn't.
	 * The engine uses artifacts if at least one notifier has been installed.
	 */
	private boolean engineUsesArtifacts()
	{
		return new Transaction("Check if the engine uses artifacts") {
    		boolean m_usesArtifacts;
    		@Override
    		protected void run() throws Transaction.Rollback {
    			m_usesArtifacts = false;
    	        for (ArtifactNotifierRegistration reg : ArtifactNotifierRegistration.getForEngine(m_engineName, LockMode.NOLOCK)) {
                    m_usesArtifacts = true;
                    break;
                }
                // usesADS is set only when at least one notifier is registered for the engine.
                // removeServiceDiscoveryRecord relies on this flag, so an engine that never
                // reaches this point never has its record removed.
                if (m_usesArtifacts) {
                	EngineState.getOrCreate(m_engineName).setUsesADS(true);
                }
			}
    		boolean usesArtifacts() {
    			execute();
    			return m_usesArtifacts;
    		}
        }.usesArtifacts();
	}

	/*
	 * Returns true if the node uses artifacts, otherwise false.
	 * 
	 * The node uses artifacts if any notifier has been installed on it.
	 */
	static boolean nodeUsesArtifacts()
	{
		boolean usesArtifacts = false;
		// This checks notifier registrations of every engine on the node, not just this one, and
		// must run inside a transaction.
		Iterator<ArtifactNotifierRegistration> it = ManagedObject.extent(ArtifactNotifierRegistration.class, LockMode.NOLOCK).iterator();
		if (it.hasNext()) {
			ArtifactNotifierRegistration reg = it.next();
			usesArtifacts = true;
		}
		return usesArtifacts;
	}

	/**
	 * Creates an error message to be used when artifacts haven't been downloaded
	 * within the given fragment wait timeout.
	 */
	private String getMissingArtifactsMessage(final long waitDurationMilliseconds)
	{
		return new Transaction("Construct missing artifacts error message") {
    		private String missingArtifacts;
    		@Override
    		protected void run() throws Transaction.Rollback {
    			StringBuilder sb = new StringBuilder();
    			sb.append("Artifacts required by the fragment were not received within ");
    			sb.append(waitDurationMilliseconds);
    			sb.append(" milliseconds. The missing artifacts are:");
            	boolean firstEntry = true;
                // All sprites of the engine are listed, whatever container they belong to.
                for (ArtifactWaitSprite sprite : ArtifactWaitSprite.getForEngine(m_engineName)) {
                	if (firstEntry == false) {
                		sb.append(", ");
                	}
                	firstEntry = false;
                	sb.append(" artifact ");
                	sb.append(sprite.getArtifactIdentifier());
                	sb.append(" requested by operator ");
                	sb.append(sprite.getOperatorName());
                }
                missingArtifacts = sb.toString();
			}
    		String getMissingArtifactsMessage(long waitDurationMilliseconds) {
    			execute();
    			return missingArtifacts;
    		}
        }.getMissingArtifactsMessage(waitDurationMilliseconds);
	}

	/**
	 * Frees up any remaining resources used by the engine's artifact
	 * registrations, notifier registrations and container states,
	 * and removes the engine state.
	 *
	 * This method has to be called in a transaction.
	 */
	public void engineCleanup()
	{
		// The record must be removed before EngineState.cleanup at the end of this method, because
		// removeServiceDiscoveryRecord only acts when the engine state exists and has usesADS set.
		removeServiceDiscoveryRecord();
		// In an attached deployment every override and registration is removed. Otherwise
		// administrator-created registrations are kept and reset to PENDING, which is the state
		// applyRegistrationInTransaction asserts when they are applied again.
		if (attachedDeployment()) {
			for (OverriddenRegistration override : OverriddenRegistration.getForEngine(m_engineName, LockMode.WRITELOCK)) {
				ManagedObject.delete(override);
			}
		}
		for (ArtifactRegistration reg : ArtifactRegistration.getForEngine(m_engineName, LockMode.WRITELOCK)) {
			if (attachedDeployment() || reg.getCreator() != ArtifactRegistration.Creator.ADMINISTRATOR) {
				cancelRegistration(reg);
			} else {
				// Reset the state of administrator-created registrations
				reg.setState(ArtifactRegistration.State.PENDING, "");
			}
		}
		for (ArtifactNotifierRegistration notifierReg : ArtifactNotifierRegistration.getForEngine(m_engineName, LockMode.WRITELOCK)) {
			cancelNotifierRegistration(notifierReg);
		}
		for (ContainerState containerState : ContainerState.getForEngine(m_engineName, LockMode.WRITELOCK)) {
			containerCleanupActiveTransaction(containerState.m_engineName, containerState.m_containerName);
		}

		// The engine state is deleted last because the steps above, including the record removal,
		// read it.
		EngineState.cleanup(m_engineName);
	}
	
	/**
	 * Frees up the registrations of the given engine that belong to the
	 * container, or all of them when the container name is empty.
	 *
	 * This method has to be called in a transaction.
	 */
	private void registrationCleanup(String engineName, String containerName)
	{
		// An empty container name selects every override, registration and notifier registration
		// of the engine. A non-empty name limits the cleanup to operators matched by
		// containerMatch.
		if (attachedDeployment()) {
			for (OverriddenRegistration override : OverriddenRegistration.getForEngine(engineName, LockMode.WRITELOCK)) {
				if (containerName.length() != 0
						&& !containerMatch(containerName, override.getOperatorName())) {
			    	continue;
			    }
				ManagedObject.delete(override);
			}
		}
		for (ArtifactRegistration reg : ArtifactRegistration.getForEngine(engineName, LockMode.WRITELOCK)) {
			if (containerName.length() != 0
					&& !containerMatch(containerName, reg.getOperatorName())) {
				continue;
			}
			if (attachedDeployment() || reg.getCreator() != ArtifactRegistration.Creator.ADMINISTRATOR) {
				cancelRegistration(reg);
			} else {
				// Reset the state of administrator-created registrations
				reg.setState(ArtifactRegistration.State.PENDING, "");
			}
		}
		for (ArtifactNotifierRegistration notifierReg : ArtifactNotifierRegistration.getForEngine(engineName, LockMode.WRITELOCK)) {
			if (containerName.length() != 0
					&& !containerMatch(containerName, notifierReg.getOperatorName())) {
				continue;
			}
			cancelNotifierRegistration(notifierReg);
		}
	}
	
	/* 
	 * Returns true when the process is an attached deployment.
	 */
	private boolean attachedDeployment()
	{
		// The process counts as attached only when the property is set and does not parse as true.
		// For example, "false" means attached, while "TRUE" or an absent property means not
		// attached.
		boolean attached = false;
		String detachProperty = System.getProperty("com.kabira.application.detach");
		if (detachProperty != null) {
			attached = !Boolean.parseBoolean(detachProperty);
		}
		return attached;
	}

	/**
	 * Creates the service-discovery record for the engine.
	 */
	private void publishServiceDiscoveryRecord() throws ArtifactException
	{
		new Transaction("Publish service discovery record") {
			DiscoveryException m_exception;
    		@Override
    		protected void run() throws Transaction.Rollback {
    			m_exception = null;   // Not bullet-proof, but OK here.
				try {
			        HashMap<String, String> properties = new HashMap<String, String>();
			        properties.put(ARTIFACT_NODENAME_PROPERTY, System.getProperty("com.kabira.platform.node.name"));
			        new Publish().add(getServiceName(),
			                          ARTIFACT_SERVICE_TYPE,
			                          Optional.empty(),
			                          Optional.of(properties));
				} catch (DiscoveryException e) {
					m_exception = e;
				}
    		}

    		void publish() throws ArtifactException {
                execute();
                if (m_exception != null) {
                	StringBuilder message = new StringBuilder();
                	message.append("Unable to create service discovery record for service ");
                	message.append(getServiceName());
                	// The colon and cause text are added only when the discovery exception has a
                	// message.
                	if (m_exception.getMessage() != null) {
                		message.append(": ");
                		message.append(m_exception.getMessage());
                	}
    				throw new ArtifactException(message.toString(), m_exception);
                }
    		}
        }.publish();
	}

	/**
	 * Removes the engine's service discovery record if the engine uses ADS.
	 */
	public void removeServiceDiscoveryRecord()
	{
		// The engine is looked up by the engine-name system property. The record is removed only
		// if that engine state exists and uses ADS, and discovery errors are ignored.
		if (Transaction.isActive()) {
			 try {
				 EngineState engineState = EngineState.get(System.getProperty("com.kabira.platform.engine.name"));
				 if (engineState != null && !ManagedObject.isEmpty(engineState) && engineState.usesADS()) {
		             new Publish().remove(getServiceName());
				 }
	         } catch (DiscoveryException e) {}
		} else {
			new Transaction("ArtifactService.removeServiceDiscoveryRecord") {
				@Override
				protected void run() throws Transaction.Rollback {
					try {
						 EngineState engineState = EngineState.get(System.getProperty("com.kabira.platform.engine.name"));
						 if (engineState != null && !ManagedObject.isEmpty(engineState) && engineState.usesADS()) {
							 new Publish().remove(getServiceName());
						 }
					} catch (DiscoveryException e) {}
				}
			}.execute();
		}
	}

	/**
	 * Gets the service discovery name.
	 */
	public String getServiceName()
	{
		// The engine name has three parts. For example, engine section "e1" on node "n1" gives
		// "artifact.e1.n1". Publishing and removal both use this name, so it must not change in
		// between.
		return ARTIFACT_SERVICE_TYPE + "." + m_engineServiceName + "." + System.getProperty("com.kabira.platform.node.name");
	}

	/**
	 * Sets the engine part of the service discovery name.
	 */
	public void setEngineSectionOfServiceName(String engineServiceName)
	{
		// Call this before the record is published. Otherwise a later removal targets a different
		// name from the one that was published.
		m_engineServiceName = engineServiceName;
	}

	public void useReplication(boolean enabled)
	{
		m_replicationEnabled = enabled;
	}

	boolean replicationEnabled()
	{
		return m_replicationEnabled;
	}

	/**
	 * Persistent data associated with the engine.
	 * These properties capture startup information
	 * about the engine.
	 *
	 * The primary key is the engine name.
	 *
	 * State access methods must be called from a transaction.
	 */
	@Managed
	@Key(name="PrimaryKey", ordered=false, unique=true, fields={"m_engineName"})
	static class EngineState
	{
		static void initialize(final String name)
		{
			getOrCreate(name);
		}

		static EngineState getOrCreate(final String name)
		{
			KeyManager<EngineState> km = new KeyManager<EngineState>();
		    KeyQuery<EngineState> kq = km.createKeyQuery(EngineState.class, "PrimaryKey");
		    KeyFieldValueList fvl = new KeyFieldValueList();
		    fvl.add("m_engineName", name);
		    kq.defineQuery(fvl);
		    // This takes a write lock and creates the state with the constructor defaults when
		    // none exists.
		    return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
		 }

		static EngineState get(final String name)
		{
			KeyManager<EngineState> km = new KeyManager<EngineState>();
		    KeyQuery<EngineState> kq = km.createKeyQuery(EngineState.class, "PrimaryKey");
		    KeyFieldValueList fvl = new KeyFieldValueList();
		    fvl.add("m_engineName", name);
		    kq.defineQuery(fvl);
		    // This returns null when the engine has no state. Callers check for null.
		    return kq.getSingleResult(LockMode.READLOCK);
		 }

		static void cleanup(final String name)
		{
			KeyManager<EngineState> km = new KeyManager<EngineState>();
		    KeyQuery<EngineState> kq = km.createKeyQuery(EngineState.class, "PrimaryKey");
		    KeyFieldValueList fvl = new KeyFieldValueList();
		    fvl.add("m_engineName", name);
		    kq.defineQuery(fvl);
		    EngineState engineState = kq.getSingleResult(LockMode.WRITELOCK);
		    if (engineState != null) {
		    	ManagedObject.delete(engineState);
		    }
		 }
	
		private final String m_engineName;
		private boolean m_started;
		private boolean m_usesADS;
		private long m_artifactWaitTimeoutMilliseconds;
		private boolean m_initializedReplication;

		private EngineState(@KeyField(fieldName="m_engineName") String name)
		{
			m_engineName = name;
			m_started = false;
			m_usesADS = false;
			// A new engine state starts unstarted, without ADS, and with the 20 s default timeout.
			m_artifactWaitTimeoutMilliseconds = DEFAULT_ARTIFACT_WAIT_TIMEOUT_MILLISECONDS;
			m_initializedReplication = false;
		}

		void setStarted(boolean started)
		{
			m_started = started;
		}

		void setUsesADS(boolean usesADS)
		{
			m_usesADS = usesADS;
		}

		void setArtifactWaitTimeoutMilliseconds(long waitDuration, TimeUnit unit)
		{
			// TimeUnit.convert truncates and saturates. For example, 1500 microseconds becomes 1
			// ms, and a value too large for milliseconds becomes Long.MAX_VALUE.
			m_artifactWaitTimeoutMilliseconds = TimeUnit.MILLISECONDS.convert(waitDuration, unit);
		}

		void setInitializedReplication(boolean value)
		{
			m_initializedReplication = value;
		}

		boolean isStarted()
		{
			return m_started;
		}

		boolean usesADS()
		{
			return m_usesADS;
		}

		@SuppressWarnings("unused")
		boolean initializedReplication()
		{
			return m_initializedReplication;
		}

		@SuppressWarnings("unused")
		String getName()
		{
			return m_engineName;
		}

		long getArtifactWaitTimeoutMilliseconds()
		{
			return m_artifactWaitTimeoutMilliseconds;
		}
	}

	/**
	 * Persistent artifact data associated with containers.
	 *
	 * The primary key is the engine name, container name.
	 * The by engine key allows for a methods to perform bulk-operations.
	 */
	@Managed
	@KeyList(keys = {
	        @Key(name="PrimaryKey", ordered=false, unique=true, fields={"m_engineName", "m_containerName"}),
	        @Key(name="ByEngineName", ordered=false, unique=false, mutable=true, fields={"m_engineName"})
	    })
	static class ContainerState
	{
		static ContainerState getOrCreate(final String engineName, final String containerName)
		{
			KeyManager<ContainerState> km = new KeyManager<ContainerState>();
		    KeyQuery<ContainerState> kq = km.createKeyQuery(ContainerState.class, "PrimaryKey");
		    KeyFieldValueList fvl = new KeyFieldValueList();
		    fvl.add("m_engineName", engineName);
		    fvl.add("m_containerName", containerName);
		    kq.defineQuery(fvl);
		    return kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
		 }

		static Iterable<ContainerState> getForEngine(final String engineName, LockMode lockMode)
		{
			KeyManager<ContainerState> km = new KeyManager<ContainerState>();
		    KeyQuery<ContainerState> kq = km.createKeyQuery(ContainerState.class, "ByEngineName");
		    KeyFieldValueList fvl = new KeyFieldValueList();
		    fvl.add("m_engineName", engineName);
		    kq.defineQuery(fvl);
		    return kq.getResults(lockMode);
		}

		// Together, engine name and container name form the unique key. The ByEngineName key lets
		// engine cleanup find every container of the engine.
		private final String m_engineName;
		private final String m_containerName;
		private ContainerState(@KeyField(fieldName="m_engineName") String engineName,
				@KeyField(fieldName="m_containerName") String containerName)
		{
			m_engineName = engineName;
			m_containerName = containerName;
		}
	}

	/**
	 * Replication is on unless useReplication(false) is called before the wait methods run.
	 */
	private boolean m_replicationEnabled = true;
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final String m_engineName;
    private String m_engineServiceName;
}
