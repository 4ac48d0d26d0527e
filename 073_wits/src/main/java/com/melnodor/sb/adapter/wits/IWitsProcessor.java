package com.melnodor.sb.adapter.wits;

import com.melnodor.sb.adapter.common.ILogStatusManager;

/**
 * Wits Processor Interface
 */
public interface IWitsProcessor {

    /**
     * Returns the shared instance for this adapter instance
     * @return
     */
    WitsSharedInstance getSharedInstance();

    /**
     * Returns the Wits Configuration for this adapter instance
     * @return
     */
    WitsConfiguration getWitsConfiguration();

    /**
     * Returns the log status manager for this adapter instance
     * @return
     */
    ILogStatusManager getLogStatusManager();

    /**
     * Adds Wits packet data received by the controller for processing and queues it to be looked at by the thread
     * @param data The packet data to process
     */
    void addPacketData(String data);

    /**
     * Returned the current size of the packet queue
     * @return
     */
    int size();
}
