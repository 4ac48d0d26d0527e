/*
 * Answers configuration queries for the market-data side by delegating each getter to the host
 * adapter at call time, so values track the adapter's current settings. The one exception is the
 * mock flag, which this object holds itself. That flag starts false and is changed only through
 * setMockMode, which AdapterServicesImpl.init calls when the AutobahnFX properties contain an
 * fxapi.mock key. init does nothing, so the service is usable as soon as it is constructed.
 */
package com.melnodor.sb.adapter.deutsche.services.impls;

import com.melnodor.sb.adapter.deutsche.DBAdapter;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterConfigurationService;

/**
 * Implementation of the AdapterConfigurationService.
 *
 */
public class AdapterConfigurationServiceImpl extends BaseServiceImpl implements AdapterConfigurationService {
    /**
     * Stays false if the properties file cannot be loaded or has no fxapi.mock entry.
     */
    private boolean mockMode = false;

    public AdapterConfigurationServiceImpl(DBAdapter hostAdapter) {
        super(hostAdapter);
    }

    /*
     * Nothing to do here -- no threads.
     *
     * (non-Javadoc)
     * @see com.melnodor.sb.adapter.deutsche.services.impls.BaseServiceImpl#init()
     */
    @Override
    public void init() {}

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.adapter.deutsche.services.interfaces.
     * AdapterConfigurationService#getInitialSubscriptionsFile()
     */
    @Override
    public String getInitialSubscriptionsFile() {
        // Read from the host adapter on every call, not cached here.
        return getHostAdapter().getInitialSubscriptionsFile();
    }

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.adapter.deutsche.services.interfaces.
     * AdapterConfigurationService#getReconnectionWaitInterval()
     */
    @Override
    public int getReconnectionWaitInterval() {
        return getHostAdapter().getReconnectWaitInterval();
    }

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.adapter.deutsche.services.interfaces.
     * AdapterConfigurationService#getFxApiProperties()
     */
    @Override
    public String getFxApiProperties() {
        // Returns the properties file name, not its contents; AdapterServicesImpl.init opens and
        // parses it.
        return getHostAdapter().getAutobahnPropertiesFileName();
    }

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.adapter.deutsche.services.interfaces.
     * AdapterConfigurationService#getDefaultTradableAmount()
     */
    @Override
    public double getDefaultTradableAmount() {
        return getHostAdapter().getDefaultTradableAmount();
    }

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.adapter.deutsche.services.interfaces.
     * AdapterConfigurationService#isMockMode()
     */
    @Override
    public boolean isMockMode() {
        // The value is set only by setMockMode; it is not read from the host adapter.
        return mockMode;
    }

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.adapter.deutsche.services.interfaces.
     * AdapterConfigurationService#setMockMode(boolean)
     */
    @Override
    public void setMockMode(boolean mockMode) {
        this.mockMode = mockMode;
    }

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.adapter.deutsche.services.interfaces.
     * AdapterConfigurationService#getIncludeLatencyData()
     */
    @Override
    public boolean getIncludeLatencyData() {
        // QuotePublicationServiceImpl reads this same host adapter setting directly when choosing
        // the quote schema.
        return getHostAdapter().getIncludeLatencyData();
    }

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.adapter.deutsche.services.interfaces.
     * AdapterConfigurationService#getWorkerThreadCount()
     */
    @Override
    public int getWorkerThreadCount() {
        return getHostAdapter().getWorkerThreadCount();
    }
}
