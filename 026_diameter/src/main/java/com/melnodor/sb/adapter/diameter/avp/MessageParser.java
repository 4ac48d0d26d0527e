/*
 * Turns raw Diameter bytes into nested Tuple records and reads typed values back out of them. The
 * dictionary's header parser reads the header bytes. parse or parseError then picks a command
 * schema, fills in the receive metadata and runs an AVPParser over the body until the header's
 * length is used up. That AVPParser calls back into the primitive readers here, and all of them
 * share one ByteBuffer whose position each read advances. The body must follow the header
 * directly, because the message start is found by stepping back 20 bytes from the current
 * position. The getters at the end find AVP fields by dictionary code and return null when a field
 * is absent or unset.
 */
package com.melnodor.sb.adapter.diameter.avp;

import com.melnodor.sb.adapter.diameter.DiameterCommon;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.diameter.dictionary.AVP;
import com.melnodor.sb.adapter.diameter.dictionary.Command;
import com.melnodor.sb.adapter.diameter.dictionary.CommandAVP;
import com.melnodor.sb.adapter.diameter.dictionary.IDictionary;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;

public class MessageParser {
	
	/**
	 * Supplies the header parser, the command schemas and the AVP names used by the code-based
	 * getters.
	 */
	private IDictionary dictionary;

	private AVPParser avpParser;
	
	public MessageParser(IDictionary dictionary) {
		this.dictionary = dictionary;
		// The AVP parser is given this instance so it can reuse the primitive readers below on the
		// same buffer.
		this.avpParser = new AVPParser(this);
	}
	
    /**
     * Consumes the 20 header bytes from the buffer's current position; tuple errors become a
     * ParseException with the invalid header bits code.
     */
    public Tuple parseHeader(ByteBuffer data, Logger logger) throws ParseException
    {
    	try
    	{
    		return dictionary.getMsgHeader().parseHeader(data, logger);	
    	}
    	catch(TupleException e)
    	{
    		throw new ParseException(DiameterCommon.DIAMETER_INVALID_HDR_BITS, "Unable to parse header: " + e.getMessage());
    	}
    }
	
	/**
	 * Entry point for a buffer positioned at the start of a message: header and body are read from
	 * the same buffer in one pass.
	 */
	public Tuple parse(long receivedTimeMillis, long receivedTimeNano, Long latency, String socketId, ByteBuffer data, Logger logger) throws ParseException {
		return parse(receivedTimeMillis, receivedTimeNano, latency, socketId, parseHeader(data, logger), data, logger);
	}
	
	/**
	 * Expects the buffer to be positioned just past the header described by headerTuple. Returns
	 * the command tuple, which holds the receive metadata plus a requestMessage or answerMessage
	 * sub-tuple with the header and the parsed AVPs. Any ParseException leaving it carries
	 * whatever header, message, Session_Id and Result_Code were known at that point.
	 */
	public Tuple parse(long receivedTimeMillis, long receivedTimeNano, Long latency, String socketId, Tuple headerTuple, ByteBuffer data, Logger logger) throws ParseException {
		Tuple commandTuple = null;
		int commandCode = 0;
		long applicationId = 0;
		
		Tuple commandAVPTuple = null;
		Long resultCode = null;
		Tuple messageTuple = null;
		try
		{
			commandCode = MsgHeader.getCommandCode(headerTuple);
			applicationId = MsgHeader.getApplicationId(headerTuple);
			int length = MsgHeader.getLength(headerTuple);
			boolean request = MsgHeader.isRequest(headerTuple);
				
			Command command = dictionary.getCommand(applicationId, commandCode);
			if(command == null) {
				// A known application id with an unknown command is reported as an unsupported
				// command; an unknown application id is reported as an unsupported application.
				// messageTuple is still null here, so the exception carries only the header.
				throw new ParseException(dictionary.getApplicationIds().contains(applicationId) ? 
						DiameterCommon.DIAMETER_COMMAND_UNSUPPORTED : 
						DiameterCommon.DIAMETER_APPLICATION_UNSUPPORTED, 
						String.format("Unable to find application command in dictionary, applicationId[%s], command[%s]", applicationId, commandCode), null, headerTuple, messageTuple);
			}
			
			// Get the parameter list for this command
			CommandAVP commandAVP = request? command.getRequest() : command.getAnswer();
			commandTuple = command.getSchema().createTuple();
			commandTuple.setString("receiveType", request? "request": "answer" );
			// A received request is expected to be answered, so sendType records "answer"; for a
			// received answer it is left empty.
			commandTuple.setString("sendType", request? "answer" : "" );
			messageTuple = commandTuple.getAllocatedTuple(request? "requestMessage": "answerMessage");
			commandTuple.setString("socketIdentifier", socketId);
			// The millisecond receive time goes into the timestamp, and the nanosecond value is
			// kept in its own field.
			commandTuple.setTimestamp("receivedTime", Timestamp.msecs(0, receivedTimeMillis));
			commandTuple.setLong("receivedTimeNanoSeconds", receivedTimeNano);
			if (latency !=null)
				commandTuple.setLong("latencyNanoSeconds", latency);
			
			messageTuple.setTuple("header", headerTuple);
			commandAVPTuple = messageTuple.getAllocatedTuple("message");
			
			// A missing length reads as 0 through MsgHeader.getLength and fails the first test.
			// The header is already consumed, so only the length minus 20 bytes must remain: a
			// 100-byte message needs 80 bytes remaining.
			if(length < MsgHeader.MSG_HEADER_SIZE || data.remaining() < (length - MsgHeader.MSG_HEADER_SIZE)) { 
				throw new ParseException(DiameterCommon.DIAMETER_INVALID_MESSAGE_LENGTH, String.format("The length remaining [%s] is less than the length required [%s] by the message for code [%s] and applicationId [%s]", data.remaining(), length, commandCode, applicationId), null, headerTuple, messageTuple);
			}
			// Stepping back over the header lets positions be compared against the full message
			// length, which includes the header. Example: the header starts at 40 and the position
			// is now 60, so msgPosition is 40, and with length 100 the loop stops once the
			// position reaches 140.
			int msgPosition = data.position() - MsgHeader.MSG_HEADER_SIZE;
			// Gathers the values of repeated AVPs across loop iterations; CompleteLists writes
			// them into the tuple only after the whole body is read.
			HashMap<String, ArrayList<?>> listValues = new HashMap<String, ArrayList<?>>();
			// A working copy of the command's expected AVPs, handed to every AVPParser call and
			// then to checkMissingAVPs; changes made through it don't reach the dictionary's list.
			List<AVP> checkAVPs = new ArrayList<AVP>(commandAVP.getAVPs());
			//Just have to parse specified length.
			while(data.position() - msgPosition < length) {
				// Each call is given the number of message bytes still left. The loop ends only
				// because each call advances the buffer position.
				avpParser.parse(commandAVP, checkAVPs, data, length - (data.position() - msgPosition), commandAVPTuple, listValues, null, dictionary, logger, applicationId, commandCode );					
			}
			// The schema check comes first because not every command schema has a Result_Code
			// field; an unset value also gives null.
			resultCode = commandAVPTuple.getSchema().hasField("Result_Code")  && !commandAVPTuple.isNull("Result_Code")?
					commandAVPTuple.getLong("Result_Code") :
					null;
			//Only check missing values if result code is not set or does not have an error value.
			if(resultCode == null || resultCode < 3000) {
				// A Result_Code of 2001 still gets the check, while 5012 skips it.
				avpParser.checkMissingAVPs(checkAVPs, applicationId, commandCode);
			}
			// Must run after the loop so the lists hold every occurrence.
			avpParser.CompleteLists(commandAVPTuple, listValues); 
			
			
			return commandTuple;
			
		}
		catch(TupleException e)
		{
			// Schema or field errors from the tuple layer are reported with the invalid header
			// bits code, together with whatever tuples were built so far.
			throw new ParseException(DiameterCommon.DIAMETER_INVALID_HDR_BITS, "Unable to parse message: " + e.getMessage(), null, headerTuple, messageTuple);
		}
		catch(ParseException e) {
			// The length and lookup failures thrown inside the try land here as well and get the
			// header and message tuples attached.
			e.setHeaderTuple(headerTuple);
			e.setMessageTuple(messageTuple);
			if(commandAVPTuple != null && commandAVPTuple.getSchema().hasField("Session_Id")) {
				try {
					// Session_Id and Result_Code are copied only if they can be read; a
					// TupleException while reading them is dropped, so the original parse error is
					// what propagates.
					e.setSessionId(commandAVPTuple.getString("Session_Id"));
				}
				catch(TupleException ignore) {
				}
			}
			if(commandAVPTuple != null && commandAVPTuple.getSchema().hasField("Result_Code")) { try {
					e.setResultCode(commandAVPTuple.getLong("Result_Code"));
				}
				catch(TupleException ignore) {
				}
			}
			throw e;
		}
	}

	/**
	 * Reads an answer body using the definition the dictionary keeps under application -1 and
	 * command -1. errorApplicationId and errorCommandCode are used only in the length error
	 * message and in the AVPParser calls. It always builds an answer tuple and never checks for
	 * missing AVPs. Unlike parse, it copies only Session_Id into a ParseException.
	 */
	public Tuple parseError(long receivedTimeMillis, long receivedTimeNano, Long latency, String socketId, Tuple headerTuple,
			ByteBuffer data, Logger logger, Long errorApplicationId, Integer errorCommandCode) throws ParseException {
		Tuple commandTuple = null;
		Tuple commandAVPTuple = null;
		Tuple messageTuple = null;
		
		try
		{
			int length = MsgHeader.getLength(headerTuple);
			Command command = dictionary.getCommand(-1, -1);
			
			// Get the parameter list for this command
			CommandAVP commandAVP = command.getAnswer();
			commandTuple = command.getSchema().createTuple();
			commandTuple.setString("receiveType", "answer");
			commandTuple.setString("sendType", "" );
			messageTuple = commandTuple.getAllocatedTuple("answerMessage");
			commandTuple.setString("socketIdentifier", socketId);
			commandTuple.setTimestamp("receivedTime", Timestamp.msecs(0, receivedTimeMillis));
			commandTuple.setLong("receivedTimeNanoSeconds", receivedTimeNano);
			if (latency !=null)
				commandTuple.setLong("latencyNanoSeconds", latency);
			
			messageTuple.setTuple("header", headerTuple);
			commandAVPTuple = messageTuple.getAllocatedTuple("message");
			
			if(length < MsgHeader.MSG_HEADER_SIZE || data.remaining() < (length - MsgHeader.MSG_HEADER_SIZE)) { 
				throw new ParseException(DiameterCommon.DIAMETER_INVALID_MESSAGE_LENGTH, String.format("The length remaining [%s] is less than the length required [%s] by the message for code [%s] and applicationId [%s]", data.remaining(), length, errorCommandCode, errorApplicationId), null, headerTuple, messageTuple);
			}
			int msgPosition = data.position() - MsgHeader.MSG_HEADER_SIZE;
			HashMap<String, ArrayList<?>> listValues = new HashMap<String, ArrayList<?>>();
			List<AVP> checkAVPs = new ArrayList<AVP>(commandAVP.getAVPs());
			//Just have to parse specified length.
			while(data.position() - msgPosition < length) {
				avpParser.parse(commandAVP, checkAVPs, data, length - (data.position() - msgPosition), commandAVPTuple, listValues, null, dictionary, logger, errorApplicationId, errorCommandCode);					
			}
			avpParser.CompleteLists(commandAVPTuple, listValues); 
			
			return commandTuple;
		}
		catch(TupleException e)
		{
			throw new ParseException(DiameterCommon.DIAMETER_INVALID_HDR_BITS, "Unable to parse error message: " + e.getMessage(), null, headerTuple, messageTuple);
		}
		catch(ParseException e) {
			e.setHeaderTuple(headerTuple);
			e.setMessageTuple(messageTuple);
			if(commandAVPTuple != null && commandAVPTuple.getSchema().hasField("Session_Id")) {
				try {
					e.setSessionId(commandAVPTuple.getString("Session_Id"));
				}
				catch(TupleException ignore) {
				}
			}
			throw e;
		}
	}

	
	public int parseInt(ByteBuffer data) {
		// Reads four bytes big-endian; a set top bit gives a negative int, so FF FF FF FF yields
		// -1.
		return (( (0xff & data.get()) << 24) + ( (0xff & data.get()) << 16) + ( (0xff & data.get()) << 8) +  (0xff & data.get())); 
	}
	
	public int parseInt24(ByteBuffer data) throws ParseException {
		// Reads three bytes big-endian into the range 0..16777215; 00 01 00 yields 256.
		return (( (0xff & data.get()) << 16) + ( (0xff & data.get()) << 8) +  (0xff & data.get())); 
	}
	
	public byte parseByte(ByteBuffer data) throws ParseException {
		return (byte)(0xff & (data.get() ));
	}
	
	public long parseLong(ByteBuffer data) {
		// Reads eight bytes big-endian; each byte is masked to 0..255 before it is added, so sign
		// extension cannot spill into the higher bits.
		long value = 0;
	    for (int i = 0; i < 8; i++) 
	    {
	       value = (value << 8) + (data.get() & 0xff);
	    }
	    return value;
	}
	
	//Note: UInt32 are not signed in diameter. Long are signed in diameter, so convert to Long.
   	//In Java, UInt32 would be used as a Long, even though they could be stored inline in a Int.
	public long parseUnsignedInt32(ByteBuffer data) {
		// The first loop only shifts zero and leaves value at 0. The four bytes read next land in
		// the low 32 bits of a long, so FF FF FF FF yields 4294967295 rather than -1.
		long value = 0;
		//pad first 4 bytes to give unsigned 32 bit.
	    for (int i = 0; i < 4; i++) 
	    {
	       value = (value << 8) + (0);
	    }
	    //Has to simulate a 4 byte value plus padding
	    for (int i = 4; i < 8; i++) 
	    {
	       value = (value << 8) + (data.get() & 0xff);
	    }
	    return value;
	}
	
	public double parseFloat(ByteBuffer data) {
		// Reinterprets the four bytes as an IEEE single-precision value and widens it to double.
		return Float.intBitsToFloat(parseInt(data));
	}
	
	public double parseDouble(ByteBuffer data) {
		// Reinterprets eight bytes as an IEEE double-precision value.
		return Double.longBitsToDouble(parseLong(data));
	}
	
	/**
	 * Throws before any byte is consumed, so a negative or oversized length leaves the buffer
	 * position unchanged.
	 */
	private static void checkLength(ByteBuffer data, int length) {
		if (length < 0 || length > data.remaining()) {
			throw new BufferUnderflowException();
		}
	}
	
	/**
	 * After reading, the position is rounded up to the next multiple of 4, counted from buffer
	 * position 0. Ending at 13 moves to 16, and ending at 16 stays put. This lines up with AVP
	 * padding when the message itself starts at a multiple of 4.
	 */
	public String parseOctetString(ByteBuffer data, int length) {
		checkLength(data, length);
		StringBuilder buf = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each byte becomes the char with the same value 0..255, so any binary content
			// survives without charset decoding.
			buf.append((char)(data.get() & 0xff));
		}
		//Handled mod padding of 4
		if (data.position() % 4 != 0)
			data.position(data.position() + (4 - (data.position() % 4)));
		return buf.toString();
	}
	
	/**
	 * Same length check and 4-byte rounding as parseOctetString, but returns the raw bytes.
	 */
	public byte[] parseOctetStringBinary(ByteBuffer data, int length) {
		checkLength(data, length);
		byte[] buf = new byte[length];
		data.get(buf, 0, length);
		//Handled mod padding of 4
		if (data.position() % 4 != 0)
			data.position(data.position() + (4 - (data.position() % 4)));
		return buf;
	}
	
	public String parseUTF8String(ByteBuffer data, int length) throws UnsupportedEncodingException {
		checkLength(data, length);
		// Decodes straight from the backing array, so the buffer must be array-backed; adding
		// arrayOffset to the position finds the bytes in a sliced buffer. This constructor doesn't
		// move the buffer, so the position is advanced by hand on the next line.
		String output =  new String( data.array(), data.arrayOffset() + data.position(), length, StandardCharsets.UTF_8);
		data.position(data.position() + length);
		//Handled mod padding of 4
		if (data.position() % 4 != 0)
			data.position(data.position() + (4 - (data.position() % 4)));
		return output;
	}
	
	public Timestamp parseTimestamp(ByteBuffer data) {
		// Reads the four-byte field as a signed int and passes it to DiameterTimeStamp with 0 as
		// the second argument.
		return new Timestamp(new DiameterTimeStamp(parseInt(data), 0).getDate());
	}
	
	public String parseAddress(ByteBuffer data) throws UnknownHostException {
		byte typeByte1 = data.get();
		byte typeByte2 = data.get();
		// The first two bytes form a 16-bit address family. Only DiameterCommon.IP4 is read as a
		// 4-byte address; every other value is read as 16 bytes. From an aligned start, 2+4=6
		// bytes round up to 8, and 2+16=18 round up to 20.
		int addressFamily = (typeByte1 & 0xFF) << 8 | (typeByte2 & 0xFF);	
		boolean isIPv6 = (addressFamily != DiameterCommon.IP4);
		byte[] address = new byte[isIPv6? 16: 4];
		data.get(address, 0, address.length);
		//Handled mod padding of 4
		if (data.position() % 4 != 0)
			data.position(data.position() + (4 - (data.position() % 4)));
		InetAddress inetAddress = isIPv6? Inet6Address.getByAddress(address) : Inet4Address.getByAddress(address);
		// Gives the numeric text form; no name lookup happens for an address built from bytes.
		return inetAddress.getHostAddress().toString();
	}
	
	public boolean isRequest(Tuple tuple) throws TupleException {
		// An unset receiveType counts as a request; only the exact value "answer" yields false.
		return tuple.isNull("receiveType") ? true: !tuple.getString("receiveType").equals("answer");
	}
	
	public Tuple getMessageTuple(Tuple tuple) throws TupleException { 
		// Picks the sub-tuple that parse filled for the received direction and returns the AVP
		// tuple inside it.
		return tuple.getTuple(isRequest(tuple) ? "requestMessage" : "answerMessage").getTuple("message");
	}
	
	public Tuple getMessageHeaderTuple(Tuple tuple) throws TupleException { 
		return tuple.getTuple(isRequest(tuple) ? "requestMessage" : "answerMessage").getTuple("header");
	}
	
	public String getStringByCode(Tuple tuple, int code) throws TupleException {
		// The AVP name from the dictionary is used as the field name, with null passed as the
		// first lookup argument. A schema without that field, or an unset value, gives null
		// instead of an exception.
		String avpName = dictionary.getAvp(null, code).getName();
		return tuple.getSchema().hasField(avpName) && !tuple.isNull(avpName) ? tuple.getString(avpName) : null;
	}
	
	public List<String> getStringListByCode(Tuple tuple, int code) throws TupleException {
		String avpName = dictionary.getAvp(null, code).getName();
		// Same lookup and null rules as getStringByCode, for list-valued fields; the other list
		// getters below follow the same pattern.
		return tuple.getSchema().hasField(avpName) && !tuple.isNull(avpName) ? tuple.getList(avpName) : null;
	}
	
	public List<Tuple> getTupleListByCode(Tuple tuple, int code) throws TupleException {
		String avpName = dictionary.getAvp(null, code).getName();
		return tuple.getSchema().hasField(avpName) && !tuple.isNull(avpName) ? tuple.getList(avpName) : null;
	}
	
	public List<Integer> getIntegerListByCode(Tuple tuple, int code) throws TupleException {
		String avpName = dictionary.getAvp(null, code).getName();
		return tuple.getSchema().hasField(avpName) && !tuple.isNull(avpName) ? tuple.getList(avpName) : null;
	}
	
	public List<Long> getLongListByCode(Tuple tuple, int code) throws TupleException {
		String avpName = dictionary.getAvp(null, code).getName();
		return tuple.getSchema().hasField(avpName) && !tuple.isNull(avpName) ? tuple.getList(avpName) : null;
	}
	
	public Integer getIntegerByCode(Tuple tuple, int code) throws TupleException {
		// Same lookup as getStringByCode, returning the field as an Integer.
		String avpName = dictionary.getAvp(null, code).getName();
		return tuple.getSchema().hasField(avpName) && !tuple.isNull(avpName) ? tuple.getInt(avpName) : null;
	}

	public Long getLongByCode(Tuple tuple, int code) throws TupleException {
		String avpName = dictionary.getAvp(null, code).getName();
		return tuple.getSchema().hasField(avpName) && !tuple.isNull(avpName) ? tuple.getLong(avpName) : null;
	}

	public String getOriginHost(Tuple tuple) throws TupleException {
		return getStringByCode(tuple, DiameterCommon.CODE_ORIGIN_HOST);
	}

	public String getOriginRealm(Tuple tuple) throws TupleException {
		return getStringByCode(tuple, DiameterCommon.CODE_ORIGIN_REALM);
	}

	public String getProductName(Tuple tuple) throws TupleException {
		return getStringByCode(tuple, DiameterCommon.CODE_PRODUCT_NAME);
	}

	public List<String> getHostIpAddress(Tuple tuple) throws TupleException {
		return getStringListByCode(tuple, DiameterCommon.CODE_HOST_IP_ADDRESS);
	}	

	public Long getVendorId(Tuple tuple) throws TupleException {
		return getLongByCode(tuple, DiameterCommon.CODE_VENDOR_ID);
	}
	
	/**
	 * Reads the same AVP code as getAuthApplicationId below, but this one reads a single Long and
	 * that one a list. Which fits depends on how the command's schema declares the field.
	 */
	public Long getAuthApplicaitonId(Tuple tuple) throws TupleException {
		return getLongByCode(tuple, DiameterCommon.CODE_AUTH_APPLICATION_ID);
	}
	
	public Long getAcctApplicaitonId(Tuple tuple) throws TupleException {
		return getLongByCode(tuple, DiameterCommon.CODE_ACCT_APPLICATION_ID);
	}

	public List<Tuple> getVendorSpecificApplicationId(Tuple tuple) throws TupleException {
		return getTupleListByCode(tuple, DiameterCommon.CODE_VENDOR_SPECIFIC_APPLICATION_ID);
	}
	
	public List<Long> getAuthApplicationId(Tuple tuple) throws TupleException {
		return getLongListByCode(tuple, DiameterCommon.CODE_AUTH_APPLICATION_ID);
	}
	
	public Long getResultCode(Tuple tuple) throws TupleException {
		return getLongByCode(tuple, DiameterCommon.CODE_RESULT_CODE);
	}
	
	public String getErrorMessage(Tuple tuple) throws TupleException {
		return getStringByCode(tuple, DiameterCommon.CODE_ERROR_MESSAGE);
	}
}
