package com.melnodor.sb.adapter.etp;

import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;

public class ETPConfigurationMgr extends AdapterConfigurationMgr {

	// location to store all settings related to the server
	public static final String TAG_ETPSERVER_DEFINITION="server-definition";
	public static final String TAG_ID="id"; // this is the key by which this definition is stored
	public static final String TAG_URL="server-url";
	public static final String TAG_USERNAME="username";
	public static final String TAG_PWD="password";
	public static final String TAG_PROXYHOST="proxy-host";
	public static final String TAG_PROXYPORT="proxy-port";
	public static final String TAG_PROXYUSERNAME="proxy-username";
	public static final String TAG_PROXYPWD="proxy-password";
	public static final String TAG_NUMRETRIES="num-reconnection-retries";
	public static final String TAG_RETRYINTERVAL="reconnection-retry-interval-ms";
	
	/**
	 * ETPBase.init uses these defaults when the retry count or the retry interval (in
	 * milliseconds) is absent.
	 */
	public static final int CFG_DEFAULT_NUM_RETRIES=5;
	public static final int CFG_DEFAULT_RETRY_INTERVAL=10000;
	
	
	
	
	// returns the server definition required by the adapter
	// if not found then null is returned.
	public AdapterConfigurationMgr.Section getServerDefinition(String id)
	{
		// Returns the first section whose id matches, ignoring case, so of two ids that differ
		// only in case the earlier one wins. Sections with no id never match, and a null id
		// argument throws a NullPointerException.
		for(Section s: root.getSections(TAG_ETPSERVER_DEFINITION))
		{
			if(id.equalsIgnoreCase(s.getValAsString(TAG_ID)))
			{
				return s;
			}
		}
		return null;
	}


	
}
