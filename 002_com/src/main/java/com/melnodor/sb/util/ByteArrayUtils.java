package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.ByteOrder;

/**
 * Utilities for converting between byte arrays
 * and other types.
 */
public abstract class ByteArrayUtils implements Serializable {

	public static final ByteArrayUtils LITTLE_ENDIAN = new LittleEndianUtils();
	public static final ByteArrayUtils BIG_ENDIAN = new BigEndianUtils();
	
	private int order;
	
	public abstract ByteOrder getByteOrder();

	/**
	 * Returns a byte from the buffer at position.
	 */
	public abstract byte getByte(byte[] data, int position);
	
	/**
	 * Returns a short from the buffer at position.
	 */
	public abstract short getShort(byte[] data, int position);
	
	/**
	 * Returns an int from the buffer at position.
	 */
	public abstract int getInt(byte[] data, int position);
	
	/**
	 * Returns a long from the buffer at position.
	 */
	public abstract long getLong(byte[] data, int position);
	
	/**
	 * Returns a float from the buffer at position.
	 */
	public abstract float getFloat(byte[] data, int position);
	
	/**
	 * Returns a double from the buffer at position.
	 */
	public abstract double getDouble(byte[] data, int position);
	
	/**
	 * Puts a byte into the buffer at position.
	 */
	public abstract void putByte(byte[] data, int position, byte value);
	
	/**
	 * Puts a short into the buffer at position.
	 */
	public abstract void putShort(byte[] data, int position, short value);
	
	/**
	 * Puts a int into the buffer at position.
	 */
	public abstract void putInt(byte[] data, int position, int value);
	
	/**
	 * Puts a long into the buffer at position.
	 */
	public abstract void putLong(byte[] data, int position, long value);
	
	/**
	 * Puts a float into the buffer at position.
	 */
	public abstract void putFloat(byte[] data, int position, float value);
	
	/**
	 * Puts a double into the buffer at position.
	 */
	public abstract void putDouble(byte[] data, int position, double value);
	

	ByteArrayUtils(int order) {
		this.order = order;
	}

	
	public static ByteArrayUtils get(ByteOrder byteOrder) {
		return (byteOrder == ByteOrder.LITTLE_ENDIAN) ? LITTLE_ENDIAN : BIG_ENDIAN;
	}
	
	public static ByteArrayUtils get(int order) throws StreamBaseException {
		return get(SBByteOrder.getOrder(order));
	}
	
	public boolean equals(Object other) {
		if(other instanceof ByteArrayUtils && ((ByteArrayUtils)other).order == this.order) {
			return true;
		}
		
		return false;
	}

	Object readResolve() throws ObjectStreamException {
		switch(order) {
		case 0:  return LITTLE_ENDIAN;
		case 1:  return BIG_ENDIAN;
		default: throw new InvalidObjectException("Unknown type: " + order + " for: " + this.getClass().getName());
		}
	}

}
