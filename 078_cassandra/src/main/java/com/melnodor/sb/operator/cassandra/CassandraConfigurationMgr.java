/*
 * Holds the configuration tag and value names for the Cassandra operators and finds one cluster
 * definition by id. The class defines only string constants plus one lookup over the inherited
 * root section. Callers read a cluster's settings from the Section that getClusterDefinition
 * returns, using these tag names as keys. Renaming a constant's value changes which configuration
 * entry is read.
 */
package com.melnodor.sb.operator.cassandra;

import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;

public class CassandraConfigurationMgr extends AdapterConfigurationMgr {

	/**
	 * Each cluster-definition section is told apart by the value under TAG_ID, which
	 * getClusterDefinition matches against.
	 */
	public static final String TAG_CLUSTER_DEFINITION = "cluster-definition";
	public static final String TAG_ID = "id";
	public static final String TAG_CONTACT_PTS = "contact-points";
	public static final String TAG_PORT = "port";
	public static final String TAG_USERNAME = "username";
	public static final String TAG_PWD = "password";
	public static final String TAG_CONSISTENCYLVL = "consistency-level";
	public static final String TAG_SERIALCONSISTENCYLVL = "serial-consistency-level";
	public static final String TAG_DEFAULTIDEMPOTENCE = "default-idempotence";
	public static final String TAG_FETCHSIZE = "fetch-size";

	/**
	 * Tag names for the node, node-list and schema refresh limits and intervals. The interval
	 * tags' names give the unit as milliseconds.
	 */
	public static final String TAG_MAXPENDINGREFRESHNODELISTREQUESTS = "max-pending-refresh-node-list-requests";
	public static final String TAG_MAXPENDINGREFRESHNODEREQUESTS = "max-pending-refresh-node-requests";
	public static final String TAG_MAXPENDINGREFRESHSCHEMAREQUESTS = "max-pending-refresh-schema-requests";
	public static final String TAG_PREPAREONALLHOSTS = "prepare-on-all-hosts";
	public static final String TAG_REFRESHNODEINTERVALMS = "refresh-node-interval-millis";
	public static final String TAG_REFRESHNODELISTINTERVALMS = "refresh-node-list-interval-millis";
	public static final String TAG_REFRESHSCHEMAINTERVALMS = "refresh-schema-interval-millis";
	public static final String TAG_REPREPAREONUP = "reprepare-on-up";

	/**
	 * A policy tag is read with one of the VAL_LOADBAL_POLICY_ names below. A second tag names a
	 * child policy, so that one policy can be layered over another.
	 */
	public static final String TAG_LOADBAL_POLICY = "load-balancing-policy";
	public static final String TAG_LOADBAL_CHILD_POLICY = "load-balancing-child-policy";

	public static final String VAL_LOADBAL_POLICY_ROUND_ROBIN = "RoundRobinPolicy";
	public static final String VAL_LOADBAL_POLICY_DC_ROUND_ROBIN = "DCAwareRoundRobinPolicy";
	public static final String VAL_LOADBAL_POLICY_TOKEN_AWARE = "TokenAwarePolicy";
	public static final String VAL_LOADBAL_POLICY_LATENCY_AWARE = "LatencyAwarePolicy";
	public static final String VAL_LOADBAL_POLICY_WHITELIST = "WhitelistPolicy";

	/**
	 * Tag names for the settings that go with the data-center-aware round-robin policy.
	 */
	public static final String TAG_LOCAL_DC = "local-dc";
	public static final String TAG_USED_HOSTS = "used-hosts-per-remote-dc";
	public static final String TAG_ALLOW_REMOTE_DC = "allow-remote-dc-for-local-consistency-level";

	/**
	 * Tag names for the latency-aware settings. Each *-units tag sits next to the value tag it
	 * names a unit for, and the VAL_UNITS_ strings below are the unit names defined here.
	 */
	public static final String TAG_WITH_EXCL_THRESHOLD = "with-exclusion-threshold";
	public static final String TAG_WITH_SCALE = "with-scale";
	public static final String TAG_WITH_SCALE_UNITS = "with-scale-units";
	public static final String TAG_WITH_RETRY = "with-retry-period";
	public static final String TAG_WITH_RETRY_UNITS = "with-retry-period-units";
	public static final String TAG_WITH_UPDATE = "with-update-rate";
	public static final String TAG_WITH_UPDATE_UNITS = "with-update-rate-units";
	public static final String TAG_WITH_MIN_MEASUREMENTS = "with-minimum-measurements";
	public static final String VAL_UNITS_MS = "milliseconds";
	public static final String VAL_UNITS_SEC = "seconds";
	public static final String VAL_UNITS_MIN = "minutes";
	public static final String VAL_UNITS_HOUR = "hours";
	public static final String VAL_UNITS_DAY = "days";

	/**
	 * Tag names for the token-aware replica shuffle flag and for the whitelist policy's host list.
	 */
	public static final String TAG_SHUFFLE = "shuffle-replicas";
	public static final String TAG_WLHOSTS = "whitelist-hosts";

	/**
	 * Tag names for the SSL switch and for the key-store and trust-store paths and passwords.
	 */
	public static final String TAG_USESSL = "use-ssl";
	public static final String TAG_SSLKEYSTORE = "ssl-key-store";
	public static final String TAG_SSLKEYSTOREPWD = "ssl-key-store-pwd";
	public static final String TAG_SSLTRUSTSTORE = "ssl-trust-store";
	public static final String TAG_SSLTRUSTSTOREPWD = "ssl-trust-store-pwd";

	/**
	 * 
	 * @param id
	 * @return Section containing the named configuration.
	 */
	public AdapterConfigurationMgr.Section getClusterDefinition( String id ) {
		// Scans every cluster-definition section in order and returns the first whose id matches
		// ignoring case, so "Main" and "MAIN" match the same section. With duplicate ids, only the
		// earliest section is ever returned. id must not be null, because equalsIgnoreCase is
		// called on it.
		for( AdapterConfigurationMgr.Section s : root.getSections( TAG_CLUSTER_DEFINITION ))
			if( id.equalsIgnoreCase( s.getValAsString( TAG_ID )))
				return s;
		// Returns null when no section matches, and callers must check for that.
		return null;
	} 

}
