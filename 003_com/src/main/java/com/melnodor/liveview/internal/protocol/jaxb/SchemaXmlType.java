package com.melnodor.liveview.internal.protocol.jaxb;

import java.util.ArrayList;
import java.util.List;

/**
 * A table schema as the protocol carries it: the schema (an XML element, or JSON text), its key fields and
 * the data fields a result holds (all when empty).
 */
public class SchemaXmlType
{
    private Object schema;
    private final List<String> keyFields = new ArrayList<String>();
    private final List<String> dataFields = new ArrayList<String>();

    public Object getSchema() { return schema; }

    public void setSchema(Object schema) { this.schema = schema; }

    public List<String> getKeyFields() { return keyFields; }

    public List<String> getDataFields() { return dataFields; }
}
