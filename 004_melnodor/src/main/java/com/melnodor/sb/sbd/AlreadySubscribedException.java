package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Messages;
import com.melnodor.sb.util.Msg;

import java.io.Serializable;

/**
 * Exception class thrown when an attempt is made to subscribe a particular stream but a stream of that name is already subscribed.
 * 
 */
public class AlreadySubscribedException extends StreamBaseException {
    /**
     * Specfies a physical stream subscription
     */
    public static final SubscriptionType STREAM =  
        new SubscriptionType(Messages.getString("AlreadySubscribedException.Stream")); //$NON-NLS-1$
    /**
     * Specifies a logical stream subscription
     */
    public static final SubscriptionType LOGICAL_STREAM = 
        new SubscriptionType(Messages.getString("AlreadySubscribedException.LogicalStream")); //$NON-NLS-1$
    private static class SubscriptionType implements Serializable {
        final String _name;
        SubscriptionType(String name) {
            _name = name;
        }
        /**
         *  Returns the name of this subscription type
         */
        @Override
        public String toString() {
            return _name;
        }
    }

    /**
     * Constructs an AlreadySubscribedException
     * @param stype The type of subscription attemped
     * @param streamName The stream name that is already subscribed
     */
    public AlreadySubscribedException(SubscriptionType stype, String streamName) {
        super(Msg.format(Messages.getString("AlreadySubscribedException.Text"),stype,streamName));  //$NON-NLS-1$
    }
    /**
     * Constructs an AlreadySubscribedException
     * @param logicalname The logical name that has already been subscribed
     * @param currentstream The current physical stream name to which the logical name is subscribed
     * @param newstream The new physical stream name the user would like to subscribe to
     */
    public AlreadySubscribedException(String logicalname, String currentstream, String newstream) {
        super(Msg.format(Messages.getString("AlreadySubscribedException.CantChange"),new Object[] {logicalname,currentstream,newstream}));   //$NON-NLS-1$
    }
    
}
