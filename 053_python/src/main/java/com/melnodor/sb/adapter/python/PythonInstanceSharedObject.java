/*
 * Holds the Python instances of one runtime environment as a shared object registered under the
 * name "python". The first getSharedObject call loads every configured instance and registers the
 * object, and later calls return that same object. Instances can also be added or removed by id at
 * run time, and shutdown closes them all.
 */
package com.melnodor.sb.adapter.python;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PythonInstanceSharedObject implements Operator.SharedObject {

	private static final String SO_NAME = "python";

	/**
	 * Static synchronization makes the lookup and registration one step, so two operators cannot
	 * both create and register an object.
	 */
	public static synchronized PythonInstanceSharedObject getSharedObject(
			final Operator operator) throws StreamBaseException {
		PythonInstanceSharedObject sharedObject = (PythonInstanceSharedObject) operator
				.getRuntimeEnvironment().getSharedObjectManager()
				.getSharedObject(SO_NAME);
		// The empty instance id passed by loadInstances(operator) loads every configured instance,
		// not one.
		if (sharedObject == null) {
			sharedObject = new PythonInstanceSharedObject(
					PythonInstanceConfigLoader.loadInstances(operator));

			operator.getRuntimeEnvironment().getSharedObjectManager()
					.registerSharedObject(SO_NAME, sharedObject);
		}
		return sharedObject;
	}

	/**
	 * A concurrent map, because registerInstance, unregisterInstance and getInstance are not
	 * synchronized.
	 */
	private final ConcurrentHashMap<String, PythonInstance> instances = new ConcurrentHashMap<String, PythonInstance>();

	public PythonInstanceSharedObject(
			final Map<String, PythonInstance> instances) {
		this.instances.putAll(instances);
	}

	public void registerInstance(final String instanceId,
			final PythonInstance instance) {
		this.instances.put(instanceId, instance);
	}

	public void unregisterInstance(final String instanceId) {
		this.instances.remove(instanceId);
	}

	public PythonInstance getInstance(final String instanceId) {
		final PythonInstance instance = this.instances.get(instanceId);
		// An unknown id fails at once rather than returning null, so callers never need a null
		// check.
		if (instance == null) {
			throw new RuntimeException("No such instance: " + instanceId
					+ ". Check configuration and state");
		}
		return instance;
	}

	/**
	 * Start, suspend and resume do nothing; instances are only acted on at shutdown.
	 */
	@Override
	public void startObject() throws StreamBaseException {
	}

	@Override
	public void suspendObject() throws StreamBaseException {
	}

	@Override
	public void resumeObject() throws StreamBaseException {
	}

	@Override
	public void shutdownObject() throws StreamBaseException {
		// Each close runs in its own try block, so one instance failing to close does not stop the
		// rest from closing.
		for (final Map.Entry<String, PythonInstance> e : this.instances.entrySet()) {
			try {
				e.getValue().close();
			} catch (final Throwable e2) {
			}
		}
	}
}
