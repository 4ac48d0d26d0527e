/*
 * Writes tuples arriving on the data input port to one or more files, optionally compressed as
 * GZip, BZip2 or Zip, and reports opens, closes, flushes, rejections and errors on an optional
 * status port. processTuple runs on the caller's thread: it only validates control commands, wraps
 * each accepted tuple in a WriteData and queues it. The run loop registered in init is the only
 * code that touches the streams: it opens the default file on its first pass, polls the queue,
 * applies each open, close, flush or write in arrival order, and flushes files whose interval has
 * elapsed. The openFiles map is shared between typecheck, which registers the default file, and
 * the run thread; when multiple open files are off, its first entry is treated as the current
 * file.
 */
package com.melnodor.sb.adapter.filewriter;

import com.melnodor.org.apache.commons.io.FilenameUtils;
import com.melnodor.org.apache.tools.bzip2.CBZip2OutputStream;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;

/**
 * Output adapter that also runs its own writer thread; the queue and latch in WriteData hand work
 * from processTuple to run.
 */
public class FileWriter extends OutputAdapter implements Parameterizable,Runnable
{
	/**
	 * Compression names accepted from properties and control tuples; most runtime comparisons
	 * lowercase both sides, so "gzip" and "GZip" match.
	 */
	public static final String FileWriterCompressionGZip = "GZip";
	public final static String FileWriterCompressionBZip2 = "BZip2";
	public final static String FileWriterCompressionZip = "Zip";
	public final static String FileWriterCompressionNone = "None";
	/**
	 * Full set of compression choices, in the same order as the single constants above.
	 */
	public final static String FileWriterCompression[] = {FileWriterCompressionGZip,FileWriterCompressionBZip2,FileWriterCompressionZip,FileWriterCompressionNone};
	public final static String FileWriterCreateModeAppend = "Append";
	public final static String FileWriterCreateModeOverwrite = "Overwrite";
	public final static String FileWriterCreateModeFail = "Fail";
	public final static String FileWriterCreateMode[] = {FileWriterCreateModeAppend,FileWriterCreateModeOverwrite,FileWriterCreateModeFail};
	
	/** Constants */
	protected static final String DISPLAY_NAME = "File Writer";
	/**
	 * Port indexes: data is input 0, the control port (when enabled) is input 1, and status is
	 * output 0.
	 */
	protected static final int DATA_INPUT_PORT_NUMBER = 0;
	protected static final int CONTROL_INPUT_PORT_NUMBER = 1;
	protected static final int STATUS_OUTPUT_PORT_NUMBER = 0;
	protected static final String STATUS_TYPE_USER_INPUT = "User Input";
	protected static final String STATUS_TYPE_SYSTEM = "System";
	protected static final String STATUS_ACTION_REJECTED = "Rejected";
	protected static final String STATUS_ACTION_OPEN = "Open";
	protected static final String STATUS_ACTION_CLOSE = "Close";
	protected static final String STATUS_ACTION_ERROR = "Error";
	protected static final String STATUS_ACTION_FLUSH = "Flush";
	/**
	 * Field names looked up in control tuples; only Command and FileName are required, the rest
	 * are listed as optional in createOptionalFieldsSet.
	 */
	protected static final String COMMAND_CONTROL_FIELD = "Command";
	protected static final String FILENAME_CONTROL_FIELD = "FileName";
	protected static final String CREATE_MODE_CONTROL_FIELD = "CreateMode";
	protected static final String COMPRESSION_CONTROL_FIELD = "Compression";
	protected static final String FLUSH_INTERVAL_CONTROL_FIELD = "FlushInterval";
	protected static final String WRITE_LINE_SEPARATOR_CONTROL_FIELD = "WriteLineSeparator";
	protected static final String DATA_STATUS_FIELD = "Data";
	protected static final String CONTROL_STATUS_FIELD = "Control";
	/**
	 * Commands reuse the status action strings, so the status emitted for a command carries the
	 * same word as the command.
	 */
	protected static final String COMMAND_OPEN = STATUS_ACTION_OPEN;
	protected static final String COMMAND_CLOSE = STATUS_ACTION_CLOSE;
	protected static final String COMMAND_FLUSH = STATUS_ACTION_FLUSH;

	/** Properties */
	protected String defaultFileName = null;
	protected boolean enableControlPort = true;
	protected boolean enableStatusPort = true;
	protected boolean writeLineSeparatorAfterTuple = true;
	protected Operator.LogLevel logLevel = Operator.LogLevel.INFO;
	/**
	 * Unbounded hand-off queue from processTuple to the run thread; items are applied strictly in
	 * arrival order across both input ports.
	 */
	protected final LinkedBlockingQueue<WriteData> dataToWrite = new LinkedBlockingQueue<WriteData>();
	protected String dataField = "";
	protected String fileNameField = "";
	/**
	 * Zero means flush after every write; a positive value is the number of milliseconds between
	 * timed flushes in run, since it is compared with differences of System.currentTimeMillis().
	 */
	protected int flushInterval = 0;

	protected Logger logger = null;
	protected StatusPort statusPort = null;
	/**
	 * Platform line separator, written after each tuple when the line-separator option is on.
	 */
	protected String lineSeparator = System.getProperty("line.separator");
	protected Schema dataInputSchema = null;
	protected Schema controlSchema = null;
	protected Schema statusSchema = null;
	Tuple statusTuple = null;
	protected String fileCompression = FileWriterCompressionNone;
	protected String fileCreateMode = FileWriterCreateModeAppend;
	/**
	 * Each synchronized flag makes processTuple block the caller until the run thread has finished
	 * that kind of item.
	 */
	protected boolean synchronizedFlush = false;
	protected boolean synchronizedWrite = false;
	protected boolean synchronizedClose = false;
	protected boolean synchronizedOpen = false;
	/**
	 * When true, data and control tuples name their target file and several files stay open at
	 * once; when false, only the first entry of openFiles is used.
	 */
	protected boolean enableMultipleOpenFiles = false;
	//  mapping of open files and their streams and attributes
	protected ConcurrentHashMap<String,FileInstance> openFiles = new ConcurrentHashMap<String,FileInstance>();

	/**
	 * Class Constructor 
	 */
	public FileWriter()
	{
		// Provisional logger; init replaces it with one at the configured log level.
		logger = getLogger();
		this.setPortHints(2,1);
		this.setDisplayName(FileWriter.DISPLAY_NAME);
		this.setShortDisplayName(FileWriter.DISPLAY_NAME);
		this.setDisplayDescription("The File Writer output adapter takes in tuples and can write either the entire tuple as a string to the file or can be set to write a single field of the tuple to the current file.");
	}

	/**
	 * Configure the port counts 
	 */
	@Override
	public PortCounts getPortCounts()
	{
		// Port counts follow the flags, e.g. control disabled and status enabled gives 1 input and
		// 1 output.
		return new PortCounts((enableControlPort ? 2 : 1),(enableStatusPort ? 1 : 0));
	}

	/**
	 * Perform a type check on the configured parameters of the FileWriter instance
	 */
	@Override
	public void typecheck() throws TypecheckException
	{
		// Registers the default file before any checks; its stream is not opened here but on the
		// first pass of run. Running typecheck again with the same name replaces the entry.
		if (!Util.isEmpty(defaultFileName))
			openFiles.put(defaultFileName,createFileInstance(defaultFileName,fileCompression,fileCreateMode,flushInterval,writeLineSeparatorAfterTuple));

		requireInputPortCount(enableControlPort ? 2 : 1);
		dataInputSchema = getInputSchema(DATA_INPUT_PORT_NUMBER);

		try
		{
			// dataField is optional; when empty, writeDataTuple writes the whole tuple as a
			// string.
			if (!isEmpty(this.dataField) && !dataInputSchema.hasField(dataField))
				throw new Operator.PropertyTypecheckException(this,"dataField",String.format("The field %s cannot be found in the data input schema",dataField));

			if (this.enableMultipleOpenFiles)
			{
				// Multiple open files need a string file name field and a data field, because each
				// data tuple must say which file it goes to and what to write.
				if (isEmpty(this.fileNameField) || !dataInputSchema.hasField(this.fileNameField) || dataInputSchema.getField(this.fileNameField).getDataType() != DataType.STRING)
					throw new Operator.PropertyTypecheckException(this,"fileNameField","The file name field must be set and be available in the input schema when enable multiple open files is checked");
				if (isEmpty(this.dataField) || !dataInputSchema.hasField(this.dataField))
					throw new Operator.PropertyTypecheckException(this,"fileNameField","The data field must be set and be available in the input schema when enable multiple open files is checked");
			}
		}
		catch (TupleException e)
		{
			// can ignore it here-- thrown in cases where we don't have the field,
			// which was potentially already reported.
		}

		// A negative interval has no meaning for the elapsed-time test in run, so it is rejected
		// here.
		if (this.flushInterval < 0)
			throw new Operator.PropertyTypecheckException(this,"flushInterval",String.format("The flush interval must be greater than or equal to 0",dataField));
		
		// Without a control port no open command can arrive, so the default file is the only way a
		// file gets opened.
		if (!this.enableControlPort && isEmpty(this.defaultFileName))
			throw new Operator.PropertyTypecheckException(this,"defaultFileName","A Default File Name must be specified when the Control Port is disabled");

		// A zip entry cannot be appended to; the compression test here is case-sensitive ("Zip")
		// while the create mode test ignores case.
		if (this.fileCompression.equals(FileWriterCompressionZip) && this.fileCreateMode.toLowerCase().equals(FileWriterCreateModeAppend.toLowerCase()))
			throw new Operator.PropertyTypecheckException(this,"fileCreateMode","File create mode must be overwrite when compression is set to zip");

		//validate the control input port schema
		if (this.enableControlPort)
		{
			// Checks the runtime control schema against the proposed command schema, passing the
			// fields from createOptionalFieldsSet as optional.
			this.controlSchema = this.getInputSchema(CONTROL_INPUT_PORT_NUMBER);
			AdapterUtil.validateSchema(this, createCommandSchema(""),
					controlSchema, true, 1, "control port",
				 	createOptionalFieldsSet(), true, null);
		}

		//Build the status schema from the data and control schemas;
		// it is rebuilt from the runtime schemas in init
		if (this.enableStatusPort)
		{
			// The status schema embeds the current data and control schemas; init rebuilds it from
			// the runtime schemas.
			statusSchema = createStatusSchema();
			statusTuple = statusSchema.createTuple();
			// The StatusPort gets its own freshly built schema, and that schema becomes the status
			// output port's schema.
			statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER,this,logger,createStatusSchema(),true,true);
			setOutputSchema(STATUS_OUTPUT_PORT_NUMBER,statusPort.getSchema()); 
		}
	}

	/** 
	 * Creates a set of optional fields for schema validation done by 
	 * AdapterUtil.validateSchema
	 * @return A set of field names of the optional fields as Strings.
	 */
	protected Set<String> createOptionalFieldsSet() {
		// Every command field except Command and FileName may be left out of the control schema;
		// the open handling then falls back to defaults.
		return new HashSet<String>(Arrays.asList(
					new String[]{  FileWriter.CREATE_MODE_CONTROL_FIELD,
									FileWriter.COMPRESSION_CONTROL_FIELD,
									FileWriter.FLUSH_INTERVAL_CONTROL_FIELD,
									FileWriter.WRITE_LINE_SEPARATOR_CONTROL_FIELD }));
	}

	/**
	 * Create a command schema based on the mainName
	 */
	@Override
	public Schema[] getProposedInputSchemas(String mainName) 
	{
		// Proposes the command layout as the control port's schema.
		return new Schema[]{ createCommandSchema(mainName) };		
	}
	
	/**
	 * create a command schema based on the input main name
	 */
	private Schema createCommandSchema(String mainName) 
	{
		// The schema name is mainName followed by "ControlSchema", e.g. mainName "" gives
		// "ControlSchema".
		return new Schema(mainName+"ControlSchema",createCommandSchemaFields());
	}

	/**
	 * Create fields for command schema
	 */
	protected Schema.Field[] createCommandSchemaFields()
	{
		// Only Command and FileName are required; FlushInterval is an int and WriteLineSeparator a
		// boolean, matching getInt and getBoolean in run.
		return new Schema.Field[]{
			new Schema.Field(COMMAND_CONTROL_FIELD,CompleteDataType.forString()),
			new Schema.Field(FILENAME_CONTROL_FIELD,CompleteDataType.forString()),
			new Schema.Field(CREATE_MODE_CONTROL_FIELD,CompleteDataType.forString()),
			new Schema.Field(COMPRESSION_CONTROL_FIELD,CompleteDataType.forString()),
			new Schema.Field(FLUSH_INTERVAL_CONTROL_FIELD,CompleteDataType.forInt()),
			new Schema.Field(WRITE_LINE_SEPARATOR_CONTROL_FIELD,CompleteDataType.forBoolean())
		};		
		
	}
		
	/**
	 * Create a status schema based on the input and control schema  
	 */
	private Schema createStatusSchema()
	{
		// The Control tuple field exists only when a control schema was obtained, i.e. when the
		// control port is enabled.
		if (this.controlSchema == null)
			return new Schema(null,
					new Schema.Field[] {
						new Schema.Field(DATA_STATUS_FIELD,CompleteDataType.forTuple(dataInputSchema)),
					});
		else
			return new Schema(null,
					new Schema.Field[] {
						new Schema.Field(DATA_STATUS_FIELD,CompleteDataType.forTuple(dataInputSchema)),
						new Schema.Field(CONTROL_STATUS_FIELD,CompleteDataType.forTuple(controlSchema)) 
					});
	}
	
	/**
	 * Used to check if a string is null, empty or blank
	 * @param str string to validate
	 * @return true if string is null, empty or blank
	 */
	private static boolean isEmpty(String str) 
	{
		// Adds a trim check on top of Util.isEmpty, so a string of only spaces, e.g. "   ", counts
		// as empty.
		return Util.isEmpty(str) || str.trim().length() == 0;
	}
	
	/**
	 * Initialize the FileWriter
	 */
	@Override
	public void init() throws StreamBaseException 
	{
		super.init();

		// With no control port there can be no per-tuple file names, so the adapter is forced into
		// single-file mode whatever the properties say.
		if (!this.enableControlPort)
		{
			setFileNameField("");
			setEnableMultipleOpenFiles(false);
		}

		/** 
		 * Get the actual runtime input schemas and create the corresponding status schema
		 */
		dataInputSchema = getRuntimeInputSchema(DATA_INPUT_PORT_NUMBER);
		if (isEnableControlPort()) 
			controlSchema = getRuntimeInputSchema(CONTROL_INPUT_PORT_NUMBER);

		statusSchema = createStatusSchema();
		statusTuple = statusSchema.createTuple();
		// The status port is switched to the same level-specific logger so its messages follow the
		// configured level.
		logger = AdapterUtil.getLogger(this,this.getLogLevel());
		if (this.enableStatusPort)
			this.statusPort.setLogger(this.logger);
		// Starts the run loop on its own thread; nothing written before this point reaches a file.
		registerRunnable(this, true);
	}

	/**
	 * Runs on the caller's thread and does no file I/O: it rejects bad commands with a status
	 * message, queues everything else, and waits only when the matching synchronized flag is set.
	 */
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException 
	{
		boolean closeAction = false;
		boolean flushAction = false;
		boolean openAction = false;

		if (inputPort == CONTROL_INPUT_PORT_NUMBER)
		{
			// A null tuple or null Command becomes "", which the next test rejects; valid commands
			// are compared in lowercase from here on.
			String command = null == tuple || tuple.isNull(COMMAND_CONTROL_FIELD) ? "" : tuple.getString(COMMAND_CONTROL_FIELD).toLowerCase();
			if (isEmpty(command) || !(command.equalsIgnoreCase(COMMAND_OPEN.toLowerCase()) || command.equalsIgnoreCase(COMMAND_CLOSE.toLowerCase()) || command.equalsIgnoreCase(COMMAND_FLUSH.toLowerCase())))
			{
				if (this.enableStatusPort)
					onStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_REJECTED,null,String.format("Command field must have a value of '%s', '%s', or '%s'",COMMAND_OPEN,COMMAND_CLOSE,COMMAND_FLUSH),tuple,true);
				return;
			}

			if (command.equals(COMMAND_OPEN.toLowerCase()))
			{
				// These defaults (no compression, Append, interval 0) are used only for
				// validation; run resolves null or missing fields against the adapter properties
				// instead.
				String controlFileName = tuple.isNull(FILENAME_CONTROL_FIELD) ? "" : tuple.getString(FILENAME_CONTROL_FIELD);
				String controlCompression = controlSchema.hasField(COMPRESSION_CONTROL_FIELD) ? 
						(tuple.isNull(COMPRESSION_CONTROL_FIELD) ? FileWriterCompressionNone.toLowerCase() : tuple.getString(COMPRESSION_CONTROL_FIELD).toLowerCase()) : FileWriterCompressionNone.toLowerCase();
				String controlCreateMode = controlSchema.hasField(CREATE_MODE_CONTROL_FIELD) ? 
						(tuple.isNull(CREATE_MODE_CONTROL_FIELD) ?	FileWriterCreateModeAppend.toLowerCase() : tuple.getString(CREATE_MODE_CONTROL_FIELD).toLowerCase()) : FileWriterCreateModeAppend.toLowerCase();
				int controlFlushInterval = controlSchema.hasField(FLUSH_INTERVAL_CONTROL_FIELD) ? (tuple.isNull(FLUSH_INTERVAL_CONTROL_FIELD) ? 0 : tuple.getInt(FLUSH_INTERVAL_CONTROL_FIELD)) : 0;

				// An open without a file name is rejected before it is queued, so run never opens
				// a file under an empty name from a control tuple.
				if (isEmpty(controlFileName))
				{
					if (this.enableStatusPort)
						onStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_REJECTED,null,String.format("Filename must be specified when performing a %s command",COMMAND_OPEN),tuple,true);
					return;
				}

				if (controlFlushInterval < 0)
				{
					if (this.enableStatusPort)
						onStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_REJECTED,null,"Flush interval must be equal to or greater than 0",tuple,true);
					return;
				}

				// E.g. Compression "ZIP" with a null CreateMode: the mode defaults to "append", so
				// the open is rejected.
				if (controlCompression.equals(FileWriterCompressionZip.toLowerCase()) && controlCreateMode.toLowerCase().equals(FileWriterCreateModeAppend.toLowerCase()))
				{
					if (this.enableStatusPort)
						onStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_REJECTED,null,String.format("File create mode must be '%s' when compression is set to '%s'",FileWriterCreateModeOverwrite,FileWriterCompressionZip),tuple,true);
					return;
				}
				// Compression must be one of the four names, compared in lowercase, e.g. "BZIP2"
				// is accepted.
				if (!(controlCompression.equals(FileWriterCompressionNone.toLowerCase()) || controlCompression.equals(FileWriterCompressionGZip.toLowerCase()) || controlCompression.equals(FileWriterCompressionBZip2.toLowerCase()) || controlCompression.equals(FileWriterCompressionZip.toLowerCase())))
				{
					if (this.enableStatusPort)
						onStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_REJECTED,null,String.format("File compression must be one of the following '%s','%s','%s','%s'",FileWriterCompressionGZip,FileWriterCompressionBZip2,FileWriterCompressionZip,FileWriterCompressionNone),tuple,true);
					return;
				}
				// Append, Overwrite and Fail are all accepted here.
				if (!(controlCreateMode.toLowerCase().equals(FileWriterCreateModeAppend.toLowerCase()) || controlCreateMode.toLowerCase().equals(FileWriterCreateModeOverwrite.toLowerCase()) || controlCreateMode.toLowerCase().equals(FileWriterCreateModeFail.toLowerCase())))
				{
					if (this.enableStatusPort)
						onStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_REJECTED,null,String.format("File create mode must be one of the following '%s' or '%s'",FileWriterCreateModeAppend,FileWriterCreateModeOverwrite),tuple,true);
					return;
				}
			}
			
			/** 
			 * Reject with a status message if the multiple open files option is enabled
			 * and there was no filename provided in the tuple
			 */
			if (this.enableMultipleOpenFiles)
			{
				// In multiple-files mode every command, including close and flush, must name its
				// file, because run looks the file up by that name.
				String controlFileName = tuple.isNull(FILENAME_CONTROL_FIELD) ? "" : tuple.getString(FILENAME_CONTROL_FIELD);
				if (Util.isEmpty(controlFileName))
				{
					if (this.enableStatusPort)
						onStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_REJECTED,null,String.format("File operations require a filename when multiple open files option is enabled"),tuple,true);
					return;
				}
			}
			
			// Exactly one of the three flags is set, since the command was checked above.
			openAction = command.equals(COMMAND_OPEN.toLowerCase());
			closeAction = command.equals(COMMAND_CLOSE.toLowerCase());
			flushAction = command.equals(COMMAND_FLUSH.toLowerCase());
		}
		else
		{
			/** 
			 * Reject with a status message if the multiple open files option is enabled
			 * and there was no filename provided in the tuple
			 */
			if (this.enableMultipleOpenFiles)
			{
				// Data tuples without a file name are rejected here, so run can use the name as a
				// map key.
				String fileName = tuple.isNull(fileNameField) ? "" : tuple.getString(fileNameField);
				if (Util.isEmpty(fileName))
				{
					if (this.enableStatusPort)
						onStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_REJECTED,null,String.format("File operations require a filename when multiple open files option is enabled"),tuple,true);
					return;
				}
			}
		}

		// Waiting depends on the kind of item, e.g. with only synchronizedWrite set, data tuples
		// block the caller but control commands do not.
		boolean waitToComplete = (openAction && this.isSynchronizedOpen()) ||
				(closeAction && this.isSynchronizedClose()) ||
				(inputPort == DATA_INPUT_PORT_NUMBER && this.isSynchronizedWrite()) ||
				(flushAction && this.isSynchronizedFlush());

		// The flag records the source port; run uses it to choose between writing data and
		// handling a command.
		WriteData writeData = new WriteData(tuple,inputPort == DATA_INPUT_PORT_NUMBER);
		this.dataToWrite.add(writeData);

		if (waitToComplete) {
			try
			{	
				// Blocks until run calls setComplete on this item; a failure while waiting is
				// reported as an error but is not rethrown to the caller.
				writeData.waitToComplete();
			}
			catch (Exception e)
			{
				this.logWriterError(null,"Error waiting for operation",e,inputPort == DATA_INPUT_PORT_NUMBER);
			}
		}
	}

	/**
	 * Enqueue a status tuple based on the provided inputs
	 * @param sourceType Source of the message
	 * @param actionType Action to be performed
	 * @param object Object on which the message or action is applied to
	 * @param message Content of the status message
	 * @param tuple Tuple which is attached as part of the status
	 * @param control If set to true, the tuple provided is entered in the control field of the status tuple
	 */
	public void onStatus(String sourceType,String actionType,String object,String message,Tuple tuple,boolean control)
	{
		// Status output is a no-op when the status port is disabled, so callers need not check the
		// flag.
		if (!this.isEnableStatusPort())
			return;

		// Each status gets a fresh tuple, leaving the statusTuple field untouched.
		Tuple statusTuple = this.statusSchema.createTuple();

		try
		{
			if (control)
			{
				// When control is true but the control port is disabled, no tuple is attached,
				// since the status schema then has no Control field.
				if (this.isEnableControlPort())
					statusTuple.setTuple(CONTROL_STATUS_FIELD,tuple);
			}
			else
				statusTuple.setTuple(DATA_STATUS_FIELD,tuple);
		}
		catch (TupleException e) 
		{
			logger.error("Failed to send status",e);
		}

		// When no object is given, the status names the port the tuple came from, "Control" or
		// "Data".
		statusPort.onStatus(sourceType,actionType,object == null ? (control ? CONTROL_STATUS_FIELD:DATA_STATUS_FIELD) : object,message,null,statusTuple,true);
	}

	/**
	 * Main loop to dequeue and handle the tuples inside the queue
	 */
	@Override
	public void run()
	{
		// The first pass opens the default file registered in typecheck; later passes flush, poll
		// and dispatch.
		boolean initial = true;
		WriteData writeData = null;

		while (this.shouldRun())
		{
			if (initial)
			{
				if (this.openFiles.size() > 0)
				{
					// The stream and writer are created here on the writer thread; if creation
					// fails the stream stays null and writes are rejected with "No filename has
					// been set".
					FileInstance fileInstance = this.openFiles.values().iterator().next();
					fileInstance.setOutputStream(this.createFileOutputStream(fileInstance,writeData));
					fileInstance.setWriter(fileInstance.getOutputStream() != null ? new BufferedWriter(new OutputStreamWriter(fileInstance.getOutputStream())) : null);
					fileInstance.setLastFlush();
				}

				initial = false;
				// Jumps back to the shouldRun test so a stop request is seen before any polling.
				continue;
			}

			try
			{
				/**
				 * Flush each open file whose flush interval has elapsed
				 */
				for (Map.Entry<String,FileInstance> entry : this.openFiles.entrySet())
				{
					// Timed flush runs on each pass, i.e. at least about every 50 ms when idle;
					// e.g. interval 1000 and last flush at 5000 ms flushes at 6001 ms but not at
					// 6000.
					if (entry.getValue().getOutputStream() != null && entry.getValue().getFlushInterval() > 0 && System.currentTimeMillis() - entry.getValue().getLastFlush() > entry.getValue().getFlushInterval())
					{
						// The timestamp is reset before flushing, so a failing flush is retried
						// only after another full interval instead of on every pass.
						entry.getValue().setLastFlush();

						try
						{
							if (logger.isTraceEnabled())
								logger.trace(String.format("Flushing file after %s seconds",entry.getValue().getFlushInterval()));
							this.performFlush(entry.getValue(),false);
						}
						catch (IOException e)
						{
							this.logWriterError(null,"Error during flush", e, true);
						}
					}
				}

				/**
				 * Wait up to 50 ms for the next queued item
				 */
				try
				{
					// The bounded wait keeps timed flushes and the shouldRun check going while no
					// tuples arrive.
					writeData = this.dataToWrite.poll(50, TimeUnit.MILLISECONDS);
				}
				catch(InterruptedException e)
				{
					// An interrupt is treated like an empty poll; the loop still ends only when
					// shouldRun turns false.
					writeData = null;
				}

				if (writeData == null)
					continue;

				if (writeData.dataTuple)
				{
					if (this.enableMultipleOpenFiles) 
					{
						// The file is looked up by the exact string in the data tuple, which must
						// match the name used when it was opened.
						String instanceFilename = writeData.tuple.getString(this.fileNameField);
						FileInstance fileInstance = this.openFiles.get(instanceFilename);
						if (fileInstance == null)
						{
							this.logWriterError(writeData == null ? null : writeData.tuple, "Error: Writing data requires a valid file, file '" + instanceFilename + "' not found in open file list",null, writeData == null ? false : !writeData.dataTuple);
							continue;
						}
						this.writeDataTuple(fileInstance,writeData);
					}
					else
					{
						// In single-file mode the first map entry is the current file; with no
						// entry, the write is reported as an error.
						FileInstance fileInstance = this.openFiles.size() > 0 ? this.openFiles.values().iterator().next() : null;
						if (fileInstance == null)
						{
							this.logWriterError(writeData == null ? null : writeData.tuple, "Error: Writing data requires a valid file", null, writeData == null ? false : !writeData.dataTuple);
							continue;
						}
						this.writeDataTuple(fileInstance,writeData);
					}
				}
				else
				{
					// processTuple let only open, close and flush through, so exactly one branch
					// below runs.
					String command = writeData.tuple.getString(COMMAND_CONTROL_FIELD).toLowerCase();

					if (command.equalsIgnoreCase(COMMAND_OPEN.toLowerCase()))
					{
						// Single-file mode keeps one current file, so whatever is open is closed
						// before the new one is opened.
						if (!this.enableMultipleOpenFiles)
							this.closeFile(this.openFiles.size() > 0 ? this.openFiles.values().iterator().next() : null);
						
						String instanceFilename = writeData.tuple.getString(FILENAME_CONTROL_FIELD);
						// Null fields fall back to the adapter properties, and the result is
						// lowercased; when the field is missing from the control schema the
						// property is used as configured, without lowercasing.
						String instanceFileCompression = controlSchema.hasField(COMPRESSION_CONTROL_FIELD) ?
								(writeData.tuple.isNull(COMPRESSION_CONTROL_FIELD) ?
										this.fileCompression : writeData.tuple.getString(COMPRESSION_CONTROL_FIELD)).toLowerCase() : this.fileCompression;
						String instanceFileCreateMode = controlSchema.hasField(CREATE_MODE_CONTROL_FIELD) ?
								(writeData.tuple.isNull(CREATE_MODE_CONTROL_FIELD) ?
										fileCreateMode : writeData.tuple.getString(CREATE_MODE_CONTROL_FIELD)).toLowerCase() : this.fileCreateMode;
						int instanceFlushInterval = controlSchema.hasField(FLUSH_INTERVAL_CONTROL_FIELD) ?
								(writeData.tuple.isNull(FLUSH_INTERVAL_CONTROL_FIELD) ?
										this.flushInterval : writeData.tuple.getInt(FLUSH_INTERVAL_CONTROL_FIELD)) : this.flushInterval;
						boolean instanceWriteLineSeparatorAfterTuple = controlSchema.hasField(WRITE_LINE_SEPARATOR_CONTROL_FIELD) ?
								(writeData.tuple.isNull(WRITE_LINE_SEPARATOR_CONTROL_FIELD) ?
										this.writeLineSeparatorAfterTuple : writeData.tuple.getBoolean(WRITE_LINE_SEPARATOR_CONTROL_FIELD)) : this.writeLineSeparatorAfterTuple;

						if (logger.isDebugEnabled())
							logger.debug(String.format("File command received: %s",writeData.tuple.toString()));

						// Reopening a name already in the map closes the old instance first,
						// flushing it and removing it before the new one is stored.
						FileInstance existingInstance = this.openFiles.get(instanceFilename);
						if (existingInstance != null)
							this.closeFile(existingInstance);

						FileInstance fileInstance = this.createFileInstance(instanceFilename,instanceFileCompression,instanceFileCreateMode,instanceFlushInterval,instanceWriteLineSeparatorAfterTuple);
								
						// The instance is stored before its stream exists, so an open that fails
						// still leaves an entry whose null stream causes later writes to be
						// rejected.
						this.openFiles.put(instanceFilename,fileInstance);
						
						fileInstance.setOutputStream(isEmpty(instanceFilename) ? null : this.createFileOutputStream(fileInstance,writeData));
						fileInstance.setWriter(fileInstance.getOutputStream() != null ? new BufferedWriter(new OutputStreamWriter(fileInstance.getOutputStream())) : null);
						fileInstance.setLastFlush();
					}
					else if (command.equalsIgnoreCase(COMMAND_CLOSE.toLowerCase()))
					{
						if (this.enableMultipleOpenFiles)
						{
							// A close for a name that is not open is reported as an error and
							// nothing else changes.
							String instanceFilename = writeData.tuple.getString(FILENAME_CONTROL_FIELD);
							FileInstance fileInstance = this.openFiles.get(instanceFilename);
							if (fileInstance == null)
							{
								this.logWriterError(writeData == null ? null : writeData.tuple,"Error: Closing File, file '" + instanceFilename+ "' not found in open file list",null, writeData == null ? true : !writeData.dataTuple);
								continue;
							}
							this.closeFile(fileInstance);
						}
						else
							this.closeFile(this.openFiles.size() > 0 ? this.openFiles.values().iterator().next() : null);
					}
					else if (command.equalsIgnoreCase(COMMAND_FLUSH.toLowerCase()))
					{
						if (logger.isDebugEnabled())
							logger.debug(String.format("Flush command received"));

						try
						{
							if (this.enableMultipleOpenFiles)
							{
								// The flush target is found the same way as for close; an unknown
								// name is reported and skipped.
								String instanceFilename = writeData.tuple.getString(FILENAME_CONTROL_FIELD);
								FileInstance fileInstance = this.openFiles.get(instanceFilename);
								if (fileInstance == null)
								{
									this.logWriterError(writeData == null ? null : writeData.tuple,"Error: Flush requires a valid file, file '" + instanceFilename+ "' not found in open file list",null, writeData == null ? true : !writeData.dataTuple);
									continue;
								}
								this.performFlush(fileInstance,true);
							}
							else
								this.performFlush(this.openFiles.size() > 0 ? this.openFiles.values().iterator().next() : null,true);
							// The flush status is sent only after performFlush succeeded.
							this.onStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_FLUSH,null,"User requested flush performed",writeData == null ? null : writeData.tuple,true);
						}
						catch(IOException e)
						{
							this.logWriterError(writeData == null ? null : writeData.tuple,"Error: During flush",e, writeData == null ? true : !writeData.dataTuple);
						}
					}
				}
				// Releases a caller blocked in waitToComplete; the finally block also counts down,
				// so error paths release it too, and an extra countDown on a zero latch has no
				// effect.
				writeData.setComplete();
			}
			catch (StreamBaseException e)
			{
				// Failures are reported through status and the log, and the loop goes on with the
				// next item.
				this.logWriterError(writeData == null ? null : writeData.tuple,"Processing tuple", e, writeData == null ? true : !writeData.dataTuple);
			}
			catch (IOException e)
			{
				this.logWriterError(writeData == null ? null : writeData.tuple,"Processing tuple", e, writeData == null ? true : !writeData.dataTuple);
			}
			finally
			{
				if (writeData != null)
					writeData.setComplete();
			}
		}

		/**
		 * Close and clear all open files on shutdown
		 * Flush is prior to closing the actual file
		 */
		for (Map.Entry<String,FileInstance> entry : this.openFiles.entrySet())
		{
			// shouldRun is false by now, so closeFile emits no close status for these files.
			this.closeFile(entry.getValue());
		}
	}

	/**
	 * Chooses what to write: the whole tuple as a string when dataField is empty, the raw bytes of
	 * a blob field, or otherwise the field value's string form, with "" for a null value.
	 */
	protected void writeDataTuple(FileInstance fileInstance, WriteData writeData) throws StreamBaseException,IOException
	{
		// Covers both no current file and a file whose stream could not be opened.
		if (fileInstance == null || fileInstance.getOutputStream() == null)
		{
			this.onStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_REJECTED,null,"No filename has been set",writeData == null ? null : writeData.tuple,false);
			return;
		}

		if (isEmpty(this.dataField))
			this.writeStringData(fileInstance,writeData, writeData.tuple == null ? "" : writeData.tuple.toString());
		else
		{
			if (writeData.tuple != null && dataInputSchema.getField(this.dataField).getCompleteDataType() == CompleteDataType.forBlob())
				this.writeBinaryData(fileInstance,writeData,writeData.tuple.getBlobBuffer(this.dataField));
			else
				this.writeStringData(fileInstance,writeData, writeData.tuple.getField(this.dataField) == null ? "" : writeData.tuple.getField(this.dataField).toString());
		}
	}

	/**
	 * Flushes the stream and then the writer; the writer flush pushes any buffered characters into
	 * the stream and flushes it in turn.
	 */
	protected void performFlush(FileInstance fileInstance, boolean fromCommand) throws IOException
	{
		if (fileInstance != null && fileInstance.getOutputStream() != null)
			fileInstance.getOutputStream().flush();
		if (fileInstance != null && fileInstance.getWriter() != null)
			fileInstance.getWriter().flush();
	}

	/**
	 * Finishes the current zip entry so its data is complete before the stream is closed; it runs
	 * only when the stored compression equals "Zip" exactly.
	 */
	protected void closeZipFile(FileInstance fileInstance) throws IOException
	{
		if (fileInstance != null && fileInstance.getOutputStream() != null && fileInstance.getCompression().equals(FileWriterCompressionZip))
			((ZipOutputStream)fileInstance.getOutputStream()).closeEntry();
	}
	
	/**
	 * Flush, then finish any zip entry, then close the stream, then drop the map entry; a null
	 * instance makes every step a no-op.
	 */
	protected void closeFile(FileInstance fileInstance)
	{ 
		try
		{
			this.performFlush(fileInstance,false);
			this.closeZipFile(fileInstance);
		}
		catch (IOException e)
		{
			this.logWriterError(null,"Flushing at shutdown: " + e.getMessage(),e,true);
		}
		// A close status is sent only when a stream was really closed and the adapter is still
		// running, so shutdown closes stay silent.
		if (closeOutputStream(fileInstance) && this.shouldRun())
			this.onStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_CLOSE,fileInstance == null ? "" : fileInstance.getFileName(),String.format("File '%s' has been closed",fileInstance == null ? "" : fileInstance.getFileName()), null,true);
		if (fileInstance != null)
			openFiles.remove(fileInstance.getFileName());
	}
	
	/**
	 * Returns true only when a stream existed and closed without an exception; the writer is not
	 * closed separately because closeFile has already flushed it.
	 */
	protected boolean closeOutputStream(FileInstance fileInstance)
	{
		try
		{
			if (fileInstance != null && fileInstance.getOutputStream() != null)
			{
				fileInstance.getOutputStream().close();
				return true;
			}
		}
		catch (IOException e)
		{
			logger.warn("Error during close operation: " + e.getMessage(),e);
		}
		
		return false;
	}
	
	protected OutputStream createFileOutputStream(FileInstance fileInstance,WriteData writeData)
	{
		OutputStream outputStream = null;
		
		try
		{
			// Relative names resolve against the operator's data directory before the existence
			// test, e.g. "out/a.txt" becomes an absolute path under that directory.
			String filename = fileInstance.getFileNameForStreamCreate();
			boolean exists = (new File(filename)).exists();
			// Fail mode refuses an existing file and leaves the stream null.
			if (fileInstance.getCreateMode().toLowerCase().equals(FileWriterCreateModeFail.toLowerCase()) && exists)
			{
				this.onStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_REJECTED,fileInstance.getFileName(),String.format("File '%s' already exists",fileInstance.getFileName()),writeData == null ? null :writeData.tuple,true);
				return null;
			}

			// Only Append opens in append mode; Overwrite and Fail truncate or create the file.
			FileOutputStream fileOutputStream = isEmpty(filename) ? null : new FileOutputStream(filename,fileInstance.getCreateMode().toLowerCase().equals(FileWriterCreateModeAppend.toLowerCase()));
			// exists is passed on so the BZip2 branch knows whether the file already has a header.
			outputStream = createZipOutputStream(fileInstance,fileOutputStream,writeData,exists);
		}
		catch (FileNotFoundException e)
		{
			this.logWriterError(writeData == null ? null : writeData.tuple,String.format("Error: File '%s' not found",fileInstance.getFileName()),e, writeData == null ? true : !writeData.dataTuple);
			return null;
		}
		catch (IOException e)
		{
			this.logWriterError(writeData == null ? null : writeData.tuple,String.format("Error: Opening file '%s': %s",fileInstance.getFileName(),e.getMessage()),e, writeData == null ? true : !writeData.dataTuple);
			return null;
		}

		return outputStream;
	}

	protected OutputStream createZipOutputStream(FileInstance fileInstance,OutputStream fileOutputStream, WriteData writeData, boolean exists) throws IOException
	{
		OutputStream outputStream = null;
		
		if (fileOutputStream != null)
		{
			// Each compressed stream wraps a BufferedOutputStream around the file stream; "None"
			// or any other value gives a plain buffered stream.
			if (fileInstance.getCompression().toLowerCase().equals(FileWriterCompressionGZip.toLowerCase()))
				outputStream = new GZIPOutputStream(new BufferedOutputStream(fileOutputStream));
			else if (fileInstance.getCompression().toLowerCase().equals(FileWriterCompressionBZip2.toLowerCase()))
			{
				// CBZip2OutputStream does not write the "BZ" magic header itself
				if (!exists || !fileInstance.getCreateMode().toLowerCase().equals(FileWriterCreateModeAppend.toLowerCase()))
				{
					fileOutputStream.write('B');
					fileOutputStream.write('Z');
				}
				outputStream = new CBZip2OutputStream(new BufferedOutputStream(fileOutputStream));
			}
			else if (fileInstance.getCompression().toLowerCase().equals(FileWriterCompressionZip.toLowerCase()))
			{
				outputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
				// The single entry takes the file name minus its extension, e.g. "out/data.zip"
				// gives the entry "out/data".
				ZipEntry ze= new ZipEntry(FilenameUtils.removeExtension(fileInstance.getFileName()));
				((ZipOutputStream)outputStream).putNextEntry(ze);
			}
			else
				outputStream = new BufferedOutputStream(fileOutputStream);
			// The open status is sent only when a file stream was created.
			this.onStatus(STATUS_TYPE_USER_INPUT,STATUS_ACTION_OPEN,fileInstance.getFileName(),String.format("File '%s' has been opened for writing (%s) compression (%s)",fileInstance.getFileName(),fileInstance.getCreateMode(),fileInstance.getCompression()),writeData == null ? null :writeData.tuple,true);
		}
		
		return outputStream;
	}
	
	/**
	 * Write string data to a file
	 * @param writeData
	 * @param writeString
	 */
	private void writeStringData(FileInstance fileInstance, WriteData writeData, String writeString)
	{
		try
		{
			if (logger.isTraceEnabled())
				logger.trace(String.format("Writing data to file: %s",writeString));
			fileInstance.getWriter().write(writeString);

			if (fileInstance.getWriteLineSeparatorAfterTuple())
			{
				if (logger.isTraceEnabled())
					logger.trace("Writing line separator");
				fileInstance.getWriter().write(this.lineSeparator);
			}

			// With interval 0 every write is flushed at once; a positive interval leaves flushing
			// to the timed loop in run.
			if (fileInstance.getFlushInterval() == 0)
			{
				if (logger.isTraceEnabled())
					logger.trace("Flushing file after write");		
				this.performFlush(fileInstance,false);
			}
		}
		catch (Exception e)
		{
			this.logWriterError(writeData == null ? null : writeData.tuple,String.format("Writing tuple to file '%s'",fileInstance.getFileName()),e, writeData == null ? true : !writeData.dataTuple);
		}
	}

	/**
	 * Write binary data to a file
	 * @param writeData
	 * @param byteArrayView
	 */
	private void writeBinaryData(FileInstance fileInstance, WriteData writeData, ByteArrayView byteArrayView)
	{
		// Writes blob bytes directly to the output stream, bypassing the writer.
		try
		{
			if (logger.isTraceEnabled())
				logger.trace("Writing binary data to file");
			// The writer is flushed first so text written earlier reaches the stream before these
			// bytes, keeping file order equal to tuple order.
			fileInstance.getWriter().flush();
			fileInstance.getOutputStream().write(byteArrayView.array(),byteArrayView.offset(),byteArrayView.length());

			if (fileInstance.getWriteLineSeparatorAfterTuple())
			{
				if (logger.isTraceEnabled())
					logger.trace("Writing line separator");			
				// The separator goes through writeStringData, which also flushes when the interval
				// is 0.
				this.writeStringData(fileInstance,writeData,this.lineSeparator);
			}

			if (fileInstance.getFlushInterval() == 0)
			{
				if (logger.isTraceEnabled())
					logger.trace("Flushing file after write");		
				this.performFlush(fileInstance, false);
			}
		}
		catch (Exception e)
		{
			this.logWriterError(writeData == null ? null : writeData.tuple,String.format("Writing tuple to file '%s'",fileInstance.getFileName()),e, writeData == null ? true : !writeData.dataTuple);
		}
	}
	
	/**
	 * Sends an Error status whose object is the exception message, and logs a warning that carries
	 * the stack trace only when debug logging is on.
	 */
	protected void logWriterError(Tuple tuple, String message, Exception e, boolean control)
	{
		if (this.enableStatusPort)
			onStatus(STATUS_TYPE_SYSTEM,STATUS_ACTION_ERROR,e == null ? "" : e.getMessage(),message,tuple,control);
		logger.warn(Util.isEmpty(message) ? String.format("Error: %s",e == null ? "" : e.getMessage()) : message, logger.isDebugEnabled() ? e : null);
	}

	public void setDefaultFileName(String defaultFileName)
	{
		this.defaultFileName = defaultFileName;
	}

	public String getDefaultFileName()
	{
		return this.defaultFileName;
	}

	public void setDataField(String dataField) 
	{
		this.dataField= dataField;
	}

	public String getDataField() 
	{
	    return dataField;
	}

	public void setFileNameField(String fileNameField) 
	{
		this.fileNameField = fileNameField;
	}

	public String getFileNameField() 
	{
		return fileNameField;
	}

	/**
	 * True only when multiple open files and the control port are both enabled.
	 */
	public boolean shouldEnableFileNameField()
	{
		return this.enableMultipleOpenFiles && this.enableControlPort;
	}

	public boolean isEnableControlPort() 
	{
	    return this.enableControlPort;
	}

	public void setEnableControlPort(boolean enableControlPort) 
	{
	    this.enableControlPort = enableControlPort;
	}

	public boolean isEnableStatusPort() 
	{
	    return this.enableStatusPort;
	}

	public void setEnableStatusPort(boolean enableStatusPort) 
	{
		this.enableStatusPort = enableStatusPort;
	}

	public boolean isWriteLineSeparatorAfterTuple()
	{
		return this.writeLineSeparatorAfterTuple;
	}

	public void setWriteLineSeparatorAfterTuple(boolean writeLineSeparatorAfterTuple) 
	{
		this.writeLineSeparatorAfterTuple= writeLineSeparatorAfterTuple;
	}

	public void setFileCreateMode(String fileCreateMode)
	{
		this.fileCreateMode = fileCreateMode;
	}

	public String getFileCreateMode()
	{
		return this.fileCreateMode;
	}

	public void setFileCompression(String fileCompression)
	{
		this.fileCompression = fileCompression;
	}
	
	public String getFileCompression()
	{
		return this.fileCompression;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public int getFlushInterval()
	{
		return this.flushInterval;
	}

	public void setSynchronizedFlush(boolean synchronizedFlush)
	{
		this.synchronizedFlush = synchronizedFlush;
	}

	public boolean isSynchronizedFlush()
	{
		return this.synchronizedFlush;
	}

	public void setSynchronizedWrite(boolean synchronizedWrite)
	{
		this.synchronizedWrite = synchronizedWrite;
	}

	public boolean isSynchronizedWrite()
	{
		return this.synchronizedWrite;
	}

	public void setSynchronizedClose(boolean synchronizedClose)
	{
		this.synchronizedClose = synchronizedClose;
	}

	public boolean isSynchronizedClose()
	{
		return this.synchronizedClose;
	}

	public void setSynchronizedOpen(boolean synchronizedOpen)
	{
		this.synchronizedOpen = synchronizedOpen;
	}

	public boolean isSynchronizedOpen()
	{
		return this.synchronizedOpen;
	}

	public void setEnableMultipleOpenFiles(boolean enableMultipleOpenFiles) 
	{
	    this.enableMultipleOpenFiles = enableMultipleOpenFiles;
	}

	public boolean isEnableMultipleOpenFiles() 
	{
		return this.enableMultipleOpenFiles;
	}

	/**
	 * Multiple open files can only be switched on while the control port is enabled.
	 */
	public boolean shouldEnableEnableMultipleOpenFiles()
	{
		return this.enableControlPort;
	}

	public Operator.LogLevel getLogLevel() 
	{
		return logLevel;
	}

	public void setLogLevel(Operator.LogLevel level)
	{
		this.logLevel = level;
	}

	/**
	 * Number of queued items the run thread has not yet taken.
	 */
	public int size()
	{
		return this.dataToWrite.size();
	}
	
	/**
	 * Single construction point for file instances, used both for the default file in typecheck
	 * and for open commands in run.
	 */
	protected FileInstance createFileInstance(String filename,String fileCompression,String fileCreateMode, int flushInterval, boolean writeLineSeparatorAfterTuple)
	{
		return new FileInstance(this,filename,fileCompression,fileCreateMode,flushInterval,writeLineSeparatorAfterTuple);
	}
	
	/**
	 * Holds one file's settings together with its stream, the writer that wraps that stream, and
	 * the time of its last flush.
	 */
	protected class FileInstance
	{
		private String filename;
		private String fileCompression;
		private String fileCreateMode;
		private int flushInterval;
		private boolean writeLineSeparatorAfterTuple;
		private OutputStream outputStream;
		private long lastFlush;
		private Writer writer;
		private Operator operator;

		public FileInstance(Operator operator, String filename, String fileCompression, String fileCreateMode, int flushInterval, boolean writeLineSeparatorAfterTuple)
		{
			this.filename = filename;
			this.fileCompression = fileCompression;
			this.fileCreateMode = fileCreateMode;
			this.flushInterval = flushInterval;
			this.writeLineSeparatorAfterTuple = writeLineSeparatorAfterTuple;
			// The flush clock starts at creation, so the first timed flush comes one interval
			// after the instance is built.
			this.lastFlush = System.currentTimeMillis();
			this.operator = operator;
		}

		/**
		 * Absolute names are returned unchanged; relative ones resolve against the operator's data
		 * directory.
		 */
		public String getFileNameForStreamCreate() throws IOException
		{
			File tmpFile = new File(this.filename);

			if (tmpFile.isAbsolute())
				return this.filename;
			else
				return operator.getDataDirectory().resolve(this.filename).toAbsolutePath().toString();
		}

		public String getFileName()
		{
			return this.filename;
		}

		public String getCompression()
		{
			return this.fileCompression;
		}

		public String getCreateMode()
		{
			return this.fileCreateMode;
		}

		public int getFlushInterval()
		{
			return this.flushInterval;
		}

		public boolean getWriteLineSeparatorAfterTuple()
		{
			return this.writeLineSeparatorAfterTuple;
		}

		public OutputStream getOutputStream()
		{
			return this.outputStream;
		}

		public void setOutputStream(OutputStream outputStream)
		{
			this.outputStream = outputStream;
		}

		public long getLastFlush()
		{
			return this.lastFlush;
		}

		public void setLastFlush()
		{
			this.lastFlush = System.currentTimeMillis();
		}

		public Writer getWriter()
		{
			return this.writer;
		}

		public void setWriter(Writer writer)
		{
			this.writer = writer;
		}
	}

	/**
	 * Internal class for having a future for a particular
	 * write. Future completes when the write is complete
	 */
	protected class WriteData
	{
		public Tuple tuple;
		public boolean dataTuple;
		private Future<Object> future;
		private final CountDownLatch latch = new CountDownLatch(1);

		public WriteData(Tuple tuple, boolean dataTuple)
		{
			this.tuple = tuple;
			this.dataTuple = dataTuple;
			// The Future is a thin view over the latch: it cannot be cancelled, and isDone turns
			// true once setComplete has run.
			this.future = new Future<Object>()
			{
				@Override
				public boolean cancel(boolean interrupt)
				{
					return false;
				}

				@Override
				public Object get() throws InterruptedException, ExecutionException {
					latch.await();
					return null;
				}

				@Override
				public String get(long timeout, TimeUnit unit)
				throws InterruptedException, ExecutionException, TimeoutException
				{
					// A timed wait that runs out throws TimeoutException in milliseconds, e.g. 2
					// seconds is reported as "2000 ms".
					boolean occurred = latch.await(timeout, unit);
					if (!occurred)
						throw new TimeoutException("Timeout after waiting for " +
								TimeUnit.MILLISECONDS.convert(timeout, unit) + " ms.");
					return null;
				}

				@Override
				public boolean isCancelled()
				{
					return false;
				}

				@Override
				public boolean isDone()
				{
					return latch.getCount() == 0;
				}
			};
		}

		/**
		 * Complete the data;
		 */
		public void setComplete()
		{
			// Counting down an already released latch has no effect, so calling this twice is
			// harmless.
			this.latch.countDown();
		}

		/**
		 * Used to wait for by a synchronous requestor
		 * @throws InterruptedException
		 * @throws ExecutionException
		 */
		public void waitToComplete() throws InterruptedException, ExecutionException
		{
			// Waits with no timeout, so a synchronized caller blocks until the run thread reaches
			// this item.
			this.future.get();
		}
	}
}
