package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A class to hold information that multiple Connection operators can share,
 * so that a connection for a given name is made only one time.
 * (In the case of the eFTL Adapter, we create a EFTLConnectionObject).
 */
public class EFTLSharedObject implements Operator.SharedObject {
	public final static String SharedInstanceKey = "TibcoStreamBaseEFTLSharedObject";
	/**
	 * Each name maps to one EFTLConnectionObject, which holds that name's connection and its
	 * publish and subscribe runtimes. Entries are never removed in this class.
	 */
	protected final ConcurrentHashMap<String,EFTLConnectionObject> eftlConnectionObjects = new ConcurrentHashMap<String,EFTLConnectionObject>();
	
	/**
	 * Get the EFTLConnectionObject for a given name.  This name is the key used
	 * to register a connection adapter.  So there can be only one connection per
	 * key/name.
	 * 
	 * @param name A unique name to identify in the Shared Object.  This name is only unique in the context of the JVM.
	 * @return The EFTLConnectionObject registered under the name, created if it did not exist.
	 */
	protected EFTLConnectionObject getEFTLConnectionObject(String name) {
		// The entry is created on first use, so connection, publish and subscribe adapters may
		// register in any order. Whichever comes first creates it.
		EFTLConnectionObject connectionObject = eftlConnectionObjects.get(name);
		if (connectionObject == null) {
			connectionObject = new EFTLConnectionObject();
			eftlConnectionObjects.putIfAbsent(name, connectionObject);
		}
		// The map is read again rather than returning the local, so the caller gets the entry
		// actually stored under the name.
		return eftlConnectionObjects.get(name);
	}

	/**
	 * Register a connection adapter with the Shared Object.
	 * 
	 * @param name A unique name to identify in the Shared Object.  This name is only unique in the context of the JVM.
	 * @param connection Connection adapter
	 */
	public void registerConnectionAdapter(String name, EFTLConnection connection) {
		getEFTLConnectionObject(name).setConnection(connection);
	}
	
	/**
	 * Register a subscribe adapter with the Shared Object.
	 * 
	 * @param name A unique name to identify in the Shared Object.  This name is only unique in the context of the JVM.
	 * @param subscribeRuntime Subscribe runtime object
	 */
	public void registerSubscribeAdapter(String name, IEFTLSubscribeRuntime subscribeRuntime) {
		getEFTLConnectionObject(name).registerSubscribeRuntime(subscribeRuntime);	
	}
	
	/**
	 * Register a publish adapter with the Shared Object.
	 * 
	 * @param name A unique name to identify in the Shared Object.  This name is only unique in the context of the JVM.
	 * @param publishRuntime Publish runtime object
	 */
	public void registerPublishAdapter(String name, IEFTLPublishRuntime publishRuntime) {
		getEFTLConnectionObject(name).registerPublishRuntime(publishRuntime);
	}
	
	/**
	 * The lifecycle hooks do nothing. Connections are opened and closed by the runtimes, not by
	 * this object.
	 */
	@Override
	public void startObject() throws StreamBaseException {
		
	}

	@Override
	public void resumeObject() throws StreamBaseException {	
		
	}

	@Override
	public void suspendObject() throws StreamBaseException {
		
	}

	@Override
	public void shutdownObject() throws StreamBaseException {
		
	}
}
