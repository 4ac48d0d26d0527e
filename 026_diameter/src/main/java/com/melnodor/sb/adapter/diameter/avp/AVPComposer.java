/*
 * Serialises Diameter AVPs into a ByteBuffer, using dictionary AVP definitions to decide what to
 * write and Tuple fields to supply the values. compose walks the child definitions of a command or
 * grouped AVP in dictionary order, and composeAVP picks an encoder from each AVP's base type. Each
 * scalar encoder writes the AVP header through composeHeader, then hands the value bytes to the
 * shared MessageComposer. Grouped AVPs are written as a header with a zero length, then their
 * children recursively, and then fixGroupLength patches the real length back in. The buffer
 * position is the only shared state, so every write depends on the ones before it.
 */
package com.melnodor.sb.adapter.diameter.avp;

import com.melnodor.sb.adapter.diameter.DiameterCommon;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.diameter.dictionary.AVP;
import com.melnodor.sb.adapter.diameter.dictionary.ComposeException;
import com.melnodor.sb.adapter.diameter.dictionary.IDictionary;
import com.melnodor.sb.adapter.diameter.dictionary.Repetition;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class AVPComposer
{
   /**
    * Encodes the primitive fields (ints, floats, strings, addresses, times) at the buffer's
    * current position for every AVP this class writes.
    */
   private MessageComposer messageComposer;
   
   public AVPComposer(MessageComposer messageComposer)
   {
      this.messageComposer = messageComposer;
   }

   /**
    * Passes allowNull as false, so a null or missing required field raises a ComposeException
    * instead of being written with a default.
    */
   public void compose(AVP commandAVP, Tuple tuple, ByteBuffer bytes, int messageStartPos, IDictionary dictionary) 
         throws TupleException, IOException, BufferOverflowException, ComposeException {
      compose(commandAVP, tuple, false, bytes, messageStartPos, dictionary);
   }
   
   /**
    * Children are written in the order getAVPs returns them, so the order on the wire follows the
    * dictionary definition. The tuple may be null, and then each child either takes its type's
    * default value or is checked as missing.
    */
   public void compose(AVP commandAVP, Tuple tuple, boolean allowNull, ByteBuffer bytes, int messageStartPos,
         IDictionary dictionary) throws TupleException, IOException, BufferOverflowException, ComposeException
   {
      for (AVP avp : commandAVP.getAVPs())
      {
         composeAVP(avp, tuple, allowNull, bytes, messageStartPos, dictionary);
      }
   }

   private void composeAVP(AVP avp, Tuple tuple, boolean allowNull, ByteBuffer bytes, int messageStartPos, IDictionary dictionary)
         throws TupleException, IOException, BufferOverflowException, ComposeException
   {
      // Fields the schema does not define are skipped silently, even when the AVP is required,
      // because this check runs before the required check.
      if (tuple != null && !tuple.getSchema().hasField(avp.getName()))
      {
         return;
      }
      Repetition repetition = avp.getRepetition();
      // When allowNull is true this check is skipped, so a null tuple makes each encoder below
      // write its default: 0, an empty string or array, or the current time.
      if (!allowNull && (tuple == null || tuple.isNull(avp.getName())))
      {
         // An optional AVP with no value writes nothing at all.
         if (repetition.isRequired())
         {
            throw new ComposeException("AVP [" + avp.getCode() + "] [" + avp.getName() + "] is required but the value is null or missing", avp);
         }
         return;
      }
      
      // A required string AVP must not be empty
      if (!allowNull && tuple != null && tuple.getSchema().getField(avp.getName()).getDataType() == DataType.STRING
            && Util.isEmpty(tuple.getString(avp.getName())) && repetition.isRequired())
      {
         throw new ComposeException("AVP [" + avp.getCode() + "] ["+ avp.getName() + "] is required but the value is null or missing", avp);
      }
      // A list can only come from a real tuple, so a null tuple always takes the single-value path
      // with defaults.
      boolean isList = tuple != null && repetition != null && repetition.isList();

      switch (avp.getBaseAVPType())
      {
      case Float32:
      case Float64:
         if (isList)
         {
            // Each list element becomes its own AVP with a repeated header, and a null element is
            // written as 0.
            for (Object valueObj : tuple.getList(avp.getName()))
            {
               // Float64 values are written as 8-byte doubles, Float32 values as 4-byte floats.
               composeFloat(valueObj == null ? 0 : (Double) valueObj, avp, bytes,
                     dictionary);
            }
         }
         else
         {
            composeFloat(tuple == null ? 0 : tuple.getDouble(avp.getName()), avp, bytes, dictionary);
         }
         break;
      case Group:
      {
         if (isList)
         {
            // Null elements in a grouped list are skipped entirely, unlike scalar lists, where a
            // null element becomes a default value.
            for (Object valueObj : tuple.getList(avp.getName()))
            {
               if (valueObj != null)
               {
                  // The start position is captured before the header so fixGroupLength can later
                  // measure the whole group, header included.
                  int groupStartPos = bytes.position();
                  // A Failed-AVP element describes a raw AVP through its code, vendorId,
                  // mandatory, length and data fields, rather than through the dictionary's child
                  // definitions.
                  if (avp.getCode() == DiameterCommon.CODE_FAILED_AVP)
                  {
                     composeFailedAVPTuple(avp, (Tuple) valueObj, bytes, messageStartPos, dictionary);
                  }
                  else
                  {
                     composeGroup(avp, bytes, dictionary);
                     // The recursive call uses the overload that sets allowNull to false, so
                     // required children of each element are enforced whatever the caller passed.
                     compose(avp, (Tuple) valueObj, bytes, messageStartPos, dictionary);
                  }
                  fixGroupLength(bytes, groupStartPos);
               }
            }
         }
         else
         {
            int groupStartPos = bytes.position();
            composeGroup(avp, bytes, dictionary);
            // If the parent tuple is null, the children get a null tuple too; required children
            // then throw, and optional ones write nothing.
            compose(avp, tuple == null ? null : tuple.getTuple(avp.getName()),
                  bytes, messageStartPos, dictionary);
            fixGroupLength(bytes, groupStartPos);
         }
         break;
      }
      case Address:
         if (isList)
         {
            for (Object valueObj : tuple.getList(avp.getName()))
            {
               composeAddress(valueObj == null ? "" : (String) valueObj, avp, bytes, messageStartPos,
                     dictionary);
            }
         }
         else
         {
            composeAddress(tuple == null ? "" : tuple.getString(avp.getName()), avp, bytes, messageStartPos,
                  dictionary);
         }
         break;
      case UTF8String:
         if (isList)
         {
            for (Object valueObj : tuple.getList(avp.getName()))
            {
               composeUTF8String(valueObj == null ? "" : (String) valueObj, avp, bytes, messageStartPos,
                     dictionary);
            }
         }
         else
         {
            composeUTF8String(tuple == null ? "" : tuple.getString(avp.getName()), avp, bytes, messageStartPos,
                  dictionary);
         }
         break;
      case Time:
         if (isList)
         {
            for (Object valueObj : tuple.getList(avp.getName()))
            {
               // A null timestamp element falls back to the moment of composition rather than to a
               // fixed value.
               composeTime(valueObj == null ? Timestamp.now() : (Timestamp) valueObj, avp, bytes, dictionary);
            }
         }
         else
         {
        	composeTime(tuple == null ? Timestamp.now() : tuple.getTimestamp(avp.getName()), avp, bytes,
                  dictionary);
         }
         break;
      
      case OctetStringBinary:
          if (isList)
          {
             for (Object valueObj : tuple.getList(avp.getName()))
             {
                // The byte content of each ByteArrayView is written directly as the value, and a
                // null element becomes a zero-length octet string.
                composeOctetString(valueObj == null ? new byte[0] : ((ByteArrayView) valueObj).array(), avp, bytes, messageStartPos,
                      dictionary);
             }
          }
          else
          {
         	composeOctetString(tuple == null ? new byte[0] : tuple.getBlobBuffer(avp.getName()).array(), avp, bytes, messageStartPos,
                   dictionary); 
          }
          break; 
          
      case OctetStringBase64:
    	  if (isList) 
          { 
        	 for (Object valueObj : tuple.getList(avp.getName()))
             {
 		     // The pattern accepts only the standard Base64 alphabet in blocks of four, with one
 		     // or two '=' padding characters. For example, "QUJD" and "QQ==" match, but "QQ" and
 		     // an empty string do not.
 		     String regex = "([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)"; 
 		     Pattern patron = Pattern.compile(regex); 
 		     // A null element skips validation and is written as an empty octet string.
 		     if (valueObj != null && !(patron.matcher((String)valueObj).matches())){
 		    	 throw new ComposeException("AVP [" + avp.getCode() + "] dataType does not conform to required data type: OctetStringBase64", avp);
 		     } 	
            composeOctetString(valueObj == null ? new byte[0] : Base64.decode((String)valueObj), avp, bytes, messageStartPos,
                         	   dictionary);
             }
          }
          else
          { 
        	  String regex = "([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)"; 
    		  Pattern patron = Pattern.compile(regex); 
    		  // A non-null tuple is validated before decoding, so malformed text raises a
    		  // ComposeException rather than reaching Base64.decode.
    		  if (tuple != null && !(patron.matcher(tuple.getString(avp.getName())).matches())){
    		    throw new ComposeException("AVP [" + avp.getCode() + "] dataType does not conform to required data type: OctetStringBase64", avp);
    		  } 	
        	  composeOctetString(tuple == null ? new byte[0] : Base64.decode(tuple.getString(avp.getName())), avp, bytes, messageStartPos,
                      dictionary); 
          }
          break; 
      case OctetString:
      case IPFilterRule:
      case QoSFilterRule:
      case DiameterIdentity:
      case DiameterURI:
         if (isList)
         {
            for (Object valueObj : tuple.getList(avp.getName()))
            {
               // These types take String values and are converted to bytes by the String overload
               // of composeOctetString.
               composeOctetString(valueObj == null ? "" : (String) valueObj, avp, bytes, messageStartPos,
                     dictionary);
            }
         }
         else
         {
            composeOctetString(tuple == null ? "" : tuple.getString(avp.getName()), avp, bytes, messageStartPos,
                  dictionary);
         }
         break;
      case Integer32:
         if (isList)
         {
            for (Object valueObj : tuple.getList(avp.getName()))
            {
               composeInt(valueObj == null ? 0 : (Integer) valueObj, avp, bytes, dictionary);
            }
         }
         else
         {
            composeInt(tuple == null ? 0 : tuple.getInt(avp.getName()), avp, bytes, dictionary);
         }
         break;
      case Enumerated:
      {
         if (isList)
         {
            for (Object valueObj : tuple.getList(avp.getName()))
            {
               // A null element is checked as "" and must match an enumeration name, or else the
               // check throws.
               checkEnumeratedValue(avp, valueObj == null? "" : (String) valueObj);
               
               // The reverse map turns an enumeration name into the integer code written as an
               // Integer32.
               int enumIntValue = avp.getEnumValuesReverse().get((String) valueObj);
               composeInt(enumIntValue, avp, bytes, dictionary);
            }
         }
         else
         {
            // The single value is checked by name first, so the map lookup below only runs for
            // names the dictionary defines.
            String value = tuple == null ? "" : tuple.getString(avp.getName());
            checkEnumeratedValue(avp, value);
            
            int enumIntValue = avp.getEnumValuesReverse().get(value);
            composeInt(enumIntValue, avp, bytes, dictionary);
         }
         break;
      }
      case Unsigned32:
         if (isList)
         {
            for (Object valueObj : tuple.getList(avp.getName()))
            {
               // Unsigned32 values arrive as Long, so the full range up to 4294967295 can be
               // represented before encoding.
               composeUnsignedInt32(valueObj == null ? 0L : (Long) valueObj, avp, bytes, dictionary);
            }
         }
         else
         {
            composeUnsignedInt32(tuple == null ? 0L : tuple.getLong(avp.getName()), avp, bytes, dictionary);
         }
         break;
      case Unsigned64:
      case Integer64:
         if (isList)
         {
            for (Object valueObj : tuple.getList(avp.getName()))
            {
               composeLong(valueObj == null ? 0L : (Long) valueObj, avp, bytes, dictionary);
            }
         }
         else
         {
            composeLong(tuple == null ? 0L : tuple.getLong(avp.getName()), avp, bytes, dictionary);
         }
         break;
      // Any base type that no case handles is rejected, so an unexpected dictionary type cannot
      // produce an AVP with no value.
      default:
         throw new ComposeException("AVP [" + avp.getCode() + "] does not conform to a base data type",  avp);
      }
   }

   /**
    * Writes a Failed-AVP group header and then one inner AVP built from the tuple's fields. The
    * caller measures the group and patches its length with fixGroupLength. A null mandatory or
    * length field falls back to the dictionary entry, or to false or 0 when the AVP is unknown.
    */
   public void composeFailedAVPTuple(AVP avp, Tuple failedAVPtuple, ByteBuffer bytes, int messageStartPos, IDictionary dictionary) 
         throws ComposeException, NullValueException, TupleException
   {
      // Each field of the failed AVP tuple overriding any of the data
      // in the AVP from the dictionary that could be known at this point
      int failedAVPCode = failedAVPtuple.getInt("code");
      Integer failedAVPVendorId = failedAVPtuple.isNull("vendorId") ? null : failedAVPtuple.getInt("vendorId");
      // A null vendorId is passed to the lookup as is, so vendor-less and vendor-specific AVPs
      // with the same code resolve separately.
      AVP failedAVP = dictionary.getAvp(failedAVPVendorId, failedAVPCode);
      boolean isMandatory = failedAVPtuple.isNull("mandatory") ? (failedAVP == null ?
            false : failedAVP.getMandatoryBit()) : failedAVPtuple.getBoolean("mandatory");
      int failedAVPLength = failedAVPtuple.isNull("length") ? (failedAVP == null ?
            0 : failedAVP.getLength()) : failedAVPtuple.getInt("length");
      ByteArrayView failedAVPData = failedAVPtuple.isNull("data") ? null : failedAVPtuple.getBlobBuffer("data");
      
      // Compose the Failed_AVP AVP header
      composeGroup(false, null, avp.getMandatoryBit(), bytes, dictionary, 
            DiameterCommon.CODE_FAILED_AVP, null);
      // Compose the failed AVP header
      composeHeader(failedAVPVendorId != null, failedAVPVendorId, isMandatory, bytes, dictionary, 
            failedAVPCode, DiameterCommon.AVP_HEADER_LENGTH + (failedAVPData == null ? failedAVPLength : failedAVPData.length()));
      // Put the data into the failed AVP
      if (failedAVPData != null)
      {
         // The inner header's length counts only the data bytes; the zero padding written next is
         // not included.
         bytes.put(failedAVPData.array());
         // Pads with zeros up to the next multiple of 4. For example, 6 data bytes get x=6 and
         // x=7, which is two zero bytes, while 8 data bytes get none.
         for (int x = failedAVPData.length(); x % 4 != 0; x++)
         {
            bytes.put((byte)0);
         }
      }
      else
      {
         // With no data, the value is failedAVPLength zero bytes, which matches the length already
         // written in the inner header.
         for (int x = 0; x < failedAVPLength; x++)
         {
            bytes.put((byte)0);
         }
      }
   }

   /**
    * Rejects any name that is not a key of the reverse enumeration map, and lists the allowed
    * values in the error message.
    */
   private void checkEnumeratedValue(AVP avp, String value) throws ComposeException
   {
      if (!avp.getEnumValuesReverse().containsKey(value))
      {
         throw new ComposeException("AVP [" + avp.getCode() + "] given value '" + value + 
               " which is outside the range of allowed enumeration values " + avp.getEnumValuesString(), avp);
      }
   }

   /**
    * The header length uses the dictionary's fixed length for the AVP, so that length must match 8
    * for Float64 or 4 for Float32 to describe the value written.
    */
   private void composeFloat(double octetValue, AVP avp, ByteBuffer bytes,
         IDictionary dictionary) throws IOException, BufferOverflowException, ComposeException
   {
      // Compose the header
      composeHeader(avp, bytes, dictionary, DiameterCommon.AVP_HEADER_LENGTH + avp.getLength());
      // Compose the float value
      if (avp.getBaseAVPType() == AVP.DataType.Float64)
         messageComposer.composeDouble(bytes, octetValue);
      else
         messageComposer.composeFloat(bytes, (float) octetValue);
   }

   private void composeAddress(String octetValue, AVP avp, ByteBuffer bytes, int messageStartPos,
         IDictionary dictionary) throws IOException, BufferOverflowException, ComposeException
   {
      // Determine address family for AVP header
      InetAddress address = InetAddress.getByName(octetValue);
      // The 6 and 18 bytes in the header length are a 2-byte address family plus 4 IPv4 or 16 IPv6
      // address bytes, as the Diameter Address format defines.
      int type = address instanceof Inet4Address ? DiameterCommon.IP4 : DiameterCommon.IP6;
      // Compose the header
      composeHeader(avp, bytes, dictionary, 
            DiameterCommon.AVP_HEADER_LENGTH + (type == DiameterCommon.IP4 ? 6 : 18));
      // Compose the address value
      messageComposer.composeAddress(bytes, octetValue, messageStartPos);
   }

   private void composeUTF8String(String octetValue, AVP avp, ByteBuffer bytes, int messageStartPos, 
         IDictionary dictionary) throws IOException, BufferOverflowException, ComposeException
   {
      // The header length counts encoded bytes, not characters; for example, "é" adds 2 to the
      // length.
      byte[] octetBytes = octetValue.getBytes(StandardCharsets.UTF_8);
      // Compose the header
      composeHeader(avp, bytes, dictionary, DiameterCommon.AVP_HEADER_LENGTH + octetBytes.length);
      // Compose the UTF8 string value
      messageComposer.composeUTF8String(bytes, messageStartPos, octetBytes);
   }

   private void composeTime(Timestamp octetValue, AVP avp, ByteBuffer bytes, IDictionary dictionary) 
         throws IOException, BufferOverflowException, ComposeException
   {
      // Compose the header
      composeHeader(avp, bytes, dictionary, DiameterCommon.AVP_HEADER_LENGTH + avp.getLength());
      // Compose the time value
      messageComposer.composeTime(bytes, octetValue);
   }

   private void composeOctetString(String octetValue, AVP avp, ByteBuffer bytes, int messageStartPos, 
         IDictionary dictionary) throws IOException, BufferOverflowException, ComposeException
   {
      // No charset is given, so the platform default encoding decides the bytes and therefore the
      // length written in the header.
      byte[] octetBytes = octetValue.getBytes();
      // Compose the header
      composeHeader(avp, bytes, dictionary, DiameterCommon.AVP_HEADER_LENGTH + octetBytes.length);
      // Compose the octet string value
      messageComposer.composeOctetString(bytes, messageStartPos, octetBytes);
   }
   
   /**
    * Writes the bytes as given, with the header length taken from the array length.
    */
   private void composeOctetString(byte[] octetBytes, AVP avp, ByteBuffer bytes, int messageStartPos, 
	         IDictionary dictionary) throws IOException, BufferOverflowException, ComposeException
	   {
	      System.out.println("************************11" + octetBytes);
	      // Compose the header
	      composeHeader(avp, bytes, dictionary, DiameterCommon.AVP_HEADER_LENGTH + octetBytes.length);
	      // Compose the octet string value
	      messageComposer.composeOctetString(bytes, messageStartPos, octetBytes);
	   }

   /**
    * Like the other fixed-size encoders, this one relies on the dictionary length matching the
    * bytes the MessageComposer writes.
    */
   private void composeInt(Integer octetValue, AVP avp, ByteBuffer bytes, IDictionary dictionary) 
         throws BufferOverflowException, ComposeException
   {
      // Compose the header
      composeHeader(avp, bytes, dictionary, DiameterCommon.AVP_HEADER_LENGTH + avp.getLength());
      // Compose the integer value
      messageComposer.composeInt(bytes, octetValue);
   }

   private void composeUnsignedInt32(Long octetValue, AVP avp, ByteBuffer bytes, IDictionary dictionary) 
         throws BufferOverflowException, ComposeException
   {
      // Compose the header
      composeHeader(avp, bytes, dictionary, DiameterCommon.AVP_HEADER_LENGTH + avp.getLength());
      // Compose the unsigned integer value
      messageComposer.composeUnsignedInt32(bytes, octetValue);
   }
   
   private void composeLong(Long octetValue, AVP avp, ByteBuffer bytes, IDictionary dictionary) 
         throws BufferOverflowException, ComposeException
   {
      // Compose the header
      composeHeader(avp, bytes, dictionary, DiameterCommon.AVP_HEADER_LENGTH + avp.getLength());
      // Compose the long value
      messageComposer.composeLong(bytes, octetValue);
   }

   private void composeHeader(AVP avp, ByteBuffer bytes, IDictionary dictionary, int length) 
         throws BufferOverflowException, ComposeException
   {
      // The vendor code comes from the dictionary's vendor entry and is null when the AVP has
      // none.
      composeHeader(avp.getVendorBit(), avp.getVendor() == null ? null : avp.getVendor().getCode(), avp.getMandatoryBit(),
            bytes, dictionary, avp.getCode(), length);
   }

   /**
    * Writes the AVP header: a 4-byte code, a 1-byte flags field (0x80 vendor, 0x40 mandatory), a
    * 3-byte length and, only when isVendor is set, a 4-byte vendor id. The length passed in
    * excludes the vendor id field.
    */
   public void composeHeader(boolean isVendor, Integer vendorCode, boolean isMandatory, ByteBuffer bytes, IDictionary dictionary, 
         int code, int length) throws BufferOverflowException, ComposeException
   {
      messageComposer.composeInt(bytes, code);
      byte flags = 0;
      if (isVendor)
      {
         flags |= 0x80;
      }
      if (isMandatory)
      {
         flags |= 0x40;
      }
      messageComposer.composeByte(bytes, flags);
      // Adds 4 for the vendor id field. For example, a non-vendor AVP with a 4-byte value is
      // written with AVP_HEADER_LENGTH + 4, and a vendor AVP with AVP_HEADER_LENGTH + 8.
      messageComposer.composeInt24(bytes, length + (isVendor ? 4 : 0));
      if (isVendor)
      {
         messageComposer.composeInt(bytes, vendorCode);
      }
   }
   
   /**
    * Starts a grouped AVP from its dictionary entry; the caller must then write the children and
    * call fixGroupLength.
    */
   public void composeGroup(AVP avp, ByteBuffer bytes, IDictionary dictionary) 
         throws BufferOverflowException, ComposeException
   {
      composeGroup(avp.getVendorBit(), avp.getVendor() == null ? null : avp.getVendor().getCode(), avp.getMandatoryBit(),
            bytes, dictionary, avp.getCode(), avp);
   }
   
   /**
    * Uses the same layout as composeHeader but writes a zero length placeholder. A vendor AVP with
    * no vendor code is rejected here rather than producing a header without its vendor id.
    */
   public void composeGroup(boolean isVendor, Integer vendorCode, boolean isMandatory, 
         ByteBuffer bytes, IDictionary dictionary, int code, AVP avp) throws BufferOverflowException, ComposeException
   {
      messageComposer.composeInt(bytes, code);
      byte flags = 0;
      if (isVendor)
      {
         if (vendorCode == null)
         {
            throw new ComposeException("AVP [" + code + "] is missing vendor Id", avp);
         }
         flags |= 0x80;
      }
      if (isMandatory)
      {
         flags |= 0x40;
      }
      messageComposer.composeByte(bytes, flags);
      
      // We don't yet know the length, so just put in 0s for now.
      messageComposer.composeInt24(bytes, 0);
      if (isVendor)
      {
         messageComposer.composeInt(bytes, vendorCode);
      }
   }

   /**
    * The length is every byte written since the group started, covering the header, the vendor id,
    * the children and their padding. It is stored at offset 5, just past the 4-byte code and the
    * flags byte. For example, start 100 and position 140 give length 40, written as 0x00 0x00 0x28
    * at positions 105 to 107.
    */
   public void fixGroupLength(ByteBuffer bytes, int groupStartPosition)
   {
      int curPos = bytes.position();
      int length = curPos - groupStartPosition;
      // Put the length of the group at its 3 byte length field
      bytes.position(groupStartPosition + 5);
      /* Put/compose length */
      // 3 byte field so only bottom 3 bytes used
      bytes.put((byte)((length >> 16) & 0xff));
      // Only the low 24 bits are kept, so a group longer than 16777215 bytes would have its length
      // wrapped.
      bytes.put((byte)((length >> 8) & 0xff));
      bytes.put((byte)(length & 0xff));
      // Restores the end position so the next AVP is written after the group rather than over it.
      bytes.position(curPos);
   }
}
