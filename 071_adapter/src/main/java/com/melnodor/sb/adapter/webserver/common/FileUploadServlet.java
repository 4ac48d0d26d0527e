/*
 * Handles multipart POST uploads. Each request gets a WebObject with a request id, registered with
 * the adapter and the web server, and a tuple of the request schema filled with metadata, headers,
 * cookies and path variables. If the adapter has a non-empty request data schema, the body goes to
 * processBodyWithRequestSchema and the method returns. Otherwise, when the schema has a Files
 * field, each uploaded file is saved under the file storage path and described in the Files list,
 * and form fields feed ParametersList and Parameters. The tuple is then emitted through
 * sendWebRequestOutput.
 */
package com.melnodor.sb.adapter.webserver.common;

import com.melnodor.org.apache.commons.io.FilenameUtils;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class FileUploadServlet extends HttpServlet {

	/**
	 * Built once in the constructor and shared by every request this servlet serves.
	 */
	private WebServerRequestAdapterData requestAdapterData = null;
	
  public FileUploadServlet(IWebServerRequestAdapter adapter, Schema webRequestSchema, WebServer webServer) {
  	requestAdapterData = new WebServerRequestAdapterData(adapter, webRequestSchema, webServer);
  }

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) {
      if (ServletFileUpload.isMultipartContent(request)) {
      	// The request path serves both as the "URI" field and as the input for context path
      	// variables.
      	String contextPath = request.getRequestURI();
      	WebObject webObject = new WebObject(contextPath, request, response, requestAdapterData.getAdapter());
      	if ((requestAdapterData.getAdapter().getLogger() != null) && (requestAdapterData.getAdapter().getLogger().isTraceEnabled())) {
      		requestAdapterData.getAdapter().getLogger().trace(String.format("Incoming request %s with context path %s on thread %s", webObject.getRequestId(), contextPath, Thread.currentThread().getId()));
      	}   	
    		// The id is registered with the adapter and the web server before any tuple for it is
    		// emitted.
    		requestAdapterData.getAdapter().addRequest(webObject.getRequestId(), requestAdapterData.getWebServer());
      	requestAdapterData.getWebServer().addWebRequest(webObject);
      	Tuple tuple = requestAdapterData.getSchema().createTuple();
      	try {
      		tuple.setString(requestAdapterData.getAdapter().getRequestIdFieldName(), webObject.getRequestId());
          tuple.setString("URI", contextPath);
          tuple.setString("URL", request.getRequestURL().toString());
          tuple.setString("RemoteHost", request.getRemoteAddr());
          tuple.setInt("RemotePort", request.getRemotePort());
          tuple.setLong("ContentLength", request.getContentLengthLong());
          tuple.setString("ContentType", request.getContentType());
          tuple.setString("Method", request.getMethod());
          AdapterWebHandler.processHttpHeaders(requestAdapterData, tuple, request);  
          AdapterWebHandler.processCookies(requestAdapterData, tuple, request);  
          AdapterWebHandler.processContextPathVariables(requestAdapterData, tuple, contextPath);
      	}
      	catch (TupleException e) {
      		if (requestAdapterData.getAdapter().getLogger() != null) {
    				requestAdapterData.getAdapter().getLogger().error(String.format("Failure to set tuple data"), e);
      		}
        }
      	// This branch returns without the sendWebRequestOutput call at the end of the method, so
      	// the Files and Parameters handling is skipped.
      	if ((requestAdapterData.getAdapter().getRequestDataSchema() != null) && (requestAdapterData.getAdapter().getRequestDataSchema().getFieldCount() > 0)) {
      		AdapterWebHandler.processBodyWithRequestSchema(requestAdapterData, tuple, request, null, false);
      		return;
      	} else if (tuple.getSchema().hasField("Files")) {
          try {
	          	Schema.Field filesField = tuple.getSchema().getField("Files");
	            ArrayList<Tuple> filesTuples = new ArrayList<Tuple>();
	            FileItemFactory fileItemFactory = new DiskFileItemFactory();
	            ServletFileUpload upload = new ServletFileUpload(fileItemFactory);
	            // In commons-fileupload a maximum of -1 means no limit on the total request size.
	            upload.setSizeMax(-1);
	            try {
	                List<FileItem> formItems = upload.parseRequest(request);
	                ArrayList<Tuple> keyValueTuples = new ArrayList<Tuple>();
	                Schema.Field parametersListField = null;
	                Schema.Field parametersField = null;
	                Tuple parametersTuple = null;
	                // Both parameter fields are optional; a lookup failure leaves the field or
	                // tuple null, and that collection is then skipped for every item.
	                if (tuple.getSchema().hasField("ParametersList")) {
	                	try {
	                		parametersListField = tuple.getSchema().getField("ParametersList");
	                	} catch (TupleException e) {
	                		if ((requestAdapterData.getAdapter().getLogger() != null) && (requestAdapterData.getAdapter().getLogger().isDebugEnabled())) {
	                			requestAdapterData.getAdapter().getLogger().debug(String.format("Failure to set parameters list field"), e);
	                		}
	                	}
	                }
	                if (tuple.getSchema().hasField("Parameters")) {
	                	try {
	                		parametersField = tuple.getSchema().getField("Parameters");
	                		parametersTuple = parametersField.getSchema().createTuple();
	                	} catch (TupleException e) {
	                		if ((requestAdapterData.getAdapter().getLogger() != null) && (requestAdapterData.getAdapter().getLogger().isDebugEnabled())) {
	                			requestAdapterData.getAdapter().getLogger().debug(String.format("Failure to set parameters field"), e);
	                		}
	                	}
	                }
	                // Uploaded files become Files entries. Form fields become ordered Key/Value
	                // pairs, which keep repeated names. A form field is also copied into
	                // Parameters when the Parameters schema has a field of that name; a repeated
	                // name keeps its last value.
	                for (FileItem formItem : formItems) {
	                    if (!formItem.isFormField()) {
	                      String fileName = formItem.getName();
	                      if (fileName != null) {
	                          // Keeps only the final name part, so a client-sent "dir/a.txt"
	                          // becomes "a.txt".
	                          fileName = FilenameUtils.getName(fileName);
	                      }
	                      // Entries follow the element schema of the Files list type.
	                      Tuple fileTuple = filesField.getCompleteDataType().getElementType().getSchema().createTuple();
	                      Path path = Paths.get(requestAdapterData.getAdapter().getFileStoragePath(), fileName);
	                      File saveToFile = new File(path.toAbsolutePath().toUri());
	                      try {
	                        // a name an earlier upload holds is not overwritten: this file becomes name-1.ext, name-2.ext ...
	                        for (int n = 1; !saveToFile.createNewFile() && saveToFile.isFile(); n++) {
	                          // Each candidate is built from the original name, not the previous
	                          // candidate. For example, "report.tar.gz" has base "report.tar" and
	                          // extension "gz", giving report.tar-1.gz, then report.tar-2.gz. A
	                          // name with no extension, such as "notes", gives notes-1.
	                          String extension = FilenameUtils.getExtension(fileName);
	                          path = Paths.get(requestAdapterData.getAdapter().getFileStoragePath(), FilenameUtils.getBaseName(fileName) + "-" + n + (extension.isEmpty() ? "" : "." + extension));
	                          saveToFile = new File(path.toAbsolutePath().toUri());
	                        }
	                        // createNewFile has already reserved the name with an empty file,
	                        // which write then fills.
	                        formItem.write(saveToFile);
	                        fileTuple.setString("LocalFileName", path.toAbsolutePath().toString());
	                      } catch (Exception e) {
	                      	if (requestAdapterData.getAdapter().getLogger() != null) {
	                      		requestAdapterData.getAdapter().getLogger().error(String.format("Failed to write file to the local path %s for requestid %s", path.toAbsolutePath().toString(), webObject.getRequestId()), e);
	                      	}
	                      }
	                      // These fields are set even when saving failed; in that case
	                      // LocalFileName is left unset.
	                      fileTuple.setString("Name", fileName);
	                      fileTuple.setString("FieldName", formItem.getFieldName());
	                      fileTuple.setString("ContentType", formItem.getContentType());
	                      fileTuple.setLong("Size", formItem.getSize());
	                      filesTuples.add(fileTuple);
	                    } else {
	                    	if (parametersListField != null) {
			                    String name = formItem.getFieldName();
			                    String value = formItem.getString();
		                    	Tuple keyValuePair = parametersListField.getCompleteDataType().getElementType().getSchema().createTuple();
		                    	keyValuePair.setString("Key", name);
		                    	keyValuePair.setString("Value", value);
		                    	keyValueTuples.add(keyValuePair);
	                    	}
	                    	if (parametersTuple != null && parametersTuple.getSchema().hasField(formItem.getFieldName())) {
			                    String name = formItem.getFieldName();
			                    String value = formItem.getString();
			                    parametersTuple.setField(name, value);
	                    	}
	                    }
	                    // Frees the item's temporary storage once its content has been written or
	                    // read.
	                    formItem.delete();
	                }
	                // ParametersList is set even when no form fields arrived, giving an empty
	                // list.
	                if (tuple.getSchema().hasField("ParametersList")) {
	                	tuple.setList("ParametersList", keyValueTuples);
	                }
	                if (tuple.getSchema().hasField("Parameters")) {
	                	tuple.setTuple("Parameters", parametersTuple);
	                }
	            } catch (FileUploadException e) {
                	if (requestAdapterData.getAdapter().getLogger() != null) {
                		requestAdapterData.getAdapter().getLogger().error(String.format("Incoming file upload request %s failed", webObject.getRequestId()), e);
                	}
	            }
	            tuple.setList(filesField, filesTuples);
          	}
          	catch (TupleException e) {
          		if ((requestAdapterData.getAdapter().getLogger() != null) && (requestAdapterData.getAdapter().getLogger().isDebugEnabled())) {
          			requestAdapterData.getAdapter().getLogger().debug(String.format("Failure to set HTTP headers field"), e);
          		}
          	}
          }
      	if ((requestAdapterData.getAdapter().getLogger() != null) && (requestAdapterData.getAdapter().getLogger().isTraceEnabled())) {
          requestAdapterData.getAdapter().getLogger().trace(String.format("Request %s produced tuple: \r\n%s", webObject.getRequestId(), tuple.toString(true)));
      	}   	
        // Emitted even if setting metadata failed, with whatever fields were set.
        requestAdapterData.getAdapter().sendWebRequestOutput(tuple);
      } else {
        if (requestAdapterData.getAdapter().getLogger() != null) {
        	requestAdapterData.getAdapter().getLogger().warn(String.format("Incoming file upload request but was not multipart"));
        }
      }
	}
}
