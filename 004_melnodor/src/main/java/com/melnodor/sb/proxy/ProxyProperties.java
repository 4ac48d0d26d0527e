package com.melnodor.sb.proxy;

import com.melnodor.sb.util.Util;

/**
 * Every value is read once when the class loads, so later changes to the system properties have no
 * effect. The acceptor thread default is processors plus one, e.g. 9 on an 8-core host. The buffer
 * default 10485760 is 10 MiB.
 */
public class ProxyProperties {
	/**
	 * The private constructor prevents instances; only the static constants are used.
	 */
	private ProxyProperties() {
		
	}
	

	/**
	 * True if the acceptor thread pool is used
	 */
	public static final boolean USE_ACCEPTOR_THREAD_POOL = Util.getBooleanSystemProperty("com.melnodor.sb.proxy.use-acceptor-thread-pool", true);

	/**
	 * Number of acceptor processing threads
	 */
	public static final int ACCEPTOR_PROCESSING_THREADS = Util.getIntSystemProperty("com.melnodor.sb.proxy.acceptor-processing-threads", Runtime.getRuntime().availableProcessors() + 1);

	/**
	 * The maximum number of connection/request handling threads allowed
	 */
	public static final int MAX_THREADS = Util.getIntSystemProperty("com.melnodor.sb.proxy.max-threads", -1);
	
	/**
	 * True to handle requests on threads in the pool.
	 */
	public static final boolean USE_REQUEST_THREAD_POOL = Util.getBooleanSystemProperty("com.melnodor.sb.proxy.use-request-thread-pool", true);
	
	/** 
	 * True to handle response writing on threads in the pool.
	 */
	public static final boolean USE_RESPONSE_THREAD_POOL = Util.getBooleanSystemProperty("com.melnodor.sb.proxy.use-response-thread-pool", true);
	
	/**
	 * The maximum buffer size in bytes.
	 */
	public static final int MAX_BUFFER_SIZE = Util.getIntSystemProperty("com.melnodor.sb.proxy.max-buffer-size", 10485760);
	
	/**
	 * The size of the per connection socket receive buffers.
	 */
	public static final int SOCKET_RECEIVE_BUFFER_SIZE = Util.getIntSystemProperty("com.melnodor.sb.proxy.socket-receive-buffer-size", -1);
	
	/**
	 * Number of times to attempt a get stream properties request
	 */
	public static final int GET_STREAMPROPERTIES_ATTEMPTS =  Util.getIntSystemProperty("com.melnodor.sb.proxy.get-streamproperties-attempts", 10);	

	/**
	 * Default maximum size of string/blob fields.
	 */
    public static final int STRING_FIELD_SIZE = Util.getIntSystemProperty("com.melnodor.sb.proxy.string-field-size", 512);
}
