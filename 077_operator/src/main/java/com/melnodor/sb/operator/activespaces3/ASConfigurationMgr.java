package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;

/**
 * This class manages the XML configuration for the ASAdapter
 */
public class ASConfigurationMgr extends AdapterConfigurationMgr {

	/**
	 * Tag representing Active Spaces Grid Definition
	 */
	public static final String TAG_DG_DEFINITION = "datagrid-definition";
    /**
     * ID property
     */
    public static final String TAG_ID = "id";
    /**
     * The datagrid id property
     */
	public static final String TAG_DGID = "datagrid-id";
	/**
	 * The datagrid url property
	 */
	public static final String TAG_DG_URL = "datagrid-url";
	/**
	 * The secondary datagrid url property
	 */
	public static final String TAG_DG_URL2 = "datagrid-secondary-url";
	/**
	 * The username property
	 */
	public static final String TAG_AUTH_USER = "authentication-username";
	/**
	 * The password property
	 */
	public static final String TAG_AUTH_PWD = "authentication-password";
	/**
	 * A flag indicating whether to trust all certs or not
	 */
	public static final String TAG_TRUSTALL = "trust-all";
	/**
	 * The filepath to a truststore
	 */
	public static final String TAG_TRUSTFILE = "trust-filename";
	/**
	 * A flag indicating whether to use transactions or not
	 */
	public static final String TAG_TRANSACTED = "transacted-session";
	/**
	 * The connection timeout property
	 */
	public static final String TAG_CONNECTION_TIMEOUT = "connection-timeout-seconds";
	/**
	 * The datagrid connect wait time property
	 */
	public static final String TAG_CONNECT_INITTIMEOUT = "connect-wait-time-seconds";
    /**
     * The datagrid connect retry property
     */
	public static final String TAG_CONNECT_RETRIES = "connect-retries";
    /**
     * The datagrid connect bind strategy property
     */
	public static final String TAG_CONNECT_BINDSTRAT = "bind-strategy";
    /**
     * The datagrid connect proxy name list property
     */
	public static final String TAG_CONNECT_PROXYNAMES = "connect-proxynames";
    /**
     * The datagrid connect number of proxy responses property
     */
	public static final String TAG_CONNECT_NUMRESPONSES = "connect-numresponses";

	/**
	 * Constructor
	 */
	public ASConfigurationMgr() {
		super();
	}

	/**
	 * Returns the Grid Definition section for a specified grid name
	 * @param name The grid name
	 * @return the grid definition section, if found
	 */
	public Section getDatagridDefinition(String name) {
		// Scans every datagrid-definition section in order, so if two sections share an id, the
		// first one wins.
		for (Section s : root.getSections(TAG_DG_DEFINITION)) {
			// Ids match ignoring case, so "Grid1" and "grid1" pick the same section. A null name
			// throws NullPointerException.
			if (name.equalsIgnoreCase(s.getValAsString(ASConfigurationMgr.TAG_ID))) {
				return s;
			}
		}
		// Returns null when no section's id matches the name.
		return null;
	}
}
