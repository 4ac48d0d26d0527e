package com.melnodor.sb.internal;

import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Xml;

/**
 * Schemas in JSON: an object whose "schema" member holds the schema's XML text, the form that
 * function environments take in tuple JSON.
 */
public class SchemaJSONUtil {

    private static final String SCHEMA_KEY = "schema";

    private SchemaJSONUtil() {
    }

    public static JSONObject toJSON(Schema schema) {
        JSONObject ret = new JSONObject();
        ret.put(SCHEMA_KEY, Xml.serialize(schema.as_xml(false), true));
        return ret;
    }

    public static String toJSONString(Schema schema) {
        return toJSON(schema).toJSONString();
    }

    /**
     * @throws StreamBaseException if the object holds no schema or its XML is not a schema
     */
    public static Schema schemaFromJSON(JSONObject json) throws StreamBaseException {
        String xml = json == null ? null : json.getString(SCHEMA_KEY);
        if (xml == null) {
            throw new StreamBaseException("JSON object holds no schema: " + json);
        }
        return new Schema(xml);
    }
}
