/*
 * Turns status events into StatusPort calls, so callers pass typed enum values in place of
 * strings. onStatus hands the enum constant names to the common port as the event type and action,
 * along with the object and error text and two null arguments.
 */
package com.melnodor.sb.adapter.exegy;

import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;

import org.slf4j.Logger;

/**
 * A convenience class for creating status port tuples and sending them out the
 * status port.
 *
 */
public class ExegyStatusPort extends StatusPort {
    
    /**
     * Keeps the given port number, operator and logger, and passes fixed values (null, true, true)
     * for the other three StatusPort arguments.
     */
    public ExegyStatusPort(int portNumber, Operator operator, Logger logger) {
        super(portNumber, operator, logger, null, true, true);
    }
    
    /**
     * Status tuples carry each constant's name exactly as spelled, for example Connection with
     * ConnectFailed.
     */
    public void onStatus(EventType eventType, Action action, String object, 
    		String error) {
        super.onStatus(eventType.name(), action.name(), object, error, 
                null, null);        
    }
    
    /**
     * Types of status ExegyStatusPort events.
     */
    public enum EventType {
        Basket,
        Connection,
        Dictionary,
        ExegyEvent,
        HaltedPrice,
        Internal,
        KeyList,
        Subscription,
        Session,
        SuspendResume,
        UserInput,
        XCAPI,
        
    }
    
    /**
     * Types of actions for status ExegyStatusPort events.
     */
    public enum Action {
        ListRefreshFailed,
        DeleteFailed,
        RefreshFailed,
        Saved,
        Modified,
        SaveFailed,
        Subscribed,
        SubscribeFailed,
        SubscribeAllFailed,
        SubscribeNavFailed,
        Unsubscribed,
        UnsubscribeFailed,
        UnsubscribeNavFailed,
        Connected,
        Disconnected,
        ConnectFailed,
        DisconnectFailed,
        DumpFailed,
        EventError,
        OrderImbalance,
        /**
         * Up and Down also supply the wording of session status log lines in the monitoring
         * manager.
         */
        Up,
        Down,
        Suspending,
        Resumed,
        Rejected,
        Failed
        
    }
}
