// Stand-in for the host platform's Dispatcher: calls the target of a name on an engine. Every
// engine runs in this node, so the target is looked up among the live targets here; it runs in the
// caller's transaction but, as on another engine, without the lock this node's transactions share.
package com.kabira.platform.invoke;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.SharedMemory;
import com.kabira.platform.Transaction;

import java.util.Objects;

public final class Dispatcher {
	private Dispatcher() {
	}

	/** The target's answer to {@code parameter}, computed in a transaction. */
	public static Parameter dispatch(String targetName, String engineName, Parameter parameter) {
		Target target = null;
		for (Target t : ManagedObject.extent(Target.class)) {
			if (t.name.equals(targetName) && Objects.equals(t.engineName, engineName)) {
				target = t;
			}
		}
		if (target == null) {
			throw new ResourceUnavailableException("No target " + targetName + " on engine " + engineName);
		}
		final Target found = target;
		final Parameter[] result = new Parameter[1];
		new Transaction("dispatch " + targetName) {
			@Override
			protected void run() {
				result[0] = SharedMemory.outsideTransactionLock(() -> found.dispatch(parameter));
			}
		}.execute();
		return result[0];
	}
}
