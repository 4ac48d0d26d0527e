package com.melnodor.sb.operator.kudu;

import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;

/**
 * Reads the Kudu adapter configuration.
 */

public class KuduConfigurationMgr extends AdapterConfigurationMgr {

	/**
	 * Element and attribute names read from the Kudu adapter configuration.
	 */
	public static final String TAG_MASTER_DEFINITION = "master-definition";
	public static final String TAG_ID = "id";
	public static final String TAG_HOSTNAME = "hosts";
	public static final String TAG_BOSSCOUNT = "bossCount";
	public static final String TAG_WORKERCOUNT = "workerCount";
	public static final String TAG_DISABLE_STATS = "disableStatistics";

	/**
	 * Find a <b>master-definition</b> block with the given <b>id</b> attribute,
	 * compared without regard to case.
	 *
	 * @param id
	 *            The value of the <b>id</b> attribute to search for
	 *
	 * @return A Section object representing the found block, or null if none
	 *         could be found
	 */
	public AdapterConfigurationMgr.Section getMasterDefinition(String id) {
		// For each <master-definition> block
		for (AdapterConfigurationMgr.Section b : root.getSections(TAG_MASTER_DEFINITION)) {
			// If its id attribute matches the one passed in
			if (id.equalsIgnoreCase(b.getValAsString(TAG_ID))) {
				return b;
			}
		}
		// We didn't find one
		return null;
	}

}
