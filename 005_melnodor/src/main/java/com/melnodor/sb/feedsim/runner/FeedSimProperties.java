/*
 * Holds a default string size read once at class load from a system property, falling back to 4.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.util.Util;

public class FeedSimProperties {
	
	private FeedSimProperties() {}; // Only static members.
	
	public static final int DEFAULT_STRING_SIZE;
	
	static {
		DEFAULT_STRING_SIZE = Util.getIntSystemProperty("streambase.feedsim.default-string-size",
				4);
	}
}
