package com.melnodor.liveview.client;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public interface Table {
    public static final String LV_STATS_TABLE = "LiveViewStatistics";
    public static final String LV_ALERTS_TABLE = "LVAlerts";

	public static final String TABLES_TABLE_NAME = "LVTables";
	
	public static final String NAME_FIELD = "Name";	
	public static final String GROUP_FIELD = "TableGroup";
	public static final String TABLE_SPACE_FIELD = "TableSpace";
	public static final String DESCRIPTION_FIELD = "Description";
	public static final String SHORT_DESCRIPTION_FIELD = "ShortDescription";
	public static final String QUERY_LANGUAGES_FIELD = "QueryLanguages";
	public static final String CAPABILITIES_FIELD = "Capabilities";
	
	public static final String IS_ENABLED_FIELD = "isEnabled";
	
	public static final String FIELDLIST_FIELD = "CQSFieldList";
	public static final String TABLE_SCHEMA_FIELD = "CQSTableSchema";
	public static final String KEY_FIELDS_CSV = "CQSKeyFieldsCSV";
	public static final String REQUIRED_CLIENT_CAPABILITIES = "CQSRequiredClientCapabilities";
	
	public static final String INDICES_FIELD = "Indices";
	public static final String STATUS_FIELD = "StatusENUM";
	public static final String STATUS_MESSAGE_FIELD = "StatusMessage";
	public static final String IS_SYSTEM_TABLE = "IsSystemTable";
	public static final String CREATE_TIME = "CreateTime";
	public static final String FILTER = "Filter";

	public static final String NUM_SERVERS = "NumServers";
	public static final String REJECTED_SERVERS = "RejectedServers";
    
	/**
	 * Status message texts. Each is a complete message string, not a key for looking one up.
	 */
	public static final String SM_DISCOVERD_AT_START = "Discovered at start time";
	public static final String SM_REMOVING = "Table is being removed";
	public static final String SM_DEFINED = "Defined, but not loaded";
	public static final String SM_LOADING = "Loading";
	
	public static final String SM_TABLE_CONTAINER_MISSING = "Table container missing";
    public static final String SM_DYANAMICALLY_ADDED = "Dynamically added";
    
    /**
     * Counterparts of the messages above, used for filtered tables.
     */
    public static final String SM_FILTERED_TABLE_DISCOVERED_AT_START_TIME = "Filtered Table: Discovered at start time";
    public static final String SM_FILTERED_TABLE_ERROR_PREDICATE_VALIDATION = "Filtered Table: Could not validate predicate filter";
    public static final String SM_FILTERED_TABLE_DYNAMICALLY_ADDED = "Filtered Table: Dynamically added";
	

    public String getName();
    public String getGroup();
	public String getShortDescription();
	public String getDescription();
	public List<Schema.Field> getFields();
	public List<Schema.Field> getFields(boolean sortedAlphabetically);
	
	public List<Schema.Field> getKeyFields();
	
	/**
	 * Callers can read either the constant name or getReadable(); the readable text is not the
	 * same as the name.
	 */
	public static enum TableGroup {
		SYS  ("System"),
		USER ("Static User defined"),
		CEP  ("Remote StreamBase server tables"),
		DYNAMIC ("Dynamically loaded at runtime"),
		;
		private String readable;
		TableGroup(String readable) { this.readable = readable; }
		public String getReadable() { return readable; }
	}

	/**
	 * getReadable() gives display text only. Compare statuses by constant, not by this text.
	 */
	public static enum TableStatus {
		ENABLED		("Enabled"),
		UNKNOWN 	("Unknown"),
		REMOVED 	("Removed"),
		DISABLED	("Disabled"),
		DEFINED		("Defined, but not available"),
		LOADING		("Table is loading"),
		ERROR		("Error with table"),
		;
		
		private String readable;
		
		TableStatus(String readable) { this.readable = readable; }
		public String getReadable() { return readable; }
	}
	
	/**
	 * These strings do not match the TableGroup constant names or their readable texts.
	 */
	public static final String SYS_TABLES_GROUP = "sys";
	public static final String CEP_TABLES_GROUP = "CEP Table";

	/**
	 * EnumSet is mutable; final fixes only the reference. Callers must copy with EnumSet.copyOf
	 * before changing a set, since this one is shared.
	 */
	public static final EnumSet<LiveViewQueryLanguage> LIVEVIEW_LANGUAGE_ONLY = EnumSet.of(
			LiveViewQueryLanguage.LIVEVIEW);

	/**
	 * List of Capabilities that only apply to RealLiveViewTables.  
	 * This is not all of the Capabilities
	 */
    public static final EnumSet<LiveViewTableCapability> REAL_LV_CAPABILITIES = EnumSet.of(	
    		LiveViewTableCapability.SNAPSHOT, 
    		LiveViewTableCapability.CONTINUOUS,  
    		LiveViewTableCapability.ALERT_RULES,
    		LiveViewTableCapability.TOP_N_QUERIES,
    		LiveViewTableCapability.TIME_WINDOWED_QUERIES,
    		LiveViewTableCapability.TIME_DELAYED_QUERIES,
    		LiveViewTableCapability.AGGREGATE_QUERIES,
    		LiveViewTableCapability.HAVING_QUERIES,
    		LiveViewTableCapability.DELETE,
    		LiveViewTableCapability.PUBLISH, 
    		LiveViewTableCapability.CAN_BE_EXTERNALLY_HOSTED,
    		LiveViewTableCapability.PIVOT_QUERIES,
    		LiveViewTableCapability.CALCULATED_COLUMNS,
    		LiveViewTableCapability.GROUP_BY_EXPRESSIONS,
    		LiveViewTableCapability.RELIABLE_PUBLISH);
   

	/**
	 * List of Capabilities that are supported by a filtered tables. Note this is not all the
	 * potential capabilities.
	 */
	public static final EnumSet<LiveViewTableCapability> CAPABILITIES_FOR_FILTERED_TABLES = EnumSet.of(	
			LiveViewTableCapability.SNAPSHOT, 
			LiveViewTableCapability.CONTINUOUS,  
			LiveViewTableCapability.ALERT_RULES,
			LiveViewTableCapability.TOP_N_QUERIES,
			LiveViewTableCapability.TIME_WINDOWED_QUERIES,
			LiveViewTableCapability.TIME_DELAYED_QUERIES,
			LiveViewTableCapability.HAVING_QUERIES,
			LiveViewTableCapability.AGGREGATE_QUERIES,
			LiveViewTableCapability.CAN_BE_EXTERNALLY_HOSTED,
			LiveViewTableCapability.PIVOT_QUERIES,
			LiveViewTableCapability.CALCULATED_COLUMNS,
			LiveViewTableCapability.GROUP_BY_EXPRESSIONS);

	public EnumSet<LiveViewQueryLanguage> getQueryLanguages();

	/**
	 * Receive information about the optional features supported by this table.
	 * @return the set of table capabilities.
	 */
	public EnumSet<LiveViewTableCapability> getTableCapabilities();
	
	/**
	 * Creates a {@link TablePublisher} object for publishing data into this table.
	 * @param tableName The name of the table to publish into.
	 * @return the publisher.
	 */
	public TablePublisher getTablePublisher(String tableName);

	/**
	 * Creates a table publisher that will use the given
	 * {@link PublisherListener} instance as its publisher listener.
	 *  
	 * @param tableName The name of the table to publish into.
	 * @param listener The listener instance to set on the table publisher.
	 * @param config an optional configuration for the publisher listener.
	 * @return the new <code>TablePublisher</code>
	 * @throws LiveViewException
	 */
	public TablePublisher getTablePublisher(String tableName, PublisherListener listener, PubListenerConfig config) throws LiveViewException;

	
	/**
	 * Create a Table Publisher that will queue a number of updates (before blocking)
	 * until another update can be enqueued with a timeout.
	 * 
	 * @return a TablePublisher
	 */
    public TablePublisher getTablePublisher(String tableName, int queueLimit, long timeout, TimeUnit timeUnit);
    
    /**
     * Create a Table Publisher that will queue a number of updates (before blocking)
     * until another update can be enqueued with a timeout, using the given
     * {@link PublisherListener}.
     * 
     * @return a TablePublisher
     * @throws LiveViewException
     */
    public TablePublisher getTablePublisher(String tableName, int queueLimit, long timeout, TimeUnit timeUnit, PublisherListener listener, PubListenerConfig config) throws LiveViewException;
    public boolean isEnabled();
    public TableStatus getTableStatus();
	public Collection<String> getUnmetClientCapabilities();
	
	public List<List<String>> getIndices();

	public String getTableSpaceRef();

	/**
	 * Returns a string of the form  "key1" [, "key2"]*
	 */
	public String getKeyFieldsCsv();

	/**
	 * Get the error message, if any, associated with the table status.
	 * 
	 * @return null if there is no message
	 */
	public String getTableStatusMessage();

	public boolean isSystemTable();
	
	public Timestamp getCreateTime();

	public String getFilter();
}
