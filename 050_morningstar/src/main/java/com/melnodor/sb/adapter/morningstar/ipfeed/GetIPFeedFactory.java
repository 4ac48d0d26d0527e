package com.melnodor.sb.adapter.morningstar.ipfeed;

import com.melnodor.sb.adapter.morningstar.api.MsField;
import com.melnodor.sb.adapter.morningstar.api.MsPacket;
import com.melnodor.sb.adapter.morningstar.api.TapiDefTypes.TF_MSG_TYPE;
import com.melnodor.sb.adapter.morningstar.api.TapiDefTypes.TF_SEC_TYPE;
import com.melnodor.sb.adapter.morningstar.api.TapiDefTypes.TF_VAL_TYPE;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedControlFunctionPacket.IPFeedControlFunction_TApiSetFlagParams;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedTypes.TCPIP_CONTROL_CODE;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedTypes.TCPIP_CTADMIN_CODE;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedTypes.TCPIP_FUNC_CODE;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedTypes.TCPIP_PACKET_TYPE;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Factory methods for manipulating IP Feed API packets.
 */
public class GetIPFeedFactory {


	/**
	 * All 64 bits are set, so masking a long with this value leaves every bit unchanged.
	 */
	public final static long MAX_ENCODING_ULONG = -1;
	public final static long MAX_ENCODING_LONG = 9223372036854775807L;
	public final static long MAX_ENCODING_UINT = 4294967295L;
	public final static int MAX_ENCODING_INT = 2147483647;
	public final static int MAX_ENCODING_USHORT = 65535;
	public final static short MAX_ENCODING_SHORT = 32767;
	public final static short MAX_ENCODING_BYTE = 255;

	/**
	 * Private constructor to enforce factory object.
	 */
	private GetIPFeedFactory(){
		// Nothing
	}

	/**
	 * Converts the passed double value into a double value type.
	 *
	 * @param value The double value.
	 * @return The double value.
	 */
	public static final double convertValueToDouble(double value){
		return value;
	}

	/**
	 * Converts the passed long value into a unsigned long value type.
	 *
	 * @param value The long value.
	 * @return The unsigned long value.
	 */
	public static final double convertValueToUnsignedLong(long value){
		// The mask keeps every bit, so the double is converted from the signed long value as read.
		return value & MAX_ENCODING_ULONG;
	}

	/**
	 * Converts the passed long value into a long value type.
	 *
	 * @param value The long value.
	 * @return The long value.
	 */
	public static final long convertValueToLong(long value){
		// Clears only the sign bit, so the result is never negative; for example -1 becomes
		// 9223372036854775807.
		return value & MAX_ENCODING_LONG;
	}

	/**
	 * Converts the passed integer value into a unsigned integer value type but returns the value as a long.
	 *
	 * @param value The integer value.
	 * @return The unsigned integer value as a long.
	 */
	public static final long convertValueToUnsignedInt(int value){
		// The int is sign-extended to long and then cut to its low 32 bits, so -1 becomes
		// 4294967295.
		return value & MAX_ENCODING_UINT;
	}

	/**
	 * Converts the passed integer value into a integer value type.
	 *
	 * @param value The integer
	 * @return The integer.
	 */
	public static final int convertValueToInt(int value){
		// Clears only the sign bit; -1 becomes 2147483647 and the result is always 0 or more.
		return value & MAX_ENCODING_INT;
	}

	/**
	 * Converts the passed short value into a unsigned short value type.
	 *
	 * @param value The short.
	 * @return The unsigned short value.
	 */
	public static final int convertVaueToUnsignedShort(short value){
		// The short is sign-extended and then cut to 16 bits, so -1 becomes 65535.
		return (value & MAX_ENCODING_USHORT);
	}

	/**
	 * Converts the passed short value into a short value.
	 *
	 * @param value The short.
	 * @return The short.
	 */
	public static final int convertValueToShort(short value){
		// Keeps bits 0 to 14 only, so the result is 0 to 32767; -1 becomes 32767.
		return value & MAX_ENCODING_SHORT;
	}

	/**
	 * Converts the passed byte value into an unsigned byte value type.
	 *
	 * @param value The byte.
	 * @return The unsigned byte value.
	 */
	public static final short convertValueToUnsignedByte(byte value){
		// Gives 0 to 255; a byte of -1 becomes 255, which fits in a short.
		return Integer.valueOf(value & MAX_ENCODING_BYTE).shortValue();
	}

	/**
	 * Converts the passed byte value into a character.
	 *
	 * @param value The byte.
	 * @return The character.
	 */
	public static final Character convertValueToByte(byte value){
		ByteBuffer buffer = ByteBuffer.wrap(new byte[]{value});
		buffer.order(IPFeedPacket.BYTE_ORDER);
		// Bytes above 127 are not ASCII and decode to the replacement character.
		return Charset.forName("US-ASCII").decode(buffer).get();
	}

	/**
	 * Converts the byte array to a string.
	 *
	 * @param bytes The byte array.
	 * @return The string.
	 */
	public static final String convertBytesToString(byte[] bytes, int startingOffset){

		//Because we don't know the length of the String, we need to parse until we find a NULL character.
		if(startingOffset < 0 || startingOffset > bytes.length){
			// An offset outside 0..length gives an empty string instead of throwing; an offset
			// equal to the length also ends up empty.
			return "";
		}
		
		int index = startingOffset;
		// index stops at the first zero byte or at the array end, and the zero byte is excluded;
		// {'A','B',0,'C'} from offset 0 gives "AB".
		for(int i = startingOffset; i < bytes.length && index < bytes.length; i++, index++){
			if(bytes[i] == 0){
				break;
			}
		}

		return Charset.forName("US-ASCII").decode(ByteBuffer.wrap(Arrays.copyOfRange(bytes, startingOffset, index))).toString();
	}

	/**
	 * Converts the byte array to a hex string.
	 *
	 * @param bytes The byte array.
	 * @return The hex string.
	 */
	public static final String convertBytesToHexString(byte[] bytes, int startingOffset){

		//Because we don't know the length of the byte array, we need to parse until we find a NULL character.
		if(startingOffset < 0 || startingOffset > bytes.length){
			// Same bounds rule as convertBytesToString: an out-of-range offset gives an empty
			// string.
			return "";
		}
		int index = startingOffset;
		// As with strings, the scan stops at the first zero byte, so only the bytes before it are
		// converted.
		for(int i = startingOffset; i < bytes.length && index < bytes.length; i++, index++){
			if(bytes[i] == 0){
				break;
			}
		}

		byte[] stringByteArray = Arrays.copyOfRange(bytes, startingOffset, index);
		StringBuilder hexString = new StringBuilder();
		for(int bIndex = 0; bIndex < stringByteArray.length; bIndex++){
			hexString.append(String.format("%02x", stringByteArray[bIndex] & 0xff));
		}
		return hexString.toString();
	}

	/**
	 * Indexed by the TF_MSG_TYPE value, one character per value; a value of 14 or more makes
	 * charAt throw.
	 */
	private static final String messageTypeChar = new String("UTQRALSDOCNUUH");

	/**
	 * Generates the string value of the TIngMsg::Message.
	 *
	 * @param msPacket The MsPacket.
	 * @return The String value of the message.
	 */
	public static final String convertMsPacketToString(MsPacket msPacket){
		if(msPacket != null){

			StringBuilder msPacketString = new StringBuilder();
			// Writes day.month.year|time|type char|symbol|exchange|security type, using the
			// current clock rather than any time in the packet.
			msPacketString.append(String.format("%td.%<tm.%<ty|%<tT|%s|%s|%d|%d", 
					Calendar.getInstance().getTime(),
					messageTypeChar.charAt(msPacket.getMessageType().value()),
					msPacket.getSymbol(),
					msPacket.getExchangeId(),
					msPacket.getSecurityType().value()));

			for(MsField msField : msPacket.getFields()){
				msPacketString.append(convertMsFieldToString(msField));
			}
			msPacketString.append("\n");
			return msPacketString.toString();
		}

		// A null packet gives null, not an empty string.
		return null;
	}

	/**
	 * Converts the MSField object into its string value.
	 *
	 * @param msField The MField.
	 * @return The String value of the message.
	 */
	public static final String convertMsFieldToString(MsField msField){

		switch(msField.getValueType()){
		case TF_VAL_TYPE_FRAC:
		case TF_VAL_TYPE_LFRAC:
		case TF_VAL_TYPE_DOUBLE:
			// convertMsFieldToValueType returns a boxed Double for these three types, which %.6f
			// needs; any other type reaching this format would throw.
			return String.format("|f%d.%d=%.6f", msField.getFieldId(), msField.getValueType().value(), convertMsFieldToValueType(msField));
		default:
			return String.format("|f%d.%d=%s", msField.getFieldId(), msField.getValueType().value(), convertMsFieldToValueType(msField));
		}
	}

	/**
	 * Converts the MSField object into the interpreted value type object (eg. if the TF_VAL_TYPE was a  long then a long value would be returned).
	 *
	 * @param msField The MField.
	 * @return The object or null if the value type was not processed.
	 */
	public static final Object convertMsFieldToValueType(MsField msField){
		// The value always holds 8 bytes (see readMsField); 4-byte types read only the first four.
		ByteBuffer buffer = ByteBuffer.wrap(msField.getValue());
		buffer.order(IPFeedPacket.BYTE_ORDER);

		switch(msField.getValueType()){
		case TF_VAL_TYPE_FRAC:
			// A FRAC value uses 32 bits; the int is sign-extended, but convertFracToDouble masks
			// each part out of the low 32 bits.
			return convertFracToDouble((long)buffer.getInt());
		case TF_VAL_TYPE_LFRAC:
			return convertLongFracToDouble(buffer.getLong());
		case TF_VAL_TYPE_DOUBLE:
			return convertValueToDouble(buffer.getDouble());
		case TF_VAL_TYPE_LONG:
			// TF_VAL_TYPE_LONG is a 32-bit value here, returned with its sign bit cleared.
			return convertValueToInt(buffer.getInt());
		case TF_VAL_TYPE_ULONG:
			return convertValueToUnsignedInt(buffer.getInt());
		case TF_VAL_TYPE_I64:
			return convertValueToLong(buffer.getLong());
		case TF_VAL_TYPE_U64:
			return convertValueToUnsignedLong(buffer.getLong());
		case TF_VAL_TYPE_LPSTR:
		case TF_VAL_TYPE_LONG_STRING:
			// For strings the value holds an offset into the whole backing array of the packet
			// body, which starts after the 8-byte header, not an offset into the field.
			int offset = convertValueToInt(buffer.getInt());
			return convertBytesToString(msField.getBuffer().array(), offset);
		case TF_VAL_TYPE_JULIAN:
			return convertValueToUnsignedInt(buffer.getInt());
		case TF_VAL_TYPE_SNAPPER_TIME:
			return convertValueToUnsignedLong(buffer.getLong());
		case TF_VAL_TYPE_BINARY:
			offset = convertValueToInt(buffer.getInt());
			return convertBytesToHexString(msField.getBuffer().array(), offset);
		}

		// Value types not listed give null, which convertMsFieldToString prints as "null".
		return null;
	}

	/**
	 * Indexed by the 5-bit code from convertFracToDouble: entries 0-7 and 16-17 are powers of ten,
	 * entries 8-15 are powers of two, and codes 18-31 have no entry.
	 */
	private static long[] tcp2TapiFractionTable = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000,
	        2, 4, 8, 16, 32, 64, 128, 256,
	        100000000, 1000000000 };

	/**
	 * Convert a fractional value into a double.  
	 * 
	 * <P>Return 0.0 if the fraction value could not be converted.</P>
	 *
	 * @param u The fraction value.
	 * @return The double value.
	 */
	public static final double convertFracToDouble(long u)
	{
		int s, f;
		double n;
		// Bit 31 is the sign, bits 26-30 select the divisor and bits 0-25 are the magnitude; (2 <<
		// 26) | 12345 gives 12345 / 100 = 123.45.
		s = (int) (( u >> 31 ) & 1) > 0 ? -1 : 1;
		f = (int) (( u >> 26 ) & 0x1f);
		n = u & 0x3ffffff;
		// f is always 0 to 31, so codes 18 to 31 fall past the table and give 0.0.
		if( 0 <= f && f < tcp2TapiFractionTable.length && tcp2TapiFractionTable[f] != 0)
			return( s * ( n / tcp2TapiFractionTable[f] ) );
		return( 0.0 );
	}

	/**
	 * Convert a long fractional value into a double.  
	 *
	 * @param u The long fraction value.
	 * @return The double value.
	 */
	public static final double convertLongFracToDouble(long u)
	{
		int s, e;
		double n;
		// Bit 63 is the sign, bits 57-62 are a 6-bit exponent and bits 0-56 are the magnitude.
		s = (int) ( (u >> 63) & 1) > 0 ? -1 : 1;
		e = (int) ( (u >> 57) & 0x3f);
		n = u & 0x1ffffffffffffffl;
		// Exponents above 31 are negative powers of ten taken from their low five bits; e = 34
		// gives -2, so a magnitude of 12345 becomes 123.45.
		if( e > 31 ) e = - ( e & 0x1f );
		return( s * ( n * Math.pow(10., e) ) );
	}

	/**
	 * Creates the IPFeedControlAdminPacket based on the passed packet code.
	 *
	 * @param controlTypeCode The admin control type code.
	 * @return The IPFeedControlAdminPacket.
	 */
	public static final IPFeedControlAdminPacket createIPFeedControlAdminPacket(TCPIP_CTADMIN_CODE controlTypeCode){
		IPFeedControlAdminPacket ipAdminPacket = new IPFeedControlAdminPacket();
		ipAdminPacket.setControlType(controlTypeCode);
		// 12 bytes is the 8-byte header plus the 2-byte control code and the 2-byte admin code,
		// the same size convertToByteBuffer sets.
		ipAdminPacket.setSize(12);
		// The header carries the size on the wire, so it must be copied after the packet size is
		// set.
		ipAdminPacket.getHeader().setSize(ipAdminPacket.getSize());
		return ipAdminPacket;
	}

	/**
	 * Creates the IPFeedControlCommandPacket with the passed command string.
	 *
	 * @param command The command.
	 * @return The IPFeedControlCommandPacket.
	 */
	public static final IPFeedControlCommandPacket createIPFeedControlCommandPacket(String command){
		IPFeedControlCommandPacket ipCommandPacket = new IPFeedControlCommandPacket();

		//If the command is not null then process the command
		if(command != null){
			ipCommandPacket.setCommand(command);
			// 10 is the 8-byte header plus the 2-byte control code, and getCommandSize counts the
			// terminating zero; "ABC" gives 10 + 4 = 14. A null command leaves the size unchanged.
			ipCommandPacket.setSize(10 + ipCommandPacket.getCommandSize());		
		}

		// The header size must match, or the receiver reads the wrong length.
		ipCommandPacket.getHeader().setSize(ipCommandPacket.getSize());
		return ipCommandPacket;
	}

	/**
	 * Creates the IPFeedControlFunctionPacket_TApiInitialize with the passed values.
	 *
	 * @param maxSize Maximum packet size.
	 * @param useBroadcastApi Indicates whether to use the Broadcast API.
	 * @param useCompression Indicates whether to use compression for packets.
	 * @param account The account string.
	 * @param password The password.
	 * @return The IPFeedControlFunctionPacket_TApiInitialize.
	 */
	public static final IPFeedControlFunctionPacket createIPFeedControlFunctionPacket_TApiInitialize(
			int maxSize,
			boolean useBroadcastApi,
			boolean useCompression,
			String account,
			String password){

		IPFeedControlFunctionPacket ipFunctionPacket = 
				new IPFeedControlFunctionPacket(TCPIP_FUNC_CODE.TApiInitialize);

		IPFeedControlFunctionPacket.IPFeedControlFunction_TApiInitializeParams parameter = 
				new IPFeedControlFunctionPacket.IPFeedControlFunction_TApiInitializeParams();
		parameter.setMaxSize(maxSize);
		parameter.setUseBroadcastApi(useBroadcastApi ? 1 : 0);
		parameter.setUseCompression(useCompression ? 1 : 0);
		// Account and password are fixed 20-character fields: shorter or null input is padded with
		// zero characters and longer input is cut to 20.
		for(int i = 0; i < 20; i++){
			if(account != null && i < account.length()){
				parameter.setAccountCharAtIndex(i,account.charAt(i));
			}else{
				parameter.setAccountCharAtIndex(i, (char)0);
			}	
			if(password != null && i < password.length()){
				parameter.setPasswordCharAtIndex(i,password.charAt(i));
			}else{
				parameter.setPasswordCharAtIndex(i,(char)0);
			}
		}

		ipFunctionPacket.setParameters(parameter);
		// The size is fixed because both text fields are always 20 characters, whatever the input
		// length.
		ipFunctionPacket.setSize(64);
		ipFunctionPacket.getHeader().setSize(ipFunctionPacket.getSize());
		return ipFunctionPacket;
	}

	/**
	 * Creates the IPFeedControlFunctionPacket_TApiGetVersion. 
	 *
	 * @return The IPFeedControlFunctionPacket_TApiGetVersion.
	 */
	public static final IPFeedControlFunctionPacket createIPFeedControlFunctionPacket_TApiGetVersion(){
		IPFeedControlFunctionPacket ipFunctionPacket = 
				new IPFeedControlFunctionPacket(TCPIP_FUNC_CODE.TApiGetVersion);

		// A function packet without parameters is 12 bytes.
		ipFunctionPacket.setSize(12);
		ipFunctionPacket.getHeader().setSize(ipFunctionPacket.getSize());
		return ipFunctionPacket;
	}


	/**
	 * Creates the IPFeedControlFunctionPacket_TApiShutDown.
	 *
	 * @return The IPFeedControlFunctionPacket_TApiShutDown.
	 */
	public static IPFeedControlFunctionPacket createIPFeedControlFunctionPacket_TApiShutDown(){
		IPFeedControlFunctionPacket ipFunctionPacket = 
				new IPFeedControlFunctionPacket(TCPIP_FUNC_CODE.TApiShutDown);

		ipFunctionPacket.setSize(12);
		ipFunctionPacket.getHeader().setSize(ipFunctionPacket.getSize());
		return ipFunctionPacket;
	}

	/**
	 * Creates the IPFeedControlFunctionPacket_TApiSetFieldFlag.
	 *
	 * @param fieldId The Field ID.
	 * @param value The value.
	 * @return The IPFeedControlFunctionPacket_TApiSetFieldFlag.
	 */
	public static IPFeedControlFunctionPacket createIPFeedControlFunctionPacket_TApiSetFieldFlag(int fieldId, int value){
		IPFeedControlFunctionPacket ipFunctionPacket = 
				new IPFeedControlFunctionPacket(TCPIP_FUNC_CODE.TApiSetFieldFlag);

		IPFeedControlFunction_TApiSetFlagParams parameter = new IPFeedControlFunction_TApiSetFlagParams();
		parameter.setFlagId(fieldId);
		parameter.setFlagValue(value);

		ipFunctionPacket.setParameters(parameter);
		// 20 is eight bytes more than the packet without parameters, holding the two int flag
		// parameters.
		ipFunctionPacket.setSize(20);
		ipFunctionPacket.getHeader().setSize(ipFunctionPacket.getSize());
		return ipFunctionPacket;
	}

	/**
	 * Creates the IPFeedControlFunctionPacket_TApiSetMarketFlag.
	 *
	 * @param fieldId The Field ID.
	 * @param value The value.
	 * @return The IPFeedControlFunctionPacket_TApiSetMarketFlag.
	 */
	public static IPFeedControlFunctionPacket createIPFeedControlFunctionPacket_TApiSetMarketFlag(int fieldId, int value){
		IPFeedControlFunctionPacket ipFunctionPacket = 
				new IPFeedControlFunctionPacket(TCPIP_FUNC_CODE.TApiSetMarketFlag);

		IPFeedControlFunction_TApiSetFlagParams parameter = new IPFeedControlFunction_TApiSetFlagParams();
		parameter.setFlagId(fieldId);
		parameter.setFlagValue(value);

		ipFunctionPacket.setParameters(parameter);
		ipFunctionPacket.setSize(20);
		ipFunctionPacket.getHeader().setSize(ipFunctionPacket.getSize());
		return ipFunctionPacket;
	}

	/**
	 * Creates the IPFeedControlFunctionPacket_TApiSetMessageFlag.
	 *
	 * @param fieldId The Field ID.
	 * @param value The value.
	 * @return The IPFeedControlFunctionPacket_TApiSetMessageFlag.
	 */
	public static IPFeedControlFunctionPacket createIPFeedControlFunctionPacket_TApiSetMessageFlag(int fieldId, int value){
		IPFeedControlFunctionPacket ipFunctionPacket = 
				new IPFeedControlFunctionPacket(TCPIP_FUNC_CODE.TApiSetMessageFlag);

		IPFeedControlFunction_TApiSetFlagParams parameter = new IPFeedControlFunction_TApiSetFlagParams();
		parameter.setFlagId(fieldId);
		parameter.setFlagValue(value);

		ipFunctionPacket.setParameters(parameter);
		ipFunctionPacket.setSize(20);
		ipFunctionPacket.getHeader().setSize(ipFunctionPacket.getSize());
		return ipFunctionPacket;
	}

	/**
	 * Creates the IPFeedControlFunctionPacket_TApiSetNewsFlag.
	 *
	 * @param fieldId The Field ID.
	 * @param value The value.
	 * @return The IPFeedControlFunctionPacket_TApiSetNewsFlag.
	 */
	public static IPFeedControlFunctionPacket createIPFeedControlFunctionPacket_TApiSetNewsFlag(int fieldId, int value){
		IPFeedControlFunctionPacket ipFunctionPacket = 
				new IPFeedControlFunctionPacket(TCPIP_FUNC_CODE.TApiSetNewsFlag);

		IPFeedControlFunction_TApiSetFlagParams parameter = new IPFeedControlFunction_TApiSetFlagParams();
		parameter.setFlagId(fieldId);
		parameter.setFlagValue(value);

		ipFunctionPacket.setParameters(parameter);
		ipFunctionPacket.setSize(20);
		ipFunctionPacket.getHeader().setSize(ipFunctionPacket.getSize());
		return ipFunctionPacket;
	}

	/**
	 * Creates the IPFeedControlFunctionPacket_TApiSetSecurityFlag.
	 *
	 * @param fieldId The Field ID.
	 * @param value The value.
	 * @return The IPFeedControlFunctionPacket_TApiSetSecurityFlag.
	 */
	public static IPFeedControlFunctionPacket createIPFeedControlFunctionPacket_TApiSetSecurityFlag(int fieldId, int value){
		IPFeedControlFunctionPacket ipFunctionPacket = 
				new IPFeedControlFunctionPacket(TCPIP_FUNC_CODE.TApiSetSecurityFlag);

		IPFeedControlFunction_TApiSetFlagParams parameter = new IPFeedControlFunction_TApiSetFlagParams();
		parameter.setFlagId(fieldId);
		parameter.setFlagValue(value);

		ipFunctionPacket.setParameters(parameter);
		ipFunctionPacket.setSize(20);
		ipFunctionPacket.getHeader().setSize(ipFunctionPacket.getSize());
		return ipFunctionPacket;
	}


	/**
	 * Attempts to read the IPFeedPacketHeader from the given packet buffer.
	 *
	 * @param packetBuffer The packet buffer.
	 * @return The IPFeedPacketHeader or null if the header could not be understood.
	 */
	public static IPFeedPacketHeader readIPFeedPacketHeader(ByteBuffer packetBuffer){

		IPFeedPacketHeader newHeader = null;
		// A header needs 8 bytes (2 size, 2 type, 4 sequence); with fewer remaining it returns
		// null and reads nothing.
		if(packetBuffer.remaining() >= 8){

			newHeader = new IPFeedPacketHeader();

			// This sets the order on the caller's buffer, and the setting stays after return.
			packetBuffer.order(IPFeedPacket.BYTE_ORDER);

			//The size on the wire does not count the two size bytes themselves, so they are added back below.
			int size = packetBuffer.getShort();

			//Does this header have the compression bit set (the highest bit)?
			if((size & 0x8000) == 0x8000){
				// getShort sign-extends, so 0x8010 arrives negative; the 0x8000 test still finds
				// the flag, and the mask leaves size 16, stored as 18.
				newHeader.setIsCompressed(true);
				size = size & 0x7FFF;
			}else{
				newHeader.setIsCompressed(false);
			}

			newHeader.setSize(size + 2);
			// The type is read with its sign bit cleared before it is looked up.
			TCPIP_PACKET_TYPE type = TCPIP_PACKET_TYPE.valueOf(convertValueToShort(packetBuffer.getShort()));
			newHeader.setType(type);
			// The sequence number is unsigned 32-bit, held in a long.
			newHeader.setPacketSequenceNumber(convertValueToUnsignedInt(packetBuffer.getInt()));
		}

		return newHeader;
	}

	/**
	 * Attempts to read the IPFeedBlockPacket from the given packet buffer.
	 *
	 * @param packetBuffer The packet buffer.
	 * @return The IPFeedBlockPacket or null if the packet could not be understood
	 * @throws DataFormatException If the packet was not uncompressed and error occurred.
	 */
	public static IPFeedBlockPacket readIPFeedBlockPacket(ByteBuffer packetBuffer, IPFeedPacketHeader packetHeader) throws DataFormatException{

		//Read in the block packet header as we may need to process packet results.
		IPFeedBlockPacket blockPacket = new IPFeedBlockPacket();
		blockPacket.setHeader(packetHeader);

		// The count is unsigned 16-bit, 0 to 65535.
		blockPacket.setNumberOfPackets(convertVaueToUnsignedShort(packetBuffer.getShort()));

		//Process the internal packets as additional IP Feed packets
		for(int i = 0; i < blockPacket.getNumberOfPackets(); i++){

			// Every sub packet has its own 8-byte header; with fewer bytes left this is null and
			// readIPFeedDataPacket throws DataFormatException.
			IPFeedPacketHeader subPacketHeader = readIPFeedPacketHeader(packetBuffer);

			IPFeedDataPacket dataPacket = readIPFeedDataPacket(packetBuffer, subPacketHeader);

			// Sub packets of unhandled types come back null and are dropped, so getPackets() can
			// hold fewer entries than getNumberOfPackets().
			if(dataPacket != null){
				blockPacket.getPackets().add(dataPacket);	
			}
		}

		return blockPacket;
	}

	/**
	 * Attempts to read the IPFeedControlReplyPacket from the given packet buffer.
	 *
	 * @param packetBuffer The packet buffer.
	 * @return The IPFeedControlReplyPacket or null if the packet could not be understood
	 */
	public static final IPFeedControlReplyPacket readIPFeedControlReplyPacket(ByteBuffer dataBuffer, IPFeedPacketHeader packetHeader){		

		IPFeedControlReplyPacket ipFeedControlReply = new IPFeedControlReplyPacket();

		dataBuffer.order(IPFeedPacket.BYTE_ORDER);
		ipFeedControlReply.setHeader(packetHeader);
		
		// The packet number and the value are each unsigned 32-bit values.
		ipFeedControlReply.setPacketNumber(convertValueToUnsignedInt(dataBuffer.getInt()));
		ipFeedControlReply.setValue(convertValueToUnsignedInt(dataBuffer.getInt()));

		//Remainder of data in packet are bytes of text indicating reply.
		//The text size is the packet size less the header and the reply fields.
		
		int textSize = Math.max(0, Math.min(packetHeader.getSize() - 8 - 10, dataBuffer.remaining()));
		// The 10 is the 2-byte control code plus the two 4-byte reply fields; a header size of 30
		// leaves 12 text bytes. The clamp keeps the count between 0 and what remains, so get
		// cannot underflow.
		byte[] textBytes = new byte[textSize];
		dataBuffer.get(textBytes);
		ipFeedControlReply.setText(convertBytesToString(textBytes, 0));
		
		return ipFeedControlReply;
	}

	/**
	 * Attempts to read the IPFeedKeepAlivePacket from the given packet buffer.
	 *
	 * @param packetBuffer The packet buffer.
	 * @return The IPFeedKeepAlivePacket or null if the packet could not be understood
	 */
	public static IPFeedKeepAlivePacket readIPFeedKeepAlivePacket(ByteBuffer dataBuffer, IPFeedPacketHeader packetHeader){

		IPFeedKeepAlivePacket keepAlivePacket = new IPFeedKeepAlivePacket();

		keepAlivePacket.setHeader(packetHeader);

		//Create string from the buffer.
		byte[] timestampBuffer = new byte[20];
		// The timestamp is a fixed 20 bytes; with fewer remaining, get throws
		// BufferUnderflowException. The text ends at the first zero byte.
		dataBuffer.get(timestampBuffer);
		keepAlivePacket.setTimestamp(convertBytesToString(timestampBuffer, 0));

		return keepAlivePacket;
	}


	/**
	 * Attempts to read either an IPFeedControlReplyPacket or an IPFeedDataPacket (MarketSweeper, IPFeedKeepAlivePacket, or IPFeedBlockPacket) 
	 * from the given packet buffer.
	 *
	 * @param packetBuffer The packet buffer.
	 * @return The IPFeedControlReplyPacket or null if the packet could not be understood
	 * @throws DataFormatException If the buffer values could not be understood.
	 */
	public static IPFeedDataPacket readIPFeedDataPacket(ByteBuffer packetBuffer, IPFeedPacketHeader packetHeader) throws DataFormatException {

		IPFeedDataPacket ipFeedDataPacket = null;
		// The header size includes the 8 header bytes, so the body is size - 8 bytes and a size
		// under 8 cannot be valid.
		if(packetHeader == null || packetHeader.getSize() < 8){
			throw new DataFormatException("Invalid packet size.");
		}
		byte[] data = new byte[packetHeader.getSize() - 8];
		// Reads exactly one body and advances the caller's buffer, which keeps block sub packets
		// in step.
		packetBuffer.get(data);

		//Uncompress packet if necessary
		ByteBuffer uncompressedDataBuffer;
		if(packetHeader.isCompressed()){
			byte[] uncompressedData = uncompressData(data, packetHeader);
			uncompressedDataBuffer = ByteBuffer.wrap(uncompressedData);
			uncompressedDataBuffer.order(IPFeedPacket.BYTE_ORDER);
			// After inflating, the size is reset to the uncompressed body plus 8, so size-based
			// reads such as the reply text use the real body length.
			packetHeader.setSize(uncompressedDataBuffer.capacity() + 8);
		}else{
			uncompressedDataBuffer = ByteBuffer.wrap(data);
			uncompressedDataBuffer.order(IPFeedPacket.BYTE_ORDER);
		}

		// Packet types not listed give null.
		switch(packetHeader.getType()){			
		case DATA:
			//Read in the basic MarketSweeper packet.
			ipFeedDataPacket = readIPFeedDataPacket_internal(uncompressedDataBuffer, packetHeader);
			break;
		case KEEPALIVE:
			ipFeedDataPacket = readIPFeedKeepAlivePacket(uncompressedDataBuffer, packetHeader);
			break;
		case CONTROL:
			//Determine the control packet code and switch on those types
			TCPIP_CONTROL_CODE controlCode = TCPIP_CONTROL_CODE.valueOf(convertValueToShort(uncompressedDataBuffer.getShort()));

			switch(controlCode){
			case REPLY:
				ipFeedDataPacket = readIPFeedControlReplyPacket(uncompressedDataBuffer, packetHeader);
				break;
			}
			break;
		case BLOCK:
			// Sub packets are read from this body, which is already inflated.
			ipFeedDataPacket = readIPFeedBlockPacket(uncompressedDataBuffer, packetHeader);
			break;
		}

		return ipFeedDataPacket;
	}

	/**
	 * Attempts to read IPFeedDataPacket from the given packet buffer.
	 *
	 * @param packetBuffer The data MarketSweeper packet buffer.
	 * @return The IPFeedDataPacket.
	 */

	private static IPFeedDataPacket readIPFeedDataPacket_internal(ByteBuffer dataBuffer, IPFeedPacketHeader packetHeader){

		IPFeedDataPacket ipFeedDataPacket = new IPFeedDataPacket();

		ipFeedDataPacket.setHeader(packetHeader);
		MsPacket msPacket = readMsPacket(dataBuffer);
		ipFeedDataPacket.setData(msPacket);

		return ipFeedDataPacket;
	}

	/**
	 * The marketSweeper packet buffer.
	 *
	 * @param packetBuffer The MsPacket buffer.
	 * @return The MsPacket or null if the packet could not be understood.
	 */
	private static MsPacket readMsPacket(ByteBuffer dataBuffer){

		// The fixed 38-byte prefix is 1 message type, 1 security type, 2 exchange, 2 field count
		// and 32 symbol bytes, followed by 11 bytes per field; 3 fields make 71 bytes.
		MsPacket msPacket = new MsPacket();

		//Process the message type.
		short messageType = convertValueToUnsignedByte(dataBuffer.get());
		short securityType = convertValueToUnsignedByte(dataBuffer.get());
		int exchangeId = convertVaueToUnsignedShort(dataBuffer.getShort());
		int fieldCount = convertVaueToUnsignedShort(dataBuffer.getShort());
		msPacket.setMessageType(TF_MSG_TYPE.valueOf(messageType));
		msPacket.setSecurityType(TF_SEC_TYPE.valueOf(securityType));
		msPacket.setExchangeId(exchangeId);
		msPacket.setFieldCount(fieldCount);

		byte[] symbolBytes = new byte[32];
		dataBuffer.get(symbolBytes);
		// The symbol is 32 bytes on the wire and ends at the first zero byte.
		msPacket.setSymbol(convertBytesToString(symbolBytes, 0));

		//Read each field of the packet.
		MsField[] fields = new MsField[msPacket.getFieldCount()];
		for (int cEntry = 0; cEntry < msPacket.getFieldCount(); cEntry++){
			fields[cEntry] = readMsField(dataBuffer);
		}
		msPacket.setFields(fields);

		return msPacket;
	}

	/**
	 * A MSField is a field that is part of a MarketSweeper packet.
	 *
	 * @param packetBuffer The MarketSweeper packet buffer.
	 * @return The MSField or null if the field could not be understood.
	 */
	private static MsField readMsField(ByteBuffer dataBuffer){	

		MsField msField = new MsField();

		// Each field is 2 bytes of id, 1 byte of type and 8 bytes of value.
		msField.setFieldId(convertVaueToUnsignedShort(dataBuffer.getShort()));

		msField.setValueType(TF_VAL_TYPE.valueOf(convertValueToUnsignedByte(dataBuffer.get())));

		// All 8 value bytes are read even for 4-byte types, so every field has the same length.
		byte[] valueBytes = new byte[8];
		dataBuffer.get(valueBytes);
		msField.setValue(valueBytes);
		
		//If the value type was a string type, then set data buffer so that the string can be parsed later.
		if(TF_VAL_TYPE.TF_VAL_TYPE_LPSTR == msField.getValueType() 
				|| TF_VAL_TYPE.TF_VAL_TYPE_LONG_STRING == msField.getValueType()
				|| TF_VAL_TYPE.TF_VAL_TYPE_BINARY == msField.getValueType()){			
			// The whole body buffer is kept so the offset in the value can later be resolved
			// against its backing array; the buffer comes from ByteBuffer.wrap, so array() is
			// available.
			msField.setBuffer(dataBuffer);
		}

		return msField;
	}


	/**
	 * Uncompresses the packet data.
	 *
	 * @param packetBuffer The ZLIB compressed packet buffer.
	 * @return The uncompressed packet buffer.
	 * @throws DataFormatException If there is a problem uncompressing data.
	 */
	private static byte[] uncompressData(byte[] data, IPFeedPacketHeader header) throws DataFormatException{
		
		Inflater decompressor = new Inflater();
		decompressor.setInput(data);

		// inflate writes at most this many bytes, and any further output is not read.
		byte[] uncompressedData = new byte[32767]; //Maximum size of packet because of size of packet size.
		int size;
		try {
			// inflate returns 0 when it needs more input or a dictionary, which gives an empty
			// array.
			size = decompressor.inflate(uncompressedData);
			uncompressedData = Arrays.copyOf(uncompressedData,size);
		} catch (DataFormatException e) {		
			DataFormatException newException = new DataFormatException("Unable to uncompress packet and process data.");
			// Only the stack trace is carried over; the original exception is not set as the
			// cause.
			newException.setStackTrace(e.getStackTrace());
			throw newException;
		} finally {
			decompressor.end();
		}

		return uncompressedData;
	}
}
