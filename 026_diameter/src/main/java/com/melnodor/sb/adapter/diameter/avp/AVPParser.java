/*
 * Decodes Diameter AVPs from a ByteBuffer into Tuple fields, one AVP per parse call. parse reads
 * the header (code, flags, 24-bit length and an optional vendor id) and looks the AVP up under the
 * enclosing dictionary AVP. An unknown AVP is either rejected or skipped. A known one is converted
 * by its base type through the shared MessageParser and stored in a tuple field, or in a per-name
 * list in listValues. Group AVPs recurse into parse with a fresh list map and check list, then run
 * checkMissingAVPs and CompleteLists in that order; Failed-AVP groups go to parseFailedAVP
 * instead. Top-level callers must call CompleteLists themselves once all sibling AVPs are parsed,
 * because list values reach the tuple only then.
 */
package com.melnodor.sb.adapter.diameter.avp;

import com.melnodor.sb.adapter.diameter.DiameterCommon;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.diameter.dictionary.AVP;
import com.melnodor.sb.adapter.diameter.dictionary.IDictionary;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class AVPParser {

	/**
	 * Shared decoder for the primitive reads; parse calls it at the buffer's current position, so
	 * the order of its calls mirrors the wire layout of an AVP.
	 */
	MessageParser messageParser;

	public AVPParser(MessageParser messageParser) {
		this.messageParser = messageParser;
	}

	/**
	 * Copy data from buffer starting at startPos writing length bytes
	 * @param startPos
	 * @param length
	 * @param buffer
	 * @return byte array
	 */
	public byte[] copyAVPDataFromBuffer(int startPos, int length, ByteBuffer buffer) {
		// Moves to startPos before copying, so error paths can capture the payload from its start
		// even after it has been partly consumed.
		buffer.position(startPos);
		return copyAVPDataFromBuffer(length, buffer);
	}

	/**
	 * Copy length bytes from the current position of buffer
	 * @param length
	 * @param buffer
	 * @return byte array
	 */
	public byte[] copyAVPDataFromBuffer(int length, ByteBuffer buffer) {
		// Clamped to the remaining bytes, so a length taken from a bad header yields a short copy
		// instead of a BufferUnderflowException; e.g. length 20 with 12 bytes remaining copies 12,
		// and the get advances the position by that count.
		byte[] copy = new byte[Math.min(length, buffer.remaining())];
		buffer.get(copy);
		return copy;
	}


	/**
	 * Parses data into AVP tuple according to schema defined in avpListDictionary
	 *
	 * Both the listValues and the tuple will need completing a sub AVPs have been processed.
	 * CompleteLists should be called when parsing a group AVP's subAVP's have been completed.
	 * 
	 *
	 * @param topAVP - The top tier avp, that has the AVP's avpList as its sub AVPs
	 * @param checkAVPs - List of AVPs that that will be parsed so that if required any missing can spark an exception.
	 *                     This list must be a clone, as it will be modified as the AVPs are parsed
	 * @param data
	 * @param dataLeft - Left in data. Data left can't exceed data.remaining()
	 * @param tuple
	 * @param listValues - reference to listValues
	 * @param failOnMandatory
	 * @param dictionary
	 * @param logger
	 * @param applicationId
	 * @param commandCode
	 * @throws ParseException
	 */
	@SuppressWarnings("rawtypes")
	public void parse(AVP topAVP, List<AVP> checkAVPs, ByteBuffer data, int dataLeft, Tuple tuple, Map<String, ArrayList<?>> listValues, Boolean failOnMandatory, 
			IDictionary dictionary, Logger logger, long applicationId, int commandCode) throws ParseException {

		// The fixed header must fit in what the caller says is left of the enclosing message or
		// group before anything is read.
		if(dataLeft < DiameterCommon.AVP_HEADER_LENGTH){
			throw new ParseException(DiameterCommon.DIAMETER_INVALID_AVP_LENGTH, String.format("Wrong AVP header length for application '%s' and command code '%s'",
								applicationId, commandCode));
		}

		// Wire order is a 4-byte code, a 1-byte flags field, then a 3-byte length that counts the
		// header, the vendor id and the payload.
		int avpCode = messageParser.parseInt(data);
		
		Byte flags = messageParser.parseByte(data);
		
		int avpLength = messageParser.parseInt24(data);

		/** Payload length: AVP length minus the 8 byte header **/
		Integer dataLength = avpLength-DiameterCommon.AVP_HEADER_LENGTH;

		/** Parsed from the AVP or null **/
		Integer vendorId = null;

		// Bit 0x80 is the vendor-specific flag: a 4-byte vendor id follows the header and is taken
		// out of the payload length. Example: length 20 with this bit set gives dataLength 20 - 8
		// - 4 = 8.
		if((flags.byteValue() & 128) == 128){
			// 12 is the 8-byte header plus the 4-byte vendor id.
			if(dataLeft < 12){
				throw new ParseException(DiameterCommon.DIAMETER_INVALID_AVP_LENGTH, String.format("Wrong AVP header length for avp '%s' causing missing vendor ID for application '%s' and command code '%s'%s",
						avpCode, applicationId, commandCode, vendorId == null ? "" : " vendor '"+vendorId+"'" ), new AVP(avpCode, null));
			}
			vendorId = messageParser.parseInt(data);
			dataLength -= 4;
		}

		/** Info from the AVP or incoming packet **/
		boolean isMandatory = flags != null ? (flags.byteValue() & 64) == 64 : false;

		// Checked after the header reads, so a bad length has already consumed the header bytes;
		// the AVP attached to the exception carries only the code.
		if(avpLength < DiameterCommon.AVP_HEADER_LENGTH){
			throw new ParseException(DiameterCommon.DIAMETER_INVALID_AVP_LENGTH, String.format("Wrong AVP header length (< 8) for avp '%s' and application '%s' and command code '%s'%s",
					avpCode, applicationId, commandCode, vendorId == null ? "" : " vendor '"+vendorId+"'" ), new AVP(avpCode, null));
		}

		// Catches lengths 8 to 11 on a vendor AVP, where subtracting the vendor id drives the
		// payload length below zero.
		if(dataLength < 0){
			throw new ParseException(DiameterCommon.DIAMETER_INVALID_AVP_LENGTH, String.format("Wrong AVP header length '%s' for avp '%s' and application '%s' and command code '%s'%s",
					avpLength, avpCode, applicationId, commandCode, vendorId == null ? "" : " vendor '"+vendorId+"'" ), new AVP(avpCode, null));
		}

		
		// Start of the payload, kept so error paths can rewind and attach the raw payload bytes to
		// the exception.
		int dataStartPos = data.position();

		// Looked up by vendor id and code among the AVPs known under topAVP; null means this AVP
		// is not in its definition.
		AVP avp = topAVP.getAVP(vendorId, avpCode);

		if(avp == null){
			
			// A null failOnMandatory defers to the AVP's own M flag (0x40): an unknown mandatory
			// AVP fails, and an unknown optional one is skipped with a warning.
			if(failOnMandatory == null)
				failOnMandatory = isMandatory;

			if(failOnMandatory){
				throw new ParseException(DiameterCommon.DIAMETER_MISSING_AVP, 
						String.format("Unable to process request, the request contains an unexpected AVP '%s' for application '%s' and command code '%s'%s", 
								avpCode, applicationId, commandCode, vendorId == null ? "" : " vendor '"+vendorId+"'"),
								new AVP(avpCode, copyAVPDataFromBuffer(dataLength, data)));
			}
			else{
				// Both the buffer and the enclosing length must hold the payload; avpLength >
				// dataLeft catches an AVP that would overrun its group even when the buffer itself
				// still has bytes.
				if(data.remaining() < dataLength || avpLength > dataLeft){
					throw new ParseException(DiameterCommon.DIAMETER_INVALID_AVP_LENGTH, 
							String.format("The data remaining '%s' for unrecognised avp '%s' is less than the required of '%s' for application '%s' and command code '%s'%s",
									data.remaining(), avpCode, dataLength, applicationId, commandCode, vendorId == null ? "" : " vendor '"+vendorId+"'"),
									new AVP(avpCode, copyAVPDataFromBuffer(dataLength, data)));
				}
				
				/** Move along to the next AVP **/
				data.position(data.position() + dataLength);
				
				// Realigns to a 4-byte boundary measured from the buffer's absolute position; e.g.
				// position 13 moves to 16, while 16 stays put.
				if(data.position()%4 != 0)
					data.position(data.position() + (4-data.position()%4));//Padding required
				
				if(logger.isWarnEnabled())
					logger.warn(String.format("Unrecognised AVP code '%s' for application '%s' and command code '%s'%s", 
							avpCode, applicationId, commandCode, vendorId == null ? "" : " vendor '"+vendorId+"'"));
			}
		}
		else{

			// Marks this AVP as seen so checkMissingAVPs will not report it; remove drops one
			// matching entry, so a repeated AVP only removes it once.
			checkAVPs.remove(avp);

			/*** Check AVP matches the scheme ***/
			if(dataLength == 0 && avp.getRepetition().isRequired()){
				// An empty payload counts as absent for a required AVP; the message names the
				// expected type and, when the dictionary gives one, its fixed length.
				String withLength = avp.getLength() > 0 ? String.format(" with length '%s'", avp.getLength()) : "";
				String expectType = String.format(" expected '%s'%s", avp.getBaseAVPType().toString(), withLength); 
				throw new ParseException(DiameterCommon.DIAMETER_MISSING_AVP, 
						String.format("Missing required AVP '%s'%s for application '%s' and command code '%s'%s", 
								avp.getCode(), vendorId == null ? "" : " vendor '"+vendorId+"'", applicationId, commandCode, expectType),
								avp.clone(copyAVPDataFromBuffer(dataStartPos, dataLength, data)));
			}

			// Same bounds rule as for unrecognised AVPs: the payload must fit both the buffer and
			// the enclosing length.
			if(data.remaining() < dataLength || avpLength > dataLeft){
				throw new ParseException(DiameterCommon.DIAMETER_INVALID_AVP_LENGTH, 
						String.format("The data remaining '%s' for avp '%s' is less than the required of '%s' for application '%s' and command code '%s'%s",
								data.remaining(), avpCode, dataLength, applicationId, commandCode, vendorId == null ? "" : " vendor '"+vendorId+"'"),
								new AVP(avpCode, copyAVPDataFromBuffer(dataLength, data)));
			}

			// List AVPs are appended to listValues under the AVP name; single ones are written
			// straight into the tuple field of that name.
			boolean isList = avp.getRepetition().isList();

			/*** Parse data into tuple value ***/
			try{

				// Each case reads through messageParser; fixed-width types read their own width
				// whatever dataLength says.
				switch(avp.getBaseAVPType()){
				case  OctetString:
				case IPFilterRule:
				case QoSFilterRule:
				case DiameterIdentity:
				case DiameterURI:{
					// All these string-like types are decoded the same way, as octet strings of
					// dataLength bytes.
					String octetString = messageParser.parseOctetString(data, dataLength);
					
					// An empty decoded value is treated as missing when the AVP is required, just
					// like a zero-length payload.
					if(Util.isEmpty(octetString) && avp.getRepetition().isRequired()){
						throw new ParseException(DiameterCommon.DIAMETER_MISSING_AVP, 
								String.format("Missing required AVP '%s'%s for application '%s' and command code '%s'", 
										avp.getCode(), vendorId == null ? "" : " vendor '"+vendorId+"'", applicationId, commandCode),
										avp.clone(copyAVPDataFromBuffer(dataStartPos, dataLength, data)));
					}

					if(isList){
						getListValues(listValues, avp).add(octetString);
					}
					else{
						tuple.setString(avp.getName(), octetString);
					}
					break;
				}
				case Address:{
					try {
						// parseAddress takes no length, so it decides how many bytes to read; an
						// UnknownHostException from it becomes an invalid-value error.
						String address = messageParser.parseAddress(data);
						
						if(Util.isEmpty(address) && avp.getRepetition().isRequired()){
							throw new ParseException(DiameterCommon.DIAMETER_MISSING_AVP, 
									String.format("Missing required AVP '%s'%s for application '%s' and command code '%s'", 
											avp.getCode(), vendorId == null ? "" : " vendor '"+vendorId+"'", applicationId, commandCode),
											avp.clone(copyAVPDataFromBuffer(dataStartPos, dataLength, data)));
						}
						
						if(isList){
							getListValues(listValues, avp).add(address);
						}
						else{
							tuple.setString(avp.getName(), address);
						}
					} catch (UnknownHostException e) {
						throw new ParseException(DiameterCommon.DIAMETER_INVALID_AVP_VALUE, String.format("Unable to parse AVP '%s'%s for application '%s' and command code '%s': %s", 
								avp.getCode(), vendorId == null ? "" : " vendor '"+vendorId+"'", applicationId, commandCode, e.getMessage()),
								avp.clone(copyAVPDataFromBuffer(dataStartPos, dataLength, data)));
					}
					break;
				}

				case OctetStringBase64:{
					// The raw payload bytes are Base64-encoded and stored as a string field.
					String base64 = Base64.encodeBytes(messageParser.parseOctetStringBinary(data, dataLength));
					
					if(Util.isEmpty(base64) && avp.getRepetition().isRequired()){
						throw new ParseException(DiameterCommon.DIAMETER_MISSING_AVP, 
								String.format("Missing required AVP '%s'%s for application '%s' and command code '%s'", 
										avp.getCode(), vendorId == null ? "" : " vendor '"+vendorId+"'", applicationId, commandCode),
										avp.clone(copyAVPDataFromBuffer(dataStartPos, dataLength, data)));
					}

					if(isList){
						getListValues(listValues, avp).add(base64);
					}
					else{
						tuple.setString(avp.getName(), base64);
					}
					break;
				}
				case OctetStringBinary:{
					// Stored as a blob through ByteArrayView rather than as a string.
					ByteArrayView octetBytes = ByteArrayView.makeView(messageParser.parseOctetStringBinary(data, dataLength));
					
					if(octetBytes == null && avp.getRepetition().isRequired()){
						throw new ParseException(DiameterCommon.DIAMETER_MISSING_AVP, 
								String.format("Missing required AVP '%s'%s for application '%s' and command code '%s'", 
										avp.getCode(), vendorId == null ? "" : " vendor '"+vendorId+"'", applicationId, commandCode),
										avp.clone(copyAVPDataFromBuffer(dataStartPos, dataLength, data)));
					}

					if(isList){
						getListValues(listValues, avp).add(octetBytes);
					}
					else{
						tuple.setBlobBuffer(avp.getName(), octetBytes);
					}
					break;
				}
				case UTF8String:{
					try {
						String utf8String = messageParser.parseUTF8String(data, dataLength);
						
						if(Util.isEmpty(utf8String) && avp.getRepetition().isRequired()){
							throw new ParseException(DiameterCommon.DIAMETER_MISSING_AVP, 
									String.format("Missing required AVP '%s'%s for application '%s' and command code '%s'", 
											avp.getCode(), vendorId == null ? "" : " vendor '"+vendorId+"'", applicationId, commandCode),
											avp.clone(copyAVPDataFromBuffer(dataStartPos, dataLength, data)));
						}

						if(isList){
							getListValues(listValues, avp).add(utf8String);
						}
						else{
							tuple.setString(avp.getName(), utf8String);
						}
					} catch (UnsupportedEncodingException e) {
						throw new ParseException(DiameterCommon.DIAMETER_INVALID_AVP_VALUE, 
								String.format("Unable to parse AVP '%s'%s for application '%s' and command code '%s': %s", 
										avp.getCode(), vendorId == null ? "" : " vendor '"+vendorId+"'", applicationId, commandCode,e.getMessage()),
										avp.clone(copyAVPDataFromBuffer(dataStartPos, dataLength, data))
								);
					}
					break;
				}
				case Enumerated:{
					int enumValue = messageParser.parseInt(data);
					
					// Values missing from the dictionary's enum map are rejected; accepted ones
					// are stored as their mapped string name, not as the number.
					if(!avp.getEnumValues().containsKey(enumValue)){
						throw new ParseException(DiameterCommon.DIAMETER_INVALID_AVP_VALUE,
								String.format("Unable to parse AVP '%s': Enumerated value '%s' is outside the range of acceptable values for application '%s' and command code '%s'%s.", 
										avp.getCode(), enumValue, applicationId, commandCode, vendorId == null ? "" : " vendor '"+vendorId+"'"),
										avp.clone(copyAVPDataFromBuffer(dataStartPos, dataLength, data))
								);
					}

					String enumStringValue = avp.getEnumValues().get(enumValue);
					
					if(isList){
						getListValues(listValues, avp).add(enumStringValue);
					}
					else{
						tuple.setString(avp.getName(), enumStringValue);
					}
					break;
				}

				// Float32 goes through parseFloat and is stored as a double.
				case Float32:{
					if(isList){
						getListValues(listValues, avp).add(messageParser.parseFloat(data));	
					}
					else{
						tuple.setDouble(avp.getName(), messageParser.parseFloat(data));
					}
					break;
				}
				// Float64 is read as its 8-byte bit pattern and stored as a double.
				case Float64:{
					double doubleValue = Double.longBitsToDouble(messageParser.parseLong(data));
					if(isList){
						getListValues(listValues, avp).add(doubleValue);
					}
					else{
						tuple.setDouble(avp.getName(), doubleValue);
					}
					break;
				}
				case Integer32:{
					int value = messageParser.parseInt(data);
					if(isList){
						getListValues(listValues, avp).add(value); 
					}
					else{
						tuple.setInt(avp.getName(), value);
					}
					break;
				}
				case Integer64:
				case Unsigned64:{
					if(isList){
						getListValues(listValues, avp).add(messageParser.parseLong(data));
					}
					else{
						// Integer64 and Unsigned64 share the same 8-byte read into a long field.
						tuple.setLong(avp.getName(), messageParser.parseLong(data));
					}
					break;
				}
				case Unsigned32:{
					if(isList){
						// Unsigned32 is stored through setLong, not setInt.
						getListValues(listValues, avp).add(messageParser.parseUnsignedInt32(data));
					}
					else{
						tuple.setLong(avp.getName(), messageParser.parseUnsignedInt32(data));
					}
					break;
				}
				case Time:{
					// A null timestamp counts as missing for a required AVP.
					Timestamp timestamp = messageParser.parseTimestamp(data);
					
					if(timestamp == null && avp.getRepetition().isRequired()){
						throw new ParseException(DiameterCommon.DIAMETER_MISSING_AVP, 
								String.format("Missing required AVP '%s'%s for application '%s' and command code '%s'", 
										avp.getCode(), vendorId == null ? "" : " vendor '"+vendorId+"'", applicationId, commandCode),
										avp.clone(copyAVPDataFromBuffer(dataStartPos, dataLength, data)));
					}

					if(isList){
						getListValues(listValues, avp).add(timestamp);
					}
					else{
						tuple.setTimestamp(avp.getName(), timestamp);
					}
					break;
				}
				case Group:{
					// Failed-AVP groups are not parsed against the dictionary; their inner AVP is
					// captured raw as code, vendor id, data, length and mandatory flag.
					if(avp.getCode() == DiameterCommon.CODE_FAILED_AVP){/*Treat the failed AVP differently**/
						// The Failed-AVP field is a list whose element schema builds the captured
						// tuple, and that tuple is appended to the list whether or not isList is
						// set.
						Schema failedAVPSchema = tuple.getSchema().getField(avp.getName()).getElementType().getSchema();

						List groupListValues = getListValues(listValues, avp);
						
						Tuple failedAVPTuple = failedAVPSchema.createTuple();
						
						HashMap<String, ArrayList<?>> subListValues = new HashMap<String, ArrayList<?>>();
						int failedPos = data.position();
						if(dataLength > 0)
							parseFailedAVP(failedAVPTuple, data, dataLength, applicationId, commandCode);
						// Position is forced to the end of the group payload, so bytes after the
						// first inner AVP are skipped; e.g. a 40-byte payload holding two 20-byte
						// AVPs keeps only the first.
						data.position(failedPos + dataLength);
						CompleteLists(failedAVPTuple, subListValues);						
						groupListValues.add(failedAVPTuple);
					}
					//Normal group AVP
					else{
						Tuple groupTuple = null;
						List groupListValues = null;
						// A list group gets a new tuple from the field's element schema and is
						// appended after parsing; a single group fills the tuple allocated in
						// place by getAllocatedTuple.
						if(isList){
							groupListValues = getListValues(listValues, avp);
							Schema.Field avpField = tuple.getSchema().getField(avp.getName());
							Schema avpFieldSchema = avpField.getElementType().getSchema();
							groupTuple = avpFieldSchema.createTuple();
						}
						else{
							groupTuple = tuple.getAllocatedTuple(avp.getName());
						}

						int groupPos = data.position();

						// A fresh list map and check list per group keep sibling lists and
						// required checks from leaking between levels; the copy is needed because
						// parse removes entries from it.
						HashMap<String, ArrayList<?>> subListValues = new HashMap<String, ArrayList<?>>();
           

						List<AVP> subCheckAVPs = new ArrayList<AVP>(avp.getAVPs());

						// Parses sub-AVPs until the group payload is consumed, passing only what
						// is left of the group as dataLeft. Example: with dataLength 40 and the
						// first sub-AVP ending 24 bytes in, the next call gets 16.
						while(data.position()  - groupPos < dataLength)
							parse(avp, subCheckAVPs, data, dataLength - (data.position()  - groupPos), groupTuple, subListValues, failOnMandatory, dictionary, logger, applicationId, commandCode);

						// Runs after the loop so required sub-AVPs are judged only once all
						// siblings have been seen; the lists are then written into the group
						// tuple.
						checkMissingAVPs(subCheckAVPs, applicationId, commandCode);

						CompleteLists(groupTuple, subListValues);

						if(isList){
							groupListValues.add(groupTuple);
						}
					}
					break;
				}
				default:{
					/*** Skip (don't know this datatype) ***/
					data.position(data.position() + dataLength);
					// Unknown base types are skipped using the same padding rule as unrecognised
					// AVPs.
					if(data.position()%4 != 0)
						data.position(data.position() + (4-data.position()%4));//Padding required
					logger.warn("Unknown data type for AVP["+avpCode+"]");
				}
				}
			}
			catch(TupleException e){
				// A failed tuple write is reported as an invalid value, with the raw payload
				// attached.
				throw new ParseException(DiameterCommon.DIAMETER_INVALID_AVP_VALUE,
						String.format("Unable to parse AVP '%s'%s for application '%s' and command code '%s': %s", 
								avp.getCode(), vendorId == null ? "" : " vendor '"+vendorId+"'", applicationId, commandCode, e.getMessage()),
								avp.clone(copyAVPDataFromBuffer(dataStartPos, dataLength, data))
						);
			}
		}
	}

	/**
	 * Throws an exception if any required AVP in checkAVPs was not parsed.
	 * @param checkAVPs
	 * @param applicationId
	 * @param commandCode
	 * @throws ParseException
	 */
	public void checkMissingAVPs(List<AVP> checkAVPs, long applicationId, int commandCode) throws ParseException {
		// Stops at the first required AVP still in the list; optional leftovers are ignored, and
		// an empty list passes.
		for(AVP avp : checkAVPs){
			if(avp.getRepetition() != null && avp.getRepetition().isRequired()){
				// The vendor code comes from the dictionary entry, since no wire data exists for
				// an absent AVP.
				Integer vendorId = avp.getVendor() == null ? null : avp.getVendor().getCode();
				String withLength = avp.getLength() > 0 ? String.format(" with length '%s'", avp.getLength()) : "";
				String expectType = String.format(" expected '%s'%s", avp.getBaseAVPType().toString(), withLength); 
				throw new ParseException(DiameterCommon.DIAMETER_MISSING_AVP,
						String.format("Missing required AVP '%s'%s for application '%s' and command code '%s'%s", 
								avp.getCode(), vendorId == null ? "" : " vendor '"+vendorId+"'", applicationId, commandCode, expectType),
								avp.clone());
			}
		}
	}


	/**
	 * Parses the body of a failedAVP into it's tuple
	 * This differs from the typical AVP parsing as it includes a reference to the AVP's typeand value of the AVP, instead of treating it as a reference AVP code and ignoring the value.
	 * @param failedAVPTuple
	 * @param data
	 * @param dataLeft
	 * @param applicationId
	 * @param commandCode
	 * @return int - avpCode
	 * @throws ParseException
	 * @throws TupleException
	 */
	private int parseFailedAVP(Tuple failedAVPTuple, ByteBuffer data, int dataLeft, long applicationId, int commandCode) throws ParseException, TupleException {

		// Same header reads as parse, but each header field is written into the tuple, including
		// the vendor id when present.
		if(dataLeft < DiameterCommon.AVP_HEADER_LENGTH){
			throw new ParseException(DiameterCommon.DIAMETER_INVALID_AVP_LENGTH, String.format("Wrong AVP header length for application '%s' and command code '%s'", 
					applicationId, commandCode));
		}

		Integer avpCode = messageParser.parseInt(data);
		failedAVPTuple.setInt("code", avpCode);
		Byte flags = messageParser.parseByte(data);
		boolean isMandatory = flags != null ? (flags.byteValue() & 0x40) == 0x40 : false;

		int avpLength = messageParser.parseInt24(data);
		/** Payload length: AVP length minus the 8 byte header **/
		Integer dataLength = avpLength > 0 ? avpLength-DiameterCommon.AVP_HEADER_LENGTH : avpLength < 0 ? 0 : avpLength;
		if((flags.byteValue() & 0x80) == 0x80){
			if(dataLeft < 12){
				throw new ParseException(DiameterCommon.DIAMETER_INVALID_AVP_LENGTH, String.format("Wrong AVP header length. Missing vendor ID for application '%s' and command code '%s'"
						, applicationId, commandCode) );
			}

			Integer vendorId = messageParser.parseInt(data);
			if(vendorId != null)
				failedAVPTuple.setInt("vendorId", vendorId);

			dataLength -= 4;
		}

		// Rejects a negative payload, or one longer than the buffer, before the array is
		// allocated.
		if(dataLength < 0 || data.remaining() < dataLength){
			throw new ParseException(DiameterCommon.DIAMETER_INVALID_AVP_LENGTH, String.format("Wrong AVP length '%s' for failed AVP '%s' with '%s' bytes remaining for application '%s' and command code '%s'",
					avpLength, avpCode, data.remaining(), applicationId, commandCode));
		}

		// The payload is read in full and stored as a copied view, together with its length and M
		// flag.
		byte[] avpData = new byte[dataLength];
		data.get(avpData);

		failedAVPTuple.setBlobBuffer("data", ByteArrayView.makeCopiedView(avpData));
		failedAVPTuple.setInt("length", dataLength);
		failedAVPTuple.setBoolean("mandatory", isMandatory);

		
		
		return avpCode;
	}


	/**
	 * Should be called when parsing a group avp's subAVP's have been completed.
	 * This sets up the list values.
	 * @param tuple
	 * @param listValues
	 * @throws TupleException
	 */

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void CompleteLists(Tuple tuple, HashMap<String, ArrayList<?>> listValues) throws TupleException{
		// Each accumulated list is written once, keyed by AVP name; an empty map leaves the tuple
		// untouched.
		for(Map.Entry<String, ArrayList<?>> entry : listValues.entrySet()){
			tuple.setList(entry.getKey(), (ArrayList) entry.getValue());
		}
	}

	/**
	 * Gets a list from the map, creating it if it doesn't exist
	 * @param <T>
	 * @param listValues
	 * @param avp
	 * @return List<T>
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private <T> List<T> getListValues(Map<String, ArrayList<?>> listValues, AVP avp){
		// A null map gives null, so callers must pass a map whenever list AVPs can occur.
		if(listValues == null)
			return null;

		// Lists are created lazily per AVP name and then reused, so repeated AVPs accumulate in
		// wire order.
		if(listValues.containsKey(avp.getName())){
			return (List) listValues.get(avp.getName());
		}

		ArrayList<T> values = new ArrayList<T>();
		listValues.put(avp.getName(), values);
		return values;
	}
}
