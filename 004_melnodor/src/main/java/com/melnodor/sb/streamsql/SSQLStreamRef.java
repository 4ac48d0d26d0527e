/*
 * Wraps an existing Stream as a query tuple source; getStream ignores the application and returns
 * that same instance on each call, and the schema and tuple handle come from it.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

/**
 * A reference to an existing Stream.
 * 
 * @sbapi
 */
public class SSQLStreamRef extends SSQLStream {
    private final Stream stream;

    /**
     * @sbapi
     */
    public SSQLStreamRef(Stream stream, String alias, Location location) {
        super(alias);
        this.stream = stream;
        setLocation(location);
    }

    /**
     * @sbapi
     */
    public Stream getStream(SSQLApplication app) {
        return stream;
    }

    /**
     * @sbapi
     */
    public String getName() {
        // With a null alias, the stream's own name is used instead.
        return alias == null ? stream.getName() : alias;
    }

    /**
     * @sbapi
     */
    public Schema getSchema() {
        return stream.getSchema();
    }

    /**
     * @sbapi
     */
    public TupleHandle getTupleHandle() {
        return stream.getTupleHandle();
    }
}
