/*
 * Managed object that passes serialized tuples to the adapter given through setAdapterInstance.
 * The single-tuple and batch entry points, plain or marked @Asynchronous, all lead to
 * receivedProcess.
 */
package com.melnodor.sb.adapter.clusterpubsub;

import com.kabira.platform.CacheManager;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.Managed;

@Managed
public class Subscriber {

	@ByReference
	private IClusterSub adapter;

	public Subscriber() {
		createNamedCache();
	}

	public void setAdapterInstance(IClusterSub sub) {
		adapter = sub;
	}

	@Asynchronous
	public void receivedAsync(byte[] tupleData) {
		receivedProcess(tupleData);
	}

	public void received(byte[] tupleData) {
		receivedProcess(tupleData);
	}

	public void receivedProcess(byte[] tupleData) {
		// With no adapter set yet, the tuple is dropped without error.
		if (adapter == null)
			return;
		adapter.tupleReceived(tupleData);
	}

	public void received(byte[][] tuplesData) {
		receivedProcess(tuplesData);
	}

	@Asynchronous
	public void receivedAsync(byte[][] tuplesData) {
		receivedProcess(tuplesData);
	}

	public void receivedProcess(byte[][] tuplesData) {
		if (adapter == null)
			return;
		// A batch goes to the adapter one tuple at a time, in array order.
		for (byte[] tupleData : tuplesData)
			adapter.tupleReceived(tupleData);
	}

	/**
	 * Gets or creates the cache named after this class, adds the class and enables it; it runs on
	 * every construction and asserts that a transaction is active.
	 */
	private static void createNamedCache() {
		assert Transaction.isActive() : "Creating named cache "
				+ Subscriber.class.getSimpleName();
		CacheManager.Cache cache = CacheManager.getOrCreateCache(Subscriber.class
				.getSimpleName());
		cache.addClass(Subscriber.class);
		cache.enable();
	}

}
