package com.melnodor.sb.feedsim;

import java.io.InputStream;

/**
 * Base class of FeedSim data source plugins. A stream whose data source names a plugin reader class
 * (DataSource pluginReaderClass) gets its data from an instance of that class instead of opening the file
 * itself. The class must extend this one and have a public constructor taking exactly one String: the
 * canonical path of the data source file. The plugin opens and decodes the file, and yields its contents
 * as CSV text through {@link #read()}, which the simulator parses like a data file.
 * <p>
 * Plugins are loaded from the simulator's class path, extended by the system property
 * <code>streambase.feedsim.plugin-classpath</code>.
 *
 * @see FeedSimTupleInputStream
 */
public abstract class FeedSimCSVInputStream extends InputStream {

    private final String fPath;

    /**
     * @param path the canonical path of the data source file.
     */
    public FeedSimCSVInputStream(String path) {
        fPath = path;
    }

    /**
     * @return the path of the data source file this plugin reads.
     */
    public String getPath() {
        return fPath;
    }
}
