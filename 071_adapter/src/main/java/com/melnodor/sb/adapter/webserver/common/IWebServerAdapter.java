/*
 * Common view of a web server adapter: its names and its logger, which may be null.
 */
package com.melnodor.sb.adapter.webserver.common;

import org.slf4j.Logger;

public interface IWebServerAdapter {
	public String getContainerName();
	public String getAdapterName();
	public String getFullyQualifiedName();
	public Logger getLogger();
}
