package com.melnodor.sb.runtime.eventflowdebug;

import com.melnodor.sb.Tuple;

/**
 * The interception hook for StreamBase Debugger.
 */
public class EventFlowInterceptor {

    /**
     * Called when a tuple is processed. Intentionally empty here.
     * @param op the first tuple passed to the hook
     * @param currTuple the current tuple
     */
    public static void intercept(Tuple op, Tuple currTuple) {
    }


}
