/*
 * HTTP servlet for the status pages. /StreamData returns a JSON array of the REST endpoints, each
 * with its schema, an example JSON body and an example query string. /WebSocketData lists the web
 * socket endpoints with their schemas only. Any other URI is read as a classpath resource under
 * "webpage", with "/" mapped to Streams.html. The content type is chosen from the path suffix, and
 * a 404 is returned when the resource is missing.
 */
package com.melnodor.sb.adapter.webserver.streams;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.TupleJSONUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

public class WebPageServlet extends HttpServlet {
	private Logger logger;
    private WebStreamsServer webServer;
	public WebPageServlet(WebStreamsServer webServer, Logger logger) {
		this.logger=logger;
        this.webServer=webServer;
	}

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
    	if (req.getRequestURI().equals("/StreamData") || req.getRequestURI().equals("/WebSocketData")){
    		JSONArray jsonData=new JSONArray();
    		// Picks the REST or the web socket endpoint map based on which of the two URIs
    		// matched; both maps go from URL to schema.
    		for (Map.Entry<String, Schema> entry:((req.getRequestURI().equals("/StreamData")?webServer.getRestEndpoints():webServer.getWebsocketEndpoints())).entrySet()){
        		JSONObject json=new JSONObject();
        		json.put("URL", entry.getKey());
        		json.put("Schema",entry.getValue().toHumanString());
        		if (req.getRequestURI().equals("/StreamData")){
        			json.put("RestExample", createRESTExample(entry.getValue()));
        			json.put("RestGetExample", createRESTGetExample(entry.getValue()));
        		}
        		jsonData.add(json);
        	}
    		resp.setCharacterEncoding("UTF-8");
    		resp.setContentType("application/json");
    		resp.getWriter().write(jsonData.toJSONString());
    	}else{
	    	final String basePath="webpage";
	        // For example, "/app.js" becomes "webpage/app.js". With no leading slash,
	        // getResourceAsStream resolves the path relative to this class's package.
	        String filePath=basePath+((req.getRequestURI().equals("/"))?"/Streams.html":req.getRequestURI());
	        InputStream stream = this.getClass().getResourceAsStream(filePath);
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
	                // Takes the text after the last dot as the image subtype. For example,
	                // "webpage/images/logo.png" gives "image/png".
	                resp.setContentType("image/" + filePath.substring(filePath.lastIndexOf('.') + 1, filePath.length()));
	            } else {
	                resp.setContentType("application/octet-stream");
	            }
		        try {
		            byte[] data = new byte[1024];
		            int x;
		            // read returns -1 at end of stream, which ends the loop. The data is copied in
		            // chunks of up to 1024 bytes.
		            while ((x = stream.read(data)) > 0) {
		                resp.getOutputStream().write(data, 0, x);
		            }
		        } finally {
		            // The stream is closed even if writing to the response fails.
		            stream.close();
		        }
	        } else {
	            if (logger.isDebugEnabled()) {
	                logger.debug("Request invalid: {}", req.getRequestURL());
	            }
	            resp.setStatus(404);
	            return;
	        }
    	}
    }
    private String createRESTExample(Schema schema) throws ServletException {
        if (schema == null) {
        	return "";
        }
		// Null fields are kept, so an empty tuple still lists every field, with null, in the
		// example body.
		EnumSet<TupleJSONUtil.Options> options=EnumSet.of(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS);
		options.add(TupleJSONUtil.Options.PREFER_MAP);
		try {
			return TupleJSONUtil.toJSONString(schema.createTuple(), options, "yyyy-MM-dd HH:mm:ss.SSSZ");
		} catch (StreamBaseException e) {
			throw new ServletException(e);
		}
    }
    /**
     * Joins pairs with "&" and prefixes nested names with their path. For example, output "a="
     * with path "p" and field "b" becomes "a=&p.b=".
     */
    private void addFieldName(StringBuilder output, String path, String fieldName){
    	if (output.length() > 0) {
    		output.append("&");
    	}
    	if (path.length() > 0) {
    		output.append(path);
    		output.append(".");
    	}
    	output.append(fieldName);
    	output.append("=");
    }
	private void buildGetExampleFromDataType(String fieldName, CompleteDataType completeDataType, StringBuilder output, String path){
    	
    	switch (completeDataType.getDataType()) {
		case BOOL:
            addFieldName(output, path, fieldName);
			output.append("true");
			break;
		// DOUBLE and INT fall through to LONG, so all three numeric types get the example value 0.
		case DOUBLE:
			
		case INT:
			
		case LONG:
            addFieldName(output, path, fieldName);
			output.append("0");
			break;
		case LIST:
			// A list repeats its field twice using the element type. For example, a list of INT
			// named n gives "n=0&n=0".
			for (int x=0;x<2;x++) {
				buildGetExampleFromDataType(fieldName, completeDataType.getElementType(), output, path);
			}
			break;
		case STRING:
            addFieldName(output, path, fieldName);
			// String fields get a name with an empty value, such as "name=".
			break;
		case TIMESTAMP:
            addFieldName(output, path, fieldName);
			output.append(Timestamp.now().toString());
			break;
		case TUPLE:
			// Nested tuple fields recurse with a dotted path. For example, field t holding INT x
			// gives "t.x=0", and a deeper field y inside t.x's sibling tuple u gives "t.u.y=0".
			buildGetExample(output, completeDataType.getSchema(), ((path.length()>0)?path+".":"")+fieldName);
			break;
		default:
            // Any other type gets the name with an empty value.
            addFieldName(output, path, fieldName);			
			break;
		}
    }
	private void buildGetExample(StringBuilder output, Schema schema, String path){
		for (Schema.Field field:schema.getFields()) {
			buildGetExampleFromDataType(field.getName(), field.getCompleteDataType(), output, path);
		}
	}
	private String createRESTGetExample(Schema schema){
        if (schema == null) {
        	return "";
        }
		StringBuilder output = new StringBuilder();
		buildGetExample(output, schema, "");
		return output.toString();
    }
}
