/*
 * Describes the configurable properties of WikimediaEventStreamsAdapter to the design tool's
 * property editor. For each property it gives a bean name, a display name and a description. A few
 * properties go on an advanced tab, and every one is marked optional. The string constants are
 * public, so other code can use the same names, and the single override turns them into
 * descriptors. The property names are looked up as bean properties on the adapter class. Renaming
 * one here without renaming the matching adapter accessor breaks that lookup, just as getDelay()
 * and getReadTimeout() are what WikiEventStream reads.
 */
package com.melnodor.sb.adapter.wiki.eventstreams;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * A Bean descriptor file for defining the properties UI in StreamBase Studio.
 */

public class WikimediaEventStreamsAdapterBeanInfo extends SBSimpleBeanInfo {

        // display names:
        private static final String TAB_ADV = "Advanced Properties";

        /**
         * Sets how long the event source waits before reconnecting after a lost connection.
         * WikiEventStream passes the adapter's delay to reconnectingEvery in seconds, so a value
         * of 5 means a retry five seconds after the connection drops. The descriptor places it on
         * the advanced tab.
         */
        public static final String DELAY_DISPLAY_NAME = "Recovering delay time(seconds)";
        public static final String DELAY_DESCRIPTION = "the default time to wait before attempting to recover from a connection loss";
        /**
         * This bean name pairs with the adapter's getDelay(), which WikiEventStream.start() calls
         * when it builds the event source.
         */
        public static final String DELAY_PROPERTY_NAME = "delay";
        
        /**
         * This switch is for the adapter's control input. It sets no UI hints, so unlike delay it
         * is not placed on the advanced tab.
         */
        public static final String ENABLECONTROL_DISPLAY_NAME ="Enable Control Port";
        public static final String ENABLECONTROL_DESCRIPTION="Control historical starting position in each the requested streams";
        public static final String ENABLECONTROL_PROPERTY_NAME="enableControl";
        
        /**
         * Chooses whether the adapter connects as soon as the application starts. Like every
         * property here it is marked optional, so the editor does not require a value for it.
         */
        public static final String CONNECT_PROPERTY_NAME="connectOnStartup";
        public static final String CONNECT_DESCRIPTION="Whether to connect when application starts";
        public static final String CONNECT_DISPLAY_NAME ="Connect At Startup";
        
        
		/**
		 * The seven stream switches from here down share one pattern: a hyphenated display name, a
		 * description beginning with "Enable the", and a camel-case property name. Each switch has
		 * a schema property further down whose name adds Schema to it, for example pageCreate and
		 * pageCreateSchema.
		 */
		public static final String PAGE_CREATE_DISPLAY_NAME = "Page-create EventStream";
		public static final String PAGE_CREATE_DESCRIPTION = "Enable the page-create EventStream";
		public static final String PAGE_CREATE_PROPERTY_NAME = "pageCreate";
		
		/**
		 * This switch pairs with pageMoveSchema. It sits on the default tab like the other
		 * switches, since its descriptor sets no UI hints.
		 */
		public static final String PAGE_MOVE_DISPLAY_NAME = "Page-move EventStream";
		public static final String PAGE_MOVE_DESCRIPTION = "Enable the page-move EventStream";
		public static final String PAGE_MOVE_PROPERTY_NAME = "pageMove";
		
		/**
		 * This switch pairs with pageDeleteSchema, and its constants follow the same PAGE_ prefix
		 * pattern as page-create and page-move.
		 */
		public static final String PAGE_DELETE_DISPLAY_NAME = "Page-delete EventStream";
		public static final String PAGE_DELETE_DESCRIPTION = "Enable the page-delete EventStream";
		public static final String PAGE_DELETE_PROPERTY_NAME = "pageDelete";
		
		/**
		 * The constant prefix here is RECENTCHANGE, with no underscore, unlike PAGE_CREATE and the
		 * others. The property name is still the camel-case recentChange, and its schema partner
		 * is recentChangeSchema.
		 */
		public static final String RECENTCHANGE_DISPLAY_NAME = "Recent-change EventStream";
		public static final String RECENTCHANGE_DESCRIPTION = "Enable the recent-change EventStream";
		public static final String RECENTCHANGE_PROPERTY_NAME = "recentChange";
		
		/**
		 * This switch pairs with revisionCreateSchema. Its display name uses the same hyphenated
		 * form as the rest of the group.
		 */
		public static final String REVISION_CREATE_DISPLAY_NAME = "Revision-create EventStream";
		public static final String REVISION_CREATE_DESCRIPTION = "Enable the revision-create EventStream";
		public static final String REVISION_CREATE_PROPERTY_NAME = "revisionCreate";
		
		/**
		 * This switch pairs with pageUndeleteSchema.
		 */
		public static final String PAGE_UNDELETE_DISPLAY_NAME = "Page-undelete EventStream";
		public static final String PAGE_UNDELETE_DESCRIPTION = "Enable the page-undelete EventStream";
		public static final String PAGE_UNDELETE_PROPERTY_NAME = "pageUndelete";
		
		/**
		 * The schema partner of this switch keeps the property name pagePropertiesChangeSchema,
		 * but its constants use the shorter prefix PROPERTIES_CHANGE_SCHEMA. When pairing switches
		 * with schemas, match them by property name, not by constant prefix.
		 */
		public static final String PAGE_PROPERTIES_CHANGE_DISPLAY_NAME = "Page-properties-change EventStream";
		public static final String PAGE_PROPERTIES_CHANGE_DESCRIPTION = "Enable the page-properties-change EventStream";
		public static final String PAGE_PROPERTIES_CHANGE_PROPERTY_NAME = "pagePropertiesChange";
		
		/**
		 * Sets the format used when timestamp values are turned into strings. WikiEventStream
		 * passes the adapter's getTimeStamp() value into the JSON-to-tuple conversion of every
		 * event. The descriptor places it on the advanced tab.
		 */
		public static final String TIMESTAMP_DISPLAY_NAME ="Timestamp Format";
		public static final String TIMESTAMP_DESCRIPTION = "The format to use when converting timestamp values to a string";
		public static final String TIMESTAMP_PROPERTY_NAME = "timeStamp";
		
		/**
		 * This is a second timestamp format, separate from timeStamp and stored under its own bean
		 * name, wikiTimeStamp. It also sits on the advanced tab.
		 */
		public static final String WIKI_TIMESTAMP_DISPLAY_NAME ="Since Timestamp Format";
		public static final String WIKI_TIMESTAMP_DESCRIPTION = "Representation of dates and times is an international standard covering the exchange of date- and time-related data";
		public static final String WIKI_TIMESTAMP_PROPERTY_NAME = "wikiTimeStamp";
		
		
		/**
		 * This is the output schema for the page-create stream. WikiEventStream creates each
		 * outgoing tuple from the Schema it is given and fills that tuple from the event JSON. So
		 * the schema passed in decides which parts of each event reach the output.
		 */
		public static final String PAGE_CREATE_SCHEMA_DISPLAY_NAME = "Page Create Schema";
		public static final String PAGE_CREATE_SCHEMA_DESCRIPTION = "The output schema of pageCreate";
		public static final String PAGE_CREATE_SCHEMA_PROPERTY_NAME ="pageCreateSchema";
		
		/**
		 * The page-move schema follows the same pattern: no UI hints, marked optional, and a
		 * description that names its partner switch by property name.
		 */
		public static final String PAGE_MOVE_SCHEMA_DISPLAY_NAME = "Page Move Schema";
		public static final String PAGE_MOVE_SCHEMA_DESCRIPTION = "The output schema of pageMove";
		public static final String PAGE_MOVE_SCHEMA_PROPERTY_NAME = "pageMoveSchema";
		
		/**
		 * The description text refers to pageDelete, the switch property this schema goes with.
		 */
		public static final String PAGE_DELETE_SCHEMA_DISPLAY_NAME = "Page Delete Schema";
		public static final String PAGE_DELETE_SCHEMA_DESCRIPTION = "The output schema of pageDelete";
		public static final String PAGE_DELETE_SCHEMA_PROPERTY_NAME ="pageDeleteSchema";
		
		/**
		 * This is the schema for recent-change events. Its constants keep the same RECENTCHANGE
		 * prefix as the switch, with no underscore.
		 */
		public static final String RECENTCHANGE_SCHEMA_DISPLAY_NAME = "Recent Change Schema";
		public static final String RECENTCHANGE_SCHEMA_DESCRIPTION = "The output schema of recentChange";
		public static final String RECENTCHANGE_SCHEMA_PROPERTY_NAME ="recentChangeSchema";
		
		/**
		 * The revision-create schema follows the same pattern as the other six schema properties.
		 */
		public static final String REVISION_CREATE_SCHEMA_DISPLAY_NAME = "Revision Create Schema";
		public static final String REVISION_CREATE_SCHEMA_DESCRIPTION = "The output schema of revisionCreate";
		public static final String REVISION_CREATE_SCHEMA_PROPERTY_NAME = "revisionCreateSchema";
		
		/**
		 * This is the schema for page-undelete events. Like every schema property, it appears
		 * among the descriptors after the two timestamp formats.
		 */
		public static final String PAGE_UNDELETE_SCHEMA_DISPLAY_NAME = "Page Undelete Schema";
		public static final String PAGE_UNDELETE_SCHEMA_DESCRIPTION = "The output schema of pageUndelete";
		public static final String PAGE_UNDELETE_SCHEMA_PROPERTY_NAME = "pageUndeleteSchema";
		
		/**
		 * These constants drop the PAGE_ prefix, but the display name and property name still say
		 * page properties change.
		 */
		public static final String PROPERTIES_CHANGE_SCHEMA_DISPLAY_NAME = "Page Properties Change Schema";
		public static final String PROPERTIES_CHANGE_SCHEMA_DESCRIPTION = "The output schema of pagePropertiesChange";
		public static final String PROPERTIES_CHANGE_SCHEMA_PROPERTY_NAME = "pagePropertiesChangeSchema";
		
		/**
		 * Sets the read timeout of the HTTP client, in seconds. With a value of 30,
		 * WikiEventStream.start() calls readTimeout(30, TimeUnit.SECONDS) before building the
		 * client. The descriptor places it on the advanced tab.
		 */
		public static final String READ_TIMEOUT_DISPLAY_NAME = "Read time-out(seconds)";
		public static final String READ_TIMEOUT_DESCRIPTION = "The value is the timeout to read a response";
		public static final String READ_TIMEOUT_PROPERTY_NAME="readTimeout";
        
		/**
		 * No description constant is defined for this property. Instead, the descriptor passes the
		 * literal text "Enable Status Port", which repeats the display name. Unlike the other
		 * property names here, this one begins with a capital letter.
		 */
		public static final String ENABLED_STATUS_PORT_DISPLAY_NAME = "Enable Status Port";
		public static final String ENABLED_STATUS_PORT_PROPERTY_NAME = "EnableStatusPort";
        
        /**
         * The log level choices come from the Operator.LogLevel enum through the
         * JavaEnumPropertyDescriptor below. WikiEventStream uses the ERROR value of that same enum
         * when it reports stream errors.
         */
        public static final String PROPERTY_LOG_LEVEL = "logLevel";
        public static final String PROPERTY_DISPLAY_LOG_LEVEL = "Log Level";
        public static final String PROPERTY_DESCRIPTION_LOG_LEVEL =
                        "The log level used by the operator. Operates "
                                        + "independently of the top-level StreamBase log level value.";
        

        /**
         * Builds a new array literal of twenty-two descriptors on every call. The order is: delay,
         * the control, status-port and startup switches, the seven stream switches, the two
         * timestamp formats, the seven schemas, the log level and the read timeout. The checked
         * IntrospectionException lets a failure while building a descriptor reach the caller
         * instead of being caught here.
         */
        @Override
        public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
                        throws IntrospectionException {
                // Each entry names a property, the adapter class to look it up on, a label and a
                // description, and every entry ends with optional(). Only delay, timeStamp,
                // wikiTimeStamp and readTimeout set the advanced tab through UI hints. The log
                // level entry alone passes an enum class as a third argument.
                SBPropertyDescriptor[] p = {

                                new SBPropertyDescriptor(
                                                DELAY_PROPERTY_NAME,
                                                WikimediaEventStreamsAdapter.class)
                                                .displayName(DELAY_DISPLAY_NAME)
                                                .description(DELAY_DESCRIPTION)
                                                .setUIHints(
                                                                UIHints.create()
                                                                                .setTab(TAB_ADV))
                                                .optional(),

                                new SBPropertyDescriptor(
                                                ENABLECONTROL_PROPERTY_NAME,
                                                WikimediaEventStreamsAdapter.class)
                                                .displayName(ENABLECONTROL_DISPLAY_NAME)
                                                .description(ENABLECONTROL_DESCRIPTION)
                                                .optional(),
                                                
                                new SBPropertyDescriptor(
                                	    		ENABLED_STATUS_PORT_PROPERTY_NAME,
                                				WikimediaEventStreamsAdapter.class)
                                                .displayName(ENABLED_STATUS_PORT_DISPLAY_NAME)
                                                .description("Enable Status Port").optional(),
                                                
                                new SBPropertyDescriptor(
                                                CONNECT_PROPERTY_NAME,
                                                WikimediaEventStreamsAdapter.class)                                       
                                                .displayName(CONNECT_DISPLAY_NAME)
                                                .description(CONNECT_DESCRIPTION)
                                                .optional(),
                                                
                                new SBPropertyDescriptor(
                                		PAGE_CREATE_PROPERTY_NAME,
                                		WikimediaEventStreamsAdapter.class)
                                                .displayName(PAGE_CREATE_DISPLAY_NAME)
                                                .description(PAGE_CREATE_DESCRIPTION)
                                                .optional(),
                                                
                                new SBPropertyDescriptor(
                                                PAGE_MOVE_PROPERTY_NAME,
                                                WikimediaEventStreamsAdapter.class)                                       
                                                .displayName(PAGE_MOVE_DISPLAY_NAME)
                                                .description(PAGE_MOVE_DESCRIPTION)
                                                .optional(),
                                                
                                new SBPropertyDescriptor(
                                                PAGE_DELETE_PROPERTY_NAME,
                                                WikimediaEventStreamsAdapter.class)
                                                .displayName(PAGE_DELETE_DISPLAY_NAME)
                                                .description(PAGE_DELETE_DESCRIPTION)
                                                .optional(),
                                                
                                new SBPropertyDescriptor(
                                                RECENTCHANGE_PROPERTY_NAME,
                                                WikimediaEventStreamsAdapter.class)
                                                .displayName(RECENTCHANGE_DISPLAY_NAME)
                                                .description(RECENTCHANGE_DESCRIPTION)
                                                .optional(),
                                                
                                new SBPropertyDescriptor(
                                                REVISION_CREATE_PROPERTY_NAME,
                                                WikimediaEventStreamsAdapter.class)
                                                .displayName(REVISION_CREATE_DISPLAY_NAME)
                                                .description(REVISION_CREATE_DESCRIPTION)
                                                .optional(),
                                                
                                new SBPropertyDescriptor(
                                                PAGE_UNDELETE_PROPERTY_NAME,
                                                WikimediaEventStreamsAdapter.class)
                                                .displayName(PAGE_UNDELETE_DISPLAY_NAME)
                                                .description(PAGE_UNDELETE_DESCRIPTION)
                                                .optional(),

                                new SBPropertyDescriptor(
                                                PAGE_PROPERTIES_CHANGE_PROPERTY_NAME,
                                                WikimediaEventStreamsAdapter.class)                                       
                                                .displayName(PAGE_PROPERTIES_CHANGE_DISPLAY_NAME)
                                                .description(PAGE_PROPERTIES_CHANGE_DESCRIPTION)
                                                .optional(),
                                                
                                new SBPropertyDescriptor(
                                                TIMESTAMP_PROPERTY_NAME,
                                                WikimediaEventStreamsAdapter.class)
                                                .displayName(TIMESTAMP_DISPLAY_NAME)
                                                .description(TIMESTAMP_DESCRIPTION)
                                                .setUIHints(
                                                                UIHints.create()
                                                                                .setTab(TAB_ADV))
                                                .optional(),

                                                
                                new SBPropertyDescriptor(
                                                WIKI_TIMESTAMP_PROPERTY_NAME,
                                                WikimediaEventStreamsAdapter.class)
                                                .displayName(WIKI_TIMESTAMP_DISPLAY_NAME)
                                                .description(WIKI_TIMESTAMP_DESCRIPTION)
                                                .setUIHints(
                                                                UIHints.create()
                                                                                .setTab(TAB_ADV))
                                                .optional(),
                                         
                                         new SBPropertyDescriptor(
                                                  PAGE_CREATE_SCHEMA_PROPERTY_NAME,
                                                  WikimediaEventStreamsAdapter.class)
                                                .displayName(PAGE_CREATE_SCHEMA_DISPLAY_NAME)
                                                .description(PAGE_CREATE_SCHEMA_DESCRIPTION)
                                                .optional(),
                                       
                                       new SBPropertyDescriptor(
                                                  PAGE_MOVE_SCHEMA_PROPERTY_NAME,
                                                  WikimediaEventStreamsAdapter.class)                                        
                                                .displayName(PAGE_MOVE_SCHEMA_DISPLAY_NAME)
                                                .description(PAGE_MOVE_SCHEMA_DESCRIPTION)
                                                .optional(),
                                     
                                       new SBPropertyDescriptor(
                                                  PAGE_DELETE_SCHEMA_PROPERTY_NAME,
                                                  WikimediaEventStreamsAdapter.class)
                                                .displayName(PAGE_DELETE_SCHEMA_DISPLAY_NAME)
                                                .description(PAGE_DELETE_SCHEMA_DESCRIPTION)
                                                .optional(),
                                     
                                    new SBPropertyDescriptor(
                                                 RECENTCHANGE_SCHEMA_PROPERTY_NAME,
                                                 WikimediaEventStreamsAdapter.class)
                                                .displayName(RECENTCHANGE_SCHEMA_DISPLAY_NAME)
                                                .description(RECENTCHANGE_SCHEMA_DESCRIPTION)
                                                .optional(),
                                    
                                    new SBPropertyDescriptor(
                                                REVISION_CREATE_SCHEMA_PROPERTY_NAME,
                                                WikimediaEventStreamsAdapter.class)
                                                .displayName(REVISION_CREATE_SCHEMA_DISPLAY_NAME)
                                                .description(REVISION_CREATE_SCHEMA_DESCRIPTION)
                                                .optional(),
                                    
                                    new SBPropertyDescriptor(
                                                 PAGE_UNDELETE_SCHEMA_PROPERTY_NAME,
                                                 WikimediaEventStreamsAdapter.class)
                                                .displayName(PAGE_UNDELETE_SCHEMA_DISPLAY_NAME)
                                                .description(PAGE_UNDELETE_SCHEMA_DESCRIPTION)
                                                .optional(),
                                     
                                    new SBPropertyDescriptor(
                                                PROPERTIES_CHANGE_SCHEMA_PROPERTY_NAME,
                                                WikimediaEventStreamsAdapter.class)
                                                .displayName(PROPERTIES_CHANGE_SCHEMA_DISPLAY_NAME)
                                                .description(PROPERTIES_CHANGE_SCHEMA_DESCRIPTION)
                                                .optional(),
                                
                new JavaEnumPropertyDescriptor(PROPERTY_LOG_LEVEL,
                                WikimediaEventStreamsAdapter.class,
                                Operator.LogLevel.class)
                                .displayName(PROPERTY_DISPLAY_LOG_LEVEL)
                                .description(PROPERTY_DESCRIPTION_LOG_LEVEL).optional(),
                                
                new SBPropertyDescriptor(
                                                READ_TIMEOUT_PROPERTY_NAME,
                                                WikimediaEventStreamsAdapter.class)                 
                                                .displayName(READ_TIMEOUT_DISPLAY_NAME)
                                                .description(READ_TIMEOUT_DESCRIPTION)
                                                .setUIHints(
                                                                UIHints.create()
                                                                                .setTab(TAB_ADV))
                                                .optional()

                };
                // The array goes straight to the caller. Because a new array is built on each
                // call, changes a caller makes to it do not carry over to later calls.
                return p;

        }

}
