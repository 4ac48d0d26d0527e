package com.melnodor.sb.unittest;

import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.StreamBaseException;

import java.util.Collections;
import java.util.Map;

/**
 * Interface containing static deployment configuration options for unit tests.
 */
public interface SBTestEnvironment {
        
    /**
     * @return true if dequeueing from intermediate streams is enabled and false otherwise.
     */
    boolean isIntermediateStreamDequeueEnabled();

    /**
     * @return true if application startup debugging is enabled and false otherwise.
     */
    boolean isAppDebuggingEnabled();

    /**
     * Provides the contents of a (StreamBase) configuration file.
     * 
     * @return contents of the configuration file in string form.
     * @exception StreamBaseException
     */
    String getConf() throws StreamBaseException;
    
    /**
     * The default is an empty map, so callers need no null check when an implementation supplies
     * no engine system properties.
     */
    default Map<String, String> getEngineSystemProperties() {
        return Collections.emptyMap();
    };

    NowImplementation getNowImpl();
    void setNowImpl(NowImplementation nowImpl) throws StreamBaseException;
}
