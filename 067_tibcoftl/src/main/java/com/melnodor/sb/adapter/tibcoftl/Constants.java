/*
 * Gathers the string labels and settings the FTL adapter shares. These are the status types and
 * actions sent on status ports, the field names of control, acknowledgement and map tuples, a
 * shared object key, content matcher strings and the event dispatch timeout.
 */
package com.melnodor.sb.adapter.tibcoftl;

public class Constants {

	
	/**
	 * Status type labels. AdvisoryListener passes the Advisory label as the first argument of
	 * onStatus.
	 */
	public static final String STATUS_TYPE_ADMINISTRATION	 = "Administration";
	public static final String STATUS_TYPE_ADVISORY = "Advisory";
    public static final String STATUS_TYPE_CONNECT = "Connect";
    public static final String STATUS_TYPE_DISPATCH = "Dispatch";
    public static final String STATUS_TYPE_MESSAGE = "Message";
    public static final String STATUS_TYPE_PUBLISH = "Publish";
    public static final String STATUS_TYPE_SUSPEND_RESUME = "Suspend/Resume";
    public static final String STATUS_TYPE_USER_INPUT = "User Input";
    public static final String STATUS_TYPE_MAPGET = "Map Get";
    public static final String STATUS_TYPE_MAPITER = "Map Iterate";
    public static final String STATUS_TYPE_MAPREMOVE = "Map Remove";
    public static final String STATUS_TYPE_MAPSET = "Map Set";

    /**
     * Action labels that FTLAckImpl and FTLManagerCommonImpl pass as the first argument of
     * onStatus, usually followed by name and value pairs such as Reason and its text.
     */
    public static final String STATUS_ACTION_ACKNOWLEDGED = "Acknowledged";
    public static final String STATUS_ACTION_SUCCEDED = "Succeeded";
    public static final String STATUS_ACTION_FAILED = "Failed";
    public static final String STATUS_ACTION_CONNECTED = "Connected";
    public static final String STATUS_ACTION_DISABLED = "Disabled";
    public static final String STATUS_ACTION_DISCONNECTED = "Disconnected";
    public static final String STATUS_ACTION_REJECTED = "Rejected";
    public static final String STATUS_ACTION_SUSPENDING = "Suspending";
    public static final String STATUS_ACTION_RESUMED = "Resumed";
    public static final String STATUS_ACTION_FAILED_TO_CONNECT = "Failed to Connect";
    public static final String STATUS_ACTION_SET_CONTENT_MATCHER = "Content Matcher Sent";

    // Timeout (milliseconds) used for event queue dispatch.
	public static final long DISPATCH_TIMEOUT=100;
	
	// Key for shared log level object
	public static final String FTL_ADAPTER_SHARED_LOG_LEVEL_OBJECT_KEY = "FTLAdapterSharedLogLevel";
	
	// The ContentMatcher used to receive all data loss advisories
	public static final String DATA_LOSS_CONTENT_MATCHER_STRING = String.format("{\"%s\":\"%s\"}","name","DATALOSS");
	
	// The ContentMatcher string used to match all messages
	public static final String SUBSCRIBER_ALL_MATCHER_STRING = "Match All";
	
	// Field names of control port tuples.
	public static final String CONTROL_PORT_COMMAND_FIELD_NAME = "Command";
	/**
	 * Control tuple field for a message ID. The acknowledgement field name below is spelled
	 * messageID, with a lowercase first letter.
	 */
	public static final String CONTROL_PORT_MSGID_FIELD_NAME = "MessageID";
	public static final String CONTROL_PORT_GRPID_FIELD_NAME = "GroupID";
	public static final String CONTROL_PORT_ISOBSERVER_FIELD_NAME = "IsObserver";
	/**
	 * These fields match the arguments of joinGroup: group name, observer flag, member descriptor
	 * and activation interval. joinGroup applies the interval only when it is above zero.
	 */
	public static final String CONTROL_PORT_GRPDESCRIPTOR_FIELD_NAME = "GroupMemberDescriptor";
	public static final String CONTROL_PORT_GRPACTIVATION_FIELD_NAME = "GroupActivationInterval";
	/**
	 * The data loss matcher above formats to {"name":"DATALOSS"}, a JSON object with a single name
	 * field.
	 */
	public static final String CONTENT_MATCHER_FIELD_NAME = "contentMatcher";
	
	// Field name of acknowledgement tuples.
	public static final String ACK_CONTROL_PORT_COMMAND_FIELD_NAME = "messageID";
	
	// Field names of map tuples.
	public static final String FTLMAP_FIELD_NAME = "FTLMapName";
	public static final String FTLKEY_FIELD_NAME = "FTLKeyName";
	public static final String FTLLOCKMAP_FIELD_NAME = "FTLLockMap";

}
