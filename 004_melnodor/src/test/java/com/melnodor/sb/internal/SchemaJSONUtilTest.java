/*
 * Turns a schema into JSON text, parses the text with fastjson and reads a schema back from it.
 * The schema nests a tuple type inside a list, so nested types must survive the trip. An empty
 * JSON object must be rejected with a StreamBaseException.
 */
package com.melnodor.sb.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;

import org.junit.Test;

/**
 * Schemas written to JSON and read back, as the data class factories store them.
 */
public class SchemaJSONUtilTest {

    @Test
    public void schemasSurviveATripThroughJSONText() throws Exception {
        Schema inner = new Schema(null, new Schema.Field("x", CompleteDataType.forDouble()));
        Schema s = new Schema(null, new Schema.Field("id", CompleteDataType.forLong()),
                new Schema.Field("points", CompleteDataType.forList(CompleteDataType.forTuple(inner))));
        // Parsing the written string again means the check covers the text form, not just an
        // in-memory JSON object.
        JSONObject read = JSON.parseObject(SchemaJSONUtil.toJSONString(s));
        assertEquals(s, SchemaJSONUtil.schemaFromJSON(read));
        try {
            SchemaJSONUtil.schemaFromJSON(new JSONObject());
            // Reached only when the empty object was accepted without an exception.
            fail();
        } catch (StreamBaseException e) {
            // no schema member
        }
    }
}
