package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;

/**
 * Interface to interact with the server side stream properties cache.
 */
public interface StreamPropertiesCache {
	
	/**
	 * Add a {@link StreamProperties} to the cache, keyed by its uuid.
	 * 
	 * @param sp
	 * @return the properties in cache.  Callers should use the returned
	 *         stream properties.
	 */
	StreamProperties add(StreamProperties sp);
	
	/**
	 * Remove the current {@link StreamProperties} associated with a path from
	 * the cache.
	 * @param path
	 * @return false if there is no current entry for <code>path</code> in the
	 * cache.
	 */
	boolean remove(Path path);
	
	/**
	 * Retrieve a {@link StreamProperties} from the cache.
	 * @param uuid
	 * @return stream properties in cache or null
	 */
	StreamProperties get(ByteString uuid);
	
	/**
	 * Get the current {@link StreamProperties} for an application stream.
	 * @param path
	 * @return stream properties in cache or null
	 */
	StreamProperties get(Path path);
}
