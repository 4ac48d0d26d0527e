/*
 * Converts between socket byte buffers and tuples using frames made of a 4-byte length prefix
 * followed by the tuple's serialized bytes, in the transformer's byte order. toTuple takes at most
 * one frame per call and advances the read buffer past it. fromTuple serializes into a scratch
 * output first and writes the prefix and bytes only if both fit. Setup and settings validation are
 * left to the base class.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.transform;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class SerializedTupleDataTransformer extends BaseDataTransformer {

   @Override
   public void init(Map<String, String> settings, Logger logger, String host, int port, String socketIdentifier,
         boolean isReader) {
      super.init(settings, logger, host, port, socketIdentifier, isReader);
   }

   @Override
   public Set<String> validateSettings(Map<String, String> settings, Schema schema, boolean isReader) {
      return super.validateSettings(settings, schema, isReader);
   }

   @Override
   public Tuple toTuple(ByteBuffer readBuffer, Schema schema) {
      try {
         // Fewer than four bytes means even the length prefix is incomplete, so return null
         // without moving the position and let the caller read more.
         if (readBuffer.limit() - readBuffer.position() < 4) {
            return null;
         }
         // A payload not yet fully in the buffer yields null with the position left at the
         // prefix; a zero or negative length yields null with the prefix dropped.
         int size = readBuffer.getInt(readBuffer.position());
         // The absolute getInt only peeks at the prefix; the position is moved past it only once
         // the whole frame is known to be present.
         if (size > 0 && readBuffer.limit() - readBuffer.position() - 4 < size) {
            return null;
         }
         readBuffer.position(readBuffer.position() + 4);
         if (size <= 0) {
            return null;
         }
         // The slice starts at the payload and shares the read buffer's content up to its limit,
         // so moving the read buffer's position afterwards leaves the slice unaffected.
         ByteBuffer tupleBuffer = readBuffer.slice();
         // For a frame with size 12 starting at position 0, the prefix moves the position to 4 and
         // this step moves it to 16.
         readBuffer.position(readBuffer.position() + (size));
         return schema.createTuple(tupleBuffer, this.getByteOrder());
      } catch (Exception e) {
         this.logger.warn(String.format("Unable to transform ByteBuffer to tuple for client %s.", this.getClientString()), e);
         return null;
      }
   }

   @Override
   public boolean fromTuple(Tuple tuple, ByteBuffer writeBuffer) {
      try {
         // The scratch output is sized to the write buffer's limit, and its final position gives
         // the serialized length.
         ByteOrderedDataOutput output = new ByteOrderedDataOutput(writeBuffer.limit(), this.getByteOrder());
         tuple.serialize(output);
         int size = output.getPosition();
         // There must be room for the 4-byte prefix plus the payload, e.g. remaining 20 and size
         // 17 gives 16 < 17, so nothing is written.
         if (writeBuffer.remaining() - 4 < size) {
            output.close();
            this.logger.error(String.format("Unable to transform tuple to ByteBuffer for client %s.", this.getClientString()));
            return false;
         }
         writeBuffer.putInt(size);
         writeBuffer.put(output.getBuffer(), 0, size);
         output.close();
         return true;
      } catch (Exception e) {
         this.logger.error(String.format("Unable to transform tuple to ByteBuffer for client %s.", this.getClientString()), e);
         return false;
      }
   }

   @Override
   public String getName() {
      return "Tuple Serializer Converter";
   }

}
