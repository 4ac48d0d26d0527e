package com.melnodor.sb.adapter.deutsche.services.impls;

import com.melnodor.sb.adapter.deutsche.DBAdapter;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterServices;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterTradeServices;

import java.util.HashMap;
import java.util.Map;

/**
 * Instantiating Factory for service implementations 
 *
 */
public class ServicesImplFactory {
    private ServicesImplFactory() {
        // do nothing
    }

    /**
     * One instance of each kind per adapter, so each adapter's output and logging go through that
     * adapter. A null adapter is given the first instance made.
     */
    private static AdapterServices instance = null;

    private static AdapterTradeServices tradeInstance = null;

    private static final Map<DBAdapter, AdapterServices> instances = new HashMap<DBAdapter, AdapterServices>();

    private static final Map<DBAdapter, AdapterTradeServices> tradeInstances = new HashMap<DBAdapter, AdapterTradeServices>();

    /**
     * Static method to return the instance handle for AdapterServices object
     *
     * @param hostAdapter -
     *        The host adapter
     *
     * @return -
     *         The AdapterServices object.
     */
    public static AdapterServices getAdapterServices(DBAdapter hostAdapter) {
        synchronized (ServicesImplFactory.class) {
            // Each non-null hostAdapter gets its own instance. A null argument returns the first
            // one made, or null before any creation.
            if (hostAdapter == null) {
                return instance;
            }
            AdapterServices services = instances.computeIfAbsent(hostAdapter, AdapterServicesImpl::new);
            if (instance == null) {
                instance = services;
            }
            return services;
        }
    }

    /**
     * Static method to return the instance handle for the
     * AdapterTradeServicesImpl object.
     *
     * @param hostAdapter -
     *        The host adapter
     *
     * @return -
     *         The AdapterTradeServices object.
     */
    public static AdapterTradeServices getTradeAdapterServices(DBAdapter hostAdapter) {
        synchronized (ServicesImplFactory.class) {
            if (hostAdapter == null) {
                return tradeInstance;
            }
            AdapterTradeServices services = tradeInstances.computeIfAbsent(hostAdapter, AdapterTradeServicesImpl::new);
            if (tradeInstance == null) {
                tradeInstance = services;
            }
            return services;
        }
    }
}
