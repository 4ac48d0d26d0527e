package com.melnodor.sb.util;

import com.melnodor.sb.ByteArrayView;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * DataOutput that writes into an in-memory byte array using the given byte order.
 */
public class ByteOrderedDataOutput extends BufferOutputStream implements DataOutput {
	final boolean reverseBytes;
	final DataOutputStream out;
	public ByteOrderedDataOutput(ByteOrder order) {
		this.reverseBytes = (order == ByteOrder.LITTLE_ENDIAN);
		out = new DataOutputStream(this);
	}

	/**
	 * @param initialSize the initial size of the buffer, which grows as needed
	 */
	public ByteOrderedDataOutput(int initialSize, ByteOrder order) {
		super(initialSize);
		this.reverseBytes = (order == ByteOrder.LITTLE_ENDIAN);
		out = new DataOutputStream(this);
	}

	/**
	 * @return the live buffer, which holds the bytes written up to {@link #getPosition()}
	 */
	public byte[] getBuffer() {
		return getInternalBytes();
	}

	/**
	 * @return the number of bytes written
	 */
	public int getPosition() {
		return getInternalPosition();
	}

	public void setPosition(int pos) {
		setInternalPosition(pos);
	}

	/**
	 * Moves the position up to the next multiple of 4, where the next field starts.
	 */
	public void advanceToWordBoundary() {
		setPosition(BitOps.roundToWord(getPosition()));
	}

	/**
	 * @return a copy of the bytes written
	 */
	public byte[] getExactBufferCopy() {
		return toByteArray();
	}
	
	/**
	 * @return the bytes written, in a buffer of their exact length and this output's byte order
	 */
	public ByteBuffer toByteBuffer() {
		return ByteBuffer.wrap(toByteArray()).order(reverseBytes ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
	}

	/**
	 * Writes the bytes the view covers.
	 */
	public void write(ByteArrayView bytes) {
		write(bytes.array(), bytes.offset(), bytes.length());
	}

	public void writeBoolean(boolean b) {
		super.write(b ? 1:0);
	}
	public void writeByte(int b) {
		super.write(b);
	}
	public void writeBytes(String s) {
		write(Util.stringToBytes(s));
	}
	public void writeChar(int c) {
		writeShort(c);
	}
	public void writeChars(String s) {
		int len = s.length();
		for(int i = 0; i < len; i++) {
			writeChar(s.charAt(i));
		}
	}
	public void writeDouble(double d) {
		writeLong(Double.doubleToLongBits(d));
	}
	public void writeFloat(float f) {
		writeInt(Float.floatToIntBits(f));
	}
	public void writeInt(int i) {
		try {
			if(reverseBytes) {
				out.writeInt(Integer.reverseBytes(i));
			} else {
				out.writeInt(i);
			}
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}
	public void writeLong(long l) {
		try {
			if(reverseBytes) {
				out.writeLong(Long.reverseBytes(l));
			} else {
				out.writeLong(l);
			}
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}
	public void writeShort(int s) {
		try {
			if(reverseBytes) {
				out.writeShort(Short.reverseBytes((short)s));
			} else {
				out.writeShort(s);
			}
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}
	public void writeUTF(String s) {
		try {
			out.writeUTF(s);
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}
}
