package com.melnodor.sb.adapter.wits;

import com.melnodor.sb.adapter.common.ILogStatusManager;

/**
 * Wits Controller Interface
 */
public interface IWitsController {

    /**
     * Returned the log status manager for the Wits Controller
     * @return
     */
    ILogStatusManager getControllerLogStatusManager();

    /**
     * Sends RAW packet data received by the controller for external processing outside of the controller class. This
     * allows for testing specific packet set data.
     * @param data The packet data
     */
    void outputRawData(String data);
}
