/*
 * Describes the adapter's configurable properties to bean tooling, one descriptor per setting.
 * Each has a display name, help text and, where set, an optional flag or UI hint such as the
 * Advanced tab or masked text. The string constants are the property names, which tie each
 * descriptor to accessors on MorningstarAdapter through bean introspection; a name without
 * matching accessors can raise the IntrospectionException handled below. getPropertyDescriptors
 * builds the full list on every call and returns it as an array, or null if any descriptor fails.
 */
package com.melnodor.sb.adapter.morningstar;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;
import com.melnodor.sb.util.Msg;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.LinkedList;
import java.util.List;

public class MorningstarAdapterBeanInfo extends SimpleBeanInfo
{
	/**
	 * Property names are case-sensitive and mix capitalisation styles (MSServers,
	 * receiveBufferSize, logLevel). Each must stay in step with the accessor names on
	 * MorningstarAdapter.
	 */
	public static final String SERVER_ADDR_PROPERTY_NAME              = "MSServers";
	public static final String CONNECT_ON_STARTUP_PROPERTY_NAME      = "ConnectOnStartup";
	public static final String RECONNECT_INTERVAL_PROPERTY_NAME      = "ReconnectInterval";
	public static final String USE_COMPRESSION_PROPERTY_NAME          = "UseCompression";
	public static final String RECEIVE_BUFFER_SIZE_PROPERTY_NAME     = "receiveBufferSize";
	public static final String SEND_BUFFER_SIZE_PROPERTY_NAME        = "sendBufferSize";
	public static final String USERNAME_PROPERTY_NAME                = "UserName";
	public static final String PASSWORD_PROPERTY_NAME                = "Password";
	public static final String FEED_TYPE_PROPERTY_NAME               = "FeedType";
	public static final String FIELD_DICTIONARY_PROPERTY_NAME        = "FieldDictionary";
	public static final String ENABLE_ADMIN_MESSAGES                 = "EnableAdminMessages";
	public static final String ENABLE_TRADE_MESSAGES                 = "EnableTradeMessages";
	public static final String ENABLE_QUOTE_MESSAGES                 = "EnableQuoteMessages";
	public static final String ENABLE_RECAP_MESSAGES                 = "EnableRecapMessages";
	public static final String ENABLE_CLOSE_MESSAGES                 = "EnableCloseMessages";
	public static final String ENABLE_STATIC_MESSAGES                = "EnableStaticMessages";
	public static final String ENABLE_NEWS_MESSAGES                  = "EnableNewsMessages";
	public static final String ENABLE_CHART_MESSAGES                 = "EnableChartMessages";
	public static final String LOG_LEVEL_PROPERTY_NAME				 = "logLevel";

	public static final String SKIP_MISSING_FIELD_PROPERTY_NAME      = "SkipMissingField";

	
	
	/**
	 * These indices are positions in FEED_TYPE: 0 is "Interactive" and 1 is "Broadcast".
	 * Reordering the array changes what each index means.
	 */
	public static final int FEED_TYPE_INTERACTIVE_INDEX              = 0;
	public static final int FEED_TYPE_BROADCAST_INDEX                = 1;
	public static final String[] FEED_TYPE                           = { "Interactive", "Broadcast" };
	
    
	public static final String SCHEMA_PROPERTY_NAME                  = "Schema";
	/**
	 * This is the base name for the per-port schema properties. The loop in getPropertyDescriptors
	 * appends 0 through 7, giving appMessageSchema0 to appMessageSchema7.
	 */
	public static final String APP_MESSAGE_SCHEMA_PROPERTY_NAME      = "appMessageSchema"; 
	/**
	 * Tab name passed to UI hints to move less common settings off the main tab.
	 */
	public static final String TAB_ADVANCED                          = "Advanced";
	
	
	/**
	 * The order of the add calls is the order of the returned array. Any IntrospectionException
	 * abandons the whole list, so one bad descriptor leaves the caller with none.
	 */
	public PropertyDescriptor []getPropertyDescriptors()
    {
        try
        {
        	List<PropertyDescriptor> descriptors = new LinkedList<PropertyDescriptor>();


        	// The server list is one string of ServerName:port entries separated by semicolons.
        	// Like ReconnectInterval, UserName and Password, this property is not marked optional;
        	// every other property here is.
        	descriptors.add(new SBPropertyDescriptor(SERVER_ADDR_PROPERTY_NAME, 
        			                                 MorningstarAdapter.class)
			                                        .displayName("Morningstar Server Name and Port number")
			                                        .description
			                                        ("Morningstar server name and port number specified as ServerName:port. " +
			                                         
			                                         "Use semicolon to separate a list of server names."));
        	// Optional flag choosing whether the adapter connects as soon as it starts.
        	descriptors.add(new SBPropertyDescriptor(CONNECT_ON_STARTUP_PROPERTY_NAME, 
                                                     MorningstarAdapter.class)
                                                        .displayName("Connect on startup")
                                                        .description("Determines if a connection to the Morningstar server should be made as soon " +
                                                        		     "at the adapter starts.")
                                                        .optional()
                                                        );
        	// The delay is in seconds and the setting sits on the Advanced tab. Unlike the other
        	// Advanced settings, it is not marked optional.
        	descriptors.add(new SBPropertyDescriptor(RECONNECT_INTERVAL_PROPERTY_NAME, 
                                                     MorningstarAdapter.class)
                                                        .displayName("Reconnect Interval")
                                                        .description("When a connection fails, the number of seconds to wait before trying to connect again")
                                                        .setUIHints(UIHints.create()
                                                        .setTab(TAB_ADVANCED))
        		);

        	// Required account name. It has no UI hint, so it appears on the default tab.
        	descriptors.add(new SBPropertyDescriptor(USERNAME_PROPERTY_NAME,
                                                     MorningstarAdapter.class)
                                                        .displayName("User Name")
                                                        .description("Your Morningstar account user name")
                                                        );
        	
        	
        	// setMaskStringDisplay(true) hides the typed text in the editor. This is the only
        	// descriptor here with that hint.
        	descriptors.add(new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME,
                                                     MorningstarAdapter.class)
                                                        .displayName("Password")
                                                        .description("Your Morningstar account password") 
                                                        .setUIHints( UIHints.create()
                                                        .setMaskStringDisplay( true ) )
                                                        );

        	
        	// EnumPropertyDescriptor offers only the FEED_TYPE strings as choices. Their positions
        	// are the FEED_TYPE_INTERACTIVE_INDEX and FEED_TYPE_BROADCAST_INDEX constants.
        	descriptors.add(new EnumPropertyDescriptor(FEED_TYPE_PROPERTY_NAME, 
                    								   MorningstarAdapter.class, 
                    								   FEED_TYPE)
                                                        .displayName("Feed Type")
                                                        .description("Choose the type of Morningstar feed you wish to connect to.")
                                                        .optional()
        	        );
        	
        	// Optional flag asking the server to compress data, shown on the Advanced tab.
        	descriptors.add(new SBPropertyDescriptor(USE_COMPRESSION_PROPERTY_NAME, 
                                                     MorningstarAdapter.class)
                                                        .displayName("Use Compression")
                                                        .description("Request the Morningstar server uses data compression")
                                                        .optional()
                                                        .setUIHints(UIHints.create()
                        		                        .setTab(TAB_ADVANCED))
                                                        );

        	// Buffer sizes are counts of bytes. Both are optional and shown on the Advanced tab,
        	// and the help text suggests 64K or more for receiving.
        	descriptors.add(new SBPropertyDescriptor(RECEIVE_BUFFER_SIZE_PROPERTY_NAME, 
                                                     MorningstarAdapter.class) 
        			                                        .displayName("Receive Buffer Size")
        			                                        .description("The size in bytes of the buffer used to receive data, Set to 64K or better for optimal performance")
        			                                        .optional()
        			                                        .setUIHints(UIHints.create()
        			                                        .setTab(TAB_ADVANCED))
        			                                        );
        	
        	descriptors.add(new SBPropertyDescriptor(SEND_BUFFER_SIZE_PROPERTY_NAME, 
                                                     MorningstarAdapter.class)
                                                        .displayName("Send Buffer Size")
                                                        .description("The size in bytes of the buffer used to send data") 
                                                        .optional()
                                                        .setUIHints(UIHints.create()
                                                        .setTab(TAB_ADVANCED))
                                                        );
        	
        	// Only the path string is described here. No file is opened or checked while building
        	// descriptors, so a bad path is not caught at this point.
        	descriptors.add(new SBPropertyDescriptor(FIELD_DICTIONARY_PROPERTY_NAME, 
                                                     MorningstarAdapter.class)
                                                        .displayName("Field Dictionary")
                                                        .description("Optionally supply a path to a user customized field name to field ID dictionary") 
                                                        .optional()
                                                        );
   
        	// The eight enable flags all follow one pattern and are all optional. Each shares its
        	// category name with an isXxxMessageEnabled method in IMorningStarAdapter.
        	descriptors.add(new SBPropertyDescriptor(ENABLE_ADMIN_MESSAGES, 
                                                     MorningstarAdapter.class)
                                                        .displayName("Enable Admin Messages")
                                                        .description("Select if you wish to receive Admin Messages")
                                                        .optional()
                                                        );
        	
        	descriptors.add(new SBPropertyDescriptor(ENABLE_TRADE_MESSAGES, 
                                                     MorningstarAdapter.class)
                                                        .displayName("Enable Trade Messages")
                                                        .description("Select if you wish to receive Trade Messages")
                                                        .optional()
                                                        );
        	
        	descriptors.add(new SBPropertyDescriptor(ENABLE_QUOTE_MESSAGES, 
                                                     MorningstarAdapter.class)
                                                        .displayName("Enable Quote Messages")
                                                        .description("Select if you wish to receive Quote Messages")
                                                        .optional()
                                                        );
        	
            descriptors.add(new SBPropertyDescriptor(ENABLE_RECAP_MESSAGES, 
                                                     MorningstarAdapter.class)
                                                        .displayName("Enable Recap Messages")
                                                        .description("Select if you wish to receive Recap Messages")
                                                        .optional()
                                                        );
        	
        	descriptors.add(new SBPropertyDescriptor(ENABLE_CLOSE_MESSAGES, 
                                                     MorningstarAdapter.class)
                                                        .displayName("Enable Close Messages")
                                                        .description("Select if you wish to receive Close Messages")
                                                        .optional()
                                                        );
        	
        	descriptors.add(new SBPropertyDescriptor(ENABLE_STATIC_MESSAGES, 
                                                     MorningstarAdapter.class)
                                                        .displayName("Enable Static Messages")
                                                        .description("Select if you wish to receive Static Messages")
                                                        .optional()
                                                        );  
        	
        	// The news and chart flags complete the set of eight. They differ from the others only
        	// in their category name.
        	descriptors.add(new SBPropertyDescriptor(ENABLE_NEWS_MESSAGES, 
                    								 MorningstarAdapter.class)
                    								    .displayName("Enable News Messages")
                    								    .description("Select if you wish to receive News Messages")
                    								    .optional()
                    								    );  
        	
        	descriptors.add(new SBPropertyDescriptor(ENABLE_CHART_MESSAGES, 
                    								 MorningstarAdapter.class)
                    								    .displayName("Enable Chart Messages")
                    								    .description("Select if you wish to receive Chart Messages")
                    								    .optional()
                    								    ); 
        	
        	// Adds eight optional schema properties, one per output port. For i = 0 the name is
        	// appMessageSchema0 and the label reads "Port #1", so labels are 1-based while names
        	// are 0-based. Changing the count here means the adapter needs accessors for every new
        	// name.
        	for( int i = 0; i < 8; i++ ) {

        		descriptors.add( new SBPropertyDescriptor( new String( APP_MESSAGE_SCHEMA_PROPERTY_NAME + i ), 
        														 MorningstarAdapter.class )
        														 .displayName( "Schema For Output Port #" + ( i + 1 ) )
        														 .optional() 
        		);
        	}
        	
        	
        	
        	// Optional flag that stops the warning for fields in an incoming message that have no
        	// matching StreamBase field.
        	descriptors.add(new SBPropertyDescriptor(SKIP_MISSING_FIELD_PROPERTY_NAME, 
					 MorningstarAdapter.class)
					.displayName("Skip Missing Fields")
					.description("Don't emit a warning for fields present in an incoming message with no corresponding " +
									     "StreamBase field.").optional());
        	
    		// JavaEnumPropertyDescriptor takes its choices from the Operator.LogLevel enum, not
    		// from a string array as the feed type does.
    		descriptors.add(new JavaEnumPropertyDescriptor( LOG_LEVEL_PROPERTY_NAME, 
    				                                         MorningstarAdapter.class,
    				                                         Operator.LogLevel.class )
    				                                             .displayName("Log Level")
    				                                             .description(
    				                                                          "Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value." )
    				                                             .optional());
        	
        	// Passing a zero-length array makes toArray allocate a PropertyDescriptor array of the
        	// right size.
        	return descriptors.toArray(new PropertyDescriptor[0]);
        }

        catch (IntrospectionException e) {
            // Only a warning is logged, plus a stack trace on standard error. The method then
            // falls through to return null.
            Msg.warn("StreamBase Morningstar Adapter: Failed to create property descriptors");
            
            e.printStackTrace();
        }
        
        // Returning null, as SimpleBeanInfo does by default, tells bean introspection to derive
        // properties automatically. After a failure the display names, help text and hints are
        // lost, but the properties themselves are not.
        return null;
	 }        
}
