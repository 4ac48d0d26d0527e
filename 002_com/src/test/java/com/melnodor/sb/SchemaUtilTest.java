/*
 * Checks that SchemaUtil writes a schema to an XML element and reads it back as an equal schema.
 * It runs both without a provider and with one that resolves named schemas and schema hashes. It
 * also covers merging a schema with parent schemas, throwing or collecting conflicts with a
 * parent, rejecting malformed schema XML, and expanding capture fields into flat or nested fields.
 * The roundTrip helper runs the write, serialize and parse steps in that order.
 */
package com.melnodor.sb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.util.Xml;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Schema XML written by SchemaUtil reads back as an equal schema.
 */
public class SchemaUtilTest {

    /**
     * The tuple, list and function fields below refer to this schema, and NAMED resolves it both
     * by the name inner and by its hash.
     */
    private static final Schema INNER = new Schema("inner", new Schema.Field("x", CompleteDataType.forDouble()));

    /**
     * Answers only for INNER: by name when the name is inner, and by hash when the bytes equal
     * INNER's hash. Anything else gives null.
     */
    private static final SchemaUtil.SchemaProvider NAMED = new SchemaUtil.SchemaProvider() {
        public Schema getNamedSchema(String name) {
            return "inner".equals(name) ? INNER : null;
        }

        public Schema getSchemaByHash(byte[] hash) {
            return Arrays.equals(hash, INNER.getHash()) ? INNER : null;
        }
    };

    private static Schema roundTrip(Schema s, SchemaUtil.SchemaProvider provider, EnumSet<SchemaUtil.CopyOptions> options)
            throws StreamBaseException {
        // Writes the schema with the given options and serializes the element to XML text. It then
        // parses that text back with big-endian byte order and the same provider.
        Element e = SchemaUtil.createXmlElement(s, provider, options);
        return SchemaUtil.createSchema(Xml.serialize(e, true), ByteOrder.BIG_ENDIAN, provider);
    }

    @Test
    public void everyFieldTypeRoundTrips() throws StreamBaseException {
        Schema s = new Schema("all", "all the types",
                new Schema.Field("b", "a bool", CompleteDataType.forBool()),
                new Schema.Field("s", CompleteDataType.forString()),
                new Schema.Field("blob", CompleteDataType.forBlob()),
                Schema.createTupleField("t", INNER),
                Schema.createListField("l", CompleteDataType.forList(CompleteDataType.forTuple(INNER))),
                new Schema.Field("c", CompleteDataType.forCapture("cap")),
                Schema.createFunctionField("f", INNER, CompleteDataType.forLongList()));
        EnumSet<SchemaUtil.CopyOptions> options = EnumSet.of(SchemaUtil.CopyOptions.INCLUDE_NAME,
                SchemaUtil.CopyOptions.INCLUDE_DESCRIPTION, SchemaUtil.CopyOptions.INCLUDE_UUID);
        // Runs once with no provider and once with NAMED, so the inner schema must round-trip
        // whether or not it can be looked up.
        for (SchemaUtil.SchemaProvider provider : new SchemaUtil.SchemaProvider[] { null, NAMED }) {
            Schema back = roundTrip(s, provider, options);
            assertEquals(s, back);
            assertTrue(SchemaUtil.sameFieldsIncludingDescriptions(s, back));
            assertEquals("all", back.getName());
            assertEquals("all the types", back.getDescription());
        }
        // Removing the nested field t.x by its dotted path gives a different schema. Sanitizing
        // these field names leaves the field-type hash unchanged.
        assertNotEquals(s, SchemaUtil.removeFields(s, "t.x"));
        assertArrayEquals(s.getFieldTypeHash(), SchemaUtil.sanitizeFieldNames(s).getFieldTypeHash());
    }

    @Test
    public void parentSchemasAreWrittenAndMerged() throws StreamBaseException {
        Schema parent = new Schema("parent", new Schema.Field("id", CompleteDataType.forInt()));
        Schema local = new Schema(null, new Schema.Field("id", CompleteDataType.forLong()),
                new Schema.Field("name", CompleteDataType.forString()));
        // Builds child from the local fields plus one parent. For the shared name id, the parent's
        // int widens to the local long.
        Schema child = SchemaUtil.createSchema("child", local, Arrays.asList(parent), null);
        // the parent's int is widened to the local long
        assertEquals(CompleteDataType.forLong(), child.getField("id").getCompleteDataType());
        assertEquals(Arrays.asList(parent), child.getParentSchemas());

        final Map<String, Schema> named = new HashMap<String, Schema>();
        named.put("parent", parent);
        // Resolves parent by name, so the parentage written with INCLUDE_PARENTAGE can be found on
        // read. Hash lookups always return null.
        SchemaUtil.SchemaProvider provider = new SchemaUtil.SchemaProvider() {
            public Schema getNamedSchema(String name) {
                return named.get(name);
            }

            public Schema getSchemaByHash(byte[] hash) {
                return null;
            }
        };
        Schema back = roundTrip(child, provider, EnumSet.of(SchemaUtil.CopyOptions.INCLUDE_NAME,
                SchemaUtil.CopyOptions.INCLUDE_PARENTAGE));
        assertEquals(child, back);
        assertEquals(Arrays.asList(parent), back.getParentSchemas());
    }

    @Test
    public void conflictingParentIsDroppedAndReported() throws StreamBaseException {
        Schema parent = new Schema("p", new Schema.Field("id", CompleteDataType.forString()));
        Schema local = new Schema(null, new Schema.Field("id", CompleteDataType.forInt()));
        try {
            // With no error list, a string parent field against an int local field throws
            // FieldConflictException.
            SchemaUtil.createSchema("child", local, Arrays.asList(parent), null);
            fail("string and int fields merged");
        } catch (SchemaUtil.FieldConflictException expected) {
        }
        java.util.List<StreamBaseException> errors = new java.util.ArrayList<StreamBaseException>();
        // With an error list the same merge succeeds. The conflicting parent is dropped, the local
        // int stays, and the first collected error names p under the badparent parameter.
        Schema child = SchemaUtil.createSchema("child", local, Arrays.asList(parent), null, errors);
        assertEquals(CompleteDataType.forInt(), child.getField("id").getCompleteDataType());
        assertEquals("p", errors.get(0).getParam("badparent"));
    }

    @Test
    public void badXmlIsRejected() throws StreamBaseException {
        // Each string breaks one rule: an unknown type name, a size on an int, a tuple value NAMED
        // cannot resolve, and a repeated field name. Each must raise XmlInterpretationException.
        String[] bad = {
                "<schema><field name='a' type='float'/></schema>",
                "<schema><field name='a' type='int' size='8'/></schema>",
                "<schema><field name='a' type='tuple' value='nosuch'/></schema>",
                "<schema><field name='a' type='int'/><field name='a' type='long'/></schema>", };
        for (String xml : bad) {
            try {
                SchemaUtil.createSchema(xml, ByteOrder.BIG_ENDIAN, NAMED);
                fail(xml);
            } catch (XmlInterpretationException expected) {
            }
        }
    }

    @Test
    public void capturesExpandToFlatOrNestedFields() throws StreamBaseException {
        // Binds the capture name cap to INNER; the field c in s refers to it by that name.
        com.melnodor.sb.internal.CapturedSchemas captured = new com.melnodor.sb.internal.CapturedSchemas();
        captured.put("cap", INNER);
        Schema s = new Schema(null, new Schema.Field("id", CompleteDataType.forInt()),
                new Schema.Field("c", CompleteDataType.forCapture("cap")));
        // FLATTEN puts INNER's fields in place of c at the top level, giving (id int, x double).
        // NEST keeps c as a tuple field that holds them.
        Schema flat = SchemaUtil.expandCaptureFields(null, s, CaptureTransformStrategy.FLATTEN.getOptionsGoingOut(), captured);
        assertEquals("(id int, x double)", flat.toHumanString());
        Schema nested = SchemaUtil.expandCaptureFields(null, s, CaptureTransformStrategy.NEST.getOptionsGoingOut(), captured);
        assertEquals("(id int, c (x double))", nested.toHumanString());
        try {
            // With an empty binding set, cap cannot be resolved and expansion fails with
            // SemanticValidationException.
            SchemaUtil.expandCaptureFields(null, s, CaptureTransformStrategy.FLATTEN.getOptionsGoingOut(),
                    new com.melnodor.sb.internal.CapturedSchemas());
            fail("unbound capture");
        } catch (SemanticValidationException expected) {
        }
    }
}
