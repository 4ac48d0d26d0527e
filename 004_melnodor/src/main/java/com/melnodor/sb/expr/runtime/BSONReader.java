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
 * BSONReader supports reading of BSON fields.
 * BSONReader keeps a pointer to a segment of input within a bson message.
 * When requesting the value for a particular field, it returns the value of the field.
 * The field is ALWAYS the first element pointed to by this reader.
 * Then, the user can call advance() to move the reader to the next field.
 * 
 * This class uses {@link BasicBSONDecoder} to decode complex data types.
 */
public class BSONReader {
	public static final Charset UTF8 = Charset.forName("UTF-8");
	
	private int offset;
	/**
	 * Any positive value is a cached offset of the contents for the element at offset.
	 */
	private int contentsOffset; // When -1, we are looking at the element's name
	private final ByteArrayView bytes;
	
	public static final int TAG_SKIP = 1; // skip tag byte
	public static final int SIZE_SKIP = 4; // skip 4 byte specifying the size of the object
	public static final int TERMINATOR_SKIP = 1; // skip the 1 byte specifying the end of the object

	public BSONReader(ByteArrayView blob) {
		assert blob != null;
		bytes = blob;
		reset();
	}

	public int countRemaining() throws EvalException {
		// Counting walks the elements with advance, so the position is saved here and restored
		// afterwards.
		int offset = this.offset;
		int contentsOffset = this.contentsOffset;
		
		int c=0;
		while (hasNext()) {
			c++;
			advance();
		}
		
		this.offset = offset;
		this.contentsOffset = contentsOffset;
		return c;
	}

	/**
	 * Reset BSONReader such that it points to the first element in the blob.
	 */
	private void reset() {
		offset = 0;
		contentsOffset = -1;
	}
	
	/**
	 * Peek at the name of the current element.
	 */
	public String peekName() throws EvalException {
		setContentsOffset();
		// The name length excludes the tag byte and the terminating zero. With the tag at 0, name
		// "ab" and its zero at 3, contentsOffset is 4 and the length is 2.
		return new String(bytes.array(), bytes.offset()+offset+BSONReader.TAG_SKIP, 
				contentsOffset-(this.offset+BSONReader.TAG_SKIP+1), UTF8);
	}

	/**
	 * Set the pointer to the element contents, which follow the tag and the null-terminated element name.
	 * @throws EvalException 
	 */
	private void setContentsOffset() throws EvalException {
		if (contentsOffset>0) { return; } // called multiple times in the same iteration
		if (bytes.get(BSONReader.TAG_SKIP+offset)==0x00) {
			// There is no element name
			contentsOffset = offset + BSONReader.TAG_SKIP+1;
		}
		
		int i=1; // advance to next byte after tag
		// Look from here on for the end of the string.
		while (bytes.get(i+offset)!=0) {
			// This stops before reading past the view when the name has no zero byte.
			if (i+offset+1>=bytes.length()) {
				throw new EvalException("Malformed BSON: Unterminated element name");
			}
			
			i++;
		}
		contentsOffset = i+offset+1;
	}

	/**
	 * Is there another field in this BSON object?
	 * @return
	 */
	public boolean hasNext() {
		// A zero tag byte marks the end of the document, so there are no further elements.
		return offset<bytes.length() && peekTag()!=0;
	}

	/**
	 * Returns the raw bytes of the current element and moves to the next one.
	 */
	public ByteArrayView next() throws EvalException {
		int oldOffset = offset;
		int length = advance();
		return bytes.slice(oldOffset,length);
	}

	/**
	 * Move to the next field (within a BSON document)
	 * @return the size of the current element
	 */
	public int advance() throws EvalException {
		setContentsOffset();
		// The length starts with the tag and name, and the contents size is added to it below.
		int length = contentsOffset-offset;
		switch (peekTag()) {
		case 1: // double
		case 9: // UTC datetime
		case 17: // timestamp
		case 18: // 64-bit integer
			length += 8;
			break;
		// Binary, string, document and array fall through on purpose. Binary adds its subtype byte
		// and then a 4-byte length, string adds the 4-byte length, and all four then add the
		// stored length. A string "ab" stores 3, which counts the trailing zero.
		case 5: // binary
			length++; // pass the subtype
		case 2: // string
			length += 4; // 4 bytes storing the length of the object
		case 3: // document; the length includes the 4 bytes storing it
		case 4: // array
			length += readElementLength();
			break;
		case 8: // boolean
			length++;
			break;
		case 10: // null
			break;
		case 16: // 32-bit integer
			length += 4;
			break;
		default:
			throw new EvalException(Msg.format(
					"StreamBase does not support BSON type {0}",(int)peekTag()));
		}
		// Rejects an element that runs past the end of the view, or a sum that overflowed.
		if (length<=0 || length>bytes.length()-offset) {
			throw new EvalException("BSON blob does not end cleanly");
		}
		// set the offset to point to the next element (start of the "e" specifying the type)
		contentsOffset = -1;
		offset += length;
		return length;
	}

	private int readElementLength() throws EvalException {
		int size = Bits.readInt(bytes.array(), bytes.offset()+contentsOffset);
		if (size<0) {
			throw new EvalException("BSON blob does not end cleanly");
		}
		return size;
	}
	
	public byte peekTag() {
		return bytes.get(offset);
	}
	
	private void checkType(byte expectedType, String typeName) throws EvalException {
		if (peekTag()!=expectedType) {
			throw new EvalException(Msg.format("Blob is not a valid BSON {0} field", typeName));
		}
	}

	public int peekInt() throws EvalException {
		checkType((byte)16, "integer"); // 0x10 - 32-bit integer
		setContentsOffset();

		return Bits.readInt(bytes.array(), bytes.offset()+contentsOffset);
	}

	public ByteArrayView peekBlob() throws EvalException {
		checkType((byte)5, "binary");  // 0x05 - Binary
		setContentsOffset();

		// The layout is a 4-byte length, one subtype byte, then the data, so the data starts 5
		// bytes into the contents.
		int length = Bits.readInt(bytes.array(), bytes.offset()+contentsOffset);
		checkLength(length);
		checkLength(SIZE_SKIP+1+length);
		// The check on the line above only covers the length prefix and the data, not the subtype
		// byte.
		return bytes.slice(contentsOffset+SIZE_SKIP+1,length);
	}

	public long peekLong() throws EvalException {
		checkType((byte)18, "long"); // 18 - 64-bit integer
		setContentsOffset();
		

		return Bits.readLong(bytes.array(), bytes.offset()+contentsOffset);
	}

	public double peekDouble() throws EvalException {
		checkType((byte)1, "double"); // 01 - Double
		setContentsOffset();

		return Double.longBitsToDouble(Bits.readLong(bytes.array(), bytes.offset()+contentsOffset));
	}

	public boolean peekBool() throws EvalException {
		checkType((byte)8, "boolean"); // 08 - Boolean
		setContentsOffset();

		return bytes.get(contentsOffset)!=0;
	}

	public boolean isNull() throws EvalException {
		return peekTag()==10;
	}

	public Timestamp peekTimestamp() throws EvalException {
		checkType((byte)17, "timestamp"); // 17 - Timestamp
		setContentsOffset();

		return Timestamp.setValue(Bits.readLong(bytes.array(), bytes.offset()+contentsOffset));
	}

	public ByteArrayView peekTupleRaw() throws EvalException {
		checkType((byte)3, "object"); // 3 - document
		setContentsOffset();
		
		// A document's stored length includes its own 4 bytes, so the slice is the whole embedded
		// document.
		int length = Bits.readInt(bytes.array(), bytes.offset()+contentsOffset);
		checkLength(length);
		return bytes.slice(contentsOffset,length);
	}
	
	public ByteArrayView peekListRaw() throws EvalException {
		checkType((byte)4, "list"); // 4 - Array
		setContentsOffset();
		
		int length = Bits.readInt(bytes.array(), bytes.offset()+contentsOffset);
		checkLength(length);
		return bytes.slice(contentsOffset,length);
	}
	
	public Tuple peekTuple(Schema s) throws EvalException {
		setContentsOffset();
		
		try {
			BasicBSONDecoder decoder = new BasicBSONDecoder();
			// The tag is not checked here; the bytes at the contents offset are decoded as a
			// document of the stored length.
			int length = Bits.readInt(bytes.array(), bytes.offset()+contentsOffset);
			checkLength(length);
			BSONObject obj = decoder.readObject(new ByteArrayInputStream(bytes.array(), bytes.offset()+contentsOffset, length));
			return (Tuple)BSONUtil.makeSBCompatible(obj,CompleteDataType.forTuple(s));
		} catch (IOException ex) {
			throw new EvalException(ex);
		}
	}

	public Function peekFunction(Schema argumentType, CompleteDataType returnType) throws EvalException {
		setContentsOffset();
		
		try {
			BasicBSONDecoder decoder = new BasicBSONDecoder();
			int length = Bits.readInt(bytes.array(), bytes.offset()+contentsOffset);
			checkLength(length);
			BSONObject obj = decoder.readObject(new ByteArrayInputStream(bytes.array(), bytes.offset()+contentsOffset, length));
			return (Function)BSONUtil.makeSBCompatible(obj,CompleteDataType.forFunction(argumentType,returnType));
		} catch (IOException ex) {
			throw new EvalException(ex);
		}
	}
	
	public List<?> peekList(CompleteDataType elementType) throws EvalException {
		setContentsOffset();
		
		try {
			BasicBSONDecoder decoder = new BasicBSONDecoder();
			int length = Bits.readInt(bytes.array(), bytes.offset()+contentsOffset);
			checkLength(length);
			BSONObject obj = decoder.readObject(new ByteArrayInputStream(bytes.array(), bytes.offset()+contentsOffset, length));
			return (List)BSONUtil.makeSBCompatible(obj,CompleteDataType.forList(elementType));
		} catch (IOException ex) {
			throw new EvalException(ex);
		}
	}

	public String peekString() throws EvalException {
		checkType((byte)2, "string");  // 0x02 - String
		setContentsOffset();

		// The stored length counts the trailing zero byte, which is dropped from the returned
		// string.
		int length = Bits.readInt(bytes.array(), bytes.offset()+contentsOffset)-1;
		checkLength(length);
		// Ensures that both the 4-byte prefix and the text fit before the String is built.
		checkLength(4+length);
		return new String(bytes.array(),bytes.offset()+contentsOffset+SIZE_SKIP, length, UTF8);
	}
	
	private void checkLength(int length) throws EvalException {
		// Measured from contentsOffset, so a length is valid only if it fits in the rest of the
		// view.
		if (length<0 || length>bytes.length()-contentsOffset) {
			throw new EvalException(Msg.format("Blob is not long enough to contain an element of length {0}", length));
		}
	}
}
