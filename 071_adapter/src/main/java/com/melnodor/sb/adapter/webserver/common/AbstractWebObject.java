package com.melnodor.sb.adapter.webserver.common;

import java.util.UUID;

/**
 * Class to encapsulate the incoming HTTP requests for the web server adapter.
 * The goal of this class is to help simplify the details of the incoming
 * request that need to be processed by the adapter.
 */
public abstract class AbstractWebObject {
  /** The unique ID of the web request. */
  private String requestId = UUID.randomUUID().toString();

  /** The URI path (without the query string) corresponding to this request. */
  private String contextPath;

  private IWebServerRequestAdapter requestAdapter;
  
 	
  public AbstractWebObject(String contextPath, IWebServerRequestAdapter requestAdapter) {
    this.contextPath = contextPath;
    this.requestAdapter = requestAdapter;
  }
  
  /**
	 * @return the requestAdapter
	 */
	public IWebServerRequestAdapter getRequestAdapter() {
		return requestAdapter;
	}

  /**
   * Returns the unique ID of the request.
   * @return the unique ID of the request
   */
  public String getRequestId() {
    // The ID is a random UUID fixed when the object is built, so repeated calls return the same
    // value. The handler registers the request under this value.
    return requestId;
  }

  /**
   * @return the contextPath
   */
  public String getContextPath() {
    return contextPath;
  }
  
}
