package com.melnodor.sb.operator.activespaces3;

import com.tibco.datagrid.Session;

/**
 * Listener that is called when connections are created or destroyed
 *
 */
public interface IASConnectionListener {

	/**
	 * Notifier of a connection being created
	 *
	 * @param session
	 *            ActiveSpaces connection
	 */
	void onConnect(Session session);

	/**
	 * Notifier of a connection being destroyed
	 */
	void onDisconnect();
}
