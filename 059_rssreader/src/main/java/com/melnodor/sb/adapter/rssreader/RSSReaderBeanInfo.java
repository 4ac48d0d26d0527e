/*
 * Describes the configurable properties of the RSSReader adapter through a BeanInfo subclass.
 * Public name constants fix each property's string name, and getPropertyDescriptorsChecked pairs
 * every constant with RSSReader.class in a descriptor that also carries a display name and a
 * description. Most descriptors are marked optional; Period and maxStringSize are the only two
 * built without an optional() call. The properties cover runtime ports, feed list, proxy settings,
 * polling, retries, per-item field toggles and the adapter's own log level.
 */
package com.melnodor.sb.adapter.rssreader;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * BeanInfo customization file for RSSReader.
 */
public class RSSReaderBeanInfo extends SBSimpleBeanInfo
{

	/**
	 * The two port flags, ControlPort and StatusPort, are described as enabling extra ports: one
	 * for adding, removing or listing feeds at runtime, and one for status output.
	 */
	public static final String CONTROL_PORT_PROPERTY_NAME = "ControlPort";
	public static final String STATUS_PORT_PROPERTY_NAME = "StatusPort";
	public static final String RSS_FEEDS_PROPERTY_NAME = "RSSFeeds";
	/**
	 * UseProxy gates the next two settings, ProxyHost and ProxyPort. Their display names start
	 * with four spaces so they appear indented beneath it.
	 */
	public static final String USE_PROXY_PROPERTY_NAME = "UseProxy";
	public static final String PROXY_HOST_PROPERTY_NAME = "ProxyHost";
	public static final String PROXY_PORT_PROPERTY_NAME = "ProxyPort";
	/**
	 * Period is described as the number of seconds to wait between polls for new feed entries.
	 */
	public static final String PERIOD_PROPERTY_NAME = "Period";
	public static final String MAX_STRING_SIZE_PROPERTY_NAME = "maxStringSize";
	/**
	 * The description defines -1 as the value that means retrying forever after a timeout, so code
	 * reading this property must treat negative values specially.
	 */
	public static final String NUM_RETRIES_PROPERTY_NAME = "NumRetries";
	/**
	 * The constants from Title through RSSFeed name "Show" toggles, each controlling whether one
	 * field of a feed item is included in output.
	 */
	public static final String TITLE_PROPERTY_NAME = "Title";
	public static final String LINK_PROPERTY_NAME = "Link";
	public static final String URI_PROPERTY_NAME = "Uri";
	public static final String DESCRIPTION_PROPERTY_NAME = "Descr";
	public static final String CONTENTS_PROPERTY_NAME = "Contents";
	public static final String AUTHOR_PROPERTY_NAME = "Author";
	public static final String CATEGORIES_PROPERTY_NAME = "Cat";
	/**
	 * Pubdate and PubdateAsTimestamp are separate toggles for the same publication date: one
	 * delivers it as a string, the other as a timestamp.
	 */
	public static final String PUBDATE_AS_STRING_PROPERTY_NAME = "Pubdate";
	public static final String PUBDATE_AS_TIMESTAMP_PROPERTY_NAME = "PubdateAsTimestamp";
	public static final String SHOW_RSS_FEED_PROPERTY_NAME = "RSSFeed";
	/**
	 * logLevel is described through JavaEnumPropertyDescriptor bound to Operator.LogLevel, so its
	 * values come from that enum. The description says it is set independently of the
	 * StreamBase-wide log level.
	 */
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	
	/**
	 * Nothing here catches IntrospectionException, so any raised while building the array reaches
	 * the caller.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		
		// A new array is built on every call. Each entry is created by a chain of builder calls on
		// one descriptor, and the chain's final result is what gets stored. Adding a property
		// means adding a name constant above and an entry here.
		SBPropertyDescriptor [] descriptors = {
				
			new SBPropertyDescriptor(
					CONTROL_PORT_PROPERTY_NAME, RSSReader.class)
			
				.displayName("Enable control port")
				.description("Enable the control port to allow the user to " +
					"add/remove/list rss feeds during runtime.")
				.optional(),
				
				
			new SBPropertyDescriptor(
			STATUS_PORT_PROPERTY_NAME, RSSReader.class)
			
				.displayName("Enable status port")
				.description("Enable the status port to receive status " +
					"information about what is happening in the adapter.")
				.optional(),
				
				
			new SBPropertyDescriptor(
					RSS_FEEDS_PROPERTY_NAME, RSSReader.class)
				
				.displayName("RSS Feed(s)")
				.description("List of your RSS/Atom feeds")
				.optional(),
				
				
			new SBPropertyDescriptor(
					USE_PROXY_PROPERTY_NAME, RSSReader.class)
				
				.displayName("Use Proxy")
				.description("Use a proxy server to access the RSS feed")
				.optional(),
			
			
			new SBPropertyDescriptor(
					PROXY_HOST_PROPERTY_NAME, RSSReader.class)
				
				.displayName("    Proxy Host")
				.description("Proxy server host name or IP address")
				.optional(),
				
			
			new SBPropertyDescriptor(
					PROXY_PORT_PROPERTY_NAME, RSSReader.class)
				
				.displayName("    Proxy Port")
				.description("Proxy server port number")
				.optional(),
			
			
				new SBPropertyDescriptor(
						PERIOD_PROPERTY_NAME, RSSReader.class)
					
					.displayName("Poll Frequency")
					.description("The time, in seconds, to wait between " +
							"looking for new feed entries"),
					
				new SBPropertyDescriptor(
						MAX_STRING_SIZE_PROPERTY_NAME, RSSReader.class)
						
						.displayName("Maximum String Size")
						.description("Sets the maximum string size for all fields"),
						
				new SBPropertyDescriptor(
						NUM_RETRIES_PROPERTY_NAME, RSSReader.class)
					.optional()
					.displayName("Number Of Connection Retries")
					.description("Number of times the adapter should try to " +
							"reconnect when timing out while accessing a " +
							"feed (-1 to try forever)"),
					
				new SBPropertyDescriptor(TITLE_PROPERTY_NAME, RSSReader.class)
					.optional()
					.displayName("Show Title")
					.description("Show the title of the item"),
					
				new SBPropertyDescriptor(LINK_PROPERTY_NAME, RSSReader.class)
					.optional()
					.displayName("Show Link")
					.description("Show the URL of the item"),
					
				new SBPropertyDescriptor(URI_PROPERTY_NAME, RSSReader.class)
					.optional()
					.displayName("Show URI")
					.description("Shows the HTTP web address of the item"),
					
				new SBPropertyDescriptor(
						DESCRIPTION_PROPERTY_NAME, RSSReader.class)
					.optional()
					.displayName("Show Description")
					.description("Show the item synopsis (RSS)"),
					
				new SBPropertyDescriptor(CONTENTS_PROPERTY_NAME, RSSReader.class)
					.optional()
					.displayName("Show Contents")
					.description("Show the item synopsis (Atom)"),
					
				new SBPropertyDescriptor(AUTHOR_PROPERTY_NAME, RSSReader.class)
					.optional()
					.displayName("Show Author")
					.description("Show the email address of the author of " +
					"the item"),
					
				new SBPropertyDescriptor(
						CATEGORIES_PROPERTY_NAME, RSSReader.class)
					.optional()
					.displayName("Show Categories")
					.description("Show the categories the item is " +
							"included in"),
					
				new SBPropertyDescriptor(
						PUBDATE_AS_STRING_PROPERTY_NAME, RSSReader.class)
					.optional()
					.displayName("Show Published Date (As String)")
					.description("Show the date when the item was " +
							"published (as a String)"),
					
				new SBPropertyDescriptor(
						PUBDATE_AS_TIMESTAMP_PROPERTY_NAME, RSSReader.class)
					.optional()
					.displayName("Show Published Date (As Timestamp)")
					.description("Show the date when the item was " +
							"published (as a Timestamp)"),

				new SBPropertyDescriptor(
						SHOW_RSS_FEED_PROPERTY_NAME, RSSReader.class)
					.optional()
					.displayName("Show RSS Feed")
					.description("Show the RSS feed that this item comes from")
					.optional(),

				new JavaEnumPropertyDescriptor(
						LOG_LEVEL_PROPERTY_NAME, RSSReader.class, Operator.LogLevel.class)
						.optional()
						.displayName("Log Level")
						.description("The log level used by the adapter. " +
								"Operates independently of the top-level StreamBase log level value."),
		};
		// The caller receives this array itself, not a copy, but no other code holds a reference
		// to it.
		return descriptors;
	}

}
