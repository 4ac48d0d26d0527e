package com.melnodor.sb.feedsim.model.FeedSim.util;

import com.melnodor.sb.Tuple;

/**
 * Receives each tuple that FeedSim sends, along with the name of the sending stream.
 */
public interface FeedSimInputListener {

    /**
     * @param streamName the simstream name sending the tuple, required in order to support the plugin use case.
     * @param t the tuple that was sent.
     */
    public abstract void sentTuple(String streamName, Tuple t);

}
