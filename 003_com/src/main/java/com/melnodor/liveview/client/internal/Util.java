/*
 * Static helpers for the LiveView client that convert schemas between the engine's Schema/Field
 * objects and the JAXB protocol types, and that handle naming, version and host lookup, URI
 * masking for logs, and GUID checks. On the read side, toSbSchema and jaxbExtractKeySchema build a
 * full Schema from the XML element in a SchemaXmlType, then narrow it through
 * extractPortionOfSchema to the named data or key fields. jaxbToSbSchema uses that XML path when a
 * SchemaXmlType is present and otherwise builds fields from the older SchemaType list. The only
 * mutable shared state is the cached host name, which is filled on the first getHostName call.
 */
package com.melnodor.liveview.client.internal;

import com.melnodor.liveview.client.ConnectionConfig;
import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.internal.protocol.jaxb.DataType;
import com.melnodor.liveview.internal.protocol.jaxb.DataTypeType;
import com.melnodor.liveview.internal.protocol.jaxb.SchemaType;
import com.melnodor.liveview.internal.protocol.jaxb.SchemaXmlType;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.internal.SchemaJSONUtil;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.w3c.dom.Element;

public class Util
{
    public static boolean isInternalFieldName(String name)
    {
        // The match is a case-sensitive prefix test, so the default key column "CQSInternalID"
        // counts as internal. A null name throws NullPointerException.
        return name.startsWith("CQS");
    }

    public static String getValidSBName(String asName)
    {
        // Valid identifiers and null are returned unchanged, so only names that fail the check pay
        // for the rewrite below.
        if (asName == null || com.melnodor.sb.util.Util.isValidNonExoticIdentifier(asName))
            return asName;

        StringBuilder sb = new StringBuilder(asName.length());
        // Each invalid character becomes '_' in its own position, which keeps the length the same,
        // so "a-b c" becomes "a_b_c".
        for (char c : asName.toCharArray())
        {
            if (com.melnodor.sb.util.Util.isValidIdentifierPart(c))
                sb.append(c);
            else
                sb.append('_');
        }

        asName = sb.toString();

        // if the first char is valid, do not prepend anything
        final char firstChar = asName.isEmpty() ? '0' : asName.charAt(0);
        if (!(firstChar == '_' || Character.isAlphabetic(firstChar)))
            asName = "_" + asName; //$NON-NLS-1$

        return asName;
    }

    public static SchemaXmlType toSchemaXmlType(Schema schema, List<String> keyFields,
            List<String> dataFields, EnumSet<LiveViewClientCapability> capabilities)
    {
        SchemaXmlType schemaXmlType = new SchemaXmlType();

        // XML by default; JSON only when the caller passes the 'JSON_SCHEMA' capability
        if (capabilities != null && capabilities.contains(LiveViewClientCapability.JSON_SCHEMA))
            schemaXmlType.setSchema(SchemaJSONUtil.toJSONString(schema));
        else
            schemaXmlType.setSchema(schema.as_xml().getDocumentElement());

        // keyFields is iterated without a null check, so callers must pass a list, though it may
        // be empty. dataFields, by contrast, may be null.
        for (String keyFieldName : keyFields)
            schemaXmlType.getKeyFields().add(keyFieldName);

        if (dataFields != null)
        {
            for (String dataFieldName : dataFields)
                schemaXmlType.getDataFields().add(dataFieldName);
        }

        return schemaXmlType;
    }

    public static String makeIndicesString(List<List<String>> indices)
    {
        StringBuilder builder = new StringBuilder();
        String outerSep = ""; //$NON-NLS-1$
        // Indices are joined with ';' and the fields inside each index with ',', so [[a,b],[c]]
        // gives "a,b;c". An empty outer list gives "", and an empty inner index still adds its
        // separator, so [[],[c]] gives ";c".
        for (List<String> index : indices)
        {
            builder.append(outerSep);
            outerSep = ";"; //$NON-NLS-1$
            String innerSep = ""; //$NON-NLS-1$
            for (String fieldName : index)
            {
                builder.append(innerSep);
                innerSep = ","; //$NON-NLS-1$
                builder.append(fieldName);
            }
        }
        return builder.toString();
    }

    /**
     * Arrays.asList gives a fixed-size list that is shared by every caller that receives the
     * default keys, so callers must not add to or remove from it.
     */
    private static final List<String> STANDARD_KEY_FIELDS = Arrays
            .asList(new String [] { "CQSInternalID" });

    public static List<String> jaxbExtractKeyFields(SchemaXmlType schemaXml)
    {
        // A null SchemaXmlType, or one with no key fields, falls back to the single internal key
        // column.
        if (schemaXml == null || schemaXml.getKeyFields().isEmpty())
            return STANDARD_KEY_FIELDS;
        else
        {
            return schemaXml.getKeyFields();
        }
    }

    public static Schema jaxbExtractKeySchema(SchemaXmlType schemaXmlType)
    {
        List<String> keyFields = jaxbExtractKeyFields(schemaXmlType);
        // The default single-column list is treated as "no user keys". This also guards a null
        // schemaXmlType, because a null one always yields the default list here before the
        // dereference below.
        if ((keyFields.size() == 1) && (keyFields.get(0).equals("CQSInternalID")))
        {
            // no key fields, return null
            return null;
        }

        Schema result = null;
        Element element = (Element) schemaXmlType.getSchema();
        // A failed cast, a parse error or a key name missing from the schema are all swallowed,
        // and the caller sees null, the same result as having no keys.
        try
        {
            Schema fullSchema = new Schema(element);
            result = extractPortionOfSchema(fullSchema, keyFields);
        }
        catch (Exception e)
        {
            // we'll return null
        }

        return result;
    }

    public static Schema jaxbToSbSchema(SchemaType st, SchemaXmlType schemaXmlType, String name, boolean includeInternal)
    {
        Schema result;
        // The XML form takes priority over the field list. Any failure while converting it
        // collapses to null, unlike toSbSchema, which throws.
        if (schemaXmlType != null)
        {
            try
            {
                result = toSbSchema(schemaXmlType);
            }
            catch (Exception e)
            {
                result = null;
            }
        }
        else if (st != null)
        {
            List<Field> fields = new ArrayList<Field>();
            for (SchemaType.Field f : st.getField())
            {
                // internal fields, like cqs fields, are only copied when includeInternal is set
                if (!includeInternal && f.isInternal())
                    continue;

                Field fld;
                switch (f.getType())
                {
                    case BOOLEAN:
                        fld = new Field(f.getName(), CompleteDataType.forBoolean());
                        break;
                    // FLOAT and DOUBLE both map to the engine's double type, so FLOAT does not
                    // survive a round trip through sbToJaxbSchema, which only emits DOUBLE.
                    case FLOAT:
                    case DOUBLE:
                        fld = new Field(f.getName(), CompleteDataType.forDouble());
                        break;
                    case INT:
                        fld = new Field(f.getName(), CompleteDataType.forInt());
                        break;
                    case LONG:
                        fld = new Field(f.getName(), CompleteDataType.forLong());
                        break;
                    case STRING:
                        fld = new Field(f.getName(), CompleteDataType.forString());
                        break;
                    case TIMESTAMP:
                        fld = new Field(f.getName(), CompleteDataType.forTimestamp());
                        break;
                    case BLOB:
                        fld = new Field(f.getName(), CompleteDataType.forBlob());
                        break;
                    // The protocol LIST carries no element type here, so it is always rebuilt as a
                    // list of strings.
                    case LIST:
                    	fld = new Field(f.getName(), CompleteDataType.forList(CompleteDataType.forString()));
                    	break;
                    default:
                        throw new IllegalStateException("Unsupported data type"); //$NON-NLS-1$
                }

                fields.add(fld);

                // The full description is preferred, and the short description is used only when
                // the full one is null.
                fld.setDescription(f.getDescription() == null ? f.getShortDescription() : f.getDescription());
            }
            result = new Schema(name, fields);
        }
        else
            result = null;

        return result;
    }

    public static Schema toSbSchema(SchemaXmlType schemaXmlType) throws LiveViewException
    {
        if (schemaXmlType == null)
            return null;
        Element element = (Element) schemaXmlType.getSchema();

        try
        {
            Schema fullSchema = new Schema(element);
            List<String> dataFields = schemaXmlType.getDataFields();
            Schema result;
            // A null or empty data-field list means the whole schema is the data schema. Otherwise
            // only the named fields are kept, in the order they are listed.
            if (dataFields == null || dataFields.isEmpty())
            {
                result = fullSchema;
            }
            else
            {
                result = extractPortionOfSchema(fullSchema, dataFields);
            }
            return result;
        }
        catch (Exception e)
        {
            // Every failure, including a bad cast or an unknown field name, is rethrown as a
            // LiveViewException.
            throw LiveViewExceptionType.error(e);
        }
    }

    /**
     * The fields come out in the order of the dataFields list, not the order of the full schema,
     * and the new Schema keeps the full schema's name. An exception from getField or from the
     * Schema constructor propagates to the caller.
     */
    private static Schema extractPortionOfSchema(Schema fullSchema, List<String> dataFields)
            throws TupleException
    {
        List<Field> fields = new ArrayList<Field>();
        for (String fieldName : dataFields)
            fields.add(fullSchema.getField(fieldName));
        return new Schema(fullSchema.getName(), fields);
    }

    public static SchemaType sbToJaxbSchema(List<Field> sbfs)
    {
        // A null list gives null, while an empty list gives a SchemaType with no fields.
        if (sbfs == null)
            return null;
        SchemaType st = new SchemaType();
        for (Field f : sbfs)
        {
            SchemaType.Field stf = new SchemaType.Field();
            stf.setDescription(f.getDescription());
            stf.setName(f.getName());
            // The engine field's short name is carried in the protocol's shortDescription slot,
            // which jaxbToSbSchema reads back as a description fallback.
            stf.setShortDescription(f.getShortName());
            DataType jaxbType = sbDataType2JaxbDataType(f.getDataType());
            stf.setType(jaxbType);
            st.getField().add(stf);
        }
        return st;
    }

    public static DataType sbDataType2JaxbDataType(com.melnodor.sb.DataType dataType)
    {
        DataType jaxbType;
        // Any type without a case here reaches the default and throws IllegalStateException with
        // the type in its message.
        switch (dataType)
        {
            case BOOL:
                jaxbType = DataType.BOOLEAN;
                break;
            case DOUBLE:
                jaxbType = DataType.DOUBLE;
                break;
            case INT:
                jaxbType = DataType.INT;
                break;
            case LONG:
                jaxbType = DataType.LONG;
                break;
            case STRING:
                jaxbType = DataType.STRING;
                break;
            case TIMESTAMP:
                jaxbType = DataType.TIMESTAMP;
                break;
            case BLOB:
                jaxbType = DataType.BLOB;
                break;
            case LIST:
            	jaxbType = DataType.LIST;
            	break;
            default:
                throw new IllegalStateException("Unsupported data type: " + dataType); //$NON-NLS-1$
        }
        return jaxbType;
    }

    public static DataTypeType sbDataType2JaxbDataTypeType(com.melnodor.sb.DataType dataType)
    {
        DataTypeType jaxbType;
        // This mapping targets DataTypeType and has cases for seven types only. Any other type,
        // LIST among them, reaches the default and throws IllegalStateException.
        switch (dataType)
        {
            case BOOL:
                jaxbType = DataTypeType.BOOL;
                break;
            case DOUBLE:
                jaxbType = DataTypeType.DOUBLE;
                break;
            case INT:
                jaxbType = DataTypeType.INT;
                break;
            case LONG:
                jaxbType = DataTypeType.LONG;
                break;
            case STRING:
                jaxbType = DataTypeType.STRING;
                break;
            case TIMESTAMP:
                jaxbType = DataTypeType.TIMESTAMP;
                break;
            case BLOB:
                jaxbType = DataTypeType.BLOB;
                break;
            default:
                throw new IllegalStateException("Unsupported data type: " + dataType); //$NON-NLS-1$
        }
        return jaxbType;
    }

    public static String getVersionString()
    {
        String version;
        final Class<?> clazz = Util.class;
        final String className = clazz.getSimpleName() + ".class"; //$NON-NLS-1$
        // The class's own resource URL shows where it was loaded from. Only a "jar:" URL has a
        // manifest that can be found next to it.
        final String classPath = clazz.getResource(className).toString();
        if (!classPath.startsWith("jar")) //$NON-NLS-1$
            version = "Unknown version"; //$NON-NLS-1$
        else
        {
            // For a URL such as "jar:file:/x.jar!/pkg/Util.class", the text up to and including
            // '!' is kept, giving "jar:file:/x.jar!/META-INF/MANIFEST.MF".
            final String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) //$NON-NLS-1$
                    + "/META-INF/MANIFEST.MF"; //$NON-NLS-1$
            Manifest manifest;
            InputStream stream = null;
            try
            {
                stream = new URL(manifestPath).openStream();
                manifest = new Manifest(stream);
            }
            catch (Exception ex)
            {
                // The finally block still runs after this return, so the stream is closed on the
                // failure path too.
                return "Unknown version"; //$NON-NLS-1$
            }
            finally
            {
                com.melnodor.sb.util.Util.close(stream);
            }
            Attributes attr = manifest.getMainAttributes();
            // Without an Implementation-Version attribute the result is the same fallback text as
            // a non-jar load.
            String ver = attr.getValue("Implementation-Version"); //$NON-NLS-1$
            if (ver != null)
            {
                version = ver;
            }
            else
            {
                version = "Unknown version"; //$NON-NLS-1$
            }
        }
        return version;
    }

    /**
     * This field is written on the first call and then reused, so system properties changed after
     * that call have no effect on the returned name.
     */
    private static String cached_hostname = null;

    public static String getHostName()
    {
        if (cached_hostname == null)
            cached_hostname = getHostNameImpl();
        return cached_hostname;
    }

    private static String getHostNameImpl()
    {
        // fetch the host name that is used if it is locked to a particular
        // value
        String sslHostName = com.melnodor.sb.util.Util.getSystemProperty("liveview.ssl.hostname"); //$NON-NLS-1$
        // The precedence is: SSL host-name property first, then the internal-client property, then
        // the local host's resolved name, and finally "localhost".
        if (!com.melnodor.sb.util.Util.isEmpty(sslHostName))
        {
            return sslHostName;
        }
        // allow the internal clients to override the hostname advertised
        String internalClientHostName = com.melnodor.sb.util.Util
                .getSystemProperty("liveview.internal.client.hostname"); //$NON-NLS-1$
        if (!com.melnodor.sb.util.Util.isEmpty(internalClientHostName))
        {
            return internalClientHostName;
        }
        String ret = "localhost"; //$NON-NLS-1$
        try
        {
            // If the local host cannot be resolved, ret keeps its preset "localhost".
            ret = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException ignored)
        {
        } // fall back to localhost

        return ret;
    }

    public static String getSanitizedURI(String uri)
    {
        URI in;
        try
        {
            in = new URI(uri);
        }
        catch (URISyntaxException e)
        {
            return "MalformedURI"; //$NON-NLS-1$
        }
        String u = in.getUserInfo();
        if (u != null)
        {
            if (u.indexOf(':') != -1)
            {
                u = u.substring(0, u.indexOf(':'));
                u += ":xxxxx"; //$NON-NLS-1$
            }
            u += "@"; //$NON-NLS-1$
        }
        else
        {
            u = ""; //$NON-NLS-1$
        }
        return String.format("%s://%s%s:%s", //$NON-NLS-1$
                in.getScheme(), u, in.getHost(), in.getPort());
    }

    /**
     * Securely "pre-processes" a URI to be used with a log message.
     *
     * @param uri
     *            LiveView URI
     * @return Form of the LiveView URI without username and password. For LiveView URIs that
     *         cannot be parsed, returns an appropriate error message.
     */
    public static String declassifyURI(String uri) {
        // Parsing into a ConnectionConfig and clearing both credentials lets getUri rebuild the
        // URI without them, instead of masking the text by hand.
        ConnectionConfig cc = new ConnectionConfig();
        try {
            cc.setUri(uri);
            cc.setUsername(null);
            cc.setPassword(null);
            return cc.getUri();
        } catch (LiveViewException e) {
            // The exception text holds the raw URI too, so it is masked there as well.
            String safe = getSanitizedURI(uri);
            // The empty-after-trim check keeps String.replace from being called with an empty
            // target, which would insert the masked text between every character.
            return String.format("{URI: Invalid LV URI was attempted to be declassified: '%s', exception: %s}", safe,
                    uri.trim().isEmpty() ? e.toString() : e.toString().replace(uri.trim(), safe));
        }
    }

    
    /**
     * Validates that the given GUID string is a valid UUID representation. 
     * @param guid the GUID string to validate
     * @return a UUID object created from the given string guid
     * @throws LiveViewException if guid is null or empty, or does not follow the UUID spec
     */
    public static UUID validateGUID(String guid) throws LiveViewException
    {
        // A null or empty value is caught first so that it gets its own message, rather than the
        // parse error from UUID.fromString.
        if (guid == null || guid.isEmpty())
            throw LiveViewExceptionType.INVALID_GUID.error("GUID cannot be null or empty");
        
        try
        {
            return UUID.fromString(guid);
        }
        catch (IllegalArgumentException exception)
        {
            // The parse failure is kept as the cause, and the rejected text is echoed in the
            // message.
            throw LiveViewExceptionType.INVALID_GUID.error(exception, String.format("Invalid GUID '%s'", guid));            
        }
    }
}
