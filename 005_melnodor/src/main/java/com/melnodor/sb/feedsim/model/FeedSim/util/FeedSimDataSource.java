package com.melnodor.sb.feedsim.model.FeedSim.util;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.feedsim.FeedSimCSVInputStream;
import com.melnodor.sb.feedsim.FeedSimTupleInputStream;
import com.melnodor.sb.feedsim.model.FeedSim.DataSource;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.util.Msg;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Manages the access to data source input streams, which can be from a several types of path objects.
 */
public abstract class FeedSimDataSource implements Closeable {
	
	/**
	 * Wrap a Feedsim plugin CSV input stream object in a {@link FeedSimDataSource}.
	 * @param pluginObject either a {@link FeedSimTupleInputStream} or a {@link FeedSimCSVInputStream}. 
	 * @param stream the {@link SimStream} containing the plugin class name, and processing options.
	 * @return a {@link FeedSimDataSource} wrapper around the original object.
	 */
    public static FeedSimDataSource wrap(Object pluginObject, SimStream stream) {
        // The tuple check comes first, so an object that is both kinds is wrapped as a tuple
        // plugin.
        if (pluginObject instanceof FeedSimTupleInputStream) {
            return new FeedSimTupleInputStreamPlugin((FeedSimTupleInputStream)pluginObject, stream);
        }
        if (pluginObject instanceof FeedSimCSVInputStream) {
            return new FeedSimCSVInputStreamPlugin((FeedSimCSVInputStream)pluginObject, stream);
        }
        // Any other class is rejected. A null argument fails here too, on getClass().
        throw new IllegalArgumentException(Msg.format("Can't create a FeedSim plugin using the class, \"{0}\"", new Object[] {
                pluginObject.getClass().getName()}));
    }

	/**
	 * Both fields are set once at construction and never reassigned.
	 */
	protected final String fAbsolutePathOfRawDataFile;
	protected final SimStream fSimStream;
	
	/**
	 * Create a FeedSim data source reader
	 * 
	 * @param absolutePathOfRawDataFile the absolute path to the data source file.
	 * @param simStream the {@link SimStream} that references this data source.
	 */
	public FeedSimDataSource (String absolutePathOfRawDataFile, SimStream simStream) {
		fAbsolutePathOfRawDataFile = absolutePathOfRawDataFile;
		fSimStream = simStream;
	}
	
	/**
	 * Get the {@link SimStream} that references this data source.
	 * @return the Simstream.
	 */
	public SimStream getSimStream() {
		return fSimStream;
	}
	
	/**
	 * Get the {@link ProcessingOptions} for this Sim Stream that owns this data source.
	 * @return the {@link ProcessingOptions}.
	 */
	public ProcessingOptions getProcessingOptions() {
		// The data source and options come from the model on every call and are not cached here.
		return fSimStream.getProcessingOptions();
	}
	
	/**
	 * Get the {@link DataSource} for this Processing Options that owns this data source.
	 * @return the {@link DataSource}.
	 */
	public DataSource getDataSource() {
		return getProcessingOptions().getDataSource();
	}
	
	/**
	 * Get the absolute path to the data source file.
	 * @return the absolute path to the data source file.
	 */
	public String getAbsolutePathOfRawDataFile() {
		return fAbsolutePathOfRawDataFile;
	}

	/**
     * Return the {@link InputStream} instance.
	 * @return the {@link InputStream} instance.
	 */
	public abstract InputStream  getCsvInputStream();
	
	/**
	 * Return true if the class implements {@link #getSchema()} and {@link #readTuple()}, which indicates
	 * the input stream does the data conversion to StreamBase Java types.
	 * @return if the class implements {@link #getSchema()} and {@link #readTuple()}, 
	 */
	public abstract boolean implementsGetSchemaAndReadTuple();

	/**
	 * Get the schema of the input stream. Call this only if {@link #implementsGetSchemaAndReadTuple()} is true. Otherwise, 
	 * will return null;
	 * 
	 * @return get the schema of the input stream, or null if {@link FeedSimCSVInputStream} can't be used.
	 * @throws StreamBaseException
	 */
	public abstract Schema getSchema() throws StreamBaseException;

	/**
	 * Read the next tuple from the input stream. Call this only if {@link #implementsGetSchemaAndReadTuple()} is true. Otherwise, 
	 * will return null;
	 * 
	 * @return null if at EOF
	 * @throws StreamBaseException
	 */
	public abstract Tuple  readTuple() throws StreamBaseException;

	/**
	 * Read the header names or null, if they don't exist.
	 * 
	 * @return the header names or null, if they don't exist.
	 */
	public abstract List <String > readHeaderNames();
	
	/**
	 * Read the header names array or null, if they don't exist.
	 * 
	 * @return the header names array or null, if they don't exist.
	 */
	public String[] readHeaderNamesArray() {
		// A null header list stays null rather than becoming an empty array. Callers can then tell
		// "no header" apart from "zero columns".
		List <String> list =  readHeaderNames();
		if (list == null)
			return null;
		else
			return list.toArray(new String[list.size()]);
	}

	/**
	 * Get the column count of the data source.
	 * @return the column count
	 * @throws IOException 
	 */
	public abstract int  readColumnCount() throws IOException;

	/**
	 * Close the resource.
	 * @throws IOException
	 */
	@Override
    public abstract void close() throws IOException;

}
