/*
 * Turns an HTTP request into a series of tuples over the Data, Name and Value fields, after
 * validateSettings has checked the schema and BufferSize. transformRequestData takes one of two
 * paths. Without a Jetty base request it parses the body as multipart, sending form fields as
 * Name/Value tuples and each file part through readInputStream as Name/Data chunks. With a base
 * request it streams a POST body the same way under an empty name. On both paths an empty tuple
 * follows the data tuples.
 */
package com.melnodor.sb.adapter.webserver.data;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.TypecheckException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;

/**
 * 
 * The BinaryRequestDataTransformer handles both POST data and MIME
 * multipart requests, the latter parsed with Apache Commons FileUpload.
 * 
 * It populates the Data, Name and Value fields of the schema: form fields
 * are sent as Name/Value tuples, stream content is sent as Name/Data tuples,
 * one per buffer read. A final empty tuple is sent at the end.
 */
public class BinaryRequestDataTransformer extends BaseRequestDataTransformer {

    public static final String FIELD_DATA = "Data";
    public static final String FIELD_NAME = "Name";
    public static final String FIELD_VALUE = "Value";
    public static final String SETTING_BUFFER_SIZE = "BufferSize";
    /**
     * Number of bytes read per Data tuple when BufferSize is not set.
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024;

    @Override
    protected List<String> getSettingNames() {
        return Arrays.asList(SETTING_BUFFER_SIZE);
    }

    private int getBufferSize(Map<String, String> settings) {
        if (settings.containsKey(SETTING_BUFFER_SIZE)) {
            // Relies on validateSettings having accepted the value; unparsable text throws
            // NumberFormatException here.
            return Integer.parseInt(settings.get(SETTING_BUFFER_SIZE));
        }

        return DEFAULT_BUFFER_SIZE;
    }

    @Override
    public void validateSettings(Map<String, String> settings, Schema schema) throws TypecheckException {
        // Unknown setting names are rejected before the schema is inspected.
        checkSettingNames(settings);

        try {
            if (!schema.hasField(FIELD_DATA) || schema.getField(FIELD_DATA).getDataType() != DataType.BLOB) {
                throw new TypecheckException("The schema must contain a field named '" + FIELD_DATA + "' of type " + DataType.BLOB.toString());
            }

            if (!schema.hasField(FIELD_VALUE) || schema.getField(FIELD_VALUE).getDataType() != DataType.STRING) {
                throw new TypecheckException("The schema must contain a field named '" + FIELD_VALUE + "' of type " + DataType.STRING.toString());
            }

            if (!schema.hasField(FIELD_NAME) || schema.getField(FIELD_NAME).getDataType() != DataType.STRING) {
                throw new TypecheckException("The schema must contain a field named '" + FIELD_NAME + "' of type " + DataType.STRING.toString());
            }
        } catch (TupleException e) {
            // Schema lookup failures surface as a typecheck error that carries the original cause.
            throw new TypecheckException("Error checking schema: " + e.getMessage(), e);
        }

        if (settings.containsKey(SETTING_BUFFER_SIZE)) {
            try {
                int bufferSize = Integer.parseInt(settings.get(SETTING_BUFFER_SIZE));
                // Zero or negative sizes are rejected; a zero-length buffer would make the first
                // read return 0 and end the stream at once.
                if (bufferSize <= 0) {
                    throw new TypecheckException("If '" + SETTING_BUFFER_SIZE + "' is specified is must be an integer value greater than 0");
                }
            } catch (NumberFormatException e) {
                // Non-integer text such as "1k" gets the same message as a non-positive value.
                throw new TypecheckException("If '" + SETTING_BUFFER_SIZE + "' is specified is must be an integer value greater than 0");
            }
        }
    }

    @Override
    public void transformRequestData(IRequestDataTupleSender sender, Logger logger, Map<String, String> settings, Schema schema,
        HttpServletRequest httpServletRequest, Request request) throws StreamBaseException {
        int bufferSize = getBufferSize(settings);

        // Without a base request the content is parsed as MIME multipart data
        if (request == null) {
            // Create a factory for disk-based file items
            FileItemFactory fileItemFactory = new DiskFileItemFactory();
            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(fileItemFactory);
            // No overall request size limit
            upload.setSizeMax(-1);

            // Each parsed item is either a form field or an uploaded part, whose content the disk
            // factory keeps in memory or in a temporary file.
            List<FileItem> formItems;
            try {
                formItems = upload.parseRequest(httpServletRequest);
            } catch (FileUploadException e) {
                throw new StreamBaseException("Error parsing request: " + e.getMessage(), e);
            }

            for (FileItem formItem : formItems) {
                // Non-form items are read as streams, form fields are sent as name/value
                if (!formItem.isFormField()) {
                    // Taking this name before opening the stream
                    String fileName = formItem.getName();
                    try (InputStream partStream = formItem.getInputStream()) {
                        // Read stream for sending
                        readInputStream(sender, partStream, schema, fileName, bufferSize);
                    } catch (IOException e) {
                        throw new StreamBaseException("Error reading part '" + fileName + "' stream: " + e.getMessage(), e);
                    } finally {
                        // Deleting the item releases its stored content, even when reading the
                        // part failed.
                        formItem.delete();
                    }
                } else {
                    Tuple tuple = schema.createTuple();
                    // Form field tuples leave Data unset and carry the field name and its text in
                    // Name and Value.
                    tuple.setString(FIELD_NAME, formItem.getFieldName());
                    tuple.setString(FIELD_VALUE, formItem.getString());
                    // Sending a new tuple for each value
                    sender.sendTuple(tuple);
                }
            }
        } else {
            // Methods other than POST send no data tuples, only the closing empty tuple.
            if (request.getMethod().equalsIgnoreCase("POST")) {
                try {
                    readInputStream(sender, httpServletRequest.getInputStream(), schema, "", bufferSize);
                } catch (IOException e) {
                    throw new StreamBaseException("Error reading stream: " + e.getMessage(), e);
                }
            }
        }

        // Sent after all data tuples with every field unset, unless an earlier step threw.
        sender.sendTuple(schema.createTuple());
    }

    private void readInputStream(IRequestDataTupleSender sender, InputStream inputStream, Schema schema, String name, int bufferSize)
        throws TupleException, IOException {
        // Sending one tuple per stream for each buffer read in
        byte[] readBytes = new byte[bufferSize];
        // The same buffer is reused for every read, and each tuple gets a view over only its first
        // readCount bytes.
        while (true) {
            int readCount = inputStream.read(readBytes);
            // read returns -1 at the end of the stream; for example, a 2500-byte body with
            // BufferSize 1024 gives Data tuples of 1024, 1024 and 452 bytes before the loop stops.
            if (readCount <= 0) {
                break;
            }

            Tuple tuple = schema.createTuple();
            // Name holds the part's file name for multipart uploads and is empty for a plain POST
            // body.
            tuple.setString(FIELD_NAME, name);
            tuple.setBlobBuffer(FIELD_DATA, ByteArrayView.makeView(readBytes, 0, readCount));
            sender.sendTuple(tuple);
        }
    }

}
