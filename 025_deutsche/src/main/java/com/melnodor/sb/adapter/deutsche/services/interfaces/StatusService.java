/*
 * Reports request outcomes as status tuples, tagged with one of five status types.
 */
package com.melnodor.sb.adapter.deutsche.services.interfaces;

import com.melnodor.sb.Tuple;

public interface StatusService {

	
	public static enum StatusType {
		Connection,
		Subscription,
		Trade,
		Quote,
		SuspendResume
	}
	
	public void sendStatus(StatusType statusType, String request, String status, String message, Tuple t);

}
