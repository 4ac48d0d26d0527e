package com.melnodor.sb.clientgen;

/**
 * Base class for specifying what to do with a stream.
 */
abstract class PresentationItem {
	private final String stream;
	
	/**
	 * The stream name is kept as given, including any "prefix:" part.
	 */
	PresentationItem(final String stream) {
		this.stream = stream;
	}
	
	public String getStream() {
		return this.stream;
	}
}
