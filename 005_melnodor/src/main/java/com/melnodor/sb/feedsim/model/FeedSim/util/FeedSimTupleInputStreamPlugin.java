/*
 * Adapts a plugin-supplied FeedSimTupleInputStream to the data source interface. It forwards
 * stream access, schema, tuple reads and close to that one object. Header names and column count
 * both come from the plugin's schema rather than from parsed text. They differ on failure: the
 * header lookup logs a warning and returns an empty list, while the column count rethrows as an
 * IOException that carries the cause.
 */
package com.melnodor.sb.feedsim.model.FeedSim.util;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.FeedSimTupleInputStream;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FeedSimTupleInputStreamPlugin extends FeedSimDataSource {

    protected final FeedSimTupleInputStream fCustomFileReader;
    
    FeedSimTupleInputStreamPlugin(FeedSimTupleInputStream tupleInputStream, SimStream stream) {
        // The path the plugin reports becomes this source's raw data file path.
        super(tupleInputStream.getPath(), stream);
        fCustomFileReader = tupleInputStream;
    }
    
    FeedSimTupleInputStream getTupleInputStream() {
        return fCustomFileReader;
    }
    
    @Override
    public InputStream getCsvInputStream() {
        // Returns the tuple stream itself, so byte reads go straight to the plugin.
        return getTupleInputStream();
    }

    @Override
    public Schema getSchema() throws StreamBaseException {
        return getTupleInputStream().getSchema();
    }

    @Override
    public Tuple readTuple() throws StreamBaseException {
        return getTupleInputStream().readTuple();
    }

    @Override
    public boolean implementsGetSchemaAndReadTuple() { return true; }

    @Override
    public ArrayList<String> readHeaderNames() {
        ArrayList<String> result = new ArrayList<String>();
        Schema schema;
        try {
            schema = getSchema();
        } catch (StreamBaseException e) {
            Msg.warn("Exception thrown by FeedSim plugin's \"{0}.getSchema\" method",
                     new Object[]{fCustomFileReader.getClass().getName()});
            return result;
        }
        // A null schema also yields an empty list. Otherwise the names follow the order
        // getFieldNames gives; for example, fields id and price give [id, price].
        if (schema != null)
            for (String fieldName : schema.getFieldNames())
                result.add(fieldName);
        return result;
    }

    @Override
    public int readColumnCount() throws IOException {
        Schema schema;
        try {
            schema = getSchema();
        } catch (StreamBaseException e) {
            String msg = Msg.format("Exception thrown by FeedSim plugin's \"{0}.getSchema\" method",
                                    new Object[]{fCustomFileReader.getClass().getName()});
            throw new IOException(msg, e);
        }
        // A null schema counts as zero columns rather than failing.
        if (schema == null)
            return 0;
        return schema.getFieldCount();
    }
    
    @Override
    public void close() throws IOException {
        getTupleInputStream().close();
    }
}
