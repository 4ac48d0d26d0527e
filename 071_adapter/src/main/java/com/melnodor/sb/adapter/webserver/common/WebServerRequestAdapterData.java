/*
 * Holds a request adapter together with the schema of its web request tuples and the web server
 * serving it, so they can be passed around as one value.
 */
package com.melnodor.sb.adapter.webserver.common;

import com.melnodor.sb.Schema;

public class WebServerRequestAdapterData {

    private IWebServerRequestAdapter adapter;
    private Schema schema;
    private WebServer webServer;

    public WebServerRequestAdapterData(IWebServerRequestAdapter adapter, Schema webRequestSchema, WebServer webServer) {
        this.adapter = adapter;
        this.schema = webRequestSchema;
        this.webServer = webServer;
    }

    public IWebServerRequestAdapter getAdapter() {
        return adapter;
    }

    public String getContextPath() {
        // Delegates to the adapter, so this call needs a non-null adapter.
        return adapter.getContextPath();
    }

    public Schema getSchema() {
        return schema;
    }

    public WebServer getWebServer() {
        return this.webServer;
    }
}
