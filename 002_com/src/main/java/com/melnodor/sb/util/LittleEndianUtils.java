/*
 * Reads and writes primitive values in byte arrays in little-endian order: the byte at the given
 * position is the least significant, and a short, int or long takes the following 2, 4 or 8 bytes.
 * Float and double go through their IEEE bit patterns via the int and long methods. No bounds are
 * checked beyond Java's own, so an array too short throws ArrayIndexOutOfBoundsException.
 */
package com.melnodor.sb.util;

import java.nio.ByteOrder;

class LittleEndianUtils extends ByteArrayUtils {

    LittleEndianUtils() {
        super(0);
    }


    public ByteOrder getByteOrder() {
    	return ByteOrder.LITTLE_ENDIAN;
    }

	public byte getByte(byte[] data, int position) {
		return data[position];
	}
    
	/**
	 * Masking with 0xff stops sign extension; the masked terms use separate bits, so adding them
	 * equals OR-ing. Bytes 0x34, 0x12 give 0x1234, and a high byte of 0x80 or more gives a
	 * negative short.
	 */
	public short getShort(byte[] data, int position) {
		return (short)(
				((data[position+1] & 0xff) << 8) + 
				((data[position] & 0xff) << 0)
		);
	}
    
	public int getInt(byte[] data, int position) {
		return (
				((data[position+3]&0xff) << 24) +
				((data[position+2]&0xff) << 16) +
				((data[position+1]&0xff) << 8) + 
				((data[position]&0xff) << 0)
		);

	}
    
	/**
	 * Each byte is widened to long before shifting, because an int shift by 56 would wrap to a
	 * shift by 24.
	 */
	public long getLong(byte[] data, int position) {
		return ( 
				(((long) (data[position+7] & 0xff)) << 56) + 
				(((long) (data[position+6] & 0xff)) << 48) + 
				(((long) (data[position+5] & 0xff)) << 40) + 
				(((long) (data[position+4] & 0xff)) << 32) + 
				(((long) (data[position+3] & 0xff)) << 24) +
				(((long) (data[position+2] & 0xff)) << 16) + 
				(((long) (data[position+1] & 0xff)) << 8) + 
				(((long) (data[position] & 0xff)) << 0)
		);
	}
    
    public float getFloat(byte[] data, int position) {
		return Float.intBitsToFloat(getInt(data, position));
    }
    
    public double getDouble(byte[] data, int position) {
		return Double.longBitsToDouble(getLong(data, position));
    }
    
	public void putByte(byte[] data, int position, byte value) {
		data[position] = value;
	}

	/**
	 * 0x1234 is stored as 0x34 then 0x12.
	 */
	public void putShort(byte[] data, int position, short value) {
		data[position+1] = (byte)((value>>>8) & 0xFF);
		data[position] = (byte)((value>>>0) & 0xFF);
	}
    

	public void putInt(byte[] data, int position, int value) {
		data[position+3] = (byte)((value >>> 24) & 0xFF);
        data[position+2] = (byte)((value >>> 16) & 0xFF);
        data[position+1] = (byte)((value >>> 8) & 0xFF);
        data[position] = (byte)((value >>> 0) & 0xFF);
    }

	
	public void putLong(byte[] data, int position, long value) {
        data[position+7] = (byte)((value >>> 56) & 0xFF);
        data[position+6] = (byte)((value >>> 48) & 0xFF);
        data[position+5] = (byte)((value >>> 40) & 0xFF);
        data[position+4] = (byte)((value >>> 32) & 0xFF);
        data[position+3] = (byte)((value >>> 24) & 0xFF);
        data[position+2] = (byte)((value >>> 16) & 0xFF);
        data[position+1] = (byte)((value >>> 8) & 0xFF);
        data[position] = (byte)((value >>> 0) & 0xFF);
   }

    /**
     * Float.floatToIntBits turns every NaN into one canonical pattern, so NaN payloads are not
     * kept.
     */
    public void putFloat(byte[] data, int position, float value) {
        putInt(data, position, Float.floatToIntBits(value));
    }
    
    public void putDouble(byte[] data, int position, double value) {
        putLong(data, position, Double.doubleToLongBits(value));
    }

}
