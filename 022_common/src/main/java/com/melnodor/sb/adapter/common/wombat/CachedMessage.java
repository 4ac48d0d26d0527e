package com.melnodor.sb.adapter.common.wombat;

/**
 * Holds a message together with the wall-clock time in milliseconds when it was cached.
 * cleanUpCacheOlderThan compares that time against System.currentTimeMillis.
 */
public class CachedMessage {
	private Object message;
	private long timeCachedMillies;
	
	public CachedMessage(Object message, long timeCached) {
		
		this.message = message;
		timeCachedMillies = timeCached;
	}
	/**
	 * @return the message
	 */
	public Object getMessage() {
		return message;
	}
	/**
	 * @param message the message to set
	 */
	public void setMessage(Object message) {
		this.message = message;
	}
	/**
	 * @return the timeCached
	 */
	public long getTimeCachedMillies() {
		return timeCachedMillies;
	}
	/**
	 * @param timeCached the timeCached to set
	 */
	public void setTimeCachedMillies(long timeCached) {
		this.timeCachedMillies = timeCached;
	}
}
