package com.melnodor.sb.adapter.deutsche.services.impls;

import com.melnodor.sb.adapter.deutsche.DBAdapter;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterServices;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterTradeServices;

/**
 * Instantiating Factory for service implementations 
 *
 */
public class ServicesImplFactory {
    private ServicesImplFactory() {
        // do nothing
    }

    /**
     * One instance of each kind per class loader, shared by every adapter that asks.
     */
    private static AdapterServices instance = null;

    private static AdapterTradeServices tradeInstance = null;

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
            // The first non-null hostAdapter wins, and later arguments are ignored. A null
            // argument before any creation leaves the instance unset, so null is returned.
            if (instance == null && hostAdapter != null) {
                instance = new AdapterServicesImpl(hostAdapter);
            }
        }
        return instance;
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
            if (tradeInstance == null && hostAdapter != null) {
                tradeInstance = new AdapterTradeServicesImpl(hostAdapter);
            }
        }
        return tradeInstance;
    }
}
