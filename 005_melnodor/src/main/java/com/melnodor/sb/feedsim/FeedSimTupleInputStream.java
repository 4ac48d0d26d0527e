package com.melnodor.sb.feedsim;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * A FeedSim data source plugin that hands over typed tuples instead of text. The simulator reads
 * {@link #readTuple()} when the stream's fields are mapped by name, taking each field from the plugin tuple
 * field of that name; when they are mapped by column number it reads the CSV text of {@link #read()},
 * as for any {@link FeedSimCSVInputStream}.
 */
public abstract class FeedSimTupleInputStream extends FeedSimCSVInputStream {

    /**
     * @param path the canonical path of the data source file.
     */
    public FeedSimTupleInputStream(String path) {
        super(path);
    }

    /**
     * @return the schema of the tuples {@link #readTuple()} returns; its field names are the data source's
     * column names.
     * @throws StreamBaseException if the data source cannot be read.
     */
    public abstract Schema getSchema() throws StreamBaseException;

    /**
     * @return the next tuple of the data source, or null at its end.
     * @throws StreamBaseException if the data source cannot be read.
     */
    public abstract Tuple readTuple() throws StreamBaseException;
}
