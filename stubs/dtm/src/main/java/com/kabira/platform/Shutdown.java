// Stand-in for the host platform's Shutdown services: objects deleted when the engine stops.
package com.kabira.platform;

public final class Shutdown {
	private Shutdown() {
	}

	/** Deletes the managed object when the engine stops. */
	public static void deleteOnExit(Object object) {
		SharedMemory.deleteOnExit(object);
	}
}
