package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

/**
 * A statement that generates a query processor when its <code>modifyApp</code> method
 * is called.
 * 
 * @sbapi
 * 
 */
public interface SSQLStreamConsumer {
    
    /**
     * Creates the operators to implement this query.  The stream
     * <code>outputStream</code> specifies
     * where the query should send its output tuples.
     * @sbapi
     */
    public abstract void modifyApp(SSQLApplication app, Stream inputStream,
            Stream outputStream, String throttle) throws StreamBaseException;

    /**
     * Sets the stream that will receive error message from this query.
     * It should be set before modifyApp.
     * 
     * @sbapi
     */
    public abstract void setErrorStream(Stream stream, Location loc)
            throws SSQLException;

    /**
     * Returns the schema for the output stream.
     * @sbapi
     */
    public abstract Schema getOutputSchema();
}
