/*
 * Walks the elements of a BSON document held in a ByteArrayView one at a time, reading values in
 * place rather than copying them. Each element is a tag byte, a NUL-terminated name and a value.
 * offset points at the current tag; contentsOffset is computed lazily by setContentsOffset, caches
 * where the value starts, and is cleared by advance. The peek methods read the current element
 * without moving. advance and next step past it using a size derived from the tag, and hasNext
 * stops at the end of the view or at a 0 tag. Embedded documents, lists and functions are decoded
 * through BasicBSONDecoder and then converted by BSONUtil.
 */
package com.melnodor.sb.expr.runtime;

import com.melnodor.org.bson.BSONObject;
import com.melnodor.org.bson.BasicBSONDecoder;
import com.melnodor.org.bson.io.Bits;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Support class for reading fields from a BSON blob (efficient zero-copy),
 * and making sub-blobs for the children.
 *
 */
public class BSONReader {

    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * All the bytes in the object.
     */
    private final ByteArrayView bytes;

    /**
     * The current offset within this.bytes that points to the current element.  At the end
     * of the blob, it will point to the terminating 00.
     */
    private int offset;
    /**
     * Index within the view where the current element's value starts, just past the name's NUL, or
     * -1 when it has not been computed for this element.
     */
    private int contentsOffset;

    public static final int TAG_SKIP = 1;
    /**
     * Byte count of the int32 length prefix used by strings, binaries, documents and arrays.
     */
    public static final int SIZE_SKIP = Integer.SIZE / 8;
    public static final int TERMINATOR_SKIP = 1;

    public BSONReader(ByteArrayView blob) {
        assert blob != null;
        this.bytes = blob;
        reset();
    }

    /**
     * Counts by stepping to the end and then restoring both position fields, so the caller's
     * position is unchanged; with three elements left the loop ends with c at 3.
     */
    public int countRemaining() throws EvalException {
        int offset = this.offset;
        int contentsOffset = this.contentsOffset;
        int c;
        for (c = 0; hasNext(); c++) {
            advance();
        }
        this.offset = offset;
        this.contentsOffset = contentsOffset;
        return c;
    }

    /**
     * Reading starts at byte 0 of the view, which is treated as the first element's tag.
     */
    private void reset() {
        offset = 0;
        contentsOffset = -1;
    }

    /**
     * Return the field name at the current position, without moving
     * anywhere.
     */
    public String peekName() throws EvalException {
        // The name runs from just after the tag up to the NUL. With offset 0 and the name "ab",
        // the NUL is at 3 and contentsOffset is 4, giving a length of 4 - 2 = 2.
        setContentsOffset();
        return new String(bytes.array(),
                          bytes.offset() + offset + TAG_SKIP,
                          contentsOffset - (offset + TAG_SKIP + TERMINATOR_SKIP),
                          UTF8);
    }

    private void setContentsOffset() throws EvalException {
        // A cached value is always at least offset + 2, so the test for a positive value tells a
        // cached value apart from the -1 marker.
        if (contentsOffset > 0) {
            return;
        }
        if (bytes.get(TAG_SKIP + offset) == 0) {
            contentsOffset = offset + TAG_SKIP + TERMINATOR_SKIP;
        }
        int i;
        // Scans for the name's NUL and throws if the view ends before one is found.
        for (i = TAG_SKIP; bytes.get(i + offset) != 0; i++) {
            if (i + offset + 1 >= bytes.length()) {
                throw new EvalException("Malformed BSON: Unterminated element name");
            }
        }
        contentsOffset = (i + offset + TERMINATOR_SKIP);
    }

    public boolean hasNext() {
        // A 0 tag is the document terminator, so it ends iteration just as the end of the view
        // does.
        return offset < bytes.length() && peekTag() != 0;
    }

    /**
     * The slice covers the whole element: tag, name and value.
     */
    public ByteArrayView next() throws EvalException {
        int oldOffset = offset;
        int length = advance();
        return bytes.slice(oldOffset, length);
    }

    public int advance() throws EvalException {
        setContentsOffset();
        // The size starts as the tag plus the name with its NUL, and each case adds the value
        // size.
        int length = contentsOffset - offset;
        switch (peekTag()) {
        case 1: // double
        case 9: // datetime
        case 17: // timestamp
        case 18: // long
            length += Long.SIZE / 8;
            break;
        // The string case falls through: it adds the 4-byte prefix, then the prefix value, which
        // counts the trailing NUL. For "hi" the prefix is 3, so the value is 4 + 3 = 7 bytes.
        case 2: // string
            length += SIZE_SKIP;
        case 3: // object
        case 4: // array
            // A document or array length prefix counts its own four bytes, so nothing more is
            // added.
            length += Bits.readInt(bytes.array(), bytes.offset() + contentsOffset);
            break;
        // A binary value is an int32 length, a subtype byte and the data, and the length counts
        // only the data.
        case 5: // binary
            length += 1; // Subtype
            length += SIZE_SKIP;
            length += Bits.readInt(bytes.array(), bytes.offset() + contentsOffset);
            break;
        case 8: // boolean
            length += 1;
            break;
        case 10: // null
            break;
        case 16: // integer
            length += Integer.SIZE / 8;
            break;
            // other BSON types are unsupported
        default:
            throw new EvalException(Msg.format(
                    "StreamBase does not support BSON type {0}",
                    (int) peekTag()));
        }
        // The cache is cleared before moving, so the next element's name is scanned again.
        contentsOffset = -1;
        offset += length;
        // The bounds check runs after offset has moved, so when it throws, the reader already
        // points past the end.
        if (offset > bytes.length()) {
            throw new EvalException("BSON blob does not end cleanly");
        }
        return length;
    }

    public byte peekTag() {
        return bytes.get(offset);
    }

    private void checkType(byte expectedType, String typeName) throws EvalException {
        if (peekTag() != expectedType) {
            throw new EvalException(
                    Msg.format("Blob is not a valid BSON {0} field", typeName));
        }
    }

    public int peekInt() throws EvalException {
        checkType((byte) 16, "integer");
        setContentsOffset();
        return Bits.readInt(bytes.array(), bytes.offset() + contentsOffset);
    }

    public ByteArrayView peekBlob() throws EvalException {
        checkType((byte) 5, "binary");
        setContentsOffset();
        int length = Bits.readInt(bytes.array(), bytes.offset() + contentsOffset);
        // The data starts after the length prefix and the one subtype byte.
        return bytes.slice(contentsOffset + SIZE_SKIP + 1, length);
    }

    public long peekLong() throws EvalException {
        checkType((byte) 18, "long");
        setContentsOffset();
        return Bits.readLong(bytes.array(), bytes.offset() + contentsOffset);
    }

    public double peekDouble() throws EvalException {
        checkType((byte) 1, "double");
        setContentsOffset();
        return Double.longBitsToDouble(Bits.readLong(bytes.array(), bytes.offset() + contentsOffset));
    }

    public boolean peekBool() throws EvalException {
        checkType((byte) 8, "boolean");
        setContentsOffset();
        return bytes.get(contentsOffset) != 0;
    }

    public boolean isNull() throws EvalException {
        return peekTag() == 10;
    }

    public Timestamp peekTimestamp() throws EvalException {
        checkType((byte) 17, "timestamp");
        setContentsOffset();
        return Timestamp.setValue(Bits.readLong(bytes.array(), bytes.offset() + contentsOffset));
    }

    /**
     * Return a Tuple as a {@link ByteArrayView}.
     * @return the byte view
     */
    public ByteArrayView peekTupleRaw() throws EvalException {
        // The slice includes the document's own length prefix and terminator, so it is a complete
        // embedded document.
        checkType((byte) 3, "object");
        setContentsOffset();
        int length = Bits.readInt(bytes.array(), bytes.offset() + contentsOffset);
        checkLength(length);

        return bytes.slice(contentsOffset, length);
    }

    /**
     * Get a List as a {@link ByteArrayView}.
     * @return the byte view
     */
    public ByteArrayView peekListRaw() throws EvalException {
        checkType((byte) 4, "list");
        setContentsOffset();
        int length = Bits.readInt(bytes.array(), bytes.offset() + contentsOffset);
        checkLength(length);

        return bytes.slice(contentsOffset, length);
    }

    public Tuple peekTuple(Schema s) throws EvalException {
        setContentsOffset();
        try {
            BasicBSONDecoder decoder = new BasicBSONDecoder();
            // The decoder reads the embedded document from the backing array, and the result is
            // converted to the requested tuple schema.
            int length = Bits.readInt(bytes.array(), bytes.offset() + contentsOffset);
            checkLength(length);
            BSONObject obj = decoder.readObject(new ByteArrayInputStream(
                            bytes.array(),
                            bytes.offset() + contentsOffset,
                            length));
            return (Tuple) BSONUtil.makeSBCompatible(obj, CompleteDataType.forTuple(s));
        } catch (IOException ex) {
            throw new EvalException(ex);
        }
    }

    public Function peekFunction(Schema argumentType, CompleteDataType returnType) throws EvalException {
        setContentsOffset();
        try {
            BasicBSONDecoder decoder = new BasicBSONDecoder();
            int length = Bits.readInt(bytes.array(), bytes.offset() + contentsOffset);
            checkLength(length);
            BSONObject obj = decoder.readObject(new ByteArrayInputStream(
                            bytes.array(),
                            bytes.offset() + contentsOffset,
                            length));
            return (Function) BSONUtil.makeSBCompatible(obj,
                    CompleteDataType.forFunction(argumentType, returnType));
        } catch (IOException ex) {
            throw new EvalException(ex);
        }
    }

    public List<?> peekList(CompleteDataType elementType) throws EvalException {
        setContentsOffset();
        try {
            BasicBSONDecoder decoder = new BasicBSONDecoder();
            int length = Bits.readInt(bytes.array(), bytes.offset() + contentsOffset);
            checkLength(length);
            BSONObject obj = decoder.readObject(new ByteArrayInputStream(
                            bytes.array(),
                            bytes.offset() + contentsOffset,
                            length));
            return (List<?>) BSONUtil.makeSBCompatible(obj,
                    CompleteDataType.forList(elementType));
        } catch (IOException ex) {
            throw new EvalException(ex);
        }
    }

    public String peekString() throws EvalException {
        checkType((byte) 2, "string");
        setContentsOffset();
        // The prefix counts the trailing NUL, so subtracting 1 leaves only the character bytes.
        int length = Bits.readInt(bytes.array(), bytes.offset() + contentsOffset) - 1; // -1 for NUL
        // The check covers the prefix plus the characters, measured from the value start.
        checkLength(length + SIZE_SKIP);
        return new String(bytes.array(), bytes.offset() + contentsOffset + SIZE_SKIP, length, UTF8);
    }

    private void checkLength(int length) throws EvalException {
        // Measures against the bytes from the current value's start to the end of the view.
        if (length > bytes.length() - contentsOffset) {
            throw new EvalException(
                    Msg.format("Blob is not long enough to contain an element of length {0}", length));
        }
    }
}
