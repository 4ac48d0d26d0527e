/*
 * Converts between protocol lines and client values. parse turns one line into a JSON object. The
 * other four methods form two round trips: schema to XML text and back, and tuple to JSON text and
 * back into a tuple of a given schema. Every failure is rethrown as a LiveViewException, and its
 * type shows which kind of conversion failed.
 */
package com.melnodor.liveview.client.internal;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.org.json.simple.JSONObject;
import com.melnodor.org.json.simple.parser.JSONParser;
import com.melnodor.org.json.simple.parser.ParseException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The wire form of the client/server protocol: one JSON object a line. Requests carry "op" and a request
 * id "rid", which the answer repeats with "ok" (and "error" when refused); query events carry the query id
 * "qid" and "ev". Schemas travel as their XML text, rows as the JSON text of the tuple.
 */
public final class Protocol
{
    private Protocol()
    {
    }

    public static JSONObject parse(String line) throws LiveViewException
    {
        try
        {
            // The cast rejects valid JSON that is not an object; for example, "[1,2]" parses to an
            // array, and the ClassCastException is reported as malformed like a syntax error.
            return (JSONObject) new JSONParser().parse(line);
        }
        catch (ParseException | ClassCastException e)
        {
            // The whole offending line goes into the message.
            throw LiveViewExceptionType.SERVER_ERROR.error(e, "Malformed message: " + line);
        }
    }

    public static String schemaToText(Schema schema) throws LiveViewException
    {
        try
        {
            StringWriter w = new StringWriter();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            // Without the declaration, the text starts at the root element, which schemaFromText
            // reads back as the document element.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // Only the schema's document element is written, not the surrounding document.
            t.transform(new DOMSource(schema.as_xml().getDocumentElement()), new StreamResult(w));
            return w.toString();
        }
        catch (Exception e)
        {
            // Failures in creating the transformer or in the transform itself both end here, with
            // the cause's message.
            throw LiveViewExceptionType.BAD_SCHEMA_DESCRIBING_TABLE.error(e, e.getMessage());
        }
    }

    public static Schema schemaFromText(String xml) throws LiveViewException
    {
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Any input carrying a DOCTYPE fails to parse and lands in the catch. A parser that
            // does not know this feature name throws a ParserConfigurationException, which is
            // caught the same way.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            // The text is handed to the parser as UTF-8 bytes, and the Schema is built from the
            // root element.
            return new Schema(f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement());
        }
        catch (Exception e)
        {
            throw LiveViewExceptionType.BAD_SCHEMA_DESCRIBING_TABLE.error(e, e.getMessage());
        }
    }

    public static String rowToText(Tuple tuple) throws LiveViewException
    {
        try
        {
            // The JSON text comes from TupleJSONUtil; a StreamBaseException from it becomes a
            // GENERAL_ERROR.
            return TupleJSONUtil.toJSONMapString(tuple);
        }
        catch (StreamBaseException e)
        {
            throw LiveViewExceptionType.GENERAL_ERROR.error(e, e.getMessage());
        }
    }

    public static Tuple rowFromText(Schema schema, String json) throws LiveViewException
    {
        try
        {
            // The tuple is created from the caller's schema, so the JSON is read against that
            // schema, not one carried in the text.
            Tuple t = schema.createTuple();
            TupleJSONUtil.setTupleFromJSON(t, json);
            return t;
        }
        catch (StreamBaseException e)
        {
            throw LiveViewExceptionType.GENERAL_ERROR.error(e, e.getMessage());
        }
    }
}
