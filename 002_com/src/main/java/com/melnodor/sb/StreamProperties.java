package com.melnodor.sb;

import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.Serializable;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * StreamProperties define the properties of a stream of
 * tuple objects in JAVA code. The StreamProperties capture the
 * name of the stream and a Schema instance for the streams
 * tuples.
 * <p/>
 */
@SuppressWarnings("serial")
public final class StreamProperties implements Serializable {

    /**
     * The user-visible stream name
     */
    private String _name;
    /**
     * Empty when the path has one component, otherwise the path's first component.
     */
    private String _containerName;

    /**
     * An MD5 hash value uniquely identifying a StreamProperties. It is either read from the "uuid" attribute
     * or computed by MD5 hashing the string representation of the stream path plus the schema hash.
     **/
    private final byte[] _hash;
    /**
     * Cached result of hashCode, where 0 means not yet computed.
     */
    private int _intHash;

    /**
     * Schema instance used for the tuples of this stream.
     */
    private Schema _schema;
    private final Path _path;

    /**
     * Whether the stream takes tuples from outside the application, or gives them out; known on
     * the server only.
     */
    private final boolean _isInput;
    private final boolean _isOutput;

    /**
     * How capture fields of the stream's schema appear to clients.
     */
    private final CaptureTransformStrategy _captureTransformStrategy;

    public static final int UUID_LENGTH = 16;

    public StreamProperties(Element element) throws StreamBaseException
    {
        this(element, ByteOrder.nativeOrder());
    }

    StreamProperties(Element element, ByteOrder byteOrder) throws StreamBaseException
    {
        _isInput = false;
        _isOutput = false;
        _captureTransformStrategy = CaptureTransformStrategy.FLATTEN;
        if (!"stream".equals(element.getTagName())) throw new StreamBaseException("Expected <stream> tag");
        // The name attribute is optional. An empty path gives empty name and container name and
        // skips identifier validation.
        _path = new Path(Xml.attribute(element, "name", Xml.NOT_REQUIRED));
        setupName();

        Schema s = null;
        // At most one schema is allowed; a second <schema> tag throws.
        for (Element e : Util.iter(Xml.elements(element, "schema"))) {
            if (s != null){
                throw new StreamBaseException("Expected exactly one <schema> tag within <stream>");
            }
            s = new Schema(e, byteOrder);
        }
        _schema = s;
        // DOM getAttribute returns "" for a missing attribute, so an absent uuid falls through to
        // buildHash, which needs _path and _schema already set.
        String uuid = element.getAttribute("uuid");
        if (uuid.length() == 0 && s == null) {
            throw new StreamBaseException("Expected exactly one <schema> tag within <stream>");
        }
        _hash = ((uuid.length() > 0)? Util.fromHexString(uuid) : buildHash());
    }

    StreamProperties(String a_xmlString, ByteOrder a_order) throws StreamBaseException
    {
        this(Xml.parseString(a_xmlString).getDocumentElement(), a_order);
    }

    public StreamProperties(String a_xmlString) throws StreamBaseException
    {
        this(Xml.parseString(a_xmlString).getDocumentElement(), ByteOrder.nativeOrder());
    }

    public StreamProperties(String name, Schema schema) throws StreamBaseException
    {
        // A null name becomes an empty path, which setupName accepts without validation.
        this((name == null) ? new Path("") :new Path(name), schema);
    }

    public StreamProperties(Path name, Schema schema) throws StreamBaseException
    {
        this(name, schema, false, false, CaptureTransformStrategy.FLATTEN);
    }

    /**
     * @param isInput whether the stream takes tuples from outside the application
     * @param isOutput whether the stream gives tuples out of the application
     * @param cts how capture fields of the schema appear to clients
     */
    public StreamProperties(Path name, Schema schema, boolean isInput, boolean isOutput, CaptureTransformStrategy cts)
            throws StreamBaseException
    {
        // _path and _schema must be assigned before buildHash, which hashes both.
        _path = name;
        setupName();
        _schema = schema;
        _hash = buildHash();
        _isInput = isInput;
        _isOutput = isOutput;
        _captureTransformStrategy = cts;
    }

    public boolean isInputStream()
    {
        return _isInput;
    }

    public boolean isOutputStream()
    {
        return _isOutput;
    }

    public CaptureTransformStrategy getCaptureTransformStrategy()
    {
        return _captureTransformStrategy;
    }

    /**
     * @return the hash in hex, a value equal for equal stream properties
     */
    public String getHashObject()
    {
        return Util.toHexString(_hash);
    }

    private void setupName() throws StreamBaseException
    {
        if (_path.isEmpty()) {
            _name = "";
            _containerName = "";
        }
        else {
            if (_path.isSingleComponent()) {
                _name = _path.toString();
                _containerName = "";
            }
            else {
                // With several components the name is the last one and the container the first.
                // Middle components appear only in the module path.
                _name = _path.getLastComponent();
                _containerName = _path.getFirstComponent();
            }
            if (!Util.isValidIdentifier(_name))
                throw new StreamBaseException(Msg.format("StreamProperties name \"{0}\" generated from \"{1}\" is invalid", _name, _path));

            if (_containerName.length() > 0  && !Util.isValidIdentifier(_containerName))
                throw new StreamBaseException(Msg.format("StreamProperties container name \"{0}\" generated from \"{1}\" is invalid", _containerName, _path));
        }
    }

    public String getQualifiedName()
    {
        return _path.toString();
    }

    public String getName()
    {
        return this._name;
    }

    public String getContainerName()
    {
        return this._containerName;
    }

    public Path getPath()
    {
        return _path;
    }

    public Path getModulePath()
    {
        // All components but the first, which is the path without its container.
        return _path.getAllButFirstComponent();
    }

    public String getModuleQualifiedName()
    {
        return getModulePath().toString();
    }

    /**
     * Gets the Schema of this StreamProperties.
     */
    public Schema getSchema()
    {
        return this._schema;
    }

    public byte[] getHash()
    {
        return _hash;
    }

    public String toString()
    {
        return _path + ": " + _schema.toStringWithFields();
    }

    public Document as_xml()
    {
        return as_xml(true);
    }

    public Document as_xml(boolean addUUID)
    {
        Document d = Xml.newDocument();
        as_xml(d, addUUID);
        return d;
    }

    public void as_xml(Node a_parent)
    {
        as_xml(a_parent, true);
    }

    public void as_xml(Node a_parent, boolean addUUID)
    {
        Element stream = Xml.addElement(a_parent, "stream");
        stream.setAttribute("name", _path.toString());
        // When addUUID is false the uuid is left out here and also passed on to the schema.
        if (_hash != null && addUUID){
            stream.setAttribute("uuid", Util.toHexString(_hash));
        }
        if (_schema.getName() != null && _schema.getName().length() > 0){
            stream.setAttribute("schema", _schema.getName());
        }
        _schema.as_xml(stream, addUUID);
    }

    /**
     * Returns the MD5 hash value of the stream path and the schema hash.
     * @return byte[] containing the MD5 hash value.
     */
    private byte[] buildHash()
    {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The digest covers the path text followed by the schema hash, so a change in either
            // gives a different value.
            md.update(_path.toString().getBytes());
            md.update(_schema.getHash());
            byte[] b = md.digest();
            byte[] out = new byte[UUID_LENGTH];
            // An MD5 digest is 16 bytes, so this copies all of it; Math.min only matters for a
            // shorter digest.
            System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
            return out;
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Unable to calculate schema hash", e);
        }
    }

    /**
     * Overrides Object.equals
     * @return true - if the object is a StreamProperties with the same hash.
     */
    public boolean equals(Object obj)
    {
        // Equality rests on the hash alone. For a parsed element that is the uuid attribute as
        // read, not a recomputed value.
        if ((obj instanceof StreamProperties) && Arrays.equals(getHash(), ((StreamProperties)obj).getHash()))
            return true;
        return false;
    }

    /**
     * Overrides Object.hashCode
     *
     * Ensures that if two StreamProperties are equal using equals() method,
     * their hashCode() values will be equal. The hashCode() is computed from all the bytes
     * of the hash and cached.
     * @return hashCode() value of the md5 Hash object.
     */
    public int hashCode()
    {
        int h;
        // A hash that folds to exactly 0 is recomputed on every call, with the same result each
        // time.
        if ((h = _intHash) == 0){
            byte[] byteHash = getHash();
            h =0;
            for (int i=0 ; i < byteHash.length ; i++)
                h = 31*h + byteHash[i];
            _intHash = h;
        }
        return h;
    }

    public void replaceInnerSchema(Schema s) throws StreamBaseException
    {
        // Only an equal schema may replace the current one.
        if(!_schema.equals(s)) {
            throw new StreamBaseException(MessageFormat.format("Cannot replace schema {0} with {1}" , _schema, s));
        }
        // _hash is not rebuilt. Only a schema equal to the current one gets this far.
        _schema = s;
    }
}
