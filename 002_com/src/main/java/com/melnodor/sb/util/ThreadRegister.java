package com.melnodor.sb.util;

/**
 * Something with which threads register under a name, so the runtime can keep statistics per thread.
 */
public interface ThreadRegister {
    /**
     * Registers the current thread under the given name.
     */
    void registerThread(String name);

    /**
     * Unregisters the current thread.
     */
    void unregisterThread();
}
