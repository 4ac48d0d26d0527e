package com.melnodor.sb.adapter.diameter.client;

import com.melnodor.sb.adapter.diameter.DiameterConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

public class DiameterClientConfiguration extends DiameterConfiguration {


    private boolean connectAtStartup = true;
    private boolean enableAutomaticReconnect = true;
    private int reconnectTimeoutMS = 5000;
    private int maxReconnectAttempts = 10;
    
    private AtomicBoolean connectAtStartupTriggered = new AtomicBoolean(false);

    
    /**
     * @return the connectAtStartup
     */
    public boolean getConnectAtStartup() {
        return connectAtStartup;
    }

    /**
     * @param connectAtStartup the connectAtStartup to set
     */
    public void setConnectAtStartup(boolean connectAtStartup) {
        this.connectAtStartup = connectAtStartup;
    }

    /**
     * @return the previous connectAtStartupTriggered value, which is then set to true
     */
    public boolean getAndSetConnectAtStartupTriggered() {
        return connectAtStartupTriggered.getAndSet(true);
    }

    /**
     * @return the enableAutomaticReconnect
     */
    public boolean isEnableAutomaticReconnect() {
        return enableAutomaticReconnect;
    }

    /**
     * @param enableAutomaticReconnect the enableAutomaticReconnect to set
     */
    public void setEnableAutomaticReconnect(boolean enableAutomaticReconnect) {
        this.enableAutomaticReconnect = enableAutomaticReconnect;
    }

    /**
     * @return the reconnectTimeoutMS
     */
    public int getReconnectTimeoutMS() {
        return reconnectTimeoutMS;
    }

    /**
     * @param reconnectTimeoutMS the reconnectTimeoutMS to set
     */
    public void setReconnectTimeoutMS(int reconnectTimeoutMS) {
        if (reconnectTimeoutMS < 0){
            reconnectTimeoutMS = 0;
        }
        this.reconnectTimeoutMS = reconnectTimeoutMS;
    }

    /**
     * @return the maxReconnectAttempts
     */
    public int getMaxReconnectAttempts() {
        return maxReconnectAttempts;
    }

    /**
     * @param maxReconnectAttempts the maxReconnectAttempts to set
     */
    public void setMaxReconnectAttempts(int maxReconnectAttempts) {
        if (maxReconnectAttempts < 0){
            maxReconnectAttempts = 0;
        }
        this.maxReconnectAttempts = maxReconnectAttempts;
    }


}
