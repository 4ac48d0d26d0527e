/*
 * Feeds a simulated stream from a byte stream the caller supplies, rather than from a path this
 * class opens itself. The header reader and the column-count reader each parse one line using the
 * data source's quote character and field delimiter. Each then closes the stream, so the stream
 * serves only a single read. Schema and tuple reading are not offered, as
 * implementsGetSchemaAndReadTuple reports.
 */
package com.melnodor.sb.feedsim.model.FeedSim.util;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.model.FeedSim.DataSource;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.CSVParseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FeedSimInputStream extends FeedSimDataSource {
    
    /**
     * Released by close, and also closed by either line reader once it has read from it.
     */
    private final InputStream fInputStream;
    /**
     * The path goes to the superclass. The stream is kept as given and is not read until one of
     * the readers runs.
     */
    public FeedSimInputStream(String absolutePathOfRawDataFile, InputStream inputStream, SimStream stream) {
        super(absolutePathOfRawDataFile, stream);
        fInputStream = inputStream;
    }
    
    @Override
    public InputStream getCsvInputStream() {
        return fInputStream;
    }
    
    @Override
    public List<String> readHeaderNames() {
        DataSource streamDS = this.getDataSource();
        // Closing this reader below also closes fInputStream, because each wrapper passes close
        // down to the stream it wraps.
        BufferedReader headerReader = new BufferedReader(new InputStreamReader(fInputStream));
        String lineBuf = null;
        String[] parsedFields = null;
        try {
            lineBuf = headerReader.readLine();
            headerReader.close();
            // An empty stream gives null rather than an empty list. Read and parse failures fall
            // through and give an empty list.
            if (lineBuf == null)
                return null;
            parsedFields = CSV.readCSVLine(lineBuf, streamDS.getQuoteChar(), streamDS.getFieldDelimiter());
        } catch (IOException e) {
            Msg.error(e);
        } catch (CSVParseException e) {
            // an unparsable header line yields an empty list
        }
        
        // Copies the parsed fields in order; for example, fields a, b and c give the list [a, b,
        // c].
        ArrayList<String> result = new ArrayList<String>();
        if (parsedFields != null) {
            for (String parsedField : parsedFields) {
                result.add(parsedField);
            }
        }
        return result;
    }

    /**
     * Uses the line after the header line, or the header line itself if it is
     * the only line. This assumes that there's never any metadata rows appended
     * to the end of CSV files.
     */
    @Override
    public int readColumnCount() {
        DataSource streamDS = this.getDataSource();
        BufferedReader headerReader = new BufferedReader(new InputStreamReader(fInputStream));
        String lineBuf = null;
        String[] parsedFields = null;
        try {
            // Reads at most two lines. With a comma delimiter and lines "name,qty" then "5,7", the
            // second line is parsed and 2 is returned. A stream with only one line counts the
            // header itself.
            String lineBuf1 = headerReader.readLine();
            if (lineBuf1 != null) {
                String lineBuf2 = headerReader.readLine();
                if (lineBuf2 != null)
                    lineBuf = lineBuf2;
                else
                    lineBuf = lineBuf1;
            }
            headerReader.close();
            if (lineBuf != null)
                parsedFields = CSV.readCSVLine(lineBuf, streamDS.getQuoteChar(), streamDS.getFieldDelimiter());
        } catch (IOException e) {
            Msg.error(e);
        } catch (CSVParseException e) {
            // an unparsable line yields a column count of 0
        }
        
        // No file or no lines
        if (parsedFields != null)
            return parsedFields.length;
        // Reached for an empty stream, a read failure or an unparsable line.
        return 0;
    }
    
    @Override
    public void close() {
        Util.close(fInputStream);
    }

    // Not implemented for plain input streams
    @Override
    public boolean implementsGetSchemaAndReadTuple() {
        return false;
    }

    @Override
    public Schema getSchema() {
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public Tuple readTuple() {
        throw new java.lang.UnsupportedOperationException();
    }
}
