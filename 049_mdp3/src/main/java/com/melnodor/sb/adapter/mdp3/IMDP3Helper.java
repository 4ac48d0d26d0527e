package com.melnodor.sb.adapter.mdp3;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.Map;

/**
 * Interface through which the MDP3 adapter drives its helper. The helper class
 * is loaded by name at init time, so the adapter itself does not reference the
 * classes the helper depends on.
 */
public interface IMDP3Helper {
    /**
     * Initializer to be called prior to the helper being used
     * @param toCall Reference to the instance of the adapter that has control
     * @param mdpDataTypeMap Map of Data Type information that tells which field names get
     *                       automatically converted to data types.
     * @throws StreamBaseException Reserved for underlying errors.
     */
    void init(MDP3 toCall, Map<String, Map<Integer, MDPDataType>> mdpDataTypeMap) throws StreamBaseException;
    /**
     * Handles the initial connection from the adapter
     * @throws StreamBaseException Reserved for underlying connection problems.
     */
    void connect() throws StreamBaseException;
    /**
     * Disconnect by an explicit call
     * @throws StreamBaseException Reserved for underlying disconnection problems.
     */
    void disconnect() throws StreamBaseException;
    /**
     * Called when our owner gets a tuple it needs to handle
     * @param inputPort Port that the tuple comes from
     * @param tuple Tuple received on that port
     * @throws StreamBaseException Reserved for underlying problems
     */
    void processTuple(int inputPort, Tuple tuple) throws StreamBaseException;
    /**
     * Resume operations
     * @throws StreamBaseException Reserved for underlying problems.
     */
    void resume() throws StreamBaseException;
    /**
     * Suspends operation
     */
    void suspend();
    /**
     * Shut down
     */
    void shutdown();

    /**
     * Final lifecycle step, declared to follow shutdown(). MDP3 creates the helper by name through
     * a no-argument constructor and calls init() straight after. Implementations therefore need a
     * public no-argument constructor and must expect init() before any other method, including
     * this one.
     */
    void postShutdown();
}
