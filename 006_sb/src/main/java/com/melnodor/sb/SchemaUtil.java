package com.melnodor.sb;

import com.melnodor.sb.CompleteDataType.CaptureType;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.operator.ParameterInterpretationException;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility methods for schemas.
 */
public class SchemaUtil {

    /**
     * createSchema reads originIndex as the position, in the schema array handed to
     * computeOutputSchema, of the input that caused the conflict.
     */
    public static class FieldConflictException extends SemanticValidationException {
        private final int originIndex;

        /**
         * A conflict in field types was detected in a way that means that the field
         * can be removed, and then the computation can continue
         * @param loc
         * @param msg
         * @param originIndex
         */
        public FieldConflictException(LocatedItem loc, String msg, int originIndex) {
            super(loc, msg);
            this.originIndex = originIndex;
        }

        public int getOriginIndex() {
            return originIndex;
        }
    }

    public enum CoercionOptions {

        /**
         * If there are multiple input arguments with different schemas, create an output
         * schema that is a subset of each input schema.
         */
        SUBSET(true, false) {
            @Override
            public CoercionOptions getInverse() {
                return SUPERSET;
            }
        },

        /**
         * If there are multiple input arguments with different schemas, create an output
         * schema that is a superset of each input schema.
         */
        SUPERSET(true, false) {
            @Override
            public CoercionOptions getInverse() {
                return SUBSET;
            }
        },

        STRICT_SUPERSET(true, false) {
            @Override
            public CoercionOptions getInverse() {
                return SUBSET;
            }
        },

        /**
         * Flattened (non-captured) fields transformed to captured types.
         */
        CAPTURE_FLAT_TO_RAW(true, true) {
            @Override
            public CoercionOptions getInverse() {
                return CAPTURE_RAW_TO_FLAT;
            }
        },

        /**
         * Captured field to tuple field.
         *
         * All previous capture fields become tuple (nested) fields.
         */
        CAPTURE_RAW_TO_NEST(false, true) {
            @Override
            public CoercionOptions getInverse() {
                return CAPTURE_NEST_TO_RAW;
            }
        },

        /**
         * Captured field to non-captured field.
         *
         * Capture fields become flattened: the fields of their nested schemas
         * become fields in the output schema. There must be no name conflicts
         * between these fields and other fields in the output schema.
         */
        CAPTURE_RAW_TO_FLAT(true, true) {
            @Override
            public CoercionOptions getInverse() {
                return CAPTURE_FLAT_TO_RAW;
            }
        },

        /**
         * Non captured field to captured field.
         *
         * Previous non-captured fields become encoded into the new
         * capture field.
         */
        CAPTURE_NEST_TO_RAW(false, true) {
            @Override
            public CoercionOptions getInverse() {
                return CAPTURE_RAW_TO_NEST;
            }
        },

        /**
         * Report an error when a field is missing during a schema calculation.
         */
        ERROR_ON_MISS_IN_SCHEMA_CALC(false, false) {
            @Override
            public CoercionOptions getInverse() {
                return this;
            }
        },

        /**
         * Ignore metadata fields when handling captures.
         */
        IGNORE_METADATA_FIELDS_FOR_CAPTURE(false, false) {
            @Override
            public CoercionOptions getInverse() {
                return this;
            }
        },

        /**
         * No capture transformation.
         */
        NOTHING(false, false) {
            @Override
            public CoercionOptions getInverse() {
                return this;
            }};

        private final boolean canChangeFieldCount;
        private final boolean transformsCaptures;

        private CoercionOptions(boolean canChangeFieldCount, boolean transformsCaptures) {
            this.canChangeFieldCount = canChangeFieldCount;
            this.transformsCaptures = transformsCaptures;
        }

        /**
         * Determine if this computation potentially changes the number of fields produced.
         *
         * @return true if the number of fields can change; false otherwise
         */
        public boolean canChangeFieldCount() {
            return canChangeFieldCount;
        }

        public boolean canTransformsCaptures() {
            return transformsCaptures;
        }

        public static boolean canTransformCaptures(Collection<CoercionOptions> options) {
            return findCaptureOption(options) != CoercionOptions.NOTHING;
        }

        /**
         * Returns the first capture-transforming option in iteration order. For an EnumSet that is
         * declaration order, so with both CAPTURE_FLAT_TO_RAW and CAPTURE_RAW_TO_FLAT present the
         * former wins. An empty or capture-free collection yields NOTHING.
         */
        public static CoercionOptions findCaptureOption(Collection<CoercionOptions> options) {
            for (CoercionOptions opt : options) {
                if (opt.canTransformsCaptures())
                    return opt;
            }
            return NOTHING;
        }

        public abstract CoercionOptions getInverse();

        /**
         * Inversion is not one-to-one. SUPERSET and STRICT_SUPERSET both map to SUBSET, so
         * {SUPERSET, STRICT_SUPERSET} inverts to {SUBSET}, and inverting twice turns
         * STRICT_SUPERSET into SUPERSET. Options that do not touch captures map to themselves.
         */
        public static Set<CoercionOptions> invert(Collection<CoercionOptions> options) {
            Set<CoercionOptions> ret = EnumSet.noneOf(CoercionOptions.class);
            for (CoercionOptions opt : options) {
                ret.add(opt.getInverse());
            }
            return ret;
        }

    };

    /**
     * Check if one schema is a superset of another.
     *
     * @param expectedParent Superset schema.
     * @param expectedChild Subset schema.
     * @return True if schema is a superset, false otherwise.
     */
    public static boolean isSuperSet(Schema expectedParent, Schema expectedChild) {
        // Besides a direct superset, only tuple fields one level deep are checked; deeper nesting
        // is not searched.
        if (expectedParent.isSupersetOf(expectedChild))
            return true;

        // See if the child schema is the schema of one of the tuple fields of the parent schema
        for (Schema.Field f : expectedParent) {
            if (f.getDataType() == DataType.TUPLE &&
                    f.getSchema().isSupersetOf(expectedChild))
                return true;
        }
        return false;
    }

    public static Schema EMPTY_SCHEMA = new Schema(null, new Schema.Field[0]);

    public static abstract class SchemaTraversal<T extends Exception> {
        public void visitSchema(Schema schema, String fieldPath) throws T {}

        public void visitField(Schema.Field field, String fieldPath) throws T {}

        /**
         * Triggers call(s) to the applicable run() version, depending on the complexity of the field.
         *
         * @param cdt
         * @param path
         * @throws T
         */
        public void run(CompleteDataType cdt, String path) throws T {
            // List element types add no path segment, so a tuple inside list field "a" is visited
            // with path "a".
            if (cdt.getElementType() != null) {
                run(cdt.getElementType(), path);
            } else if (cdt.getSchema() != null) {
                run(cdt.getSchema(), path);
            }
        }

        /**
         * Traverses all fields within the given schema.
         *
         * @param schema
         * @param path
         * @throws T
         */
        public void run(Schema schema, String path) throws T {
            // visitSchema runs before that schema's fields, and each visitField runs before its
            // field's nested type is traversed.
            visitSchema(schema, path);

            for (Field f : schema.getFields()) {
                // A null or empty root path yields bare names. For example, root "" and tuple
                // field a holding b visit "a", then "a.b".
                String fieldPath = Util.isEmpty(path) ? f.getName() : path + "." + f.getName();
                visitField(f, fieldPath);

                run(f.getCompleteDataType(), fieldPath);
            }
        }
    }

    public enum CopyOptions {
        INCLUDE_UUID,
        INCLUDE_NAME,
        INCLUDE_DESCRIPTION,
        INCLUDE_PARENTAGE,
        FORCE_NAMES
    }

    // -----------------------------------------------------------------------

    private static final Logger logger = LoggerFactory.getLogger(SchemaUtil.class);

    /**
     * A SchemaProvider that knows no schemas.
     */
    public static final SchemaProvider NULL_SCHEMA_PROVIDER = new SchemaProvider() {
        @Override
        public Schema getNamedSchema(String name) {
            return null;
        }

        @Override
        public Schema getSchemaByHash(byte[] hash) throws StreamBaseException {
            return null;
        }
    };

    /**
     * Arrays use identity equals and hashCode, so hash keys need a content comparator to be found
     * by value. Two distinct arrays with the same bytes map to one entry.
     */
    public static Map<byte[], Schema> newSchemaMap() {
        return new TreeMap<byte[], Schema>(new Util.ByteArrayComparator());
    }

    /**
     * Creates an XML element in a new DOM Document for the specified schema.
     *
     * @param schema         Schema to create the element for.
     * @param schemaProvider SchemaProvider for use when serializing captures; may be null.
     * @param options        Determines what is included in the element.
     * @return The XML element representing the schema.
     */
    public static Element createXmlElement(Schema schema, SchemaProvider schemaProvider, EnumSet<CopyOptions> options) {
        return createXmlElement(schema, Xml.newDocument(), schemaProvider, options);
    }

    /**
     * Creates an XML element under a DOM Document for the specified schema with the
     * INCLUDE_DESCRIPTION and INCLUDE_NAME options.
     *
     * @param schema         Schema to create the element for.
     * @param document       Document to contain the element.
     * @param schemaProvider SchemaProvider for use when serializing captures; may be null.
     * @return The XML element representing the schema.
     */
    public static Element createXmlElement(Schema schema, Document document, SchemaProvider schemaProvider) {
        return createXmlElement(schema, document, schemaProvider, EnumSet.of(CopyOptions.INCLUDE_DESCRIPTION, CopyOptions.INCLUDE_NAME));
    }

    /**
     * Creates an XML element under a DOM Node for the specified schema and appends it to that node.
     *
     * @param schema         Schema to create the element for.
     * @param parent         Node to contain the element.
     * @param schemaProvider SchemaProvider for use when serializing captures; may be null.
     * @param options        Determines what is included in the element.
     * @return The XML element representing the schema.
     */
    public static Element createXmlElement(Schema schema, Node parent, SchemaProvider schemaProvider, EnumSet<CopyOptions> options) {
        // A Document's getOwnerDocument() returns null, so a document node is used directly as the
        // owner.
        Element elt = createXmlElement(schema, parent.getNodeType() == Node.DOCUMENT_NODE ? (Document)parent : parent.getOwnerDocument(), schemaProvider, options);
        parent.appendChild(elt);
        return elt;
    }

    /**
     * Creates an XML element under a DOM Document for the specified schema with optional
     * INCLUDE_DESCRIPTION and INCLUDE_NAME options.
     *
     * @param schema         Schema to create the element for.
     * @param document       Document to contain the element.
     * @param schemaProvider SchemaProvider for use when serializing captures; may be null.
     * @param options  Determines if the description and name are included in the element.
     * @return The XML element representing the schema.
     */
    public static Element createXmlElement(Schema schema, Document document, SchemaProvider schemaProvider, EnumSet<CopyOptions> options) {
        // Null options mean name and description, matching the three-argument overload.
        if (options == null) {
            options = EnumSet.of(CopyOptions.INCLUDE_DESCRIPTION, CopyOptions.INCLUDE_NAME);
        }

        Element elt = document.createElement("schema");

        if (options.contains(CopyOptions.INCLUDE_NAME) && !Util.isEmpty(schema.getName())) {
            elt.setAttribute("name", schema.getName());
        }

        if (options.contains(CopyOptions.INCLUDE_UUID)) {
            // The hash string written here is read back as "uuid" and compared with the recomputed
            // hash.
            elt.setAttribute("uuid", schema.getHashString());
        }

        boolean parentsIncluded = false;
        if (options.contains(CopyOptions.INCLUDE_PARENTAGE) && !Util.isEmpty(schema.getParentSchemas())) {
            parentsIncluded = true;

            // First we do the parents
            Element parentSchemaElement = elt.getOwnerDocument().createElement("parent-schemas");

            for (Schema par : schema.getParentSchemas()) {
                assert par != null;
                Element singleParentSchemaElement = parentSchemaElement.getOwnerDocument().createElement("parent-schema");

                // A parent is written by name only if FORCE_NAMES is set, or the provider resolves
                // that name to an equal schema. Otherwise it is inlined so a reader without that
                // name can still rebuild it.
                if (!Util.isEmpty(par.getName()) &&
                        (options.contains(CopyOptions.FORCE_NAMES) ||
                                (schemaProvider != null && par.equals(schemaProvider.getNamedSchema(par.getName()))))) {
                    singleParentSchemaElement.setAttribute("name", par.getName());
                } else {
                    // The inlined parent uses the default options, name and description, not the
                    // caller's options.
                    Element subElement = createXmlElement(par, document, schemaProvider);
                    singleParentSchemaElement.appendChild(subElement);
                }
                parentSchemaElement.appendChild(singleParentSchemaElement);
            }

            elt.appendChild(parentSchemaElement);
        }

        // When parent-schemas are written, only locally defined fields become field elements.
        // Inherited fields are rebuilt on reading by merging the parents back in, so writing all
        // fields here would duplicate them.
        Field[] fields = parentsIncluded? schema.getLocallyDefinedFields().getFields() : schema.getFields();
        for (int i = 0; i < fields.length; i++) {
            Element fieldElt = Xml.addElement(elt, "field");
            schemaHelper.get(fields[i]).fillInField(fieldElt, fields[i], schemaProvider, options);
        }

        if (options.contains(CopyOptions.INCLUDE_DESCRIPTION) && !Util.isEmpty(schema.getDescription())) {
            // The description is stored in a property element placed as the first child of the schema element.
            Element commentElt = elt.getOwnerDocument().createElement("property");
            commentElt.setAttribute("name", "description");
            commentElt.setAttribute("value", schema.getDescription());
            // The property is inserted as the first child after the fields and parent-schemas have
            // been appended. The reader scans all property elements, so position does not affect
            // parsing.
            elt.insertBefore(commentElt, elt.getFirstChild());
        }

        return elt;
    }

    private static class SchemaHelper implements DataType.Registry.Functor {
        /**
         * String.getBytes() uses the platform default charset, so names outside ASCII hash
         * according to that charset. The size goes in as decimal text; for example, size 4 adds
         * the single byte for '4'.
         */
        void hashField(Field f, boolean includeName, MessageDigest md) {
            if (includeName) {
                md.update(f.getName().getBytes());
            }
            md.update(f.getDataType().toString().getBytes());

            String size = Integer.toString(f.getSize());
            md.update(size.getBytes());
        }

        Field validateAndCreateField(String fieldName, DataType type, int actualSize, ByteOrder ord,
                SchemaProvider schemaProvider, Element fieldElement) throws XmlInterpretationException {
            // When the size attribute is omitted, actualSize equals type.getSize() and this check
            // passes. An explicit size must match the type's fixed size exactly.
            if (actualSize != type.getSize()) {
                throw new XmlInterpretationException(XmlLocation.forNode(fieldElement),
                        MessageFormat.format("Field type {0} should have size {1} but {2} was specified",
                                type,
                                type.getSize(),
                                actualSize));
            }
            return null;
        }

        /**
         * Sets the name, type, and description XML attributes.
         *
         * @param elt
         * @param field
         * @param provider
         * @param options
         */
        final void fillInField(Element elt, Field field, SchemaProvider provider, EnumSet<CopyOptions> options) {
            elt.setAttribute("name", field.getName());

            DataType dataType = field.getDataType();
            elt.setAttribute("type", dataType.getName());

            if (options.contains(CopyOptions.INCLUDE_DESCRIPTION))
                elt.setAttribute("description", field.getDescription());

            fillInFieldDetails(elt, field.getCompleteDataType(), provider, options);
        }

        void fillInFieldDetails(Element elt, CompleteDataType cdt, SchemaProvider provider, EnumSet<CopyOptions> options) {
            // nothing to do for a simple datatype
        }

        Field sanitizeFieldName(int index, CompleteDataType type) {
            return new Field("f_" + index, type);
        }
    }

    /**
     * The default helper serves the listed fixed-size types. This field is initialized before the
     * static block below registers the other types, which relies on textual order.
     */
    private static final DataType.Registry<SchemaHelper> schemaHelper = new DataType.Registry<SchemaHelper>(
            new SchemaHelper(),
            DataType.BOOL,
            DataType.INT,
            DataType.LONG,
            DataType.DOUBLE,
            DataType.TIMESTAMP);
    static {
        schemaHelper.register(DataType.STRING,
                new SchemaHelper() {
            @Override
            Field validateAndCreateField(String fieldName, DataType type, int actualSize, ByteOrder ord,
                    SchemaProvider schemaProvider, Element fieldElement) throws XmlInterpretationException {
                // Strings and blobs can have variable size
                return null;
            }
        });

        schemaHelper.register(DataType.BLOB,
                new SchemaHelper() {
            @Override
            Field validateAndCreateField(String fieldName, DataType type, int actualSize, ByteOrder ord,
                    SchemaProvider schemaProvider, Element fieldElement) throws XmlInterpretationException {
                // An explicit size is accepted only if it is -1. With no size attribute,
                // actualSize is type.getSize(), which must then equal -1 to pass.
                if (actualSize != -1) {
                    throw new XmlInterpretationException(XmlLocation.forNode(fieldElement),
                            "Field size must be omitted for blobs");
                }
                // Strings and blobs can have variable size
                return null;
            }
        });

        schemaHelper.register(DataType.CAPTURE,
                new SchemaHelper() {
            @Override
            Field validateAndCreateField(String fieldName, DataType type, int actualSize, ByteOrder ord,
                    SchemaProvider schemaProvider, Element fieldElement) throws XmlInterpretationException {
                try {
                    // The capture type name is coerced into a valid identifier, so an invalid name
                    // is altered rather than rejected.
                    LocatedString typeName = Xml.attributeLoc(fieldElement, "type-name");
                    CompleteDataType exType = CompleteDataType.forCapture(
                            Util.forceValidIdentifier(Loc.unwrap(typeName)));
                    return new Field(fieldName, exType);
                } catch (XmlParsingException ex) {
                    throw new XmlInterpretationException(XmlLocation.forNode(fieldElement), ex);
                }
            }
            @Override
            void hashField(Field f, boolean includeName, MessageDigest md) {
                if (includeName) {
                    md.update(f.getName().getBytes());
                }
                CaptureType typ = (CaptureType)f.getCompleteDataType();
                md.update(f.getDataType().getName().getBytes());
                md.update(typ.getCaptureName().getBytes());
            }
            @Override
            void fillInFieldDetails(Element elt, CompleteDataType cdt, SchemaProvider schemaProvider, EnumSet<CopyOptions> options) {
                elt.setAttribute("type-name", ((CaptureType)cdt).getCaptureName());
            }
        });

        schemaHelper.register(DataType.TUPLE,
                new SchemaHelper() {
            @Override
            Field sanitizeFieldName(int index, CompleteDataType type) {
                return new Field("f_" + index,
                        CompleteDataType.forTuple(sanitizeFieldNames(type.getSchema())));
            }

            @Override
            void hashField(Field f, boolean includeName, MessageDigest md) {
                if (includeName) {
                    md.update(f.getName().getBytes());
                }
                md.update(f.getDataType().getName().getBytes());
                // With includeName false, the nested field-type hash is used, so nested field
                // names are excluded from the name-free hash as well.
                md.update(includeName ? f.getSchema().getHash() :
                    f.getSchema().getFieldTypeHash());
            }

            @Override
            Field validateAndCreateField(String fieldName, DataType type, int actualSize, ByteOrder ord,
                    SchemaProvider schemaProvider, Element fieldElement) throws XmlInterpretationException {

                Schema s = extractSchemaFromField(ord, schemaProvider, fieldElement, "Nested tuple", "value");
                return Schema.createTupleField(fieldName, s);
            }

            @Override
            void fillInFieldDetails(Element elt, CompleteDataType cdt, SchemaProvider schemaProvider, EnumSet<CopyOptions> options) {
                Schema nestedSchema = cdt.getSchema();
                if (nestedSchema != null) {
                    // Unlike parents, a nested tuple schema is written by name whenever the
                    // provider knows any schema of that name. Equality is not checked. Otherwise
                    // the schema is inlined as a child of the field element.
                    if (schemaProvider != null &&
                            schemaProvider.getNamedSchema(nestedSchema.getName()) != null) {
                        elt.setAttribute("value", nestedSchema.getName());
                    } else {
                        SchemaUtil.createXmlElement(nestedSchema, elt, schemaProvider, options);
                    }
                }
            }
        });

        schemaHelper.register(DataType.LIST,
                new SchemaHelper() {
            @Override
            Field sanitizeFieldName(int index, CompleteDataType type) {
                // The element type is sanitized with the list's own index, and only its type is
                // kept. The element's field name never appears in the result.
                return Schema.createListField("f_" + index,
                        schemaHelper.get(type.getElementType().getDataType()).sanitizeFieldName(
                                index, type.getElementType()).getCompleteDataType());
            }
            @Override
            void hashField(Field f, boolean includeName, MessageDigest md) {
                if (includeName) {
                    md.update(f.getName().getBytes());
                }
                md.update(f.getDataType().getName().getBytes());
                Field dummyListElementField = new Field("list",
                        f.getElementType());
                // When includeName is true, the literal name "list" of the dummy field also enters
                // the digest. Changing that literal would change every list field's hash.
                schemaHelper.get(dummyListElementField).hashField(dummyListElementField, includeName, md);
                // A dummy field of the given list element type is made so that
                // schemaHelper.get can be called
            }
            @Override
            Field validateAndCreateField(String fieldName, DataType type, int actualSize, ByteOrder ord,
                    SchemaProvider schemaProvider, Element fieldElement) throws XmlInterpretationException {
                Element elementType = Xml.onlyTag(fieldElement, "element-type");
                CompleteDataType completeType = createType(ord, schemaProvider, elementType);
                return Schema.createListField(fieldName, completeType);
            }

            @Override
            void fillInFieldDetails(Element elt, CompleteDataType cdt, SchemaProvider schemaProvider,
                    EnumSet<CopyOptions> options) {
                // The element type is written as an element-type child with its own type
                // attribute, mirroring how it is read back.
                Element listElementTypeXmlNode = Xml.addElement(elt, "element-type");
                CompleteDataType listElementCompleteDataType = cdt.getElementType();
                listElementTypeXmlNode.setAttribute("type", listElementCompleteDataType.getName());
                schemaHelper.get(listElementCompleteDataType).fillInFieldDetails(
                        listElementTypeXmlNode, listElementCompleteDataType, schemaProvider, options);
            }
        });

        schemaHelper.register(DataType.FUNCTION,
                new SchemaHelper() {
            @Override
            Field sanitizeFieldName(int index, CompleteDataType type) {
                // Argument schema fields are renamed from f_0, and the return type is sanitized
                // like a list element.
                return Schema.createFunctionField("f_" + index,
                        sanitizeFieldNames(type.getArgumentSchema()),
                        schemaHelper.get(type.getReturnType().getDataType()).sanitizeFieldName(
                                index, type.getReturnType()).getCompleteDataType());
            }
            @Override
            void hashField(Field f, boolean includeName, MessageDigest md) {
                if (includeName) {
                    md.update(f.getName().getBytes());
                }
                md.update(f.getDataType().getName().getBytes());
                Field dummyReturnField = new Field("return",
                        f.getCompleteDataType().getReturnType());
                // As with lists, the literal "return" is digested when includeName is true. The
                // argument schema contributes only when present.
                schemaHelper.get(dummyReturnField).hashField(dummyReturnField, includeName, md);
                Schema schema = f.getCompleteDataType().getArgumentSchema();
                if (schema != null) {
                    md.update(includeName ? schema.getHash() :
                        schema.getFieldTypeHash());
                }
            }

            @Override
            Field validateAndCreateField(String fieldName, DataType type, int actualSize, ByteOrder ord,
                    SchemaProvider schemaProvider, Element fieldElement) throws XmlInterpretationException {
                Element elementType = Xml.onlyTag(fieldElement, "return");
                CompleteDataType completeType = createType(ord, schemaProvider, elementType);

                Schema s = extractSchemaFromField(ord, schemaProvider, fieldElement, "Function", "input-schema");
                return Schema.createFunctionField(fieldName, s, completeType);
            }
            @Override
            void fillInFieldDetails(Element elt, CompleteDataType cdt, SchemaProvider schemaProvider,
                    EnumSet<CopyOptions> options) {
                // The return type goes into a return child first, then the argument schema as an
                // input-schema name or inline schema.
                Element returnTypeXmlNode = Xml.addElement(elt, "return");
                CompleteDataType returnCompleteDataType = cdt.getReturnType();
                returnTypeXmlNode.setAttribute("type", returnCompleteDataType.getName());
                schemaHelper.get(returnCompleteDataType).fillInFieldDetails(
                        returnTypeXmlNode, returnCompleteDataType, schemaProvider, options);

                Schema nestedSchema = cdt.getArgumentSchema();
                if (nestedSchema != null) {
                    if (schemaProvider != null &&
                            schemaProvider.getNamedSchema(nestedSchema.getName()) != null) {
                        elt.setAttribute("input-schema", nestedSchema.getName());
                    } else {
                        SchemaUtil.createXmlElement(nestedSchema, elt, schemaProvider, options);
                    }
                }
            }
        });
        // Registration is closed here, after every type has its helper and before any lookup from
        // another class.
        schemaHelper.finishedRegistering();
    }

    /**
     * Writes the type details of the field (element type, capture name, function signature,
     * nested schema) into its XML element, as createXmlElement does.
     */
    static void fillInFieldDetails(Element elt, Field field) {
        schemaHelper.get(field).fillInFieldDetails(elt, field.getCompleteDataType(), null,
                EnumSet.of(CopyOptions.INCLUDE_DESCRIPTION, CopyOptions.INCLUDE_NAME));
    }

    /**
     * Creates a schema from an XML string.
     *
     * @param xml    The XML string.
     * @param ord    Native byte order for the schema
     * @param schemaProvider for loading a schema by name
     * @return The new schema.
     * @throws XmlInterpretationException if the some XML aspect of this is not in the proper format.
     * @throws ParameterInterpretationException
     * @throws SchemaValidationException  if the schema is not valid.
     */
    public static Schema createSchema(String xml, ByteOrder ord, SchemaProvider schemaProvider)
    throws XmlInterpretationException, ParameterInterpretationException,
    SchemaValidationException, StreamBaseException {
        return createSchema(Xml.parseString(xml).getDocumentElement(), ord, schemaProvider);
    }

    /**
     * Creates a schema from an XML document element named "schema"
     *
     * @param element The XML DOM tree.
     * @param ord     Native byte order for the schema.
     * @param schemaProvider for loading a schema by name
     * @return The new schema.
     * @throws XmlInterpretationException if the XML is in an unexpected format.
     */
    public static Schema createSchema(Element element, ByteOrder ord,
            SchemaProvider schemaProvider) throws XmlInterpretationException {
        return createSchema(element, ord, schemaProvider, null);
    }

    /**
     * Creates a schema from an XML document element named "schema" with optional error collection
     *
     * @param element     The XML DOM tree.
     * @param ord         Native byte order for the schema.
     * @param schemaProvider for loading a schema by name
     * @param errors      where non-fatal errors are collected, if there are any
     * @return The new schema.
     * @throws XmlInterpretationException
     *                                    if the XML is in an unexpected format.
     */
    public static Schema createSchema(Element element, ByteOrder ord,
            SchemaProvider schemaProvider, List<StreamBaseException> errors)
    throws XmlInterpretationException {
        Xml.expectTag(element, "schema");

        List<Schema> parentSchemas = new ArrayList<Schema>();
        String description = null;

        // parent-schemas is optional; when absent, the loop over parent-schema elements has
        // nothing to visit.
        Element parentSchemasElement = Xml.onlyTag(element, "parent-schemas", Xml.NOT_REQUIRED);
        for (Element parent : Util.iter(Xml.elements(parentSchemasElement, "parent-schema"))) {
            Schema parentSchema;

            if (parent.hasAttribute("name")) {
                String findSchema = parent.getAttribute("name");
                // schemaProvider must be non-null whenever a parent is referenced by name.
                parentSchema = schemaProvider.getNamedSchema(findSchema);
                if (parentSchema == null) {
                    XmlInterpretationException ex = new XmlInterpretationException(XmlLocation.forNode(parent),
                            Msg.format("Could not find parent schema {0}", findSchema));
                    // With an errors list, an unresolved parent is recorded and skipped, and the
                    // schema is built from the remaining parents.
                    if (errors == null) {
                        throw ex;
                    }
                    errors.add(ex);
                }
            } else {
                Element xmlSchema = Xml.onlyTag(parent, "schema");
                // Inline parents are parsed without the errors list, so any failure inside them
                // throws.
                parentSchema = createSchema(xmlSchema, ord, schemaProvider);
            }
            if (parentSchema != null) {
                parentSchemas.add(parentSchema);
            }
        }

        // Retrieve the description from the property element first.
        for (Element property : Util.iter(Xml.elements(element, "property"))) {
            String   name = property.getAttribute("name");
            if (name.equals("description")) {
                description = property.getAttribute("value");
            }
        }

        // If the description is not defined by the property tag then retrieve it from the attribute on the opening schema tag.
        if (Util.isEmpty(description)) {
            description = element.getAttribute("description");
        }

        // Create the schema.
        String           name         = element.getAttribute("name");
        // An absent or empty name attribute yields an unnamed schema.
        if (name.equals("")) {
            name = null;
        }
        byte[] hash = null;
        String uuid = element.getAttribute("uuid");

        if (uuid.length() > 0) {
            hash = Util.fromHexString(uuid);
        }

        List<Field>    fields       = new ArrayList<Field>();
        Schema res;

        for (Element fieldElement : Util.iter(Xml.elements(element, "field"))) {
            Field newField = createField(ord, schemaProvider, fieldElement);
            if (fieldElement.hasAttribute("description")) {
                newField.setDescription(fieldElement.getAttribute("description"));
            }
            fields.add(newField);
        }

        try {
            res = new Schema(name, fields, ord);
        } catch (StreamBaseIllegalArgumentException ex) {
            throw new XmlInterpretationException(XmlLocation.forNode(element), ex);
        }

        // A uuid that disagrees with the computed hash is logged at debug level only. The computed
        // hash is kept.
        if (hash != null && !Arrays.equals(res.getHash(), hash)) {
            logger.debug("Hash from uuid {} does not match generated hash {}",
                    Util.toHexString(hash), res.getHashString());
        }

        // If there are parent schemas, combine them with the fields defined here.
        if (!Util.isEmpty(parentSchemas)) {
            try {
                // res is replaced here, so the description is set afterwards to land on the schema
                // actually returned.
                res = createSchema(name, res, parentSchemas, XmlLocation.forNode(element), errors);
            } catch (StreamBaseException e) {
                throw new XmlInterpretationException(e.getLocation(), e);
            }
        }
        res.setDescription(description);
        return res;
    }

    private static Schema.Field createField(ByteOrder ord, SchemaProvider schemaProvider, Element element)
    throws XmlInterpretationException {
        String fieldName = element.getAttribute("name");
        // getAttribute returns "" when the attribute is absent, so a missing and an empty name are
        // both rejected.
        if (fieldName.length() == 0) {
            throw new XmlInterpretationException(XmlLocation.forNode(element), "No field name");
        }
        return createField(ord, schemaProvider, element, fieldName);
    }

    private static CompleteDataType createType(ByteOrder ord, SchemaProvider schemaProvider, Element element)
    throws XmlInterpretationException {
        // "element" is a placeholder name; only the resulting type is kept.
        return createField(ord, schemaProvider, element, "element").getCompleteDataType();
    }

    public static CompleteDataType createType(Element element)
            throws XmlInterpretationException {
        // There is no schema provider, so tuple or function types must carry inline schemas; a
        // name reference throws a RuntimeException.
        return createType(ByteOrder.nativeOrder(), null, element);
    }

    private static Schema.Field createField(ByteOrder ord, SchemaProvider schemaProvider, Element element,
            String fieldName)
    throws XmlInterpretationException {
        String fieldTypeName = element.getAttribute("type");
        if (fieldTypeName.length() == 0) {
            throw new XmlInterpretationException(XmlLocation.forNode(element), "No field type");
        }

        DataType type = DataType.forName(fieldTypeName);
        if (type == null) {
            throw new XmlInterpretationException(XmlLocation.forNode(element), "Unknown field type \"" + fieldTypeName + '"');
        }

        int actualSize;
        if (element.hasAttribute("size")) {
            try {
                actualSize = Integer.parseInt(element.getAttribute("size"));
            } catch (NumberFormatException e) {
                throw new XmlInterpretationException(XmlLocation.forNode(element), "Bad format for field size");
            }
        } else {
            actualSize = type.getSize();
        }

        // A null return means the type needs no extra XML, and the caller builds a plain field of
        // that type. Composite types return the finished field.
        Field newField = schemaHelper.get(type).validateAndCreateField(
                fieldName, type, actualSize, ord, schemaProvider, element);
        if (newField == null) {
            newField = Schema.createField(type, fieldName);
        }
        return newField;
    }

    public static byte[] buildHash(Schema schema, boolean includeFieldNames) {
        return buildHash(schema.getFields(), includeFieldNames);
    }

    /**
     * Build an MD5 hash of the given field array.
     *
     * @param fields An array of Field objects.
     * @param includeFieldNames whether the field names are part of the hash
     * @return The MD5 hash.
     */
    static public byte[] buildHash(Field[] fields, boolean includeFieldNames) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            
            // Field order matters: the same fields in a different order produce a different hash.
            for (Field field:fields) {
                schemaHelper.get(field).hashField(field, includeFieldNames, md);
            }
            byte[] b = md.digest();
            // The hash is trimmed to 16 bytes
            byte[] out = new byte[16];
            // MD5 digests are 16 bytes, so out holds the whole digest. A shorter digest would
            // leave trailing zero bytes.
            System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
            return out;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this exception is not expected in
            // practice.
            throw new RuntimeException("Unable to calculate schema hash", e);
        }
    }

    /**
     * Creates a schema with the same exact fields but a different name. This is not
     * a subset operation!
     *
     * @param name
     * @param schema
     * @return
     * @throws StreamBaseException
     */
    public static Schema createSchema(String name, Schema schema) throws StreamBaseException {
        try {
            return new Schema(name, schema);
        } catch (IllegalArgumentException e) {
            Throwable cause = e.getCause();
            if (cause instanceof StreamBaseException)
                throw (StreamBaseException)cause;
            throw e;
        }
    }

    /**
     * Try to create a schema for the given input arguments.
     *
     * @param name The new schema's name
     * @param definedHere The fields defined by this schema itself.
     * @param parentSchemas The parent schemas of this schema
     * @param loc used only for exceptions
     * @return
     * @throws StreamBaseException if the schema can't be created.
     */
    public static Schema createSchema(String name, Schema definedHere,
            List<Schema> parentSchemas,
            Location loc)
    throws StreamBaseException {
        return createSchema(name, definedHere, parentSchemas, loc, null);
    }

    /**
     * Try to create a schema for the given input arguments.
     *
     * @param name The new schema's name
     * @param definedHere The fields defined by this schema itself.
     * @param parentSchemaNames Names of the parent schemas of the schema to create.
     * @param provider Used to find the parent schemas from names
     * @param loc used only for exceptions
     * @param storeExceptions Used to report which parent caused any exceptions
     * @return
     * @throws StreamBaseException if the schema can't be created.
     */
    public static Schema createSchema(String name, Schema definedHere,
            List<String> parentSchemaNames, SchemaProvider provider, Location loc,
            List<StreamBaseException> storeExceptions)
    throws StreamBaseException {
        List<Schema> parentSchemas = new ArrayList<Schema>(parentSchemaNames.size());
        for (String parentSchemaName : parentSchemaNames) {
            Schema namedSchema = provider.getNamedSchema(parentSchemaName);
            if (namedSchema != null) {
                parentSchemas.add(namedSchema);
            } else {
                // storeExceptions must be non-null whenever a name may not resolve, and provider
                // must always be non-null. An unresolved parent is reported and skipped, and
                // creation continues with the parents that were found.
                storeExceptions.add(new StreamBaseException(loc,
                        Msg.format("Parent schema \"{0}\" no found",
                                parentSchemaName)));
            }
        }
        return createSchema(name, definedHere, parentSchemas, loc, storeExceptions);
    }

    /**
     * Try to create a schema for the given input arguments.
     *
     * @param name The new schema's name
     * @param definedHere The fields defined by this schema itself.
     * @param parentSchemas The parents of the schema being created
     * @param loc used only for exceptions
     * @param storeExceptions Used to store which parents caused any exceptions
     * @return
     * @throws StreamBaseException if the schema can't be created.
     */
    public static Schema createSchema(String name, Schema definedHere,
            List<Schema> parentSchemas,
            Location loc, List<StreamBaseException> storeExceptions)
    throws StreamBaseException {
        // Superset the parent schemas first, then the fields defined here.
        List<Schema> schemas = new ArrayList<Schema>();
        // Parents go first and definedHere goes last, so superset merging keeps parent field order
        // ahead of local fields. ERROR_ON_MISS_IN_SCHEMA_CALC turns a field-type clash into an
        // exception instead of a silently narrowed result.
        if (parentSchemas == null) {
            parentSchemas = Collections.emptyList();
        }
        schemas.addAll(parentSchemas);
        schemas.add(definedHere);
        try {
            Schema actualFields = SchemaUtil.computeOutputSchema(
                    loc,
                    schemas.toArray(new Schema[0]),
                    EnumSet.of(SchemaUtil.CoercionOptions.SUPERSET,
                            SchemaUtil.CoercionOptions.ERROR_ON_MISS_IN_SCHEMA_CALC),
                    null, null);
            return new Schema(name, definedHere, parentSchemas, actualFields);
        } catch (StreamBaseException ex) {
            if (storeExceptions == null) {
                throw ex;
            } else {
                storeExceptions.add(ex);
            }
            // storeExceptions is non-null from here on, since a null list rethrows above. A
            // StreamBaseException other than FieldConflictException from this retry propagates to
            // the caller.
            try {
                // Maybe the problem is in the parents, let's try with the fields defined
                // here first.
                List<Schema> hereFieldsFirst = new ArrayList<Schema>();
                hereFieldsFirst.add(definedHere);
                hereFieldsFirst.addAll(parentSchemas);

                // definedHere sits at index 0 in this retry, so a FieldConflictException's origin
                // index minus one is the position of the conflicting parent in parentSchemas. If
                // this pass succeeds, only definedHere is returned and the parents are not merged
                // in.
                SchemaUtil.computeOutputSchema(
                        loc,
                        hereFieldsFirst.toArray(new Schema[0]),
                        EnumSet.of(SchemaUtil.CoercionOptions.SUPERSET,
                                SchemaUtil.CoercionOptions.ERROR_ON_MISS_IN_SCHEMA_CALC),
                                null, null);
                return definedHere;
            } catch (FieldConflictException conflict) {
                // Ok, so an exception occurred, now we should try to create a schema without
                // the problem schema
                int problemParent = conflict.getOriginIndex() - 1;
                // The list is copied so the caller's parentSchemas is left unchanged. Each retry
                // drops exactly one parent, so the recursion ends after at most
                // parentSchemas.size() levels. Each failing level appends its own exception to
                // storeExceptions.
                List<Schema> newParents = new ArrayList<Schema>(parentSchemas);
                Schema remove = newParents.remove(problemParent);
                // The first exception, already in storeExceptions, records which parent was
                // dropped under the "badparent" parameter.
                ex.setParam("badparent", remove.getName());
                // With every parent dropped, the result carries only the locally defined fields.
                if (Util.isEmpty(newParents)) {
                    return new Schema(name, definedHere);
                } else {
                    return createSchema(name, definedHere, newParents, loc, storeExceptions);
                }
            }
        }
    }

    /**
     * Returns a new schema with the specified additional fields.
     *
     * @param base             The host schema.
     * @param additionalFields The zero or more additional fields.
     * @return Returns a new schema with the specified additional fields.
     */
    public static Schema addFields(final Schema base, final Field... additionalFields) {
        return addFields(base, base.getName(), additionalFields);
    }

    /**
     * Returns a new schema with the specified additional fields and names.
     *
     * @param base             The host schema.
     * @param newName          The new schema's name.
     * @param additionalFields The zero or more additional fields.
     * @return Returns the new schema with the specified additional fields and names.
     */
    public static Schema addFields(final Schema base, final String newName, final Field... additionalFields) {
        final Field[] baseFields = base.getFields();
        // Base fields come first, followed by the additional ones in argument order. The base byte
        // order is kept.
        return new Schema(newName, Util.concat(baseFields, additionalFields), base.getByteOrder());
    }

    public static Schema removeFields(Schema base, String... fieldNames) {
        return removeFields(base, "", fieldNames);
    }

    private static Schema removeFields(Schema base, String fieldPrefix, String... fieldNames) {
        ArrayList<Field> fields = new ArrayList<Field>();
        List<String> fieldsToRemove = new ArrayList<String>(fieldNames.length);
        for (String name : fieldNames) {
            fieldsToRemove.add(name);
        }
        for (Field existingField : base) {
            String fullExistingField = fieldPrefix + existingField.getName();
            boolean remove = false;
            boolean recurse = false;
            // Names are full dotted paths from the top schema; fieldPrefix holds the path of the
            // enclosing tuple. For example, removing "a.x" from a schema whose tuple field a holds
            // (x, y) yields a as (y).
            for (String fieldName : fieldsToRemove) {
                if (fullExistingField.equals(fieldName)) {
                    remove = true;
                    // Removing from the list being iterated is only valid because the loop breaks
                    // immediately after.
                    fieldsToRemove.remove(fieldName);
                    break;
                }
                if (existingField.getDataType() == DataType.TUPLE
                        && fieldName.startsWith(fullExistingField + ".")) {
                    recurse = true;
                    break;
                }
            }
            if (!remove) {
                if (recurse) {
                    // The remaining names, including those outside this tuple, are passed down.
                    // Those cannot match the longer prefix and are ignored, as are names matching
                    // no field.
                    Schema revisedSchema = removeFields(existingField.getSchema(),
                            fieldPrefix + existingField.getName() + ".", fieldsToRemove.toArray(new String[0]));
                    fields.add(new Field(existingField.getName(), CompleteDataType.forTuple(revisedSchema)));
                } else {
                    fields.add(existingField);
                }
            }
        }
        return new Schema(base.getName(), fields);
    }

    /**
     * Two schemas have the same fields if the names, type, and sizes of the fields are the same.
     * The order of the fields is ignored.
     *
     * @param one A Schema.
     * @param two A Schema.
     * @return True if the fields are the same.
     */
    public static boolean sameFieldsIgnoreOrder(final Schema one, final Schema two) {
        if (one == two) {
            // If the schemas are the same instance then they have the same fields.
            return true;
        }

        // This relies on Field equals and hashCode. If two contains the same field twice, the
        // second lookup fails and the result is false.
        HashSet<Field> fields = new HashSet<Field>(one.fields());
        for (Field f : two) {
            if (fields.contains(f)) {
                fields.remove(f);
            }
            else {
                return false;
            }
        }
        return fields.isEmpty();
    }

    /**
     * Two schemas have the same fields including descriptions if the names, type, and sizes
     * of the fields are the same in the same order and the descriptions of the fields,
     * including those of nested tuple fields, are the same.
     *
     * @param one A Schema.
     * @param two A Schema.
     * @return <code>true</code> if the fields are the same.
     */
    public static boolean sameFieldsIncludingDescriptions(final Schema one, final Schema two) {
        if (one == two) {
            // If the schemas are the same instance then they have the same fields.
            return true;
        }

        // sameFieldsAs is checked first so both field lists have equal length and are paired by
        // index below.
        if (!one.sameFieldsAs(two)) {
            return false;
        }

        List<Field> fields1 = one.fields();
        List<Field> fields2 = two.fields();
        for (int i = 0; i < fields1.size(); i++) {
            Field field1 = fields1.get(i);
            Field field2 = fields2.get(i);
            if (!(Util.equals(field1.getDescription(), field2.getDescription()))) {
                return false;
            }
            // Only tuple fields are descended into; descriptions inside list element types are not
            // compared.
            if (field1.getDataType() == DataType.TUPLE) {
                if (!sameFieldsIncludingDescriptions(field1.getSchema(), field2.getSchema())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the field type hash of the given schema.
     *
     * @param schema
     * @return
     */
    public static byte[] getFieldTypeHash(Schema schema) {
        return schema.getFieldTypeHash();
    }

    /**
     * Copy descriptions from source onto target, for the schema itself and for every
     * target field that has an equal field of the same name in source.
     *
     * @param source
     * @param target
     */
    public static void copyAllDescriptionsForEquivalentFields(Schema source, Schema target) {
        target.setDescription(source.getDescription());

        for (Field targetField : target) {
            String targetFieldName = targetField.getName();
            if (source.hasField(targetFieldName)) {
                try {
                    Field targetFieldAtSource = source.getField(targetFieldName);
                    // Descriptions are copied only onto fields equal to the source field of the
                    // same name. Fields whose type differs keep their own descriptions.
                    if (targetFieldAtSource.equals(targetField)) {
                        targetField.setDescription(targetFieldAtSource.getDescription());

                        if (targetField.getSchema() != null) {
                            copyAllDescriptionsForEquivalentFields(
                                    targetFieldAtSource.getSchema(),
                                    targetField.getSchema());
                        }
                    }
                } catch (TupleException e) {
                    // hasField was checked just above, so a TupleException here is unexpected; it
                    // is logged, and assertions flag it in testing.
                    Msg.warn(e);
                    assert false : "unexpected exception after hasField check:" + e.getMessage();
                }
            }
        }
    }

    /**
     * Returns a copy of the schema whose fields are renamed f_0, f_1, ... in order,
     * with nested schemas renamed the same way.
     *
     * @param origSchema
     * @return
     */
    public static Schema sanitizeFieldNames(Schema origSchema) {
        // For example, (price double, item tuple(sku string)) becomes (f_0 double, f_1 tuple(f_0
        // string)). Indices restart at zero inside every nested schema.
        Field[] fields = new Field[origSchema.getFieldCount()];
        for (int i = 0; i < fields.length; i++) {
            Field origField = origSchema.getField(i);
            fields[i] = schemaHelper.get(origField.getDataType()).sanitizeFieldName(i, origField.getCompleteDataType());
        }
        return new Schema(origSchema.getName(), fields);
    }

    /**
     * Serialize and deserialize a tuple into a read-only copy.
     * @param tuple
     * @return an equivalent tuple, using different memory.
     */
    public static Tuple createReadOnlyTuple(Tuple tuple) {
        final Schema schema = tuple.getSchema();

        // Serialization and reading back both use the schema's byte order, so the copy decodes the
        // same values.
        ByteOrderedDataOutput output = new ByteOrderedDataOutput(256, schema.getByteOrder());
        tuple.serialize(output);
        return schema.createReadOnlyTuple(output.getBuffer(), 0, schema.getByteOrder());
    }

    public static int getNonCaptureFieldCount(Schema s) {
        int c = 0;
        for (Field f : s.getFields()) {
            if (f.getDataType() != DataType.CAPTURE) {
                c++;
            }
        }
        return c;
    }

    /**
     * Given two input fields, compute the most inclusive one.
     *
     * @param oldField
     * @param newField
     * @param options describes how we should compute schemas
     * @param capturedSchemas contains the schema for every capture
     * @throws SemanticValidationException
     */
    public static Schema.Field superSetField(Schema.Field oldField, Schema.Field newField,
            Set<CoercionOptions> options, CapturedSchemas capturedSchemas)
    throws SemanticValidationException {
        // Only SUPERSET allows widening to a common type here. STRICT_SUPERSET and SUBSET accept
        // exactly equal types only.
        boolean loose = options.contains(CoercionOptions.SUPERSET);

        // When one side is null, the other is returned unchanged, including when both are null.
        if (oldField == null || newField == null) {
            // A null field means there were no previous fields with the given name.
            return Util.coalesce(newField, oldField);
        } else if (options.contains(CoercionOptions.CAPTURE_RAW_TO_NEST) ||
                options.contains(CoercionOptions.CAPTURE_NEST_TO_RAW)) {
            if (oldField.getDataType() == DataType.CAPTURE ||
                    newField.getDataType() == DataType.CAPTURE) {
                return encodeOrDecodeCapture(oldField, newField, options, capturedSchemas);
            }
            // Otherwise, we don't need to do anything and can output the plain field.
        }
        String name = newField.getName();

        CompleteDataType newType = newField.getCompleteDataType();
        CompleteDataType oldType = oldField.getCompleteDataType();

        CompleteDataType result = null;
        if (newType.equals(oldType)) {
            // The types match exactly, so just reuse one of them.
            result = oldType;
        } else if (loose) {
            result = CompleteDataType.findSuperType(newType, oldType);
            if (result == null &&
                    newType.getDataType() == DataType.TUPLE &&
                    oldType.getDataType() == DataType.TUPLE) {
                // Mismatched tuples are merged recursively with the same options and no captured
                // schemas. A conflict inside throws rather than returning null.
                Schema superSchema = SchemaUtil.computeOutputSchema(
                        Location.NOWHERE,
                        new Schema[]{ newField.getSchema(), oldField.getSchema() },
                        options, null, null);
                result = CompleteDataType.forTuple(superSchema);
            } else if (result == null &&
                    newType.getDataType() == DataType.LIST &&
                    oldType.getDataType() == DataType.LIST) {
                CompleteDataType oldListType = oldType;
                CompleteDataType newListType = newType;
                Field elementField = superSetField(
                        new Field(oldField.getName(), oldListType.getElementType()),
                        new Field(newField.getName(), newListType.getElementType()),
                        options, capturedSchemas);
                // A null element field means the element types have no common type, so the lists
                // have none either.
                if (elementField != null) {
                    result = CompleteDataType.forList(elementField.getCompleteDataType());
                }
            }
        }
        if (result != null) {
            return new Schema.Field(name, result);
        }
        // Null means the two fields have no common type under these options.
        return null;
    }

    private static Field encodeOrDecodeCapture(Field oldField, Field newField,
            Set<CoercionOptions> options, CapturedSchemas capturedSchemas)
    throws SemanticValidationException {
        Field capt;
        Field tup;
        if (oldField.getDataType() == DataType.CAPTURE) {
            capt = oldField;
            tup = newField;
        } else {
            capt = newField;
            tup = oldField;
        }
        // A capture must pair with a tuple. Two captures also land here, because the non-capture
        // side is then the other capture.
        if (tup.getDataType() != DataType.TUPLE) {
            throw new SemanticValidationException(Location.NOWHERE,
                    Msg.format("Capture field {0} must be paired with a tuple to properly decode",
                            capt.getName()));
        }

        String captureName = ((CompleteDataType.CaptureType) capt.getCompleteDataType()).getCaptureName();
        Schema s = tup.getSchema();
        // capturedSchemas must be non-null here. The tuple must match the bound capture schema
        // field for field.
        if (!capturedSchemas.containsKey(captureName)) {
            throw new SemanticValidationException(Location.NOWHERE,
                    Msg.format("Cannot find binding for capture type {0}", captureName)
            );
        } else if (!s.sameFieldsAs(capturedSchemas.get(captureName))) {
            throw new SemanticValidationException(Location.NOWHERE,
                    "Schema for encoded capture must match schema of capture");
        }
        // Under CAPTURE_RAW_TO_NEST the tuple field is kept. Under CAPTURE_NEST_TO_RAW the capture
        // field is kept.
        if (options.contains(CoercionOptions.CAPTURE_RAW_TO_NEST)) {
            return tup;
        } else {
            return capt;
        }
    }

    public static Schema expandCaptureFields(LocatedItem loc,
            final Schema schema,
            Set<CoercionOptions> options,
            CapturedSchemas capturedSchemas) throws SemanticValidationException {
        OutputSchemaBuilder builder = new OutputSchemaBuilder(
                loc, options, capturedSchemas, null);
        // A single schema is included at origin index 0. Unlike computeOutputSchema, the result is
        // not swapped for an equal input.
        builder.includeSchema(0, schema);
        return builder.buildResultSchema();
    }

    /**
     * Computes an output schema from one or more input schemas, combined as described
     * by the given options. If the result equals one of the input schemas, that input
     * schema is returned.
     *
     * @param loc location used for errors
     * @param schemas the input schemas, sometimes with omitted or mismatched fields.
     * @param options describes how we tolerate missing and mismatched fields
     * @param capturedSchemas contains the schema for every capture
     * @param errorPrefix prefix for error messages; may be null
     * @throws SemanticValidationException when the schemas are too different to allow
     * an output schema to be created.
     */
    public static Schema computeOutputSchema(LocatedItem loc,
            final Schema[] schemas,
            Set<CoercionOptions> options, CapturedSchemas capturedSchemas,
            String errorPrefix)
    throws SemanticValidationException {
        OutputSchemaBuilder builder = new OutputSchemaBuilder(
                loc, options, capturedSchemas, errorPrefix);
        // The loop index is each schema's origin index, which FieldConflictException reports back.
        for (int i = 0; i < schemas.length; i++) {
            builder.includeSchema(i, schemas[i]);
        }
        return determineResultSchema(builder.buildResultSchema(), schemas);
    }

    /**
     * If the result schema is equal to any of the input arguments, it saves time and memory to
     * just return the equivalent one of those.
     *
     * @param res the "raw" result schema
     * @param options the input schemas
     * @return the result schema or its equivalent among the input schemas
     */
    public static Schema determineResultSchema(Schema res, Schema[] options){
        // Returning the equal input reuses its instance, so callers can use identity to detect an
        // unchanged schema. The first equal input wins.
        for (Schema orig : options) {
            if (orig.equals(res)) {
                return orig;
            }
        }
        return res;
    }

    public static List<Schema> getSchemasFromNames(List<String> names, SchemaProvider schemaProvider) {
        List<Schema> schemas = new ArrayList<Schema>();
        if (names != null) {
            for (String name : names) {
                // Names the provider cannot resolve are dropped silently. A null names list gives
                // an empty result.
                Schema s = schemaProvider.getNamedSchema(name);
                if (s != null) {
                    schemas.add(s);
                }
            }
        }
        return schemas;
    }

    public static List<String> getParentSchemaNames(Schema schema) {
        List<String> names = new ArrayList<String>();
        if (!Util.isEmpty(schema.getParentSchemas())) {
            for (Schema parent : schema.getParentSchemas()) {
                names.add(parent.getName());
            }
        }
        return names;
    }

    /**
     * Return true if the schema has two or more different captures at the top
     * level of this schema, or has a list or tuple field that itself has two or more
     * captures.
     *
     * @param s THe schema to examine for multiple levels of captures.
     */
    public static boolean hasMultiCapture(Schema s) {
        // Captures are counted per level only. Two captures in two different nested tuples, with
        // one each, give false. Function types are not descended into.
        int captureCount = 0;
        for (Field f : s.fields()) {
            switch (f.getDataType()) {
            case CAPTURE:
                captureCount++;
                break;
            default:
                if (hasMultiCapture(f.getCompleteDataType())) return true;
                break;
            }
        }
        return (captureCount > 1);
    }


    public static boolean hasMultiCapture(final CompleteDataType cdt) {
        switch (cdt.getDataType()) {
        case LIST:
            return hasMultiCapture(cdt.getElementType());
        case TUPLE:
            return hasMultiCapture(cdt.getSchema());
        default:
            return false;
        }
    }

    /**
     * @return true if this schema includes any captured fields at any nesting level
     */
    public static boolean hasCapture(Schema s) {
        for (Field f : s) {
            if (hasCapture(f.getCompleteDataType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find the capture types used in a schema at any nesting level.
     * 
     * @param s the schema to search
     * @return a list of the capture type names found in the schema.
     */
    public static List<String> findCaptures(Schema s) {
        List<String> ret = new ArrayList<String>();
        // Names are collected depth-first in field order, and duplicates are kept.
        for (Field ff : s.fields()) {
            findCaptures(ff.getCompleteDataType(), ret);
        }            
        return ret;
    }    
    
    /**
     * Examine the CompleteDataType to see if it is a capture, or a tuple,
     * list or function containing a capture
     * 
     * @param typ the type to examine; may be null
     * @return true if the CompleteDataType is a capture, or a tuple,
     * list or function containing a capture
     */
    public static boolean hasCapture(final CompleteDataType typ) {
        // A null type counts as no capture, so functions without an argument schema or return type
        // are handled.
        if (typ == null) {
            return false;
        }
        switch (typ.getDataType()) {
        case CAPTURE:
            return true;
        case LIST:
            return hasCapture(typ.getElementType());
        case TUPLE:
            for (Field f : typ.getSchema()) {
                if (hasCapture(f.getCompleteDataType())) {
                    return true;
                }
            }
            return false;
        case FUNCTION:
            return (hasCapture(typ.getReturnType())
                    || (typ.getArgumentSchema() != null && hasCapture(typ.getArgumentSchema())));
        default:
            return false;
        }
    }

    /**
     * Add the names of the capture types found in the CompleteDataType, at any
     * nesting level, to the given list.
     * 
     * @param cdt the type to examine; may be null
     * @param l the list the capture type names are added to
     */
    private static void findCaptures(final CompleteDataType cdt, List<String> l) {
        if (cdt == null) {
            return;
        }
        switch (cdt.getDataType()) {
        case TUPLE:
            l.addAll(SchemaUtil.findCaptures(cdt.getSchema()));
            break;                
        case LIST:
            findCaptures(cdt.getElementType(), l);
            break;        
        case CAPTURE:
            l.add(((CaptureType)cdt).getCaptureName());
            break;
        case FUNCTION:
            l.addAll(SchemaUtil.findCaptures(cdt.getArgumentSchema()));
            findCaptures(cdt.getReturnType(), l);
            break;
        default:
            break;                
        }
    }


    private static Schema extractSchemaFromField(ByteOrder ord, SchemaProvider schemaProvider, Element fieldElement,
            String nameOfType, String schemaAttributeName)
    throws XmlInterpretationException {
        // Exactly one source is allowed: either the named attribute or a single inline schema.
        // Both together, or more than one inline schema, are rejected.
        Iterator<Element> inlineSchemas = Xml.elements(fieldElement, "schema");
        String schemaName = fieldElement.getAttribute(schemaAttributeName);
        Schema s = null;
        // A missing provider throws an unchecked exception, unlike an unknown name, which is an
        // XML error.
        if (!inlineSchemas.hasNext()) {
            if (schemaProvider == null) {
                throw new RuntimeException(
                        Msg.format("Cannot create a {0} without a SchemaProvider",
                                nameOfType));
            }
            s = schemaProvider.getNamedSchema(schemaName);
            if (s == null) {
                throw new XmlInterpretationException(
                        XmlLocation.forNode(fieldElement),
                        MessageFormat.format("Cannot find named schema: {0}", schemaName)
                );
            }
        } else {
            if (!Util.isEmpty(schemaName)) {
                throw new XmlInterpretationException(
                        XmlLocation.forNode(fieldElement),
                        Msg.format("{0}s with explicit schemas cannot specify a \"value\"",
                                nameOfType)
                );
            }
            s = createSchema(inlineSchemas.next(), ord, schemaProvider);

            // The first inline schema is parsed before a second one is detected, so errors in the
            // first are reported ahead of this one.
            if (inlineSchemas.hasNext()) {
                throw new XmlInterpretationException(XmlLocation.forNode(fieldElement),
                        Msg.format("{0}s must specify exactly one schema", nameOfType)
                );
            }
        }
        return s;
    }

    public interface SchemaProvider {
        /**
         * Find a schema by name. If no schema of that name exists, return null.
         *
         * @param fieldTypeName the name of the schema.
         * @return the schema of the given name, or null
         */
        public Schema getNamedSchema(final String fieldTypeName);
        /**
         * Get a schema given its hash.
         * 
         * @param hash
         * @return
         * @throws StreamBaseException
         */
        public Schema getSchemaByHash(byte[] hash) throws StreamBaseException;

    }

    public static Schema getSchema(Field f) {
        return getSchema(f.getCompleteDataType());
    }

    public static Schema getSchema(CompleteDataType cdt) {
        switch (cdt.getDataType()) {
        case TUPLE:
            return cdt.getSchema();
        case FUNCTION:
            return cdt.getArgumentSchema();
        default:
            return null;
        }
    }

    public static CompleteDataType getInnerType(CompleteDataType cdt) {
        switch (cdt.getDataType()) {
        case LIST:
            return cdt.getElementType();
        case FUNCTION:
            return cdt.getReturnType();
        default:
            return null;
        }
    }

    public static CompleteDataType getInnerType(Field f) {
        return getInnerType(f.getCompleteDataType());
    }    

    public static String toHumanString(DataType type) {
        return type.getSSQLName();
    }

    public static int getApproximateSize(Schema schema) {
        return schema.getApproximateSize();
    }

    /**
     * Returns an expression that produces a null value of the given type.
     * @param type
     * @return
     */
    public static String getNullValueExpr(CompleteDataType type) {
        // For a tuple of fields x and y with simple types T and U, this yields "tuple(T() as x,
        // U() as y)". A tuple with no fields yields "tuple()".
        if (type.getSchema() != null) {
            StringBuilder sb = new StringBuilder();
            String prefix = "";
            for (Field f : type.getSchema()) {
                sb.append(prefix);
                sb.append(Msg.format("{0} as {1}", getNullValueExpr(f.getCompleteDataType()), f.getName()));
                prefix = ", ";
            }
            return String.format("tuple(%s)", sb.toString());
        } else if (type.getElementType() != null) {
            String content = getNullValueExpr(type.getElementType());
            return String.format("list(%s)", content);            
        } else {
            return String.format("%s()", type.getName());
        }
    }

}
