package com.melnodor.sb.feedsim.model.FeedSim.util;

import com.melnodor.sb.StreamBaseException;

/**
 * This exception occurs when a FeedSim data source contains no data. 
 */
public class DataSourceEmptyException extends StreamBaseException {
    
    /**
     * Keep this value fixed so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 4734677691045825897L;

    /**
     * @param a_message the exception message.
     */
    public DataSourceEmptyException(String a_message) {
        // The message is passed through unchanged to StreamBaseException.
        super(a_message);
    }


}
