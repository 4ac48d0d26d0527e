/*
 * Wraps one servlet request and response for a request adapter and switches the exchange to
 * asynchronous mode when the request allows it, so the response can be finished later through
 * complete(). Listeners added with addListener and the final complete() take effect only when an
 * async context was obtained.
 */
package com.melnodor.sb.adapter.webserver.common;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class WebObject extends AbstractWebObject {

	private AsyncContext asyncContext = null;
	private HttpServletRequest request;
    private HttpServletResponse response;

    /**
     * Wraps an HTTP request and starts asynchronous processing when the request supports it.
     *
     * @param contextPath
     * @param request
     * @param response
     * @param requestAdapter
     */
    public WebObject(String contextPath, HttpServletRequest request, HttpServletResponse response,
        IWebServerRequestAdapter requestAdapter) {
        super(contextPath, requestAdapter);
        
        this.request = request;
        this.response = response;
        
        if(request.isAsyncSupported()) {
        	try {
        		asyncContext = request.startAsync(request, response);
        	} catch(IllegalStateException e) {
        		// If the request cannot enter async mode at this point, the context stays null,
        		// and addListener and complete then do nothing.
        		this.asyncContext = null;
        	}
        }
        
        // Flags the Jetty request as handled. This needs the wrapped request to be a Jetty
        // Request, because getBaseRequest returns null otherwise.
        getBaseRequest().setHandled(true);
    }

    public void addListener(AsyncListener asyncListener) {
    	if(asyncListener != null && asyncContext != null) {
    		asyncContext.addListener(asyncListener, this.request, this.response);
    	}
    }
    
    public Request getBaseRequest() {
    	return this.request != null && this.request instanceof Request ? (Request)this.request : null;
    }
    
    public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}
	
	public void complete() {
		if(request.isAsyncSupported()) {
			if(asyncContext != null) {
				asyncContext.complete();
			}
		}
	}

}
