/*
 * Converts the fixed 20-byte Diameter message header between network byte order and a ten-field
 * Tuple, and offers accessors for those fields that tolerate unset values. parseHeader reads the
 * header field by field. composeHeader writes it back, leaving the length for a later step and
 * using the dictionary's message composer for the multi-byte fields. The static getters substitute
 * -1, 0 or false for unset fields. The static getLength(ByteBuffer) peeks at the length without
 * moving the buffer.
 */
package com.melnodor.sb.adapter.diameter.avp;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.diameter.dictionary.Command;
import com.melnodor.sb.adapter.diameter.dictionary.ComposeException;
import com.melnodor.sb.adapter.diameter.dictionary.IDictionary;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

/**
 * The header is represented in the network order.
 * 
 */
public class MsgHeader {
//   0                   1                   2                   3
//   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  |    Version    |                 Message Length                |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  | command flags |                  Command Code                 |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  |                         Application-ID                        |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  |                      Hop-by-Hop Identifier                    |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  |                      End-to-End Identifier                    |
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  |  AVPs ...
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//
	public static int MSG_HEADER_SIZE = 20;
	
    /**
     * Used only by composeHeader, to reach the message composer.
     */
    private IDictionary dictionary;
	private final Schema schema;
	
	/**
	 * Resolved once in the constructor, so parseHeader sets values by field object instead of
	 * looking up names for every message.
	 */
	private final Schema.Field fieldVersion;
	private final Schema.Field fieldLength;
	private final Schema.Field fieldRequest;
	private final Schema.Field fieldProxiable;
	private final Schema.Field fieldError;
	private final Schema.Field fieldReTransmitted;
	private final Schema.Field fieldCommandCode;
	private final Schema.Field fieldApplicationId;
	private final Schema.Field fieldHopByHop;
	private final Schema.Field fieldEndToEnd;

	
	public MsgHeader(IDictionary dictionary) {
		this.dictionary = dictionary;
		
	    // These field names must match the strings used by the static accessors and composeHeader,
	    // which address fields by name.
	    schema = new Schema("", new Schema.Field[] {
	    		new Schema.Field("version",	CompleteDataType.forInt()),
	    		new Schema.Field("length",	CompleteDataType.forInt()),
	    		new Schema.Field("request",	CompleteDataType.forBoolean()),
	    		new Schema.Field("proxiable",	CompleteDataType.forBoolean()),
	    		new Schema.Field("error",	CompleteDataType.forBoolean()),
	    		new Schema.Field("reTransmitted",	CompleteDataType.forBoolean()),
	    		new Schema.Field("commandCode",	CompleteDataType.forInt()),
	    		new Schema.Field("applicationId",	CompleteDataType.forLong()),
	    		new Schema.Field("hopByHop",	CompleteDataType.forInt()),
	    		new Schema.Field("endToEnd",	CompleteDataType.forInt())
	      });
		
		fieldVersion = getField("version");
		fieldLength = getField("length");
		fieldRequest = getField("request");
		fieldProxiable = getField("proxiable");
		fieldError = getField("error");
		fieldReTransmitted = getField("reTransmitted");
		fieldCommandCode = getField("commandCode");
		fieldApplicationId = getField("applicationId");
		fieldHopByHop = getField("hopByHop");
		fieldEndToEnd = getField("endToEnd");
	}

	public Schema getSchema() {
		return schema;
	}
	
	private Schema.Field getField(String fieldName) {
		try {
			return schema.getField(fieldName);
		}
		catch(TupleException e) {
			// A missing field yields null rather than an exception; the constructor asks only for
			// names declared just above.
			return null;
		}
	}

	/**
	 * Peeks at the 24-bit length without consuming bytes: mark and reset restore the position but
	 * replace any mark the caller had set. It returns null when fewer than 20 bytes remain, even
	 * though it reads only four. Example: 01 00 00 64 gives 100.
	 */
	public static Integer getLength(ByteBuffer data) {
		if(data.remaining() >= MSG_HEADER_SIZE) {
			data.mark(); // Set Read Point
			data.get(); // First byte (Version)	
			byte typeByte1 = data.get(); // First byte (Length)
			byte typeByte2 = data.get(); // Second byte (Length)
			byte typeByte3 = data.get(); // Third byte (Length)
			data.reset(); // Reset to original Read Point
			return  ((0xFF & typeByte1) << 16) + ( (0xFF & typeByte2) << 8) + ( 0xFF & typeByte3);
		}
		else{
			return null;
		}
	}
	
	/**
	 * Parse the message header from the data buffer into a header tuple.
	 */
	public Tuple parseHeader(ByteBuffer data, Logger logger) throws TupleException, ParseException {
		Tuple tuple = getSchema().createTuple();
		
		// Reads exactly 20 bytes from the current position without checking what remains, so a
		// short buffer raises BufferUnderflowException partway through.
		tuple.setInt(fieldVersion, (0xFF &(data.get())));
		tuple.setInt(fieldLength,  (( (0xFF & data.get()) << 16) + ( (0xFF & data.get()) << 8) +  (0xFF & data.get()))); 
		byte flags = data.get();
		// Flag bits from the top are 0x80 request, 0x40 proxiable, 0x20 error and 0x10
		// retransmitted; the lower four bits are not kept.
		tuple.setBoolean(fieldRequest,       (flags & (byte)0x80) == (byte)0x80);  
		tuple.setBoolean(fieldProxiable,     (flags & (byte)0x40) == (byte)0x40);
		tuple.setBoolean(fieldError,         (flags & (byte)0x20) == (byte)0x20);
		tuple.setBoolean(fieldReTransmitted, (flags & (byte)0x10) == (byte)0x10);
		tuple.setInt(fieldCommandCode,  (( (0xFF & data.get()) << 16) + ( (0xFF & data.get()) << 8) +  (0xFF & data.get()))); 
		// The first byte is masked with a long so the shift by 24 stays positive. FF FF FF FF
		// therefore yields 4294967295, while the same bytes in hopByHop or endToEnd below give -1.
		tuple.setLong(fieldApplicationId,
				((     (0xFFL & data.get()) << 24) + ( (0xFF & data.get()) << 16) + ( (0xFF & data.get()) << 8) +  (0xFF & data.get())));
		tuple.setInt(fieldHopByHop,    (( (0xFF & data.get()) << 24) + ( (0xFF & data.get()) << 16) + ( (0xFF & data.get()) << 8) +  (0xFF & data.get()))); 
		tuple.setInt(fieldEndToEnd,     (( (0xFF & data.get()) << 24) + ( (0xFF & data.get()) << 16) + ( (0xFF & data.get()) << 8) +  (0xFF & data.get())));
		
		return tuple;
	}
	
	/**
	 * Writes the fields in wire order. commandCode and applicationId go through the static
	 * getters, so unset values are written as -1.
	 */
	public void composeHeader(ByteBuffer bytes, Tuple tuple) throws TupleException, BufferOverflowException {
		bytes.put((byte)tuple.getInt("version"));
		//Fill Length later
		bytes.put((byte)0);
		bytes.put((byte)0);
		// The placeholder bytes 0, 0, 20 encode a length equal to the header alone.
		bytes.put((byte)MSG_HEADER_SIZE);
		byte flags = 0;
		if(tuple.getBoolean("request")){
			flags |= 0x80;
		}
		if(tuple.getBoolean("proxiable")){
			flags |= 0x40;
		}
		if(tuple.getBoolean("error")){
			flags |= 0x20;
		}
		if(tuple.getBoolean("reTransmitted")){
			flags |= 0x10;
		}
		bytes.put(flags);
		dictionary.getMessageComposer().composeInt24(bytes,getCommandCode(tuple));
		// The cast keeps the low 32 bits, so 4294967295 becomes -1 with the same bit pattern.
		dictionary.getMessageComposer().composeInt(bytes,(int)getApplicationId(tuple));
		dictionary.getMessageComposer().composeInt(bytes, tuple.getInt("hopByHop"));
		dictionary.getMessageComposer().composeInt(bytes, tuple.getInt("endToEnd"));		
	}
	
	public static int getCommandCode(Tuple tuple) throws TupleException {
		// Unset values map to -1 here and in getApplicationId and getVersion, to 0 for length,
		// hopByHop and endToEnd, and to false for the flags. MessageParser relies on a 0 length
		// failing its size check.
		return tuple.isNull("commandCode") ? -1 : tuple.getInt("commandCode");
	}

	public static long getApplicationId(Tuple tuple) throws TupleException {
		return tuple.isNull("applicationId") ? -1 : tuple.getLong("applicationId");
	}

	/**
	 * Copies both identifiers from a dictionary Command, so the header addresses that command.
	 */
	public static void setApplicationIdAndCommandCode(Tuple tuple, Command command) throws TupleException {
		tuple.setLong("applicationId", command.getApplicationId());
		tuple.setInt("commandCode",    command.getCode());
	}
	
	public static int getLength(Tuple tuple) throws TupleException {
		return tuple.isNull("length") ? 0 : tuple.getInt("length");
	}
	
	public static boolean isRequest(Tuple tuple) throws TupleException {
		return tuple.isNull("request") ? false : tuple.getBoolean("request");
	}
	
	public static boolean isError(Tuple tuple) throws TupleException {
		return tuple.isNull("error") ? false : tuple.getBoolean("error");
	}
	
	public static int getHopByHop(Tuple tuple) throws TupleException {
		return tuple.isNull("hopByHop") ? 0 : tuple.getInt("hopByHop");
	}
	
	public static int getEndToEnd(Tuple tuple) throws TupleException {
		return tuple.isNull("endToEnd") ? 0 : tuple.getInt("endToEnd");
	}
	
	public static int getVersion(Tuple tuple) throws TupleException {
		return tuple.isNull("version") ? -1 : tuple.getInt("version");
	}
	
	public static boolean getProxiable(Tuple tuple) throws TupleException {
		return tuple.isNull("proxiable") ? false : tuple.getBoolean("proxiable");
	}
	
	public static void setProxiable(Tuple tuple, boolean proxiable) throws TupleException {
		// A null tuple is ignored, as it is in setError.
		if(tuple != null) {
		tuple.setBoolean("proxiable", proxiable);
		}
	}
	
	public static boolean getError(Tuple tuple) throws TupleException {
		return tuple.isNull("error") ? false : tuple.getBoolean("error");
	}
	
	public static void setError(Tuple tuple, boolean error) throws TupleException {
		if(tuple != null) {
			tuple.setBoolean("error", error);
		}
	}

	/**
	 * Prepares a header for composing, with version fixed at 1 and length at 0. A null commandCode
	 * or applicationId leaves that field's existing value in the tuple unchanged.
	 */
	public void setMsgHeaderTuple(Tuple tuple, boolean request, boolean proxiable, boolean error, boolean reTransmitted,
			Integer commandCode, Long applicationId, int hopByHop, int endToEnd) throws TupleException, ComposeException {
		tuple.setInt("version",        1);
		tuple.setInt("length",         0);
		tuple.setBoolean("request",       request);
		tuple.setBoolean("proxiable",     proxiable);
		tuple.setBoolean("error",         error);
		tuple.setBoolean("reTransmitted", reTransmitted);

		if(commandCode != null) {
			tuple.setInt("commandCode", commandCode);
		}
		if(applicationId != null) {
			tuple.setLong("applicationId", applicationId);
		}
		tuple.setInt("hopByHop", hopByHop);
		tuple.setInt("endToEnd", endToEnd);
	}
}
