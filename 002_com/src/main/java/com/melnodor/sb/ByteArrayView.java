package com.melnodor.sb;

import com.melnodor.sb.util.Util;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A read-only window (offset and length) onto a byte array; the value of blob fields. A view made
 * with {@link #makeView} shares the array, so the array must not be changed while the view is in
 * use; {@link #makeCopiedView} and {@link #copy()} make views over private copies.
 */
public final class ByteArrayView implements Serializable, Comparable<ByteArrayView> {

    private static final long serialVersionUID = 1L;

    private final byte[] array;
    private final int offset;
    private final int length;

    private ByteArrayView(byte[] array, int offset, int length) {
        if (array == null) {
            throw new NullPointerException("array");
        }
        if (offset < 0 || length < 0 || offset > array.length - length) {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length + ", array length " + array.length);
        }
        this.array = array;
        this.offset = offset;
        this.length = length;
    }

    /** A view over the whole array, which is shared, not copied. */
    /**
     * @return a view of the string's bytes in the tuple charset
     */
    public static ByteArrayView makeView(String s) {
        return makeView(Util.stringToBytes(s));
    }

    public static ByteArrayView makeView(byte[] array) {
        return new ByteArrayView(array, 0, array.length);
    }

    /** A view over part of the array, which is shared, not copied. */
    public static ByteArrayView makeView(byte[] array, int offset, int length) {
        return new ByteArrayView(array, offset, length);
    }

    /** A view over a copy of the whole array. */
    public static ByteArrayView makeCopiedView(byte[] array) {
        return makeView(array.clone());
    }

    /** A view over a copy of part of the array. */
    public static ByteArrayView makeCopiedView(byte[] array, int offset, int length) {
        return makeView(Arrays.copyOfRange(array, offset, offset + length));
    }

    /** The backing array; the view's bytes start at {@link #offset()}. */
    public byte[] array() {
        return array;
    }

    public int offset() {
        return offset;
    }

    public int length() {
        return length;
    }

    /** The byte at index i of the view. */
    public byte get(int i) {
        if (i < 0 || i >= length) {
            throw new IndexOutOfBoundsException("index " + i + ", length " + length);
        }
        return array[offset + i];
    }

    /** A read-only buffer over the view's bytes (position 0, limit the length), sharing the array. */
    public ByteBuffer view() {
        return ByteBuffer.wrap(array, offset, length).slice().asReadOnlyBuffer();
    }

    /** A view of part of this view, sharing the array; off is relative to this view. */
    public ByteArrayView slice(int off, int len) {
        if (off < 0 || len < 0 || off > length - len) {
            throw new IndexOutOfBoundsException("slice offset " + off + ", length " + len + ", view length " + length);
        }
        return new ByteArrayView(array, offset + off, len);
    }

    /** A copy of the view's bytes. */
    public byte[] copyBytes() {
        return Arrays.copyOfRange(array, offset, offset + length);
    }

    /**
     * A copy of len bytes of the backing array starting at the given array offset.
     */
    public byte[] copyBytes(int arrayOffset, int len) {
        return Arrays.copyOfRange(array, arrayOffset, arrayOffset + len);
    }

    /** A view over a private copy of this view's bytes. */
    public ByteArrayView copy() {
        return makeView(copyBytes());
    }

    /** The bytes decoded as a string, in the encoding tuples use for strings. */
    public String asString() {
        return Util.bytesToString(array, offset, length);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ByteArrayView)) {
            return false;
        }
        ByteArrayView o = (ByteArrayView) obj;
        return Arrays.equals(array, offset, offset + length, o.array, o.offset, o.offset + o.length);
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (int i = offset; i < offset + length; i++) {
            h = 31 * h + array[i];
        }
        return h;
    }

    /** Compares the bytes as unsigned values, then by length. */
    public int compareTo(ByteArrayView o) {
        return Arrays.compareUnsigned(array, offset, offset + length, o.array, o.offset, o.offset + o.length);
    }

    /** The bytes as text, like {@link #asString()}. */
    @Override
    public String toString() {
        return asString();
    }
}
