/*
 * Writes each incoming tuple as XML text to a file through a RollBuffer. Property values set
 * through the setters are checked in typecheck. Init then builds the logger and the buffer from
 * them. Resume starts the buffer, processTuple hands each tuple's fields to XMLUtil.buildXml with
 * the buffer as the target, and suspend or shutdown flush and stop it. The buffer field is the
 * shared state: resume sets it to null when starting fails, and the other methods check for null
 * before using it.
 */
package com.melnodor.sb.adapter.xmlfilewriter;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.RollBuffer;
import com.melnodor.sb.adapter.common.xml.XMLUtil;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.internal.OperatorUtil;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.EnumSet;

import org.slf4j.Logger;

public class XMLFileWriter extends OutputAdapter implements Parameterizable, IResourceReader {
	private static final long serialVersionUID = 7169729458864551010L;
	
    /** the lowest value allowed for the "Max File Size" property */
    private static final int MIN_MAX_FILE_SIZE = 65536; // 64K

	protected String fileName;
	/**
	 * Zero passes typecheck. Any positive value must be at least MIN_MAX_FILE_SIZE, so 1000 is
	 * rejected and 65536 is accepted.
	 */
	protected int maxFileSize;
	/**
	 * Must not be negative; passed to the RollBuffer unchanged when init creates it.
	 */
	protected int bufferSize;
	protected int flushInterval; // time in ms to wait between flushes to disk
	protected boolean escape;
	protected boolean truncateFile;
	
	protected static String ADAPTER_SHORT_NAME = "XML File Writer";
	protected static String ADAPTER_NAME = "TIBCO StreamBase XML File Writer";
	
	/**
	 * Null until init runs, and set back to null when resume cannot start it.
	 */
	protected RollBuffer buffer = null;
    protected boolean useDefaultCharset      = false;
    /**
     * Holds the streambase.tuple-charset system property, or US-ASCII when that property is unset.
     * It is ignored when useDefaultCharset is true, because createRollBuffer then uses the JVM
     * default charset name.
     */
    protected String charset                 = System.getProperty("streambase.tuple-charset", "US-ASCII");

	private boolean deleteOnExit = false;
	private String adapterPrefix = null;
	protected Logger logger;
	private Operator.LogLevel logLevel = Operator.LogLevel.INFO;
	
	/** Set whitelist of supported field types */
	private static DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes =
        new DataType.Registry<DataType.Registry.Value<Boolean>>(new DataType.Registry.Value<Boolean>(true), new DataType[] {
            DataType.BLOB, 
            DataType.BOOL,
            DataType.DOUBLE,
            DataType.INT,
            DataType.LONG,
            DataType.STRING,
            DataType.TIMESTAMP,
	 });
	static {
		// Marks list, tuple, capture and function as false (unsupported), then closes the registry
		// so that no later registration is made.
		supportedDataTypes.register(EnumSet.of(DataType.LIST, DataType.TUPLE, DataType.CAPTURE, DataType.FUNCTION), new DataType.Registry.Value<Boolean>(false));
		supportedDataTypes.finishedRegistering();
	}

	public XMLFileWriter() {
		super();
		setPortHints(1, 0);
		
		setShortDisplayName(ADAPTER_SHORT_NAME);
		setDisplayName(ADAPTER_NAME);
		setDisplayDescription("The XML File Writer is an embedded adapter suitable for streaming tuples to a text file formatted with XML tags.");
		
		// An empty file name fails typecheck until a real name is set.
		fileName = "";
		maxFileSize = 0;
		truncateFile = false;
		
		bufferSize = 0;
		flushInterval = 0;
	}
	
	@Override
	public URL getIconResource(Operator.IconKind iconType) {
		URL iconURL = null;
		// Any other icon kind matches no case and returns null.
		switch (iconType) {
		case PALETTE_ICON_LARGE:
		    iconURL = getClass().getResource("xml_file_writer_32x32.png");
			break;
		case PALETTE_ICON_SMALL:
		    iconURL = getClass().getResource("xml_file_writer_16x16.png");
			break;
		case CANVAS_OVERLAY_ICON:
		    iconURL = getClass().getResource("xml_file_writer_24x24.png");
			break;
		}
		return iconURL;
	}

	@Override
	public void typecheck() throws TypecheckException {
        if (getMaxFileSize() < 0) {
            throw new Operator.PropertyTypecheckException(this, "MaxFileSize", "Max File Size property cannot be negative");
        }
        if (getMaxFileSize() > 0 && getMaxFileSize() < MIN_MAX_FILE_SIZE) {
            throw new Operator.PropertyTypecheckException(this, "MaxFileSize", "Max File Size must be at least " + MIN_MAX_FILE_SIZE + " bytes");
        }
        if (getFlushInterval() < 0) {
            throw new Operator.PropertyTypecheckException(this, "FlushInterval", "Flush Interval cannont be negative");
        }
        if (getBufferSize() < 0) {
            throw new Operator.PropertyTypecheckException(this, "BufferSize", "Buffer Size cannot be negative");
        }
        // A null fileName skips this check. Only an empty or whitespace-only name, such as "  ",
        // is rejected.
        if (this.fileName != null && this.fileName.trim().length() == 0) {
        	throw new Operator.PropertyTypecheckException(this, "FileName", "File Name is required");
        }
        SBSimpleBeanInfo.checkCharsetProps (this, useDefaultCharset, charset);
        
		OperatorUtil.checkSchemaSupportedDataTypes(this, supportedDataTypes, getLocation());
	}
	
	@Override
	public void init() throws StreamBaseException {
	    // The logger is created before the buffer, so error and logError can be used by every
	    // later lifecycle call.
	    logger = AdapterUtil.getLogger(this, getLogLevel());
        buffer = createRollBuffer();
        // Delete-on-exit is copied into the buffer only here, so calling setDeleteOnExit after
        // init does not change the existing buffer.
        buffer.setDeleteOnExit(isDeleteOnExit());
	}
	
	/**
	 * Init calls this factory once, and a subclass can override it. The charset is the JVM
	 * default's name when useDefaultCharset is set, otherwise the charset property.
	 */
	protected RollBuffer createRollBuffer() throws StreamBaseException {
	    return new RollBuffer(this, fileName, maxFileSize, bufferSize, flushInterval, 
	                            getUseDefaultCharset() ? Charset.defaultCharset().name() : charset);
	}
	
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		Schema inputSchema = tuple.getSchema();
		Schema.Field [] inputFields = inputSchema.getFields();
	  // Null here means init has not run or resume failed to start the buffer, so the tuple is
	  // rejected with an exception.
	  if (buffer == null) {
		  throw new StreamBaseException(getAdapterPrefix() + "output file could not be opened");
	  }
	  try {
		  // write the tuple as XML into the roll buffer
	    if (buffer != null) {
	    	XMLUtil.buildXml(inputFields, tuple, isEscape(), buffer);
	    }
	  } catch (IOException ioe) {
		  throw new StreamBaseException(ioe);
	  } catch (StreamBaseException sbe) {
		  error(sbe.getLocalizedMessage());
	  }

	}
	
	protected void logError(Exception e) {
		logger.error("Error: " + e.getMessage(), e);
	}

	private void error(String message) {
	   logger.error(message);
	}

	@Override
	public void resume() {
	  try {
	    // Truncation is inverted into the start flag: truncateFile false passes true, which keeps
	    // the existing file contents.
	    buffer.start(!isTruncateFile());
	  } catch (IOException ioe) {
	    error(ioe.getLocalizedMessage());
	    // With the buffer dropped, processTuple rejects tuples and shutdown skips all file work from here on.
	    buffer = null;
	  } catch (StreamBaseException ssbe) {
	    error(ssbe.getLocalizedMessage());
	    buffer = null;
	  }
	}

	@Override
	public void suspend() {
		// Suspend reuses shutdown to flush and stop the buffer, but keeps the buffer reference for
		// the next resume.
		shutdown();
	}
	
	@Override
	public void shutdown() {
		if (buffer != null) {	
			try {
				// The inner finally runs stop even when flush throws. An IOException from either
				// call is logged rather than rethrown.
				try {
					buffer.flush();
				} finally {
					buffer.stop();
				}
			} catch (IOException ioe) {
				error(ioe.getLocalizedMessage());
			}
		}
	}
	
	public String getAdapterPrefix() {
		// Computed once and cached. An instance named out1 gives "XML File Writer(out1): ", and a
		// null name gives "XML File Writer: ".
		if (adapterPrefix == null) {
			String instance = getName();
			adapterPrefix = ADAPTER_SHORT_NAME + (instance == null ? "" : "(" + instance + ")" ) + ": ";
		}
		return adapterPrefix;
	}	

	public int getFlushInterval() {
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval) {
		this.flushInterval = flushInterval;
	}


	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getMaxFileSize() {
		return maxFileSize;
	}

	public void setMaxFileSize(int maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public boolean isTruncateFile() {
		return truncateFile;
	}

	public void setTruncateFile(boolean truncateFile) {
		this.truncateFile = truncateFile;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public boolean getUseDefaultCharset() {
        return useDefaultCharset;
	}

	public void setUseDefaultCharset (boolean useDefault) {
        useDefaultCharset = useDefault;
	}
	
	public boolean shouldEnableCharset() {
        // disable the charset property if we're using default
        return ! useDefaultCharset;
	}
	
	public String getCharset() {
		return charset;
	}

	public void setCharset(String theCharset) {
		charset = theCharset;
	}

	public boolean isEscape()
	{
		return escape;
	}

	public void setEscape(boolean escape)
	{
		this.escape = escape;
	}

	public boolean isDeleteOnExit()
	{
		return deleteOnExit;
	}

	public void setDeleteOnExit(boolean deleteOnExit)
	{
		this.deleteOnExit = deleteOnExit;
	}

	public Operator.LogLevel getLogLevel() {
		return logLevel;
	}
	public void setLogLevel(Operator.LogLevel level) {
		this.logLevel = level;
	}
}
