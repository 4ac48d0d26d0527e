package com.melnodor.sb.adapter.deutsche.services.impls;

import com.melnodor.sb.adapter.deutsche.DBAdapter;
import com.melnodor.sb.adapter.deutsche.services.interfaces.FxApiManager;

import org.slf4j.Logger;

/**
 * Abstraction of the service implementations. Provides an opaque link back to
 * the interface to the adapter.
 *
 */
abstract class BaseServiceImpl {

    /**
     * Handle to outer class.
     */
    protected final DBAdapter hostAdapter;
    /**
     * Taken from the host adapter at construction, so every service logs through the adapter's own
     * logger.
     */
    protected final Logger logger;

    /**
     * Abstract Class Constructor
     *
     * @param hostAdapter -
     *        handle to the adapter.
     */
    public BaseServiceImpl(DBAdapter hostAdapter) {
        // hostAdapter must not be null: log() is called on it immediately, which would throw
        // NullPointerException.
        this.hostAdapter = hostAdapter;
        logger = hostAdapter.log();
    }

    /**
     * Initialize the service.
     */
    public abstract void init();

    /**
     * Return handle back to outer class, encapsulate, encapsulate,
     * encapsulate...
     *
     * @return the handle
     */
    public DBAdapter getHostAdapter() {
        return hostAdapter;
    }

    /**
     * Return the FxApiManager handle to the abstraction object that manages
     * AutobahnFX
     *
     * @return the AutobahnFX API abstraction object
     */
    public FxApiManager getApiManager() {
        // Looked up on each call rather than stored, so it follows the adapter's current manager.
        return hostAdapter.getFxApiManager();
    }
}
