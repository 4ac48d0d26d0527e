/*
 * Converts list and function values to and from the packed byte layout described below, in the
 * byte order of a ByteArrayUtils. Packing runs packList or packFunction into a Packer, a growable
 * buffer; writeList reserves the length word, writes the count and null mask, then hands each
 * non-null element to writeElement, which recurses into writeList for nested lists. Reading goes
 * the other way: readList walks the mask and, for each set bit, calls readElement for the value
 * and elementSize to step past it, so those two switches must agree with writeElement on every
 * element type's layout.
 */
package com.melnodor.sb;

import com.melnodor.sb.internal.DataListFactory;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Packed form of list and function values, as tuples store them in their byte format (the same
 * layout the server's generated code reads and writes):
 * <ul>
 * <li>list: int byte length of the rest, int element count, a null mask with one bit per element
 * (set = not null) padded to a word, then each non-null element;</li>
 * <li>bool element: one byte, padded to a word; int: 4 bytes; long, double, timestamp: 8 bytes;</li>
 * <li>string, blob, function (its JSON text): int length, the bytes, padded to a word;</li>
 * <li>tuple element: int length, then the serialized tuple.</li>
 * </ul>
 */
final class TupleValueCodec {

    private TupleValueCodec() {
    }

    /**
     * A growable byte buffer in a given byte order.
     */
    static final class Packer {
        /**
         * Sets the byte order of every multi-byte value written; writeElement also compares a
         * tuple element's byte order against it.
         */
        private final ByteArrayUtils bau;
        private byte[] buf = new byte[64];
        private int pos = 0;

        Packer(ByteArrayUtils bau) {
            this.bau = bau;
        }

        private void ensure(int n) {
            if (pos + n > buf.length) {
                // Grows to at least double the size so repeated appends stay cheap; a 64-byte
                // buffer with pos 60 asked for 8 more becomes max(128, 68) = 128 bytes.
                buf = Arrays.copyOf(buf, Math.max(buf.length * 2, pos + n));
            }
        }

        int position() {
            return pos;
        }

        void putInt(int v) {
            ensure(4);
            bau.putInt(buf, pos, v);
            pos += 4;
        }

        /**
         * Writes behind pos without growing or advancing, so at must be an offset already
         * reserved; writeList uses it to patch a length known only at the end.
         */
        void putIntAt(int at, int v) {
            bau.putInt(buf, at, v);
        }

        void putLong(long v) {
            ensure(8);
            bau.putLong(buf, pos, v);
            pos += 8;
        }

        void putDouble(double v) {
            ensure(8);
            bau.putDouble(buf, pos, v);
            pos += 8;
        }

        /** Advances over n zero bytes. */
        void skip(int n) {
            // Skipped bytes stay zero because space added by Arrays.copyOf is zeroed and pos only
            // moves forward; setBit later fills in a mask skipped this way.
            ensure(n);
            pos += n;
        }

        void putBytes(byte[] b, int off, int len) {
            ensure(len);
            System.arraycopy(b, off, buf, pos, len);
            pos += len;
        }

        byte[] array() {
            return buf;
        }

        void setBit(int byteOffset, int bit) {
            // Bit i lives in byte i / 8 at position i % 8, low bit first; element 10 sets 0x04 in
            // byte byteOffset + 1, the same test readList makes.
            buf[byteOffset + bit / 8] |= (1 << (bit % 8));
        }

        byte[] toByteArray() {
            // Trimmed to pos so callers get exactly the packed bytes and not the spare capacity.
            return Arrays.copyOf(buf, pos);
        }
    }

    /**
     * The packed bytes of a list value of the given element type.
     */
    static byte[] packList(CompleteDataType elementType, List<?> list, ByteArrayUtils bau) {
        Packer p = new Packer(bau);
        writeList(p, elementType, list);
        return p.toByteArray();
    }

    /**
     * The packed bytes of a function value: int length, JSON text, padding.
     */
    static byte[] packFunction(Function f, ByteArrayUtils bau) {
        Packer p = new Packer(bau);
        writeVarBytes(p, Util.stringToBytes(TupleJSONUtil.functionToJSONString(f, EnumSet.noneOf(TupleJSONUtil.Options.class))));
        return p.toByteArray();
    }

    private static void writeVarBytes(Packer p, byte[] b) {
        p.putInt(b.length);
        p.putBytes(b, 0, b.length);
        // Pads so the length word plus the bytes end on a word boundary, the same rounding
        // elementSize uses when stepping over string, blob or function elements.
        p.skip(BitOps.roundToWord(4 + b.length) - 4 - b.length);
    }

    private static void writeList(Packer p, CompleteDataType elementType, List<?> list) {
        int lengthPos = p.position();
        // Placeholder overwritten once the size is known; the stored length counts from start,
        // after this word, so it excludes itself, and readList finds the count at offset + 4 and
        // the mask at offset + 8.
        p.putInt(-1);
        int start = p.position();
        int n = list.size();
        p.putInt(n);
        int maskPos = p.position();
        // One mask bit per element rounded up to a word; the space is reserved now and bits are
        // set as non-null elements are written.
        p.skip(BitOps.roundToWord(BitOps.bytesRequiredForBits(n)));
        for (int i = 0; i < n; i++) {
            Object v = list.get(i);
            if (v != null) {
                p.setBit(maskPos, i);
                writeElement(p, elementType, v);
            }
        }
        p.putIntAt(lengthPos, p.position() - start);
    }

    private static void writeElement(Packer p, CompleteDataType type, Object v) {
        switch (type.getDataType()) {
        case BOOL:
            // A bool takes 4 bytes but only the first holds the value, and readElement treats any
            // non-zero byte there as true.
            p.skip(4);
            p.array()[p.position() - 4] = ((Boolean) v) ? TupleRep.BOOL_TRUE_VALUE : TupleRep.BOOL_FALSE_VALUE;
            break;
        case INT:
            p.putInt((Integer) v);
            break;
        case LONG:
            p.putLong((Long) v);
            break;
        case DOUBLE:
            p.putDouble((Double) v);
            break;
        case TIMESTAMP:
            p.putLong(((Timestamp) v).getValue());
            break;
        case STRING:
            writeVarBytes(p, Util.stringToBytes((String) v));
            break;
        case BLOB:
            writeVarBytes(p, ((ByteArrayView) v).copyBytes());
            break;
        case FUNCTION:
            writeVarBytes(p, Util.stringToBytes(TupleJSONUtil.functionToJSONString((Function) v,
                    EnumSet.noneOf(TupleJSONUtil.Options.class))));
            break;
        case TUPLE:
        case CAPTURE: {
            Tuple t = (Tuple) v;
            // A tuple in another byte order is rebuilt in the packer's order so its serialized
            // bytes match the rest of the list.
            if (t.getByteOrder() != p.bau.getByteOrder()) {
                t = new TupleRep(t, p.bau);
            }
            // The buffer is sized by the upper bound but only the len bytes serialize reports are
            // copied; no padding follows, matching elementSize's 4 + length.
            byte[] b = new byte[t.getSizeUpperBound()];
            int len = t.serialize(b, 0);
            p.putInt(len);
            p.putBytes(b, 0, len);
            break;
        }
        case LIST:
            writeList(p, type.getElementType(), (List<?>) v);
            break;
        default:
            throw new IllegalArgumentException("Cannot pack a list element of type " + type);
        }
    }

    /**
     * Reads a packed list value of the given element type at the offset.
     */
    static List<?> readList(CompleteDataType elementType, byte[] data, int offset, ByteArrayUtils bau) {
        // The length word at offset is not needed here, since the count and mask sit at fixed
        // positions after it.
        int n = bau.getInt(data, offset + 4);
        int mask = offset + 8;
        int pos = mask + BitOps.roundToWord(BitOps.bytesRequiredForBits(n));
        List<Object> ret = new ArrayList<Object>(n);
        for (int i = 0; i < n; i++) {
            // A cleared bit means null: nothing was written for it, so pos does not move.
            if ((data[mask + i / 8] & (1 << (i % 8))) == 0) {
                ret.add(null);
                continue;
            }
            ret.add(readElement(elementType, data, pos, bau));
            // Must step exactly as far as writeElement wrote, or every later element is read from
            // the wrong place.
            pos += elementSize(elementType, data, pos, bau);
        }
        return DataListFactory.create(elementType, ret);
    }

    /**
     * Reads a packed function value (int length, JSON text) at the offset.
     */
    static Function readFunction(CompleteDataType type, byte[] data, int offset, ByteArrayUtils bau)
            throws TupleException {
        // The length word sits at offset and the UTF text starts right after it.
        String json = Util.bytesToString(data, offset + 4, bau.getInt(data, offset));
        try {
            return TupleJSONUtil.readFunctionFromJSON(type, json, false);
        } catch (StreamBaseException e) {
            throw new TupleException("Cannot read function value: " + e.getMessage(), e);
        }
    }

    private static int elementSize(CompleteDataType type, byte[] data, int pos, ByteArrayUtils bau) {
        switch (type.getDataType()) {
        case BOOL:
        case INT:
            return 4;
        case LONG:
        case DOUBLE:
        case TIMESTAMP:
            return 8;
        case TUPLE:
        case CAPTURE:
        case LIST:
            // Length-prefixed with no padding, so the step is the 4-byte length word plus the
            // stored length.
            return 4 + bau.getInt(data, pos);
        default:
            // The remaining types, string, blob and function, were padded to a word by
            // writeVarBytes.
            return BitOps.roundToWord(4 + bau.getInt(data, pos));
        }
    }

    private static Object readElement(CompleteDataType type, byte[] data, int pos, ByteArrayUtils bau) {
        switch (type.getDataType()) {
        case BOOL:
            return data[pos] != 0;
        case INT:
            return bau.getInt(data, pos);
        case LONG:
            return bau.getLong(data, pos);
        case DOUBLE:
            return bau.getDouble(data, pos);
        case TIMESTAMP: {
            long val = bau.getLong(data, pos);
            return Timestamp.msecs(val & 1L, val >> 1);
        }
        case STRING:
            return Util.bytesToString(data, pos + 4, bau.getInt(data, pos));
        case BLOB:
            return ByteArrayView.makeCopiedView(data, pos + 4, bau.getInt(data, pos));
        case TUPLE: {
            // The tuple is read from pos + 4, past its length word, using the element type's
            // schema.
            ReadOnlyTupleRep t = new ReadOnlyTupleRep(type.getSchema(), bau.getByteOrder());
            t.setBuffer(data, pos + 4);
            return t;
        }
        case LIST:
            return readList(type.getElementType(), data, pos, bau);
        case FUNCTION:
            try {
                return readFunction(type, data, pos, bau);
            } catch (TupleException e) {
                // Rethrown unchecked because readElement declares no checked exception.
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        default:
            throw new IllegalArgumentException("List elements of type " + type + " cannot be read from packed form");
        }
    }
}
