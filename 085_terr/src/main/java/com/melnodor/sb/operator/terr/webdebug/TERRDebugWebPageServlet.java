/*
 * Serves the debug web page's static files and a JSON list of the live WebSocket endpoints. The
 * server passes itself in, and each GET to "/StreamData" reads that server's current endpoint
 * list. Any other path is looked up as a classpath resource under "webpage", relative to this
 * class's package, and streamed back, or answered with 404 if there is no such resource.
 */
package com.melnodor.sb.operator.terr.webdebug;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

@SuppressWarnings("serial")
public class TERRDebugWebPageServlet extends HttpServlet {

	private Logger logger;
	private TERRDebugWebServer webServer;
	
	public TERRDebugWebPageServlet(TERRDebugWebServer webServer,Logger logger) {
		super();
		this.logger = logger;
		this.webServer = webServer;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
	
		// Returns a JSON array of objects such as [{"URL":"/app/op1"}], one per registered
		// endpoint in registration order, and an empty array before any are registered.
		if (req.getRequestURI().equals("/StreamData")){
	
			JSONArray jsonData = new JSONArray();
			for (String entry:webServer.getWebsocketEndpoints())
			{
				JSONObject json = new JSONObject();
				json.put("URL", entry);
				jsonData.add(json);
			}
			resp.setCharacterEncoding("UTF-8");
			resp.setContentType("application/json");
			resp.getWriter().write(jsonData.toJSONString());
			return;
		}
		
		String basePath = "webpage";
		
		// The root path maps to the start page, so "/" becomes "webpage/Streams.html" and
		// "/css/main.css" becomes "webpage/css/main.css".
		String filePath = basePath + (req.getRequestURI().equals("/") ? "/Streams.html":req.getRequestURI());
		InputStream stream = getClass().getResourceAsStream(filePath);
		if (stream != null) {
			if (filePath.equals("/images/favicon.png")) {
				resp.setContentType("image/x-icon");
			} else if (filePath.endsWith("js")) {
				resp.setContentType("application/javascript");
			} else if (filePath.endsWith("htm") || filePath.endsWith("html")) {
				resp.setContentType("text/html");
			} else if (filePath.endsWith("css")) {
				resp.setContentType("text/css");
			} else if (filePath.contains("/images")) {
				// Uses the text after the last dot as the image subtype, so
				// "webpage/images/logo.png" is sent as "image/png".
				resp.setContentType("image/" + filePath.substring(
						filePath.lastIndexOf('.') + 1, filePath.length()));
			} else {
				resp.setContentType("application/octet-stream");
			}	
			
			byte []data = new byte[1024];
			int readCount = 0;
			try {
				// Copies in 1 KB chunks until read returns -1 at end of stream, and the finally
				// block closes the resource even if writing to the client fails.
				while ((readCount = stream.read(data))>0){
					resp.getOutputStream().write(data,0,readCount);
				
				}
			} finally {
				stream.close();
			}
			return;
		} else {
			// Logs the full request URL, and only at debug level, before answering 404 with an
			// empty body.
			if (logger.isDebugEnabled())
				logger.debug("Request invalid: {}",req.getRequestURL());
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}										
}
