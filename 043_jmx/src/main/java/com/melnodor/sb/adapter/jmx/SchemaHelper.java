/*
 * Builds the StreamBase schemas for a JMX adapter's ports from one shared set of field-name
 * constants. Three package-private builders make input schemas named after the node. The public
 * builders make output and status schemas with fixed names, and all but the attribute-info schema
 * end in an inputTuple field whose type is the tuple of the schema passed in, so each result can
 * carry the input tuple that produced it. The listAttributes output nests attribute descriptions
 * by calling createAttributeInfoSchema.
 */
package com.melnodor.sb.adapter.jmx;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.Util;

public class SchemaHelper {
    public static final String FIELD_CMD = "command";
    public static final String FIELD_QUERY = "query";

    /**
     * Output field names; one name can have different types in different schemas, and time and
     * inputTuple appear in most output schemas.
     */
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_INPUT_TUPLE = "inputTuple";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_HOST = "host";
    public static final String FIELD_PORT = "port";
    public static final String FIELD_TIME = "time";
    public static final String FIELD_VALUE = "value";
    public static final String FIELD_VALUE_LIST = "valueList";
    public static final String FIELD_DATA_TYPE = "dataType";
    public static final String FIELD_ATTRIBUTES = "attributes";
    public static final String FIELD_ATTRIBUTE_NAME = "attributeName";
    public static final String FIELD_ATTRIBUTE_TYPE = "attributeType";
    public static final String FIELD_ATTRIBUTE_DESC = "attributeDescription";
    public static final String FIELD_ATTRIBUTE_READABLE = "isReadable";
    public static final String FIELD_ATTRIBUTE_WRITABLE = "isWritable";
    public static final String FIELD_BEAN_NAME = "beanName";
    public static final String FIELD_QUERY_BEAN_NAME = "queriedBeanName";
    public static final String FIELD_DOMAIN_NAME = "domainName";

    // Schema for the Control input port
    static Schema createControlSchema(final String nodeName) {
        // When Util.isEmpty reports the node name empty the schema gets an empty name; otherwise
        // the suffix is appended, so node "JMX1" gives "JMX1ControlInputSchema". The query and
        // attribute reader builders follow the same rule.
        return new Schema(
                (Util.isEmpty(nodeName) ? "" : nodeName + "ControlInputSchema"),
                new Schema.Field(FIELD_CMD, CompleteDataType.forString())
                );
    }

    // Schema for the Query input port
    static Schema createQuerySchema(final String nodeName) {
        // beanName and attributeName are string lists here, so a single input tuple can carry
        // several names.
        return new Schema(
                (Util.isEmpty(nodeName) ? "" : nodeName + "QueryInputSchema"),
                new Schema.Field(FIELD_QUERY, CompleteDataType.forString()),
                new Schema.Field(FIELD_BEAN_NAME, CompleteDataType.forStringList()),
                new Schema.Field(FIELD_ATTRIBUTE_NAME, CompleteDataType.forStringList())
                );
    }

    // Schema for the Attribute Reader input port
    static Schema createAttributeReaderSchema(final String nodeName) {
        return new Schema(
                (Util.isEmpty(nodeName) ? "" : nodeName + "AttributeReaderInputSchema"),
                new Schema.Field(FIELD_BEAN_NAME, CompleteDataType.forStringList()),
                new Schema.Field(FIELD_ATTRIBUTE_NAME, CompleteDataType.forStringList())
                );
    }

    /**
     * Every result field except time and inputTuple is a string or string list, so value,
     * valueList and dataType carry the read result as text, time is a timestamp and inputTuple
     * nests the given input schema.
     */
    public static final Schema createAttributeReaderOutputSchema(final Schema inSch) {

        final Schema.Field[] fields = {
                new Schema.Field(FIELD_BEAN_NAME, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_ATTRIBUTE_NAME, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_DATA_TYPE, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_VALUE, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_VALUE_LIST, null, CompleteDataType.forStringList()),
                new Schema.Field(FIELD_TIME, null, CompleteDataType.forTimestamp()),
                new Schema.Field(FIELD_INPUT_TUPLE, null, CompleteDataType.forTuple(inSch))
        };

        return new Schema("AttributeReaderOutputSchema", fields);
    }

    // This should be used for listMBeans query

    public static final Schema createlistMBeansOutputSchema(final Schema inSch) {
        // queriedBeanName is a single string while beanName is a list, so one output tuple pairs
        // one queried name with a list of bean names.
        final Schema.Field[] fields = {
                new Schema.Field(FIELD_QUERY_BEAN_NAME, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_BEAN_NAME, null, CompleteDataType.forStringList()),
                new Schema.Field(FIELD_INPUT_TUPLE, null, CompleteDataType.forTuple(inSch))
        };

        return new Schema("listMBeansOutputSchema", fields);
    }

    // This should be used for listDomains query

    public static final Schema createlistDomainsOutputSchema(final Schema inSch) {
        // Carries no queried name and no time, only the domain list and the echoed input tuple.
        final Schema.Field[] fields = {
                new Schema.Field(FIELD_DOMAIN_NAME, null, CompleteDataType.forStringList()),
                new Schema.Field(FIELD_INPUT_TUPLE, null, CompleteDataType.forTuple(inSch))
        };

        return new Schema("listDomainsOutputSchema", fields);
    }

    // This should be used for listAttributes query

    public static final Schema createlistAttributesOutputSchema(final Schema inSch) {
        // attributes is a list of tuples in attributeInfoSchema, whose element schema is built
        // anew on every call to this method.
        final Schema.Field[] fields = {
                new Schema.Field(FIELD_QUERY_BEAN_NAME, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_ATTRIBUTES, null, CompleteDataType.forList(CompleteDataType.forTuple(createAttributeInfoSchema()))),
                new Schema.Field(FIELD_TIME, null, CompleteDataType.forTimestamp()),
                new Schema.Field(FIELD_INPUT_TUPLE, null, CompleteDataType.forTuple(inSch))
        };

        return new Schema("listAttributesOutputSchema", fields);
    }

    // Part of listAttributes query schema

    public static final Schema createAttributeInfoSchema() {
        // Unlike the other output builders it takes no input schema and has no inputTuple field,
        // because it serves as the element type of the listAttributes output.
        final Schema.Field[] fields = {
                new Schema.Field(FIELD_ATTRIBUTE_NAME, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_ATTRIBUTE_TYPE, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_ATTRIBUTE_DESC, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_ATTRIBUTE_READABLE, null, CompleteDataType.forBoolean()),
                new Schema.Field(FIELD_ATTRIBUTE_WRITABLE, null, CompleteDataType.forBoolean())
        };

        return new Schema("attributeInfoSchema", fields);
    }

    // This should be included in the control status output.

    public static final Schema createControlStatusSchema(final Schema inSch) {
        // Control status is the only schema with host and port, and port is the only int field
        // among them.
        final Schema.Field[] fields = {
                new Schema.Field(FIELD_STATUS, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_MESSAGE, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_HOST, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_PORT, null, CompleteDataType.forInt()),
                new Schema.Field(FIELD_TIME, null, CompleteDataType.forTimestamp()),
                new Schema.Field(FIELD_INPUT_TUPLE, null, CompleteDataType.forTuple(inSch))
        };

        return new Schema("ControlStatusSchema", fields);
    }
    // QueryStatus Schema

    public static final Schema createQueryStatusSchema(final Schema inSch) {
        // These four fields also appear in the control and attribute reader status schemas, which
        // add host and port, or beanName and attributeName.
        final Schema.Field[] fields = {
                new Schema.Field(FIELD_STATUS, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_MESSAGE, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_TIME, null, CompleteDataType.forTimestamp()),
                new Schema.Field(FIELD_INPUT_TUPLE, null, CompleteDataType.forTuple(inSch))
        };

        return new Schema("QueryStatusSchema", fields);
    }

    // AttributeReaderStatus Schema

    public static final Schema createAttributeReaderStatusSchema(final Schema inSch) {
        // beanName and attributeName are single strings here though lists on the attribute reader
        // input, so each status tuple names one bean and one attribute.
        final Schema.Field[] fields = {
                new Schema.Field(FIELD_STATUS, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_MESSAGE, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_BEAN_NAME, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_ATTRIBUTE_NAME, null, CompleteDataType.forString()),
                new Schema.Field(FIELD_TIME, null, CompleteDataType.forTimestamp()),
                new Schema.Field(FIELD_INPUT_TUPLE, null, CompleteDataType.forTuple(inSch))
        };

        return new Schema("AttributeReaderStatusSchema", fields);
    }
}
