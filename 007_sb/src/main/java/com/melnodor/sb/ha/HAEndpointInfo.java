package com.melnodor.sb.ha;

import com.melnodor.sb.Constants;

/**
 * What a heartbeat endpoint tells its peers about itself: the id it is known by and its
 * leadership status. The adapter, the servers it hears from and each heartbeat message carry it.
 */
public interface HAEndpointInfo {

	/**
	 * @return leadership status of the endpoint, or null when it is not known
	 */
	public Constants.LeadershipStatus getLeadershipStatus();

	/**
	 * @return id of the endpoint, at most {@link HeartbeatMessage#ENDPOINT_ID_MAXSIZE} bytes; may be null
	 */
	public String getEndpointId();
}
