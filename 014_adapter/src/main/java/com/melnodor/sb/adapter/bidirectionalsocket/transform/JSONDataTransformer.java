/*
 * Converts between socket byte buffers and tuples encoded as JSON, in one of two framings chosen
 * by the ProcessAsHTTP setting. In plain mode, toTuple reads one separator-terminated JSON record
 * per call, and fromTuple writes the tuple's JSON followed by the separator. In HTTP mode, toTuple
 * reads a request whose header block ends in a blank line and whose body length comes from
 * Content-Length. In that mode fromTuple writes a 200 response, with headers taken from an
 * optional HttpHeaders list field. Each settings getter falls back to the constructor defaults
 * when its key is not set, and validateSettings checks the same keys before use. Both read paths
 * fill one reused tuple, so a returned tuple is overwritten by the next read that reaches parsing.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.transform;

import com.alibaba.fastjson.JSONException;
import com.melnodor.org.apache.commons.lang3.StringEscapeUtils;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.adapter.bidirectionalsocket.common.SocketCommon;
import com.melnodor.sb.util.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class JSONDataTransformer extends BaseDataTransformer {

    /**
     * Every HTTP response starts with this fixed status line, whatever the tuple holds.
     */
    private static final String                  HTTP_RESPONSE_HEADER   = "HTTP/1.1 200 OK\r\n";
    /**
     * Keys under which parseHeaders stores the three parts of the request line, in the same map as
     * the real header names.
     */
    private static final String                  REQUEST_HTTP_VERSION   = "REQUEST_HTTP_VERSION";
    private static final String                  REQUEST_URI            = "REQUEST_URI";
    private static final String                  REQUEST_METHOD         = "REQUEST_METHOD";

    public static final String                   INCLUDE_NULL_VALUES_PROPERTY_NAME = "IncludeNullValues";
    public static final String                   ENCODE_SUB_TYPE_PROPERTY_NAME     = "EncodeSubType";
    public static final String                   SEPARATOR_PROPERTY_NAME           = "Separator";
    public static final String                   PROCESS_AS_HTTP                   = "ProcessAsHTTP";
    public static final String                   ENCODE_SUB_TYPE_LIST              = "list";
    public static final String                   ENCODE_SUB_TYPE_MAP               = "map";

    /**
     * Marks the end of the header block. toTupleProcessAsHTTP searches for it before it looks at
     * any body.
     */
    public static final String                   HTTP_HEADER_SEPARATOR             = "\r\n\r\n";
    public static final String                   HTTP_JSON_TERMINATOR_CHARACTER    = "\n";
    public static final String                   HTTP_CONTENT_LENGTH               = "Content-Length";
    public static final String                   HTTP_CONTENT_TYPE                 = "Content-Type";

    // The HttpHeaders list field format.
    public static final String                   HTTP_HEADERS_FIELD       = "HttpHeaders";
    /**
     * Names the two string fields each element tuple of the HttpHeaders list must have;
     * validateSettings accepts them in either order.
     */
    public static final String                   HTTP_HEADERS_KEY_FIELD   = "Key";
    public static final String                   HTTP_HEADERS_VALUE_FIELD = "Value";

    /**
     * Each constant carries the string given to its constructor, and toString returns that string.
     */
    public enum EncodeSubTypeEnum {
        LIST        ("List"),
        MAP         ("map");

        private final String                     rep;
        EncodeSubTypeEnum(String s) {
            rep = s;
        }
        @Override
        public String toString() {
            return this.rep;
        }
    }

    /**
     * Registers the four property names this transformer accepts and their defaults, all stored as
     * strings and parsed by the getters below.
     */
    public JSONDataTransformer() {
        validProperties.add(INCLUDE_NULL_VALUES_PROPERTY_NAME);
        validProperties.add(ENCODE_SUB_TYPE_PROPERTY_NAME);
        validProperties.add(SEPARATOR_PROPERTY_NAME);
        validProperties.add(PROCESS_AS_HTTP);

        defaults.put(INCLUDE_NULL_VALUES_PROPERTY_NAME, "true");
        defaults.put(ENCODE_SUB_TYPE_PROPERTY_NAME, ENCODE_SUB_TYPE_LIST);
        defaults.put(SEPARATOR_PROPERTY_NAME, "\\n");
        defaults.put(PROCESS_AS_HTTP, "false");
    }

    @Override
    public void init(Map<String, String> settings, Logger logger, String host, int port, String socketIdentifier, boolean isReader) {
        super.init(settings, logger, host, port, socketIdentifier, isReader);
    }

    @Override
    public Set<String> validateSettings(Map<String, String> settings, Schema schema, boolean isReader) {
        // A null map yields null rather than an empty set, so callers must handle both.
        if(settings == null) {
            return null;
        }
        // Messages from the base check are collected first, and each bad key below adds one more.
        Set<String> exceptions = super.validateSettings(settings, schema, isReader);
        // A present value must be non-empty and recognised by Util.isTrueString or
        // Util.isFalseString.
        if(settings.containsKey(INCLUDE_NULL_VALUES_PROPERTY_NAME)
                && (Util.isEmpty(settings.get(INCLUDE_NULL_VALUES_PROPERTY_NAME))
                || !Util.isTrueString(settings.get(INCLUDE_NULL_VALUES_PROPERTY_NAME)) && !Util.isFalseString(settings.get(INCLUDE_NULL_VALUES_PROPERTY_NAME)))) {
            exceptions.add(SocketCommon.formatInvalidOptionMessage(INCLUDE_NULL_VALUES_PROPERTY_NAME, "true", "false"));
        }
        // The match is exact and case-sensitive: only "list" or "map" pass, so "List" is reported.
        if(settings.containsKey(ENCODE_SUB_TYPE_PROPERTY_NAME)
                && (Util.isEmpty(settings.get(ENCODE_SUB_TYPE_PROPERTY_NAME))
                    || (!settings.get(ENCODE_SUB_TYPE_PROPERTY_NAME).equals(ENCODE_SUB_TYPE_LIST) && !settings.get(ENCODE_SUB_TYPE_PROPERTY_NAME).equals(ENCODE_SUB_TYPE_MAP)))) {
            exceptions.add(SocketCommon.formatInvalidOptionMessage(ENCODE_SUB_TYPE_PROPERTY_NAME, ENCODE_SUB_TYPE_LIST, ENCODE_SUB_TYPE_MAP));
        }
        if(settings.containsKey(SEPARATOR_PROPERTY_NAME)) {
            if(Util.isEmpty(settings.get(SEPARATOR_PROPERTY_NAME))) {
                exceptions.add(String.format("The setting %s must have a value", SEPARATOR_PROPERTY_NAME));
            }
            // Repeats the conversion getSeparator does, only to see whether it throws. For
            // example, "0x0A" parses to 10, a line feed, while "0xZZ" or a bare "0x" throws and is
            // reported.
            if(settings.get(SEPARATOR_PROPERTY_NAME).startsWith("0x")) {
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append((char)Integer.parseInt(settings.get(SEPARATOR_PROPERTY_NAME).substring(2), 16));
                }
                catch(Exception e) {
                    exceptions.add(String.format("The setting %s is invalid %s", SEPARATOR_PROPERTY_NAME, settings.get(SEPARATOR_PROPERTY_NAME)));
                }
            }
        }
        // The HttpHeaders shape is only checked when HTTP mode is on, because only that mode reads
        // or writes the field.
        if(settings.containsKey(PROCESS_AS_HTTP) && Util.isTrue(settings.get(PROCESS_AS_HTTP))) {
            String httpHeadersError = String.format("If a %s field is present if must be a list of tuples with 2 fields: %s (string) and %s (string)",
                    HTTP_HEADERS_FIELD, HTTP_HEADERS_KEY_FIELD, HTTP_HEADERS_VALUE_FIELD);
            for (Schema.Field field : schema.fields()) {
                if(field.getName().equals(HTTP_HEADERS_FIELD)) {
                    // The field must be a list whose elements are tuples, since
                    // addHttpHeadersToTuple builds its elements from that element schema.
                    if (field.getDataType() != DataType.LIST || field.getCompleteDataType().getElementType().getDataType() != DataType.TUPLE) {
                        exceptions.add(httpHeadersError);
                    } else {
                        Schema subSchema = field.getCompleteDataType().getElementType().getSchema();
                        // The element schema needs exactly two fields, each a string named Key or
                        // Value.
                        if(subSchema.getFieldCount() != 2) {
                            exceptions.add(httpHeadersError);
                        }
                        else if(subSchema.getField(0).getDataType() != DataType.STRING || !(subSchema.getField(0).getName().equals(HTTP_HEADERS_KEY_FIELD) || subSchema.getField(0).getName().equals(HTTP_HEADERS_VALUE_FIELD))) {
                            exceptions.add(httpHeadersError);
                        }
                        else if(subSchema.getField(1).getDataType() != DataType.STRING || !(subSchema.getField(1).getName().equals(HTTP_HEADERS_KEY_FIELD) || subSchema.getField(1).getName().equals(HTTP_HEADERS_VALUE_FIELD))) {
                            exceptions.add(httpHeadersError);
                        }
                    }
                }
            }
        }
        return exceptions;
    }

    /**
     * A set value wins over the default, which is true; fromTuple turns this into
     * INCLUDE_NULL_FIELDS.
     */
    public Boolean getIncludeNullValues() {
        if(settings != null && settings.containsKey(INCLUDE_NULL_VALUES_PROPERTY_NAME)) {
            return Util.isTrue(settings.get(INCLUDE_NULL_VALUES_PROPERTY_NAME));
        }
        return Util.isTrue(defaults.get(INCLUDE_NULL_VALUES_PROPERTY_NAME));
    }

    /**
     * True selects PREFER_LIST in fromTuple and false selects PREFER_MAP; any set value other than
     * "list" counts as false.
     */
    public Boolean getPreferLists() {
        if(settings != null && settings.containsKey(ENCODE_SUB_TYPE_PROPERTY_NAME)) {
            return ENCODE_SUB_TYPE_LIST.equals(settings.get(ENCODE_SUB_TYPE_PROPERTY_NAME));
        }
        return ENCODE_SUB_TYPE_LIST.equals(defaults.get(ENCODE_SUB_TYPE_PROPERTY_NAME));
    }

    /**
     * A set value takes one of three forms: "0x" plus hex gives a single character, a leading
     * backslash marks a Java escape, and anything else is used literally.
     */
    public String getSeparator() {
        if(settings != null && settings.containsKey(SEPARATOR_PROPERTY_NAME)) {
            if(settings.get(SEPARATOR_PROPERTY_NAME).startsWith("0x")) {
                StringBuilder sb = new StringBuilder();
                sb.append((char)Integer.parseInt(settings.get(SEPARATOR_PROPERTY_NAME).substring(2), 16));
                return sb.toString();
            }
            String separator = settings.get(SEPARATOR_PROPERTY_NAME);
            // For example, backslash followed by t becomes a tab. A value without a leading
            // backslash, such as "||", stays as typed.
            if(separator.charAt(0) == '\\') {
                separator = StringEscapeUtils.unescapeJava(separator);
            }
            return separator;
        }
        // The default is the two characters "\n", unescaped as a set value is.
        return StringEscapeUtils.unescapeJava(defaults.get(SEPARATOR_PROPERTY_NAME));
    }

    public boolean getProcessAsHTTP() {
        if(settings != null && settings.containsKey(PROCESS_AS_HTTP)) {
            return Util.isTrue(settings.get(PROCESS_AS_HTTP));
        }
        return Util.isTrue(defaults.get(PROCESS_AS_HTTP));
    }

    /**
     * Returns null both when no full record is available yet and when the record cannot be parsed,
     * so callers cannot tell these apart from the result.
     */
    @Override
    public Tuple toTuple(ByteBuffer readBuffer, Schema schema){
        try {
            if(getProcessAsHTTP()) {
                return toTupleProcessAsHTTP(readBuffer, schema);
            }
            // Decodes the unread bytes with the platform default charset. Indexes into this string
            // count characters, so buffer moves below are recomputed in bytes.
            String testJSON = new String(readBuffer.array(), readBuffer.position(), readBuffer.remaining());
            int position = 0;
            int testEndPos = testJSON.indexOf(getSeparator(), position);
            // A result of -1 (no separator yet) returns null and leaves the buffer position
            // unchanged; 0 (an empty record) returns null with the buffer moved past its separator.
            if (testEndPos <= position) {
                if (testEndPos == position) readBuffer.position(readBuffer.position() + getSeparator().getBytes().length);
                return null;
            }
            // Example with separator "\n" and unread data {"a":1}\n{"b": the separator is found at
            // 7, the record is the first 7 characters, and the buffer advances 8 bytes, leaving
            // the partial second record for a later call.
            position = testEndPos;
            String testSection = testJSON.substring(0, position);
            position += getSeparator().length();
            readBuffer.position(readBuffer.position() + testJSON.substring(0, position).getBytes().length);

            // The same tuple object is cleared and refilled on each parse, so a caller must finish
            // with a returned tuple before the next call.
            if (cachedTuple == null) {
                cachedTuple = schema.createTuple();
            } else {
                cachedTuple.clear();
            }

            try {
                // On a JSONException the buffer is already past this record, so the bad record is
                // dropped and null is returned.
                TupleJSONUtil.setTupleFromJSONLoose(cachedTuple, testSection);
                return cachedTuple;
            }
            catch (JSONException e) {
                if(logger.isTraceEnabled()) {
                    logger.trace(String.format("Invalid JSON at this point for client %s.", getClientString()), e);
                }
            }
        }
        catch (Exception e) {
            // Any other failure, including a bad separator setting, is logged as a warning and
            // also yields null.
            logger.warn(String.format("Unable to transform ByteBuffer to tuple for client %s.", getClientString()), e);
        }
        return null;
    }

    /**
     * Consumes one whole request per successful call: the header block, the blank line and exactly
     * Content-Length bytes of body.
     */
    public Tuple toTupleProcessAsHTTP(ByteBuffer readBuffer, Schema schema) throws StreamBaseException  {
        String httpData = new String(readBuffer.array(), readBuffer.position(), readBuffer.remaining());
        int position = 0;
        int headerEndPos = httpData.indexOf(HTTP_HEADER_SEPARATOR, position);
        Map<String, String> headers;
        // When no blank line has arrived, or the data starts with one, nothing is consumed and
        // null is returned.
        if(headerEndPos > position) {
            //We have headers so generate a tuple.
            String headerData = httpData.substring(position, headerEndPos);
            // Counted in bytes, as the buffer is.
            position = httpData.substring(0, headerEndPos + HTTP_HEADER_SEPARATOR.length()).getBytes().length;
            // The buffer moves past the header block here, before the body length is checked
            // below, and back when the body is not all there yet.
            readBuffer.position(readBuffer.position() + position);
            StringBuilder contentLengthValue = new StringBuilder();
            headers = parseHeaders(headerData, contentLengthValue);
            // A missing Content-Length counts as 0. A non-numeric value throws
            // NumberFormatException, which toTuple catches and logs.
            int contentLength = contentLengthValue.length() > 0 ? Integer.parseInt(contentLengthValue.toString()) : 0;
            int remainingData = readBuffer.remaining();
            // The two accepted cases are a positive length, or no length with no bytes left after
            // the headers.
            if(contentLength >= 0 && (contentLength > 0 || remainingData == 0)) {
                // Parse only once the whole body has arrived. For example, with Content-Length 42
                // and 30 bytes after the headers, this returns null with the buffer back at the
                // start of the request, to be read again when the rest has come.
                if(remainingData >= contentLength) {
                    String contentData = new String(readBuffer.array(), readBuffer.position(), contentLength);
                    readBuffer.position(readBuffer.position() + contentLength);
                    if (cachedTuple == null) {
                        cachedTuple = schema.createTuple();
                    } else {
                        cachedTuple.clear();
                    }
                    try {
                        // With no body, no JSON is parsed, so the tuple carries only header
                        // values, if the schema has the HttpHeaders field.
                        if(remainingData > 0) {
                            TupleJSONUtil.setTupleFromJSONLoose(cachedTuple, contentData);
                        }
                        // Runs after the JSON fill, so the header list overrides any HttpHeaders
                        // value the body may have set.
                        addHttpHeadersToTuple(headers);
                        return cachedTuple;
                    } catch (JSONException e) {
                        if (logger.isTraceEnabled()) {
                            logger.trace(String.format("Invalid JSON at this point for client %s.", getClientString()), e);
                        }
                    }
                } else {
                    readBuffer.position(readBuffer.position() - position);
                }
            }
        }
        return null;
    }

    /**
     * Returns the header map and, through the builder argument, the raw Content-Length text for
     * the caller to parse.
     */
    private Map<String, String> parseHeaders(String headerData, StringBuilder contentLengthValue) {
        Map<String, String> headers = new HashMap<>();
        // Splits only on line feeds, so each line keeps its trailing carriage return until
        // trimmed. The request line is never trimmed, so its version part keeps that carriage
        // return.
        String[] headerSplit = headerData.split("\n");
        if(headerSplit.length > 0) {
            boolean initialHeader = true;
            for (String headerSection : headerSplit) {
                if(initialHeader) {
                    initialHeader = false;
                    // For example, "POST /in HTTP/1.1" gives method POST, URI /in and version
                    // HTTP/1.1; missing parts are simply not stored.
                    String[] requestLines = headerSection.split(" ");
                    if(requestLines.length > 0) {
                        headers.put(REQUEST_METHOD, requestLines[0]);
                    }
                    if(requestLines.length > 1) {
                        headers.put(REQUEST_URI, requestLines[1]);
                    }
                    if(requestLines.length > 2) {
                        headers.put(REQUEST_HTTP_VERSION, requestLines[2]);
                    }
                    continue;
                }
                // Only lines that split into exactly two parts are kept, so a value containing a
                // colon, such as "Host: h:80", is dropped.
                String[] keyvalue = headerSection.split(":");
                if(keyvalue.length == 2) {
                    // The name is compared ignoring case but before trimming, and its trimmed
                    // value is appended to the builder.
                    if(keyvalue[0].toLowerCase().equals(HTTP_CONTENT_LENGTH.toLowerCase())) {
                        contentLengthValue.append(keyvalue[1].trim());
                    }
                    // A repeated header name overwrites the earlier value in the map.
                    headers.put(keyvalue[0].trim(), keyvalue[1].trim());
                }
            }
        }
        return headers;
    }

    /**
     * Does nothing unless the cached tuple's schema has the HttpHeaders field; otherwise headers
     * are discarded.
     */
    private void addHttpHeadersToTuple(Map<String, String> headers) {
        if(cachedTuple.getSchema().hasField(HTTP_HEADERS_FIELD)) {
            try {
                Schema.Field headersField = cachedTuple.getSchema().getField(HTTP_HEADERS_FIELD);
                ArrayList<Tuple> keyValueTuples = new ArrayList<>();
                for(Map.Entry<String, String> entries : headers.entrySet()) {
                    // One element tuple is made per map entry, including the request method, URI
                    // and version entries. The list order follows HashMap iteration order, not the
                    // order on the wire.
                    Tuple keyValuePair = headersField.getCompleteDataType().getElementType().getSchema().createTuple();
                    keyValuePair.setString(HTTP_HEADERS_KEY_FIELD, entries.getKey());
                    keyValuePair.setString(HTTP_HEADERS_VALUE_FIELD, entries.getValue());
                    keyValueTuples.add(keyValuePair);
                }
                cachedTuple.setList(HTTP_HEADERS_FIELD, keyValueTuples);
            } catch (TupleException e) {
                if(logger.isDebugEnabled()) {
                    logger.debug(String.format("Failure to set HTTP header fields: %s.", getClientString()), e);
                }
            }
        }
    }

    /**
     * Returns true only after the whole encoded output is in the buffer; any failure is logged and
     * returns false.
     */
    @Override
    public boolean fromTuple(Tuple tuple, ByteBuffer writeBuffer) {
        try {
            // Building with one option and clearing it yields an empty set of the right enum type,
            // which the lines below fill.
            EnumSet<TupleJSONUtil.Options> options = EnumSet.of(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS);
            options.clear();
            if (getIncludeNullValues()) {
                options.add(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS);
            }
            if (getPreferLists()) {
                options.add(TupleJSONUtil.Options.PREFER_LIST);
            } else {
                options.add(TupleJSONUtil.Options.PREFER_MAP);
            }
            String outputData = "";
            if(getProcessAsHTTP()) {
                Schema.Field[] fields = tuple.getSchema().getFields();
                // The header list is copied into a schema without that field, so it is sent as
                // HTTP headers and not inside the JSON body.
                if(tuple.getSchema().hasField(HTTP_HEADERS_FIELD)) // if headers field exists then remove it for the copy. If not use fields as is.
                {
                    // Sized for removing exactly one field with that name.
                    Schema.Field[] useFields = new Schema.Field[fields.length - 1];
                    int fieldPos = 0;
                    for(Schema.Field field : fields) {
                        if(!field.getName().equals(HTTP_HEADERS_FIELD))
                        {
                            useFields[fieldPos++] = field;
                        }
                    }
                    fields = useFields;
                }
                Schema destSchema = new Schema("", fields);
                Tuple destTuple = destSchema.createTuple();
                TupleCopier copier = new TupleCopier(tuple.getSchema(), destSchema, false);
                copier.copyTuple(tuple, destTuple);
                // The separator is part of the body, so it is counted in the Content-Length that
                // createHTTPHeaders computes from this string.
                outputData = TupleJSONUtil.toJSONString(destTuple, options) + getSeparator();
                outputData = createHTTPHeaders(tuple, outputData) + outputData;
                if(logger.isTraceEnabled()) {
                    logger.trace(String.format("Converted tuple to HTTP Response JSON [%s]", outputData));
                }
            }
            else {
                outputData = TupleJSONUtil.toJSONString(tuple, options) + getSeparator();
                if(logger.isTraceEnabled()) {
                    logger.trace(String.format("Converted tuple to JSON\n%s", outputData));
                }
            }
            // ByteBuffer.put throws BufferOverflowException without writing anything when the
            // output does not fit; the catch below then returns false.
            writeBuffer.put(outputData.getBytes());
            return true;
        }
        catch (Exception e) {
            logger.error(String.format("Unable to transform tuple to ByteBuffer for client %s.", getClientString()), e);
        }
        return false;
    }

    /**
     * Builds the status line, the tuple's headers, Content-Type and Content-Length, and the
     * closing blank line, in that order.
     */
    private String createHTTPHeaders(Tuple tuple, String outputData) {
        // Insert HTTP headers.
        String httpHeaders = HTTP_RESPONSE_HEADER;
        boolean contentTypeFound = false;
        if(tuple.getSchema().hasField(HTTP_HEADERS_FIELD)) {
            try {
                List<?> headerTuples = tuple.getList(HTTP_HEADERS_FIELD);
                for(Object headerTupleObject : headerTuples) {
                    Tuple headerTuple = (Tuple)headerTupleObject;
                    // Null list elements and elements with a null Key or Value are skipped rather
                    // than failing the write.
                    if(headerTuple == null) {
                        continue;
                    }
                    if(headerTuple.getSchema().hasField(HTTP_HEADERS_KEY_FIELD) && headerTuple.getSchema().hasField(HTTP_HEADERS_VALUE_FIELD)
                            && !headerTuple.isNull(HTTP_HEADERS_KEY_FIELD) && !headerTuple.isNull(HTTP_HEADERS_VALUE_FIELD)) {
                        String key = headerTuple.getString(HTTP_HEADERS_KEY_FIELD);
                        String value = headerTuple.getString(HTTP_HEADERS_VALUE_FIELD);
                        // The name comparison is case-sensitive, so a key of "content-type" still
                        // gets the application/json default added.
                        if(key.equals(HTTP_CONTENT_TYPE)) {
                            contentTypeFound = true;
                        }
                        // A Content-Length from the tuple is dropped, because the value is always
                        // recomputed from the body below.
                        if(key.equals(HTTP_CONTENT_LENGTH)) {
                            continue;
                        }
                        // A carriage return or line feed in a name or value would end the header
                        // line early, so such headers are left out.
                        if(containsLineBreak(key) || containsLineBreak(value)) {
                            logger.warn(String.format("Skipping HTTP header with line break characters for %s.", getClientString()));
                            continue;
                        }
                        httpHeaders += key + ": " + value + "\r\n";
                    }
                }
            }
            catch (NullValueException e) {
                logger.warn(String.format("Failed to get the %s field from the incoming tuple for %s.",HTTP_HEADERS_FIELD, getClientString()), e);
            } catch (TupleException e) {
                logger.warn(String.format("Failed to get the %s field from the incoming tuple for %s.",HTTP_HEADERS_FIELD, getClientString()), e);
            }
        }
        // JSON is assumed as the content type unless the tuple supplied one.
        if(!contentTypeFound) {
            httpHeaders += HTTP_CONTENT_TYPE + ": " + "application/json" + "\r\n";
        }
        // Content-Length counts the bytes actually written to the buffer.
        httpHeaders += HTTP_CONTENT_LENGTH + ": " + outputData.getBytes().length + "\r\n";
        httpHeaders += "\r\n";
        return httpHeaders;
    }

    /**
     * Reports whether s holds a carriage return or a line feed anywhere.
     */
    private static boolean containsLineBreak(String s) {
        return s.indexOf('\r') >= 0 || s.indexOf('\n') >= 0;
    }

    /**
     * Writes nothing and always returns false; HTTP output is produced by fromTuple when
     * ProcessAsHTTP is set.
     */
    public boolean fromTupleProcessAsHTTP(Tuple tuple, ByteBuffer writeBuffer) {
        return false;
    }

    @Override
    public String getName() {
        return "JSON Converter";
    }
}
