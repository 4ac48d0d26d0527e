/*
 * Builds the list of editable properties for LDAPConnection that the platform's property framework
 * shows, pairing each property key with a display label and help text and placing most of them on
 * an Auth or Advanced tab. The public string constants hold those keys, labels and texts so that
 * other code can refer to the same values. getPropertyDescriptorsChecked first takes the parent
 * bean info's descriptors, then builds 33 more for LDAPConnection in a fixed order, and returns
 * one array with this class's entries ahead of the inherited ones. Every descriptor built here is
 * marked optional, and three of them are built with a nested LDAPConnection enum class.
 */
package com.melnodor.sb.adapter.ldap.client;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Extends LDAPBaseBeanInfo and overrides its checked descriptor method, so the connection
 * properties are added alongside whatever the base class already declares rather than replacing
 * it.
 */
public class LDAPConnectionBeanInfo extends LDAPBaseBeanInfo {

	// Connect At Startup property
	public static final String CONNECT_AT_STARTUP_PARAMETER_NAME = "connectAtStartup";
	/**
	 * Only the *_PARAMETER_NAME strings decide which LDAPConnection property a descriptor is built
	 * for; the display names and descriptions change only what a user reads, so they can be
	 * reworded without touching the bound property.
	 */
	public static final String CONNECT_AT_STARTUP_DISPLAY_NAME = "Connect At Startup";
	/**
	 * The joining space sits at the start of the continuation line, so the text reads "connect to
	 * the LDAP server"; dropping that leading space would run "to" and "the" together.
	 */
	public static final String CONNECT_AT_STARTUP_DESC = "If enabled the adapter will attempt to connect to"
	        + " the LDAP server at system startup";

	// Connection type property
	public static final String CONNECTION_TYPE_PARAMETER_NAME = "connectionType";
	public static final String CONNECTION_TYPE_DISPLAY_NAME = "Connection Type";
	/**
	 * Short help text; the choices themselves come from the LDAPConnection.ConnectionType enum
	 * passed to its descriptor below, not from this string.
	 */
	public static final String CONNECTION_TYPE_DESC = "The type of connection to create";

	// Security type property
	public static final String SECURITY_TYPE_PARAMETER_NAME = "securityType";
	public static final String SECURITY_TYPE_DISPLAY_NAME = "Security Type";
	/**
	 * Help text only; the selectable values come from the LDAPConnection.SecurityType enum class
	 * given to the matching descriptor.
	 */
	public static final String SECURITY_TYPE_DESC = "The type of security to use for the connection";

	// Secure communication config
	public static final String SECURE_COMMINICATION_CONFIG_PARAMETER_NAME = "secureCommunicationConfig";
	public static final String SECURE_COMMINICATION_CONFIG_DISPLAY_NAME = "Secure Communication Config";
	/**
	 * The text says this setting is ignored when Ignore Invalid Certificates is enabled; that
	 * relation is only described here, and nothing in this class checks or applies it.
	 */
	public static final String SECURE_COMMINICATION_CONFIG_DESC = "The security communication config to use when"
	        + " connecting via SSL or TLS, this value is ignored if Ignore Invalid Certificates is enabled";

	// Ignore invalid certificates
	public static final String IGNORE_INVALID_CERTIFICATES_PARAMETER_NAME = "ignoreInvalidCertificates";
	public static final String IGNORE_INVALID_CERTIFICATES_DISPLAY_NAME = "Ignore Invalid Certificates";
	/**
	 * Built from three concatenated pieces, each continuation starting with a space, giving one
	 * sentence pair: "...will be treated as valid. This option should only be used...".
	 */
	public static final String IGNORE_INVALID_CERTIFICATES_DESC = "If enabled any SSL or TLS invalid certificate will"
	        + " be treated as valid. This option should only be used in a testing environment and should never be"
	        + " enabled in production";

	// Auth type control
	public static final String AUTH_TYPE_PARAMETER_NAME = "authType";
	public static final String AUTH_TYPE_DISPLAY_NAME = "Auth Type";
	/**
	 * Help text for the enum-typed auth type; its values come from LDAPConnection.AuthType, and it
	 * is the first entry placed on the Auth tab.
	 */
	public static final String AUTH_TYPE_DESC = "The auth type to use";

	// Bind DN control
	public static final String BIND_DN_PARAMETER_NAME = "bindDN";
	public static final String BIND_DN_DISPLAY_NAME = "Bind DN";
	/**
	 * Label and help text for the DN used when binding; the bound key is "bindDN" with DN in
	 * capitals, and keys should be copied exactly as written.
	 */
	public static final String BIND_DN_DESC = "The bind DN to use when authenticating";

	// Password control
	public static final String PASSWORD_PARAMETER_NAME = "password";
	public static final String PASSWORD_DISPLAY_NAME = "Password";
	public static final String PASSWORD_DESC = "The password to use when connecting";

	// SASL Auth ID control
	public static final String SASL_AUTH_ID_PARAMETER_NAME = "saslAuthID";
	/**
	 * The label is just "Auth ID" with no SASL prefix; every SASL entry is placed on the Auth tab
	 * in the method below, next to the Bind DN and Password entries.
	 */
	public static final String SASL_AUTH_ID_DISPLAY_NAME = "Auth ID";
	/**
	 * Follows the texts' own style of two spaces between sentences, carried inside the first
	 * literal so the joined text reads "ID.  It may be used in conjunction...".
	 */
	public static final String SASL_AUTH_ID_DESC = "Specifies the authentication ID.  It may be used in"
	        + " conjunction with the CRAM-MD5, DIGEST-MD5, GSSAPI, and PLAIN mechanisms.";

	// SASL Authz ID control
	public static final String SASL_AUTHZ_ID_PARAMETER_NAME = "saslAuthzID";
	public static final String SASL_AUTHZ_ID_DISPLAY_NAME = "Authz ID";
	public static final String SASL_AUTHZ_ID_DESC = "Specifies the authorization ID.  It may be used in"
	        + " conjunction with the DIGEST-MD5, GSSAPI, and PLAIN mechanisms.";

	// SASL JAAS config file
	public static final String SASL_CONFIG_FILE_PARAMETER_NAME = "saslConfigFile";
	public static final String SASL_CONFIG_FILE_DISPLAY_NAME = "Config File";
	/**
	 * Each SASL help text names the mechanisms it applies to; these names are only descriptive and
	 * this class does not filter entries by the chosen auth type.
	 */
	public static final String SASL_CONFIG_FILE_DESC = "Specifies the path to the JAAS config file.  It may"
	        + " be used in conjunction with the GSSAPI mechanism.";

	// SASL Debug
	public static final String SASL_DEBUG_PARAMETER_NAME = "saslDebug";
	public static final String SASL_DEBUG_DISPLAY_NAME = "Debug";
	public static final String SASL_DEBUG_DESC = "Indicates whether debugging should be enabled.  It may"
	        + " be used in conjunction with the GSSAPI mechanism.";

	// SASL KDC address
	public static final String SASL_KDC_ADDRESS_PARAMETER_NAME = "saslKDCAddress";
	public static final String SASL_KDC_ADDRESS_DISPLAY_NAME = "KDC Address";
	public static final String SASL_KDC_ADDRESS_DESC = "Specifies the KDC address.  It may be used in"
	        + " conjunction with the GSSAPI mechanism.";

	// SASL Protocol
	public static final String SASL_PROTOCOL_PARAMETER_NAME = "saslProtocol";
	public static final String SASL_PROTOCOL_DISPLAY_NAME = "Protocol";
	public static final String SASL_PROTOCOL_DESC = "Specifies the GSSAPI service principal protocol.  It may"
	        + " be used in conjunction with the GSSAPI mechanism.";

	// SASL Quality of Protection
	public static final String SASL_QUALITY_OF_PROTECTION_PARAMETER_NAME = "saslQualityOfProtection";
	public static final String SASL_QUALITY_OF_PROTECTION_DISPLAY_NAME = "Quality Of Protection";
	/**
	 * Unlike most SASL texts this one names no mechanism; it describes protection for traffic
	 * after authentication has completed.
	 */
	public static final String SASL_QUALITY_OF_PROTECTION_DESC = "Specifies the quality of protection that"
	        + " should be used for communication that occurs after the authentication has completed.";

	// SASL Realm
	public static final String SASL_REALM_PARAMETER_NAME = "saslRealm";
	public static final String SASL_REALM_DISPLAY_NAME = "Realm";
	public static final String SASL_REALM_DESC = "Specifies the realm name.  It may be used in conjunction"
	        + " with the DIGEST-MD5 and GSSAPI mechanisms.";

	// SASL Require Cache
	public static final String SASL_REQUIRE_CACHE_PARAMETER_NAME = "saslRequireCache";
	public static final String SASL_REQUIRE_CACHE_DISPLAY_NAME = "Require Cache";
	public static final String SASL_REQUIRE_CACHE_DESC = "Indicates whether to require an existing Kerberos"
	        + " session from the ticket cache.  It may be used in conjunction with the GSSAPI mechanism.";

	// SASL Renew TGT
	public static final String SASL_RENEW_TGT_PARAMETER_NAME = "saslRenewTGT";
	public static final String SASL_RENEW_TGT_DISPLAY_NAME = "Renew TGT";
	public static final String SASL_RENEW_TGT_DESC = "Indicates whether to attempt to renew the Kerberos TGT"
	        + " for an existing session.  It may be used in conjunction with the GSSAPI mechanism.";

	// SASL Ticket cache path
	public static final String SASL_TICKET_CACHE_PATH_PARAMETER_NAME = "saslTicketCache";
	public static final String SASL_TICKET_CACHE_PATH_DISPLAY_NAME = "Ticket Cache";
	/**
	 * The key is "saslTicketCache" while the constants say TICKET_CACHE_PATH; the key string, not
	 * the constant name, is what the descriptor uses.
	 */
	public static final String SASL_TICKET_CACHE_PATH_DESC = "Specifies the path to the Kerberos ticket cache"
	        + " to use.  It may be used in conjunction with the GSSAPI mechanism.";

	// SASL Trace String
	public static final String SASL_TRACE_PARAMETER_NAME = "saslTrace";
	public static final String SASL_TRACE_DISPLAY_NAME = "Trace";
	public static final String SASL_TRACE_DESC = "Specifies the trace string.  It may be used in conjunction"
	        + " with the ANONYMOUS mechanism.";

	// SASL Use Ticket Cache
	public static final String SASL_USE_TICKET_CACHE_PARAMETER_NAME = "saslUseTicketCache";
	public static final String SASL_USE_TICKET_CACHE_DISPLAY_NAME = "Use Ticket Cache";
	/**
	 * Here the two-space gap is carried by the continuation instead, which starts with two spaces,
	 * so the joined text reads "ticket cache.  It may be used...".
	 */
	public static final String SASL_USE_TICKET_CACHE_DESC = "Specifies whether to use a Kerberos ticket cache."
	        + "  It may be used in conjunction with the GSSAPI mechanism.";

	// Host And Ports
	public static final String HOSTS_AND_PORTS_PARAMETER_NAME = "hostsAndPorts";
	public static final String HOSTS_AND_PORTS_DISPLAY_NAME = "Hosts And Ports";
	/**
	 * Help text for the hosts-and-ports property, which the method below gives a two-column Host
	 * and Port table hint.
	 */
	public static final String HOSTS_AND_PORTS_DESC = "The hosts and ports of the LDAP servers to connect to";

	// Initial Connections
	public static final String INITIAL_CONNECTIONS_PARAMETER_NAME = "initialConnections";
	public static final String INITIAL_CONNECTIONS_DISPLAY_NAME = "Initial Connections";
	/**
	 * Initial connections, max connections and initial connect threads are all placed on the
	 * Advanced tab; no check in this class relates the initial count to the maximum.
	 */
	public static final String INITIAL_CONNECTIONS_DESC = "The number of initial connections to create when"
	        + " connecting";

	// Max Connections
	public static final String MAX_CONNECTIONS_PARAMETER_NAME = "maxConnections";
	public static final String MAX_CONNECTIONS_DISPLAY_NAME = "Max Connections";
	public static final String MAX_CONNECTIONS_DESC = "The maximum number of connections to create";

	// Initial Connect Threads
	public static final String INITIAL_CONNECT_THREADS_PARAMETER_NAME = "initialConnectThreads";
	public static final String INITIAL_CONNECT_THREADS_DISPLAY_NAME = "Initial Connect Threads";
	public static final String INITIAL_CONNECT_THREADS_DESC = "The number of threads to use when creating"
	        + " the initial connections";

	// Connect Timeout
	public static final String CONNECT_TIMEOUT_MS_PARAMETER_NAME = "connectTimeoutMS";
	public static final String CONNECT_TIMEOUT_MS_DISPLAY_NAME = "Connect Timeout MS";
	/**
	 * The text states that zero means no connect timeout; this class only stores the text, and
	 * nothing here validates or applies the value.
	 */
	public static final String CONNECT_TIMEOUT_MS_DESC = "Specifies the maximum length of time in"
	        + " milliseconds that a connection attempt should be allowed to continue before giving"
	        + " up. A value of zero indicates that there should be no connect timeout.";

	// Response Timeout
	public static final String RESPONSE_TIMEOUT_MS_PARAMETER_NAME = "responseTimeoutMS";
	public static final String RESPONSE_TIMEOUT_MS_DISPLAY_NAME = "Response Timeout MS";
	/**
	 * Says this general response timeout is set before any per-operation timeout, meaning the
	 * search, add, compare, delete, modify and modify DN timeouts defined after it.
	 */
	public static final String RESPONSE_TIMEOUT_MS_DESC = "Specifies the maximum length of time in"
	        + " milliseconds that an operation should be allowed to block while waiting for a response"
	        + " from the server. A value of zero indicates that there should be no timeout. Note that"
	        + " this will be set before any per operation timeout.";

	// Search Timeout
	public static final String SEARCH_TIMEOUT_MS_PARAMETER_NAME = "searchTimeoutMS";
	public static final String SEARCH_TIMEOUT_MS_DISPLAY_NAME = "Search Timeout MS";
	/**
	 * First of six per-operation timeouts; each shares the same wording pattern and states that
	 * zero disables that operation's timeout.
	 */
	public static final String SEARCH_TIMEOUT_MS_DESC = "Specifies the maximum length of time in"
	        + " milliseconds that the search operation should be allowed to block while waiting"
	        + " for a response from the server. A value of zero indicates that there should be no timeout.";

	// Add Timeout
	public static final String ADD_TIMEOUT_MS_PARAMETER_NAME = "addTimeoutMS";
	public static final String ADD_TIMEOUT_MS_DISPLAY_NAME = "Add Timeout MS";
	public static final String ADD_TIMEOUT_MS_DESC = "Specifies the maximum length of time in milliseconds"
	        + " that the add operation should be allowed to block while waiting for a response from the server."
	        + " A value of zero indicates that there should be no timeout.";

	// Compare Timeout
	public static final String COMPARE_TIMEOUT_MS_PARAMETER_NAME = "compareTimeoutMS";
	public static final String COMPARE_TIMEOUT_MS_DISPLAY_NAME = "Compare Timeout MS";
	public static final String COMPARE_TIMEOUT_MS_DESC = "Specifies the maximum length of time in"
	        + " milliseconds that the compare operation should be allowed to block while waiting for a"
	        + " response from the server. A value of zero indicates that there should be no timeout.";

	// Delete Timeout
	public static final String DELETE_TIMEOUT_MS_PARAMETER_NAME = "deleteTimeoutMS";
	public static final String DELETE_TIMEOUT_MS_DISPLAY_NAME = "Delete Timeout MS";
	/**
	 * Four concatenated pieces, each continuation beginning with a space, so the final text ends
	 * "...there should be no timeout.".
	 */
	public static final String DELETE_TIMEOUT_MS_DESC = "Specifies the maximum length of time in"
	        + " milliseconds that the delete operation should be allowed to block while waiting"
	        + " for a response from the server. A value of zero indicates that there should be"
	        + " no timeout.";

	// Modify Timeout
	public static final String MODIFY_TIMEOUT_MS_PARAMETER_NAME = "modifyTimeoutMS";
	public static final String MODIFY_TIMEOUT_MS_DISPLAY_NAME = "Modify Timeout MS";
	public static final String MODIFY_TIMEOUT_MS_DESC = "Specifies the maximum length of time in"
	        + " milliseconds that the modify operation should be allowed to block while waiting"
	        + " for a response from the server. A value of zero indicates that there should be"
	        + " no timeout.";

	// Modify DN Timeout
	public static final String MODIFY_DN_TIMEOUT_MS_PARAMETER_NAME = "modifyDnTimeoutMS";
	/**
	 * The key spells "modifyDnTimeoutMS" with a lower-case "n", unlike "bindDN" and
	 * "saslKDCAddress"; copy keys exactly as written when referring to them.
	 */
	public static final String MODIFY_DN_TIMEOUT_MS_DISPLAY_NAME = "Modify DN Timeout MS";
	public static final String MODIFY_DN_TIMEOUT_MS_DESC = "Specifies the maximum length of time in"
	        + " milliseconds that the modify DN operation should be allowed to block while waiting"
	        + " for a response from the server. A value of zero indicates that there should be"
	        + " no timeout.";


	/**
	 * Tab names passed to UIHints.setTab; the first six descriptors built below get no tab hint
	 * from this class.
	 */
	public static final String TAB_ADVANCED 	= "Advanced";
	public static final String TAB_AUTH		= "Auth";

	/**
	 * Public column-heading strings; the hosts-and-ports table below sets its own "Host" and
	 * "Port" literals instead of these.
	 */
	public static final String COL_NAME		= "Name";
	public static final String COL_VALUE		= "Value";

	/**
	 * Returns the parent's descriptors plus the 33 built here, with this class's entries first in
	 * the order they are added. For example, if the parent returns 4 descriptors, the result has
	 * 37: indices 0 to 32 come from this method and 33 to 36 are the parent's in their original
	 * order.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// Arrays.asList returns a fixed-size view, so it is copied into an ArrayList; the insert
		// at index 0 further down would throw UnsupportedOperationException on the fixed-size
		// view.
		ArrayList<SBPropertyDescriptor> parentDescriptors = new ArrayList<SBPropertyDescriptor>(
		        Arrays.asList(super.getPropertyDescriptorsChecked()));
		// Holds this class's descriptors; the order of the add calls below is exactly the order
		// they take in the returned array.
		ArrayList<SBPropertyDescriptor> descriptors = new ArrayList<SBPropertyDescriptor>();

		// Each chain names the property key and LDAPConnection as the owning class, marks it
		// optional and sets its label and help text; the chain yields the descriptor, so it is
		// passed straight to add.
		descriptors.add(new SBPropertyDescriptor(CONNECT_AT_STARTUP_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(CONNECT_AT_STARTUP_DISPLAY_NAME)
		        .description(CONNECT_AT_STARTUP_DESC));

		// JavaEnumPropertyDescriptor also receives the nested enum class
		// LDAPConnection.ConnectionType; the security type and auth type entries follow the same
		// pattern with their own enums.
		descriptors.add(new JavaEnumPropertyDescriptor(CONNECTION_TYPE_PARAMETER_NAME, LDAPConnection.class,
		        LDAPConnection.ConnectionType.class)
		        .optional()
		        .displayName(CONNECTION_TYPE_DISPLAY_NAME)
		        .description(CONNECTION_TYPE_DESC));

		descriptors.add(new JavaEnumPropertyDescriptor(SECURITY_TYPE_PARAMETER_NAME, LDAPConnection.class,
		        LDAPConnection.SecurityType.class)
		        .optional()
		        .displayName(SECURITY_TYPE_DISPLAY_NAME)
		        .description(SECURITY_TYPE_DESC));

		// Three spaces are prefixed to the label text itself, so wherever the label is shown as
		// written, this entry and the next appear indented under Security Type; the constants
		// carry no spaces, so other uses of them are unaffected.
		descriptors.add(new SBPropertyDescriptor(SECURE_COMMINICATION_CONFIG_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName("   " + SECURE_COMMINICATION_CONFIG_DISPLAY_NAME)
		        .description(SECURE_COMMINICATION_CONFIG_DESC));

		// Same three-space prefix as the entry above; like the first five entries it has no tab
		// hint.
		descriptors.add(new SBPropertyDescriptor(IGNORE_INVALID_CERTIFICATES_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName("   " + IGNORE_INVALID_CERTIFICATES_DISPLAY_NAME)
		        .description(IGNORE_INVALID_CERTIFICATES_DESC));

		// Gets a UI hint naming two table columns, Host and Port, for a table layout; it sets no
		// tab, so it stays grouped with the preceding untabbed entries.
		descriptors.add(new SBPropertyDescriptor(HOSTS_AND_PORTS_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(HOSTS_AND_PORTS_DISPLAY_NAME)
		        .description(HOSTS_AND_PORTS_DESC)
		        .setUIHints(UIHints.create()
		                .setTableColumnNames(new String[] {"Host", "Port"})));

		// From here through the SASL use-ticket-cache entry, 16 descriptors are each given a fresh
		// UIHints with the Auth tab; a new UIHints object is created per descriptor, none is
		// shared.
		descriptors.add(new JavaEnumPropertyDescriptor(AUTH_TYPE_PARAMETER_NAME, LDAPConnection.class,
		        LDAPConnection.AuthType.class)
		        .optional()
		        .displayName(AUTH_TYPE_DISPLAY_NAME)
		        .description(AUTH_TYPE_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_AUTH)));

		// Bind DN and Password sit on the Auth tab next to the auth type selector, ahead of the
		// SASL entries in the returned order.
		descriptors.add(new SBPropertyDescriptor(BIND_DN_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(BIND_DN_DISPLAY_NAME)
		        .description(BIND_DN_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_AUTH)));

		descriptors.add(new SBPropertyDescriptor(PASSWORD_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(PASSWORD_DISPLAY_NAME)
		        .description(PASSWORD_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_AUTH)));

		// Start of the 13 SASL entries, all optional and all on the Auth tab; none of them is tied
		// to the auth type value anywhere in this method.
		descriptors.add(new SBPropertyDescriptor(SASL_AUTH_ID_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(SASL_AUTH_ID_DISPLAY_NAME)
		        .description(SASL_AUTH_ID_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_AUTH)));

		descriptors.add(new SBPropertyDescriptor(SASL_AUTHZ_ID_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(SASL_AUTHZ_ID_DISPLAY_NAME)
		        .description(SASL_AUTHZ_ID_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_AUTH)));

		descriptors.add(new SBPropertyDescriptor(SASL_CONFIG_FILE_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(SASL_CONFIG_FILE_DISPLAY_NAME)
		        .description(SASL_CONFIG_FILE_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_AUTH)));

		descriptors.add(new SBPropertyDescriptor(SASL_DEBUG_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(SASL_DEBUG_DISPLAY_NAME)
		        .description(SASL_DEBUG_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_AUTH)));

		descriptors.add(new SBPropertyDescriptor(SASL_KDC_ADDRESS_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(SASL_KDC_ADDRESS_DISPLAY_NAME)
		        .description(SASL_KDC_ADDRESS_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_AUTH)));

		descriptors.add(new SBPropertyDescriptor(SASL_PROTOCOL_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(SASL_PROTOCOL_DISPLAY_NAME)
		        .description(SASL_PROTOCOL_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_AUTH)));

		// The quality-of-protection entry uses the same plain descriptor as the other SASL
		// entries; no enum class or list of allowed values is given here.
		descriptors.add(new SBPropertyDescriptor(SASL_QUALITY_OF_PROTECTION_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(SASL_QUALITY_OF_PROTECTION_DISPLAY_NAME)
		        .description(SASL_QUALITY_OF_PROTECTION_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_AUTH)));

		descriptors.add(new SBPropertyDescriptor(SASL_REALM_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(SASL_REALM_DISPLAY_NAME)
		        .description(SASL_REALM_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_AUTH)));

		descriptors.add(new SBPropertyDescriptor(SASL_REQUIRE_CACHE_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(SASL_REQUIRE_CACHE_DISPLAY_NAME)
		        .description(SASL_REQUIRE_CACHE_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_AUTH)));

		descriptors.add(new SBPropertyDescriptor(SASL_RENEW_TGT_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(SASL_RENEW_TGT_DISPLAY_NAME)
		        .description(SASL_RENEW_TGT_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_AUTH)));

		descriptors.add(new SBPropertyDescriptor(SASL_TICKET_CACHE_PATH_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(SASL_TICKET_CACHE_PATH_DISPLAY_NAME)
		        .description(SASL_TICKET_CACHE_PATH_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_AUTH)));

		descriptors.add(new SBPropertyDescriptor(SASL_TRACE_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(SASL_TRACE_DISPLAY_NAME)
		        .description(SASL_TRACE_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_AUTH)));

		// Last Auth-tab entry; any new authentication property added after it but before the next
		// block keeps the Auth grouping only if it sets TAB_AUTH itself.
		descriptors.add(new SBPropertyDescriptor(SASL_USE_TICKET_CACHE_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(SASL_USE_TICKET_CACHE_DISPLAY_NAME)
		        .description(SASL_USE_TICKET_CACHE_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_AUTH)));

		// Start of the Advanced tab block: 11 descriptors, the three connection-pool settings
		// followed by eight timeouts.
		descriptors.add(new SBPropertyDescriptor(INITIAL_CONNECTIONS_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(INITIAL_CONNECTIONS_DISPLAY_NAME)
		        .description(INITIAL_CONNECTIONS_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_ADVANCED)));

		descriptors.add(new SBPropertyDescriptor(MAX_CONNECTIONS_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(MAX_CONNECTIONS_DISPLAY_NAME)
		        .description(MAX_CONNECTIONS_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_ADVANCED)));

		descriptors.add(new SBPropertyDescriptor(INITIAL_CONNECT_THREADS_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(INITIAL_CONNECT_THREADS_DISPLAY_NAME)
		        .description(INITIAL_CONNECT_THREADS_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_ADVANCED)));

		// Connect timeout comes first among the timeouts, then the general response timeout, then
		// one per operation in the order search, add, compare, delete, modify, modify DN.
		descriptors.add(new SBPropertyDescriptor(CONNECT_TIMEOUT_MS_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(CONNECT_TIMEOUT_MS_DISPLAY_NAME)
		        .description(CONNECT_TIMEOUT_MS_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_ADVANCED)));

		// Placed before the per-operation timeouts in the returned order, matching its help text
		// that it is set before any of them.
		descriptors.add(new SBPropertyDescriptor(RESPONSE_TIMEOUT_MS_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(RESPONSE_TIMEOUT_MS_DISPLAY_NAME)
		        .description(RESPONSE_TIMEOUT_MS_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_ADVANCED)));

		descriptors.add(new SBPropertyDescriptor(SEARCH_TIMEOUT_MS_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(SEARCH_TIMEOUT_MS_DISPLAY_NAME)
		        .description(SEARCH_TIMEOUT_MS_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_ADVANCED)));

		descriptors.add(new SBPropertyDescriptor(ADD_TIMEOUT_MS_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(ADD_TIMEOUT_MS_DISPLAY_NAME)
		        .description(ADD_TIMEOUT_MS_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_ADVANCED)));

		descriptors.add(new SBPropertyDescriptor(COMPARE_TIMEOUT_MS_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(COMPARE_TIMEOUT_MS_DISPLAY_NAME)
		        .description(COMPARE_TIMEOUT_MS_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_ADVANCED)));

		descriptors.add(new SBPropertyDescriptor(DELETE_TIMEOUT_MS_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(DELETE_TIMEOUT_MS_DISPLAY_NAME)
		        .description(DELETE_TIMEOUT_MS_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_ADVANCED)));

		descriptors.add(new SBPropertyDescriptor(MODIFY_TIMEOUT_MS_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(MODIFY_TIMEOUT_MS_DISPLAY_NAME)
		        .description(MODIFY_TIMEOUT_MS_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_ADVANCED)));

		// Last descriptor built here, so it lands at index 32 of the returned array, directly
		// before the first inherited descriptor.
		descriptors.add(new SBPropertyDescriptor(MODIFY_DN_TIMEOUT_MS_PARAMETER_NAME, LDAPConnection.class)
		        .optional()
		        .displayName(MODIFY_DN_TIMEOUT_MS_DISPLAY_NAME)
		        .description(MODIFY_DN_TIMEOUT_MS_DESC)
		        .setUIHints(UIHints.create().setTab(TAB_ADVANCED)));

		// this class's descriptors go before the inherited ones
		parentDescriptors.addAll(0, descriptors);

		// Passing an empty array makes toArray allocate a new SBPropertyDescriptor array of the
		// list's exact size; if the parent returned none, the result still holds the 33 entries
		// built above.
		return parentDescriptors.toArray(new SBPropertyDescriptor[] {});
	}

}
