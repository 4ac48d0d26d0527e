package com.melnodor.sb.util.internal;

import com.melnodor.org.json.simple.JSONValue;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.util.Xml;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the JSON forms of values that {@link TupleJSONUtil} reads back.
 */
public class SerializationUtil {

    private SerializationUtil() {
    }

    /**
     * The JSON object of a function: {"name", "environment": {"schema": schema XML, "value":
     * tuple}, "function": text}, the environment left out when there is none.
     *
     * @param environment the values the function captured, or null
     * @param options how the environment tuple is written
     */
    public static Map<String, Object> makeFunctionJSONObject(String name, Tuple environment, String stringRep,
            EnumSet<TupleJSONUtil.Options> options) throws TupleException {
        Map<String, Object> ret = new LinkedHashMap<String, Object>();
        ret.put("name", name);
        if (environment != null) {
            Map<String, Object> env = new LinkedHashMap<String, Object>();
            env.put("schema", Xml.serialize(environment.getSchema().as_xml(false), true));
            try {
                env.put("value", JSONValue.parse(TupleJSONUtil.toJSONString(environment, options)));
            } catch (StreamBaseException e) {
                throw new TupleException(e.getMessage(), e);
            }
            ret.put("environment", env);
        }
        ret.put("function", stringRep);
        return ret;
    }
}
