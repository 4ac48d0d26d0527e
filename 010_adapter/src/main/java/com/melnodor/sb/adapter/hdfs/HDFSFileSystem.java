/*
 * Runs file system commands that arrive as tuples on the single control input port against a
 * Hadoop file system chosen by each tuple's Path URI. processTuple lowercases Command and hands
 * the tuple to one handler per command. Each handler turns Path into a list, opens a fresh
 * FileSystem from that URI, the optional User and the configured resource files, and closes it
 * when done. Results go to the data port with the original tuple attached as PassThrough; errors
 * and confirmations go through a LogStatusManager. typecheck must run before init and
 * processTuple, since it sets the schemas and port numbers they read. Path monitors run on their
 * own threads, keyed by path, and emit events until stopped or shut down.
 */
package com.melnodor.sb.adapter.hdfs;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DFSInotifyEventInputStream;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.inotify.Event;
import org.apache.hadoop.hdfs.inotify.EventBatch;
import org.apache.hadoop.hdfs.inotify.MissingEventsException;
import org.slf4j.Logger;

public class HDFSFileSystem extends OutputAdapter implements Parameterizable
{
	/**
	 * Warning text that getPathAsList sends when a command tuple gives no usable path.
	 */
	private static final String A_PATH_IS_REQUIRED = "A path is required";

	private static final String ADAPTER_DISPLAY_NAME = "TIBCO StreamBase File System Adapter For Apache Hadoop Distributed File System (HDFS)";
	private static final String ADAPTER_SHORT_DISPLAY_NAME = "HDFS File System";
	private static final String ADAPTER_DESCRIPTION = "The File System Adapter for Apache Hadoop Distributed File System (HDFS).";

	/**
	 * Field names shared by the control, data, file-detail, permission and monitor-event schemas.
	 * typecheck builds schemas from them and the handlers read and write fields by them, so
	 * changing one changes the schema that upstream and downstream streams must match.
	 */
	private static final String FIELD_COMMAND = "Command";
	private static final String FIELD_ACTION = "Action";
	private static final String FIELD_PATH = "Path";
	private static final String FIELD_PATH_DESTINATION = "PathDestination";
	private static final String FIELD_USER = "User";
	private static final String FIELD_GROUP = "Group";
	private static final String FIELD_OTHER = "Other";
	private static final String FIELD_PERMISSIONS = "Permissions";
	private static final String FIELD_RECURSIVE = "Recursive";
	private static final String FIELD_PASS_THROUGH = "PassThrough";
	private static final String FIELD_EXISTS = "Exists";
	private static final String FIELD_FILES = "Files";
	private static final String FIELD_STATUS = "Status";
	private static final String FIELD_IS_ENCRYPTED = "IsEncrypted";
	private static final String FIELD_IS_SYM_LINK = "IsSymLink";
	private static final String FIELD_IS_FILE = "IsFile";
	private static final String FIELD_IS_DIRECTORY = "IsDirectory";
	private static final String FIELD_REPLICATION = "Replication";
	private static final String FIELD_MODIFICATION_TIME = "ModificationTime";
	private static final String FIELD_CREATION_TIME = "CreationTime";
	private static final String FIELD_LENGTH = "Length";
	private static final String FIELD_OWNER = "Owner";
	private static final String FIELD_BLOCK_SIZE = "BlockSize";
	private static final String FIELD_ACCESS_TIME = "AccessTime";
	private static final String FIELD_CAPACITY = "Capacity";
	private static final String FIELD_REMAINING = "Remaining";
	private static final String FIELD_USED = "Used";

	/**
	 * Both are index 0 because input and output ports are numbered separately.
	 */
	private static final int CONTROL_INPUT_PORT = 0;
	private static final int DATA_OUTPUT_PORT = 0;
	
	/**
	 * The lowercase text of each constant is what processTuple compares the Command field against,
	 * and getCommandList joins these texts for the Command field hint and the invalid-command
	 * message.
	 */
	public enum HDFSAdminCommands
	{
		COMMAND_EXISTS("exists"),
		COMMAND_RENAME("rename"),
		COMMAND_LIST_FILES("listfiles"),
		COMMAND_FILE_STATUS("filestatus"),
		COMMAND_MAKE_DIRECTORIES("mkdirs"),
		COMMAND_DELETE("delete"),
		COMMAND_STATUS("status"),
		COMMAND_START_MONITOR("startmonitor"),
		COMMAND_STOP_MONITOR("stopmonitor");

		private final String rep;

		private HDFSAdminCommands(String value)
		{
			this.rep = value;
		}

		@Override
		public String toString()
		{
			return this.rep;
		}
	}
	
	/**
	 * Defaults only; typecheck recomputes both from the enable flags each time it runs.
	 */
	private int statusOutputPort = 1;
	private int monitorEventOutputPort = 2;
	
	/**
	 * These two flags decide the output port count in getPortCounts and which schemas typecheck
	 * sets. The monitor port is off by default, so startmonitor is refused until it is enabled.
	 */
	private boolean enableStatusPort = true;
	private boolean enableHDFSMonitorEventPort = false;

	protected LogLevel logLevel = LogLevel.INFO;
	/**
	 * Replaced in init by a logger at the configured level; this first value only serves calls
	 * made before init.
	 */
	private Logger logger = getLogger();

	private StatusPort statusPort;

	/**
	 * Set by typecheck. monitorEventSchema stays null unless the monitor port is enabled, and the
	 * monitor threads build every event tuple from it.
	 */
	private Schema controlSchema;
	private Schema dataSchema;
	private Schema monitorEventSchema;
	
	private LogStatusManager logStatusManager;

	/**
	 * Hadoop resource files added to each Configuration that createFileSystem builds; blank
	 * entries are skipped.
	 */
	private String configurationFiles[];
	private ConcurrentHashMap<String, MonitorData> monitorObjects = new ConcurrentHashMap<String, MonitorData>();
	
	public HDFSFileSystem()
	{
		// One input port and at most three output ports: data, status and monitor events.
		setPortHints( 1, 3 );
		setDisplayName( ADAPTER_DISPLAY_NAME );
		setShortDisplayName( ADAPTER_SHORT_DISPLAY_NAME );
		setDisplayDescription( ADAPTER_DESCRIPTION );
	}

	/**
	 * The data port always exists and each enabled optional port adds one: both enabled gives 3
	 * outputs, neither gives 1.
	 */
	@Override
	public PortCounts getPortCounts() throws TypecheckException
	{
		int outPorts = 1;
		if ( enableStatusPort )
		{
			outPorts++;
		}
		if ( enableHDFSMonitorEventPort )
		{
			outPorts++;
		}
		return new PortCounts( 1, outPorts );
	}

	/**
	 * Three string fields that hold FsAction names such as READ_WRITE. The schema is named
	 * "<mainName>PermissionSchema" when a name is given, otherwise it is anonymous.
	 */
	private Schema createPermissionSchema(String mainName)
	{
		return new Schema( mainName.length() > 0 ? mainName + "PermissionSchema" : "", new Schema.Field[] {
			new Schema.Field( FIELD_USER, CompleteDataType.forString() ),
			new Schema.Field( FIELD_GROUP, CompleteDataType.forString() ),
			new Schema.Field( FIELD_OTHER, CompleteDataType.forString() )
		} );
	}

	/**
	 * Builds the reference control schema. The Command field carries the comma-joined command
	 * list. typecheck passes includePath false and checks Path by itself, because Path may be
	 * either a string or a list of strings.
	 */
	private Schema createCommandSchema(String mainName, boolean includePath)
	{
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		
		fields.add(new Schema.Field( FIELD_COMMAND, getCommandList(), CompleteDataType.forString() ));
		
		if ( includePath )
		{
			fields.add(new Schema.Field( FIELD_PATH, CompleteDataType.forString() ));
		}
		
		fields.add(new Schema.Field( FIELD_PATH_DESTINATION, CompleteDataType.forString() ));
		fields.add(new Schema.Field( FIELD_RECURSIVE, CompleteDataType.forBoolean() ));
		fields.add(new Schema.Field( FIELD_USER, CompleteDataType.forString() ));
		fields.add(new Schema.Field( FIELD_PERMISSIONS, CompleteDataType.forTuple( createPermissionSchema( mainName ) ) ));
		
		return new Schema( mainName.length() > 0 ? mainName + "ControlSchema" : "", fields );
	}

	/**
	 * Element schema of the Files list on the data port; createFileStatusTuple fills one tuple of
	 * it per file.
	 */
	private Schema createFileDetailsSchema()
	{
		return new Schema( "", new Schema.Field[] {
			new Schema.Field( FIELD_ACCESS_TIME, CompleteDataType.forTimestamp() ),
			new Schema.Field( FIELD_BLOCK_SIZE, CompleteDataType.forLong() ),
			new Schema.Field( FIELD_GROUP, CompleteDataType.forString() ),
			new Schema.Field( FIELD_OWNER, CompleteDataType.forString() ),
			new Schema.Field( FIELD_LENGTH, CompleteDataType.forLong() ),
			new Schema.Field( FIELD_MODIFICATION_TIME, CompleteDataType.forTimestamp() ),
			new Schema.Field( FIELD_PATH, CompleteDataType.forString() ),
			new Schema.Field( FIELD_REPLICATION, CompleteDataType.forInt() ),
			new Schema.Field( FIELD_IS_DIRECTORY, CompleteDataType.forBoolean() ),
			new Schema.Field( FIELD_IS_FILE, CompleteDataType.forBoolean() ),
			new Schema.Field( FIELD_IS_SYM_LINK, CompleteDataType.forBoolean() ),
			new Schema.Field( FIELD_IS_ENCRYPTED, CompleteDataType.forBoolean() ),
			new Schema.Field( FIELD_PERMISSIONS, CompleteDataType.forTuple( createPermissionSchema( "" ) ) )
		} );
	}

	/**
	 * Schema of the monitor event port. Which fields MonitorData.run fills depends on the event
	 * type, and the rest stay null.
	 */
	private Schema createMonitorEventSchema()
	{
		return new Schema( "", new Schema.Field[] {
			new Schema.Field( FIELD_ACTION, CompleteDataType.forString() ),
			new Schema.Field( FIELD_PATH, CompleteDataType.forString() ),
			new Schema.Field( FIELD_PATH_DESTINATION, CompleteDataType.forString() ),
			new Schema.Field( FIELD_LENGTH, CompleteDataType.forLong() ),
			new Schema.Field( FIELD_CREATION_TIME, CompleteDataType.forTimestamp() ),
			new Schema.Field( FIELD_MODIFICATION_TIME, CompleteDataType.forTimestamp() ),
			new Schema.Field( FIELD_PERMISSIONS, CompleteDataType.forTuple( createPermissionSchema( "" ) ) )
		} );
	}

	/**
	 * Yields the command names joined by commas in declaration order, starting with
	 * "exists,rename,listfiles".
	 */
	private String getCommandList()
	{
		return Util.join( ",", HDFSAdminCommands.values());
	}
	
	/**
	 * Proposes the permission schema and the full control schema (with Path as a string), both
	 * named after the target stream.
	 */
	public Schema[] getProposedInputSchemas(String toStream)
	{
		return new Schema[] { createPermissionSchema( toStream ), createCommandSchema( toStream, true ) };
	}

	@Override
	public void typecheck() throws TypecheckException
	{
		// Reset on every typecheck so that a port number moved by an earlier run with other flag
		// settings does not persist.
		statusOutputPort = 1;
		monitorEventOutputPort = 2;
		
		// With the status port off, the monitor port moves to index 1 so the output ports stay
		// contiguous.
		if ( !getEnableStatusPort() && getEnableHDFSMonitorEventPort() )
		{
			monitorEventOutputPort = 1;
		}
		
		requireInputPortCount( 1 );

		controlSchema = getInputSchema( CONTROL_INPUT_PORT );
		// Checks the control schema against the command schema without Path. Path is checked below
		// because it accepts two types.
		AdapterUtil.validateSchema( this, createCommandSchema( "", false ), controlSchema, true, CONTROL_INPUT_PORT, "control port", new HashSet<String>( Arrays.asList( new String[]{"Path", "PathDestination", "User", "Permissions", "Recursive"} ) ), false,
		                            null );

		// Path must be a string or a list of strings; getPathAsList and createFileSystem read only
		// those two forms.
		if ( controlSchema != null && controlSchema.hasField( FIELD_PATH ) )
		{
			try
			{
				Schema.Field pathField = controlSchema.getField( FIELD_PATH );
				if ( !pathField.getCompleteDataType().equals( CompleteDataType.forString() ) &&
					 !pathField.getCompleteDataType().equals( CompleteDataType.forStringList() ) )
				{
					throw new TypecheckException( "The " + FIELD_PATH + " field must be a " + CompleteDataType.forString().toHumanString() + " or " + CompleteDataType.forStringList().toHumanString() );
				}
			}
			catch ( TupleException e )
			{
			}
		}

		// Data port schema. Each command fills only its own field (Exists, Files or Status) and
		// leaves the others null. PassThrough uses the control input schema, so the triggering
		// tuple can be copied in whole.
		setOutputSchema(
		    DATA_OUTPUT_PORT,
		    new Schema( "", new Schema.Field[] {
		    new Schema.Field( FIELD_EXISTS, CompleteDataType.forBoolean() ),
		    new Schema.Field( FIELD_FILES, CompleteDataType.forList( CompleteDataType.forTuple( createFileDetailsSchema() ) ) ),
		    new Schema.Field( FIELD_STATUS,
		                      CompleteDataType.forTuple(
		                          new Schema( "", new Schema.Field[] {
		                              // File system capacity (long in bytes)
		                              new Schema.Field( FIELD_CAPACITY, CompleteDataType.forLong() ),
		                              // Unused capacity(long in bytes)
		                              new Schema.Field( FIELD_REMAINING, CompleteDataType.forLong() ),
		                              // Used capacity(long in bytes)
		                              new Schema.Field( FIELD_USED, CompleteDataType.forLong() ) } ) ) ),
		    new Schema.Field( FIELD_PASS_THROUGH, CompleteDataType.forTuple( getInputSchema( CONTROL_INPUT_PORT ) ) ) } ) );

		// Read back from the port so the handlers create tuples with the schema the port actually
		// registered.
		dataSchema = getOutputSchema( DATA_OUTPUT_PORT );
		
		if ( getEnableStatusPort() )
		{
			// The status port is built against the control input schema and is created only when
			// enabled; otherwise statusPort stays null.
			statusPort = new StatusPort( statusOutputPort, this, getLogger(), getInputSchema( 0 ), true, false );
			setOutputSchema( statusOutputPort, statusPort.getSchema() );
		}
		
		if ( getEnableHDFSMonitorEventPort() )
		{
			setOutputSchema( monitorEventOutputPort, createMonitorEventSchema() );
			monitorEventSchema = getOutputSchema( monitorEventOutputPort );
		}
	}

	/**
	 * Switches to a logger at the configured level, points the status port at its runtime schema
	 * and creates the LogStatusManager that every handler and monitor thread reports through. When
	 * the status port is disabled, statusPort is null here.
	 */
	@Override
	public void init() throws StreamBaseException
	{
		super.init();

		logger = AdapterUtil.getLogger( this, getLogLevel() );
		if ( getEnableStatusPort() && statusPort != null )
		{
			statusPort.setLogger( logger );
			statusPort.setSchema( getRuntimeOutputSchema( statusOutputPort ) );
		}
		logStatusManager = new LogStatusManager( logger, statusPort, true );
	}

	/**
	 * There is one input port, so inputPort is not checked. The match ignores case, so "ListFiles"
	 * runs listfiles. A null Command becomes "" and ends in the invalid-command error.
	 */
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
	{
		String command = tuple.isNull( FIELD_COMMAND ) ? "" : tuple.getString( FIELD_COMMAND ).toLowerCase();

		if ( command.equals( HDFSAdminCommands.COMMAND_EXISTS.toString() ) )
		{
			exists( tuple );
		}
		else if ( command.equals( HDFSAdminCommands.COMMAND_LIST_FILES.toString() ) )
		{
			listFiles( tuple );
		}
		else if ( command.equals( HDFSAdminCommands.COMMAND_FILE_STATUS.toString() ) )
		{
			fileStatus( tuple );
		}
		else if ( command.equals( HDFSAdminCommands.COMMAND_MAKE_DIRECTORIES.toString() ) )
		{
			mkdirs( tuple );
		}
		else if ( command.equals( HDFSAdminCommands.COMMAND_DELETE.toString() ) )
		{
			delete( tuple );
		}
		else if ( command.equals( HDFSAdminCommands.COMMAND_RENAME.toString() ) )
		{
			rename( tuple );
		}
		else if ( command.equals( HDFSAdminCommands.COMMAND_STATUS.toString() ) )
		{
			status( tuple );
		}
		else if ( command.equals( HDFSAdminCommands.COMMAND_START_MONITOR.toString() ) )
		{
			startMonitor( tuple );
		}
		else if ( command.equals( HDFSAdminCommands.COMMAND_STOP_MONITOR.toString() ) )
		{
			stopMonitor( tuple );
		}
		else
		{
			// Unknown commands produce no data output, only this error naming the valid commands.
			logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, FIELD_COMMAND, "", "Invalid command, please use one of the following: " + getCommandList() );
		}
	}

	private FileSystem createFileSystem(Tuple tuple) throws NullValueException, TupleException, IOException, InterruptedException, StreamBaseException
	{
		// The file system is selected from the Path value's scheme and authority, the first path
		// of a list. A missing or null Path gives an empty URI.
		String path = "";
		if ( controlSchema.hasField( FIELD_PATH ) && !tuple.isNull( FIELD_PATH ) )
		{
			Object value = tuple.getField( FIELD_PATH );
			path = value instanceof List ? ( ( (List<?>) value ).isEmpty() ? "" : String.valueOf( ( (List<?>) value ).get( 0 ) ) ) : (String) value;
		}
		return createFileSystem( tuple, path );
	}
	
	/**
	 * Builds a new Configuration each call and uses FileSystem.newInstance, which returns an
	 * uncached instance, so each handler can close its own without affecting others. An empty path
	 * gives a URI without a scheme, which resolves to the configured default file system. A
	 * non-empty User runs the calls as that user.
	 */
	private FileSystem createFileSystem(Tuple tuple, String path) throws NullValueException, TupleException, IOException, InterruptedException, StreamBaseException
	{
		String username = controlSchema.hasField( FIELD_USER ) ? ( tuple.isNull( FIELD_USER ) ? "" : tuple.getString( FIELD_USER ) ) : "";
		// URI.create throws IllegalArgumentException on bad syntax, such as an unescaped space;
		// the calling handler's catch reports it as an error.
		URI uri = URI.create( path );
		Configuration conf = new Configuration();
		String absoluteConfigurationFiles[] = HDFSCommon.getConfigurationFileAbsolutePath( this, getConfigurationFiles() );
		for ( String configurationFile : absoluteConfigurationFiles )
		{
			if ( configurationFile != null && configurationFile.trim().length() > 0 )
			{
				conf.addResource( new Path( configurationFile ) );
			}
		}

		if ( Util.isEmpty( username ) )
		{
			return FileSystem.newInstance( uri, conf );
		}
		else
		{
			return FileSystem.newInstance( uri, conf, username );
		}
	}
	
	private DistributedFileSystem getDistributedFileSystem(FileSystem fs) throws StreamBaseException
	{
		if ( !( fs instanceof DistributedFileSystem ) )
		{
			throw new StreamBaseException( "The file system is not an HDFS URI and cannot me monitored." );
		}
		
		return ((DistributedFileSystem)fs);
	}
	
	/**
	 * Returns the paths to act on, or null after sending a WARN labelled with the command
	 * argument. A null list field gives an empty list, and a null or empty string field adds
	 * nothing, so both end in the warning. Entries inside a list are not checked for emptiness.
	 */
	private List<String> getPathAsList(Tuple tuple, String command) throws TupleException
	{
		boolean fieldExists = controlSchema.hasField( FIELD_PATH );
		List<String> paths = new ArrayList<String>();
		
		if ( fieldExists )
		{
			if ( controlSchema.getField( FIELD_PATH ).getCompleteDataType().equals( CompleteDataType.forStringList() ) )
			{
				paths = tuple.isNull( FIELD_PATH ) ? new ArrayList<String>() : tuple.getList( FIELD_PATH );
			}
			else
			{
				String path = tuple.isNull( FIELD_PATH ) ? "" : tuple.getString( FIELD_PATH );
				if ( !Util.isEmpty( path ) )
				{
					paths.add( path );
				}
			}
		}
		
		if ( paths.size() <= 0 )
		{
			logStatusManager.sendLogAndStatusOutput( LogLevel.WARN, command, "", String.format( A_PATH_IS_REQUIRED ), tuple );
			return null;
		}
		
		return paths;
	}
	
	/**
	 * Sends one data tuple per path with Exists set. If one path fails, the rest are skipped, and
	 * the catch reports the path that failed.
	 */
	private void exists(Tuple tuple)
	{
		String path = "";
		FileSystem fs = null;
		
		try
		{
			List<String> paths = getPathAsList( tuple, HDFSAdminCommands.COMMAND_EXISTS.toString() );
			if ( paths == null )
			{
				return;
			}
			fs = createFileSystem( tuple );
			for ( String pathEntry : paths )
			{
				// path is updated before the file system call so the error message names the
				// failing entry.
				path = pathEntry;
				Tuple outTuple = dataSchema.createTuple();
				outTuple.setBoolean( FIELD_EXISTS, fs.exists( new Path( URI.create( path ) ) ) );
				outTuple.setTuple( FIELD_PASS_THROUGH, tuple );
				sendOutput( DATA_OUTPUT_PORT, outTuple );
			}
		}
		catch ( Exception e )
		{
			logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, HDFSAdminCommands.COMMAND_EXISTS.toString(), path, String.format( "Error checking if path exists: %s", e.getMessage() ), e, tuple );
		}
		finally
		{
			try
			{
				if ( fs != null )
				{
					fs.close();
				}
			}
			catch ( IOException e )
			{
				logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, HDFSAdminCommands.COMMAND_EXISTS.toString(), path, String.format( "Error closing file system: %s", e.getMessage() ), e, tuple );
			}
		}
	}

	/**
	 * Sends one data tuple per path whose Files list holds the files under it. Hadoop's listFiles
	 * returns files only, not directories, and with Recursive true it descends into
	 * subdirectories. A missing or null Recursive means false.
	 */
	private void listFiles(Tuple tuple)
	{
		String path = "";
		FileSystem fs = null;
		
		try
		{
			List<String> paths = getPathAsList( tuple, HDFSAdminCommands.COMMAND_EXISTS.toString() );
			if ( paths == null )
			{
				return;
			}

			fs = createFileSystem( tuple );
			for ( String pathEntry : paths )
			{
				path = pathEntry;
				boolean recursive = controlSchema.hasField( FIELD_RECURSIVE ) ? ( tuple.isNull( FIELD_RECURSIVE ) ? false : tuple.getBoolean( FIELD_RECURSIVE ) ) : false;
				RemoteIterator<LocatedFileStatus> fileList = fs.listFiles( new Path( URI.create( path ) ), recursive );
				Tuple outTuple = dataSchema.createTuple();
				// Element schemas are taken from the registered data schema so the built tuples
				// match the port exactly.
				Schema fileDetailsSchema = dataSchema.getField( FIELD_FILES ).getElementType().getSchema();
				Schema permissionsSchema = fileDetailsSchema.getField( FIELD_PERMISSIONS ).getSchema();
				List<Tuple> files = new ArrayList<Tuple>();

				// The remote iterator may fetch more entries as it goes and can throw IOException
				// midway; then no tuple is sent for this path and the catch reports it.
				while ( fileList.hasNext() )
				{
					LocatedFileStatus locatedFileStatus = fileList.next();
					createFileStatusTuple( locatedFileStatus, fileDetailsSchema, permissionsSchema, files );
				}

				outTuple.setList( FIELD_FILES, files );
				outTuple.setTuple( FIELD_PASS_THROUGH, tuple );

				sendOutput( DATA_OUTPUT_PORT, outTuple );
			}
		}
		catch ( Exception e )
		{
			logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, HDFSAdminCommands.COMMAND_LIST_FILES.toString(), path, String.format( "Error listing files: %s", e.getMessage() ), e, tuple );
		}
		finally
		{
			try
			{
				if ( fs != null )
				{
					fs.close();
				}
			}
			catch ( IOException e )
			{
				logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, HDFSAdminCommands.COMMAND_LIST_FILES.toString(), path, String.format( "Error closing file system: %s", e.getMessage() ), e, tuple );
			}
		}
	}

	/**
	 * Sends one data tuple per path, with a one-element Files list. getFileStatus throws for a
	 * missing path, which goes to the catch and stops the remaining paths.
	 */
	private void fileStatus(Tuple tuple)
	{
		String path = "";
		FileSystem fs = null;

		try
		{
			List<String> paths = getPathAsList( tuple, HDFSAdminCommands.COMMAND_EXISTS.toString() );
			if ( paths == null )
			{
				return;
			}
			
			fs = createFileSystem( tuple );
			for ( String pathEntry : paths )
			{
				path = pathEntry;
				FileStatus fileStatus = fs.getFileStatus( new Path( URI.create( path ) ) );
				Tuple outTuple = dataSchema.createTuple();
				Schema fileDetailsSchema = dataSchema.getField( FIELD_FILES ).getElementType().getSchema();
				Schema permissionsSchema = fileDetailsSchema.getField( FIELD_PERMISSIONS ).getSchema();
				List<Tuple> files = new ArrayList<Tuple>();
				createFileStatusTuple( fileStatus, fileDetailsSchema, permissionsSchema, files );
				outTuple.setList( FIELD_FILES, files );
				outTuple.setTuple( FIELD_PASS_THROUGH, tuple );
				sendOutput( DATA_OUTPUT_PORT, outTuple );
			}
		}
		catch ( Exception e )
		{
			logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, HDFSAdminCommands.COMMAND_FILE_STATUS.toString(), path, String.format( "Error getting file status: %s", e.getMessage() ), e, tuple );
		}
		finally
		{
			try
			{
				if ( fs != null )
				{
					fs.close();
				}
			}
			catch ( IOException e )
			{
				logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, HDFSAdminCommands.COMMAND_FILE_STATUS.toString(), path, String.format( "Error closing file system: %s", e.getMessage() ), e, tuple );
			}
		}
	}

	/**
	 * Builds one file-detail tuple and appends it to the caller's list. Permissions are written as
	 * FsAction names: rwxr-x--- becomes User ALL, Group READ_EXECUTE, Other NONE.
	 */
	private void createFileStatusTuple(FileStatus fileStatus, Schema fileDetailsSchema, Schema permissionsSchema, List<Tuple> files) throws TupleException, NullValueException
	{
		Tuple fileDetails = fileDetailsSchema.createTuple();
		fileDetails.setString( FIELD_PATH, fileStatus.getPath().toString() );
		fileDetails.setString( FIELD_GROUP, fileStatus.getGroup() );
		fileDetails.setString( FIELD_OWNER, fileStatus.getOwner() );
		fileDetails.setTimestamp( FIELD_ACCESS_TIME, Timestamp.msecs( 0L, fileStatus.getAccessTime() ) );
		fileDetails.setTimestamp( FIELD_MODIFICATION_TIME, Timestamp.msecs( 0L, fileStatus.getModificationTime() ) );
		fileDetails.setLong( FIELD_BLOCK_SIZE, fileStatus.getBlockSize() );
		fileDetails.setLong( FIELD_LENGTH, fileStatus.getLen() );
		fileDetails.setInt( FIELD_REPLICATION, fileStatus.getReplication() );
		fileDetails.setBoolean( FIELD_IS_DIRECTORY, fileStatus.isDirectory() );
		fileDetails.setBoolean( FIELD_IS_FILE, fileStatus.isFile() );
		fileDetails.setBoolean( FIELD_IS_SYM_LINK, fileStatus.isSymlink() );
		fileDetails.setBoolean( FIELD_IS_ENCRYPTED, fileStatus.isEncrypted() );
		FsPermission permission = fileStatus.getPermission();

		FsAction userAction = permission.getUserAction();
		FsAction groupAction = permission.getGroupAction();
		FsAction otherAction = permission.getOtherAction();

		Tuple permissionsTuple = permissionsSchema.createTuple();
		permissionsTuple.setString( FIELD_USER, userAction.name() );
		permissionsTuple.setString( FIELD_GROUP, groupAction.name() );
		permissionsTuple.setString( FIELD_OTHER, otherAction.name() );
		fileDetails.setTuple( FIELD_PERMISSIONS, permissionsTuple );

		files.add( fileDetails );
	}
	
	/**
	 * Opens the file system from the first path and creates every listed directory along with any
	 * missing parents. The same permission applies to every path; with none given, the file system
	 * default is used. A single success message follows all paths and names the last one.
	 */
	private void mkdirs(Tuple tuple)
	{
		String path = "";
		FileSystem fs = null;
		
		try
		{
			List<String> paths = getPathAsList( tuple, HDFSAdminCommands.COMMAND_MAKE_DIRECTORIES.toString() );
			if ( paths == null )
			{
				return;
			}
			
			fs = createFileSystem( tuple, paths.get( 0 ) );
			// Permissions is optional at two levels: the field may be missing from the schema or
			// null in the tuple, and both give null.
			Tuple permissionsTuple = controlSchema.hasField( FIELD_PERMISSIONS ) ? ( tuple.isNull( FIELD_PERMISSIONS ) ? null : tuple.getTuple( FIELD_PERMISSIONS ) ) : null;
			FsPermission permission = null;
			if ( permissionsTuple != null )
			{
				permission = createFsPermissionFromTuple( permissionsTuple );
			}
			for ( String pathEntry : paths )
			{
				path = pathEntry;
				if ( permission != null )
				{
					fs.mkdirs( new Path( URI.create( pathEntry ) ), permission );
				}
				else
				{
					fs.mkdirs( new Path( URI.create( pathEntry ) ) );
				}
			}
			fs.close();
			logStatusManager.sendLogAndStatusOutput( LogLevel.INFO, LogLevel.DEBUG, HDFSAdminCommands.COMMAND_MAKE_DIRECTORIES.toString(), path, "Directory created", tuple );
		}
		catch ( Exception e )
		{
			logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, HDFSAdminCommands.COMMAND_MAKE_DIRECTORIES.toString(), path, String.format( "Error creating directory: %s", e.getMessage() ), e, tuple );
		}
		finally
		{
			try
			{
				if ( fs != null )
				{
					fs.close();
				}
			}
			catch ( IOException e )
			{
				logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, HDFSAdminCommands.COMMAND_MAKE_DIRECTORIES.toString(), path, String.format( "Error closing file system: %s", e.getMessage() ), e, tuple );
			}
		}
	}

	/**
	 * Each of User, Group and Other is optional. If all three are empty the result is null, so
	 * mkdirs falls back to the default permission; a single empty one becomes NONE. Values are
	 * FsAction names, matched after uppercasing and trimming: User "all", Group " read_execute",
	 * Other "" gives rwxr-x---. An unknown name makes valueOf throw IllegalArgumentException, and
	 * mkdirs reports it.
	 */
	private FsPermission createFsPermissionFromTuple(Tuple permissionsTuple) throws NullValueException, TupleException
	{
		String userPerm = permissionsTuple.getSchema().hasField( FIELD_USER ) ? ( permissionsTuple.isNull( FIELD_USER ) ? "" : permissionsTuple.getString( FIELD_USER ) ) : "";
		String groupPerm = permissionsTuple.getSchema().hasField( FIELD_GROUP ) ? ( permissionsTuple.isNull( FIELD_GROUP ) ? "" : permissionsTuple.getString( FIELD_GROUP ) ) : "";
		String otherPerm = permissionsTuple.getSchema().hasField( FIELD_OTHER ) ? ( permissionsTuple.isNull( FIELD_OTHER ) ? "" : permissionsTuple.getString( FIELD_OTHER ) ) : "";

		if ( Util.isEmpty( userPerm ) && Util.isEmpty( groupPerm ) && Util.isEmpty( otherPerm ) )
		{
			return null;
		}

		FsAction user = Util.isEmpty( userPerm ) ? FsAction.NONE : FsAction.valueOf( userPerm.toUpperCase().trim() );
		FsAction group = Util.isEmpty( groupPerm ) ? FsAction.NONE : FsAction.valueOf( groupPerm.toUpperCase().trim() );
		FsAction other = Util.isEmpty( otherPerm ) ? FsAction.NONE : FsAction.valueOf( otherPerm.toUpperCase().trim() );
		return new FsPermission( user, group, other );
	}

	/**
	 * Deletes each path in turn. Recursive defaults to false, and deleting a non-empty directory
	 * non-recursively throws IOException, which is reported and skips the remaining paths.
	 */
	private void delete(Tuple tuple)
	{
		String path = "";
		FileSystem fs = null;
		
		try
		{
			List<String> paths = getPathAsList( tuple, HDFSAdminCommands.COMMAND_EXISTS.toString() );
			if ( paths == null )
			{
				return;
			}
			
			fs = createFileSystem( tuple );
			for ( String pathEntry : paths )
			{
				path = pathEntry;
				boolean recursive = controlSchema.hasField( FIELD_RECURSIVE ) ? ( tuple.isNull( FIELD_RECURSIVE ) ? false : tuple.getBoolean( FIELD_RECURSIVE ) ) : false;
				fs.delete( new Path( URI.create( path ) ), recursive );
				logStatusManager.sendLogAndStatusOutput( LogLevel.INFO, LogLevel.DEBUG, HDFSAdminCommands.COMMAND_DELETE.toString(), path, "Path deleted", tuple );
			}
		}
		catch ( Exception e )
		{
			logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, HDFSAdminCommands.COMMAND_DELETE.toString(), path, String.format( "Error deleting path: %s", e.getMessage() ), e, tuple );
		}
		finally
		{
			try
			{
				if ( fs != null )
				{
					fs.close();
				}
			}
			catch ( IOException e )
			{
				logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, HDFSAdminCommands.COMMAND_DELETE.toString(), path, String.format( "Error closing file system: %s", e.getMessage() ), e, tuple );
			}
		}
	}

	/**
	 * Renames only the first path to PathDestination; further list entries are ignored. Both paths
	 * go through URI.create, so they take the same URI syntax as Path.
	 */
	private void rename(Tuple tuple)
	{
		String path = "";
		String pathDest = "";
		FileSystem fs = null;
		
		try
		{
			List<String> paths = getPathAsList( tuple, HDFSAdminCommands.COMMAND_EXISTS.toString() );
			if ( paths == null )
			{
				return;
			}
			path = paths.get( 0 );
			pathDest = controlSchema.hasField( FIELD_PATH_DESTINATION ) ? ( tuple.isNull( FIELD_PATH_DESTINATION ) ? "" : tuple.getString( FIELD_PATH_DESTINATION ) ) : "";
			if ( Util.isEmpty( pathDest ) )
			{
				// Missing destination ends the command before any file system is opened.
				logStatusManager.sendLogAndStatusOutput( LogLevel.WARN, HDFSAdminCommands.COMMAND_RENAME.toString(), pathDest, String.format( "A destination is required" ), tuple );
				return;
			}
			
			fs = createFileSystem( tuple );
			// Hadoop's rename signals many failures, such as a missing source, by returning false
			// instead of throwing, so the result is checked explicitly.
			if ( !fs.rename( new Path( URI.create( path ) ), new Path( URI.create( pathDest ) ) ) )
			{
				logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, HDFSAdminCommands.COMMAND_RENAME.toString(), path, String.format( "Path %s could not be renamed to %s", path, pathDest ), tuple );
				return;
			}
			fs.close();
			logStatusManager.sendLogAndStatusOutput( LogLevel.INFO, LogLevel.DEBUG, HDFSAdminCommands.COMMAND_RENAME.toString(), path, String.format( "Path %s renamed to %s", path, pathDest ), tuple );
		}
		catch ( Exception e )
		{
			logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, HDFSAdminCommands.COMMAND_RENAME.toString(), path, String.format( "Error renaming: %s", e.getMessage() ), e, tuple );
		}
		finally
		{
			try
			{
				if ( fs != null )
				{
					fs.close();
				}
			}
			catch ( IOException e )
			{
				logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, HDFSAdminCommands.COMMAND_RENAME.toString(), path, String.format( "Error closing file system: %s", e.getMessage() ), e, tuple );
			}
		}
	}

	/**
	 * Reports capacity, remaining and used bytes. Unlike the other handlers it does not stop when
	 * no path is given: getPathAsList still sends its warning, then a single "" entry asks for the
	 * status of the whole default file system.
	 */
	private void status(Tuple tuple)
	{
		String path = "";
		FileSystem fs = null;
		
		try
		{
			List<String> paths = getPathAsList( tuple, HDFSAdminCommands.COMMAND_EXISTS.toString() );
			fs = createFileSystem( tuple );
			if ( paths == null )
			{
				paths = new ArrayList<String>();
				paths.add( "" );
			}
			for ( String pathEntry : paths )
			{
				path = pathEntry;
				// An empty entry uses the file system wide status; otherwise the status of the
				// file system holding that path is asked for.
				FsStatus status = Util.isEmpty( path ) ? fs.getStatus() : fs.getStatus( new Path( URI.create( path ) ) );
				Tuple outTuple = dataSchema.createTuple();
				Tuple statusTuple = dataSchema.getField( FIELD_STATUS ).getSchema().createTuple();
				statusTuple.setField( FIELD_CAPACITY, status.getCapacity() );
				statusTuple.setField( FIELD_REMAINING, status.getRemaining() );
				statusTuple.setField( FIELD_USED, status.getUsed() );
				outTuple.setTuple( FIELD_STATUS, statusTuple );
				outTuple.setTuple( FIELD_PASS_THROUGH, tuple );
				sendOutput( DATA_OUTPUT_PORT, outTuple );
			}
		}
		catch ( Exception e )
		{
			logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, HDFSAdminCommands.COMMAND_STATUS.toString(), path, String.format( "Error getting status: %s", e.getMessage() ), e, tuple );
		}
		finally
		{
			try
			{
				if ( fs != null )
				{
					fs.close();
				}
			}
			catch ( IOException e )
			{
				logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, HDFSAdminCommands.COMMAND_STATUS.toString(), path, String.format( "Error closing file system: %s", e.getMessage() ), e, tuple );
			}
		}
	}

	/**
	 * Starts one monitor thread per path, each with its own DistributedFileSystem and inotify
	 * stream. It needs the monitor event port, since the threads send there. An error on one path
	 * stops the remaining ones, and monitors already started keep running.
	 */
	private void startMonitor(Tuple tuple)
	{
		String path = "";
		DistributedFileSystem fs = null;
		
		try
		{
			if ( !getEnableHDFSMonitorEventPort() )
			{
				logStatusManager.sendLogAndStatusOutput( LogLevel.WARN, HDFSAdminCommands.COMMAND_START_MONITOR.toString(), path, "The monitor event port must be enabled", tuple );
				return;
			}
			List<String> paths = getPathAsList( tuple, HDFSAdminCommands.COMMAND_EXISTS.toString() );
			if ( paths == null )
			{
				return;
			}
			for ( String pathEntry : paths )
			{
				path = pathEntry;
				// Each monitor gets its own file system, since a stopped monitor closes it.
				FileSystem pathFs = createFileSystem( tuple );
				try
				{
					// When the URI is not HDFS, the just-opened file system is closed before the
					// error is passed on, since no monitor will own it.
					fs = getDistributedFileSystem( pathFs );
				}
				catch ( StreamBaseException e )
				{
					pathFs.close();
					throw e;
				}
				// The stream is opened now, so events are delivered from this point on.
				DFSInotifyEventInputStream dfsInotifyEventInputStream = fs.getInotifyEventStream();
				MonitorData monitorData = new MonitorData( dfsInotifyEventInputStream, fs, path, tuple );
				Thread monitorThread = new Thread( monitorData );
				// Registering under the same path replaces the old monitor, and the replaced one
				// is told to stop, which also closes its own file system.
				MonitorData previousMonitor = monitorObjects.put( path, monitorData );
				if ( previousMonitor != null )
				{
					previousMonitor.stop();
				}
				// The thread starts only after registration, so a stopmonitor for this path can
				// always find it.
				monitorThread.start();
				logStatusManager.sendLogAndStatusOutput( LogLevel.INFO, LogLevel.DEBUG, HDFSAdminCommands.COMMAND_START_MONITOR.toString(), path, String.format( "Path %s is now being monitored", path ), tuple );
			}
		}
		catch ( Exception e )
		{
			logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, HDFSAdminCommands.COMMAND_START_MONITOR.toString(), path, String.format( "Error starting monitor: %s", e.getMessage() ), e, tuple );
		}
	}
	
	/**
	 * Stops and removes the monitor for each listed path, with a warning for paths that have none.
	 * stop only clears a flag; the thread ends after its current poll of up to 100 ms and then
	 * closes its file system.
	 */
	private void stopMonitor(Tuple tuple)
	{
		String path = "";
		try
		{
			List<String> paths = getPathAsList( tuple, HDFSAdminCommands.COMMAND_EXISTS.toString() );
			if ( paths == null )
			{
				return;
			}
			for ( String pathEntry : paths )
			{
				path = pathEntry;
				if ( monitorObjects.containsKey( path ) )
				{
					MonitorData monitorData = monitorObjects.get( path );
					monitorData.stop();
					monitorObjects.remove( path );
					logStatusManager.sendLogAndStatusOutput( LogLevel.INFO, LogLevel.DEBUG, HDFSAdminCommands.COMMAND_STOP_MONITOR.toString(), path, String.format( "Path %s is no longer being monitored", path ), tuple );
				}
				else
				{
					logStatusManager.sendLogAndStatusOutput( LogLevel.WARN, HDFSAdminCommands.COMMAND_STOP_MONITOR.toString(), path, "Could not find a monitor for the path: " + path, tuple );
				}
			}
		}
		catch ( Exception e )
		{
			logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, HDFSAdminCommands.COMMAND_STOP_MONITOR.toString(), path, String.format( "Error stopping monitor: %s", e.getMessage() ), e, tuple );
		}
	}
	
	/**
	 * Signals every monitor to stop without waiting for the threads; each ends after its current
	 * poll. Entries stay in the map.
	 */
	@Override
	public void shutdown()
	{
		super.shutdown();
		
		for ( Map.Entry<String, MonitorData> entry : monitorObjects.entrySet() )
		{
			entry.getValue().stop();
		}
	}

	/**
	 * Changing either enable flag affects port counts and port numbers only at the next typecheck.
	 */
	public boolean getEnableStatusPort()
	{
		return enableStatusPort;
	}

	public void setEnableStatusPort(boolean enableStatusPort)
	{
		this.enableStatusPort = enableStatusPort;
	}

	public boolean getEnableHDFSMonitorEventPort()
	{
		return enableHDFSMonitorEventPort;
	}

	public void setEnableHDFSMonitorEventPort(boolean enableHDFSMonitorEventPort)
	{
		this.enableHDFSMonitorEventPort = enableHDFSMonitorEventPort;
	}

	public LogLevel getLogLevel()
	{
		return logLevel;
	}

	public void setLogLevel(LogLevel level)
	{
		logLevel = level;
	}

	public String[] getConfigurationFiles()
	{
		return configurationFiles;
	}

	public void setConfigurationFiles(String[] configurationFiles)
	{
		this.configurationFiles = configurationFiles;
	}
	
	/**
	 * Runs one path monitor. It owns its file system and closes it when run ends. The triggering
	 * tuple is kept only as context for error reports.
	 */
	class MonitorData implements Runnable
	{
		DFSInotifyEventInputStream dfsInotifyEventInputStream;
		DistributedFileSystem fs;
		String path;
		Tuple tuple;
		/**
		 * Atomic so that a stop called from another thread is seen by the polling loop.
		 */
		AtomicBoolean shouldRun = new AtomicBoolean();
		
		public MonitorData(DFSInotifyEventInputStream dfsInotifyEventInputStream, DistributedFileSystem fs, String path, Tuple tuple)
		{
			this.dfsInotifyEventInputStream = dfsInotifyEventInputStream;
			this.fs = fs;
			this.path = path;
			this.tuple = tuple;
			shouldRun.set( true );
			
		}
		
		public void stop()
		{
			shouldRun.set( false );
		}
		
		@Override
		public void run()
		{
			while ( shouldRun.get() )
			{
				try
				{
					// The 100 ms timeout bounds how long the loop takes to notice stop; null means
					// no events arrived in that window.
					EventBatch batch = dfsInotifyEventInputStream.poll( 100, TimeUnit.MILLISECONDS );
					if ( batch == null )
					{
						continue;
					}
					for ( Event event : batch.getEvents() )
					{
						if ( event != null )
						{
							// A fresh tuple for each event; fields the event type does not supply
							// stay null.
							Tuple monitorEventTuple = monitorEventSchema.createTuple();
							switch ( event.getEventType() )
						    {
						        case CREATE:
						            Event.CreateEvent createEvent = (Event.CreateEvent) event;
						            monitorEventTuple.setString( FIELD_ACTION, "create" );
						            monitorEventTuple.setString( FIELD_PATH, createEvent.getPath() );
						            monitorEventTuple.setTimestamp( FIELD_CREATION_TIME, Timestamp.msecs( 0L, createEvent.getCtime() ) );
						            break;
						        case CLOSE:
						            Event.CloseEvent closeEvent = (Event.CloseEvent) event;
						            monitorEventTuple.setString( FIELD_ACTION, "close" );
						            monitorEventTuple.setString( FIELD_PATH, closeEvent.getPath() );
						            monitorEventTuple.setTimestamp( FIELD_MODIFICATION_TIME, Timestamp.msecs( 0L, closeEvent.getTimestamp() ) );
						            monitorEventTuple.setLong( FIELD_LENGTH, closeEvent.getFileSize() );
						            break;
						        case APPEND:
						            Event.AppendEvent appendEvent = (Event.AppendEvent) event;
						            monitorEventTuple.setString( FIELD_ACTION, "append" );
						            monitorEventTuple.setString( FIELD_PATH, appendEvent.getPath() );
						            break;
						        case RENAME:
						            Event.RenameEvent renameEvent = (Event.RenameEvent) event;
						            monitorEventTuple.setString( FIELD_ACTION, "rename" );
						            monitorEventTuple.setString( FIELD_PATH, renameEvent.getSrcPath() );
						            monitorEventTuple.setString( FIELD_PATH_DESTINATION, renameEvent.getDstPath() );
						            monitorEventTuple.setTimestamp( FIELD_MODIFICATION_TIME, Timestamp.msecs( 0L, renameEvent.getTimestamp() ) );
						            break;
						        case METADATA:
						            Event.MetadataUpdateEvent metadataUpdateEvent = (Event.MetadataUpdateEvent) event;
						            monitorEventTuple.setString( FIELD_ACTION, "metadata" );
						            monitorEventTuple.setString( FIELD_PATH, metadataUpdateEvent.getPath() );
						            monitorEventTuple.setTimestamp( FIELD_MODIFICATION_TIME, Timestamp.msecs( 0L, metadataUpdateEvent.getMtime() ) );
						            // Permissions are set only when the metadata event carries
						            // them, which is not the case for every metadata change.
						            if ( metadataUpdateEvent.getPerms() != null )
						            {
						            	Schema permissionsSchema = monitorEventSchema.getField( FIELD_PERMISSIONS ).getSchema();
										Tuple permissionsTuple = permissionsSchema.createTuple();
										permissionsTuple.setString( FIELD_USER, metadataUpdateEvent.getPerms().getUserAction().name() );
										permissionsTuple.setString( FIELD_GROUP, metadataUpdateEvent.getPerms().getGroupAction().name() );
										permissionsTuple.setString( FIELD_OTHER, metadataUpdateEvent.getPerms().getOtherAction().name() );
										monitorEventTuple.setTuple( FIELD_PERMISSIONS, permissionsTuple );
						            }
						            break;
						        case UNLINK:
						            Event.UnlinkEvent unlinkEvent = (Event.UnlinkEvent) event;
						            monitorEventTuple.setString( FIELD_ACTION, "unlink" );
						            monitorEventTuple.setTimestamp( FIELD_MODIFICATION_TIME, Timestamp.msecs( 0L, unlinkEvent.getTimestamp() ) );
						            monitorEventTuple.setString( FIELD_PATH, unlinkEvent.getPath() );
						            break;
						        // Other event types carry no handled path, so the monitored path
						        // is reported and the action is "unknown".
						        default:
						            monitorEventTuple.setString( FIELD_ACTION, "unknown" );
						            monitorEventTuple.setString( FIELD_PATH, path );
						            break;
						    }
							
				            // Sent from the monitor thread, not from the thread that runs
				            // processTuple.
				            sendOutput( monitorEventOutputPort, monitorEventTuple );
						}
					}
				}
				catch ( IOException | InterruptedException | MissingEventsException | StreamBaseException e )
				{
					// Errors do not end the loop; polling continues while shouldRun holds.
					// MissingEventsException means some events could not be delivered. Errors
					// raised after stop was requested are not reported.
					if ( shouldRun.get() )
					{
						logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, "Monitor", path, String.format( "Path %s monitoring error: %s", path, e.getMessage() ), e, tuple );
					}
				}
				
			}
			try
			{
				// Reached only after stop, so this is where the monitor's file system gets closed.
				fs.close();
			}
			catch ( IOException e )
			{
				if ( !shouldRun.get() )
				{
					logStatusManager.sendLogAndStatusOutput( LogLevel.ERROR, "Monitor", path, String.format( "Error closing file system: %s", e.getMessage() ), e, tuple );
				}
			}
		}
	}
	
}
