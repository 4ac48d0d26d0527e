/*
 * Holds a byte array as a value with content equality, a cached hash, unsigned lexicographic
 * ordering and a cached hex string form, for use as a map key or sort element. The array,
 * byte-range and ByteBuffer constructors copy their input. However, getBytes returns the held
 * array itself, not a copy.
 */
package com.melnodor.sb.util;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Wrapper for raw byte array to store in data structures, sort, Map keys, etc.
 * as String provides.
 */
public final class ByteString implements Serializable, Comparable<ByteString> {
    
    private final byte[] bytes;
    private String string;
    private int hash;
    private byte[] hexAsStringBytes;

    public static ByteString random(int size) {
        return new ByteString(randomBytes(size));
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        for(int i = 0; i < size; i++) {
            // The product lies in [0, 256), and the byte cast turns 128..255 into -128..-1.
            bytes[i]  = (byte) (256 * Math.random());
        }
        return bytes;
    }
    
    public ByteString(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public ByteString(byte[] bytes, int off, int len) {
    	this.bytes = new byte[len];
    	System.arraycopy(bytes, off, this.bytes, 0, len);
    }
    
    public ByteString(ByteBuffer bytes, int off, int len) {
    	this.bytes = new byte[len];
    	// The duplicate has its own position, so the caller's buffer position is left unchanged
    	// while reading from the absolute offset.
    	ByteBuffer b = bytes.duplicate();
    	b.position(off);
    	b.get(this.bytes);
    }

    public ByteString(String hexString) {
        this.bytes = Util.fromHexString(hexString);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public boolean equals(Object other) {
        if (other instanceof ByteString) {
            return Arrays.equals(this.bytes, ((ByteString)other).bytes);
        } else {
            return false;
        }
    }

    public int hashCode() {
        int hash = this.hash;
        // Zero means "not yet computed", so an array whose hash really is 0 is rehashed on every
        // call.
        if (hash == 0) {
          byte bytes[] = this.bytes;
          int len = bytes.length;
          hash = len;
          // The hash is seeded with the length and folds the bytes from last to first.
          for(int i=len-1; i>=0; i--)
            hash = 31*hash + bytes[i];
          this.hash = hash;
        }
        return hash;
    }

    public int length() {
    	return bytes.length;
    }
    
    public String toString() {
    	if(string == null) {
    		string = Util.toHexString(bytes);
    	}
    	return string;
    }
    
    public byte[] toHexAsStringBytes() {
    	if(hexAsStringBytes == null) {
    		hexAsStringBytes = toString().getBytes();
    	}
    	return hexAsStringBytes;
    }
    
	@Override
	public int compareTo(ByteString otherByteString) {
		int length = Math.min(this.bytes.length, otherByteString.bytes.length); 
		for(int i = 0; i < length; i++) {
			// Bytes compare as unsigned, so 0x80 sorts after 0x7F.
			int diff = (this.bytes[i] & 0xFF) - (otherByteString.bytes[i] & 0xFF);
			if(diff != 0) {
				return diff;
			}
		}
		// When one array is a prefix of the other, the shorter sorts first; for example, {1,2}
		// versus {1,2,3} gives -1.
		return this.bytes.length - otherByteString.bytes.length;
	}

}
