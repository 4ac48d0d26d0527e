package com.melnodor.sb.streamsql;

import com.melnodor.sb.runtime.Stream;

/**
 * Represents a tuple source in an SSQL statement.  
 * @sbapi
 */
public abstract class SSQLStream extends SSQLAliasedTupleItem {

    /**
     * @sbapi
     */
    protected SSQLStream(String alias) {
        // The alias may be null. SSQLStreamRef then falls back to the stream's own name.
        super(alias);
    }
    
    /**
     * Creates and returns the stream this represents.  The stream will
     * be created if necessary.
     * 
     * @sbapi
     */
    public abstract Stream getStream(SSQLApplication app)
        throws SSQLException;
}
