package com.melnodor.sb.feedsim.model.FeedSim.util;

import com.melnodor.sb.feedsim.FeedSimCSVInputStream;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;

/**
 * A {@link FeedSimInputStream} that reads its data from a {@link FeedSimCSVInputStream} plugin.
 */
public class FeedSimCSVInputStreamPlugin extends FeedSimInputStream {

    /**
     * Create.
     * 
     * @param plugin the FeedSim plugin from which to read.
     * @param stream the {@link SimStream} corresponding to this data source.
     */
    FeedSimCSVInputStreamPlugin(FeedSimCSVInputStream plugin, SimStream stream) {
        // The plugin's own path is recorded, not the resolved one. The plugin itself is the input
        // stream that the base class reads.
        super(plugin.getPath(), plugin, stream);
    }
}
