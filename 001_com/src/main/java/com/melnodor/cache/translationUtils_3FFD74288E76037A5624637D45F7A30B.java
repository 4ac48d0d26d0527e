/*
 * Converts one record type between three forms: a byte buffer, a generic tuple, and a data class
 * holding a nullable string, a boolean kept as a byte and a timestamp kept as a long. The byte
 * writer lays out a 4-byte user header, then a 4-byte presence header whose low byte flags each
 * field, then only the present fields in order. readFields1 walks that same layout by testing the
 * flags. Both tuple conversions treat the byte 2 and the long -9223372036854775807L as absent
 * values.
 */
package com.melnodor.cache;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.ByteTupleTranslation;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.BufferOutputStream;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;

public class translationUtils_3FFD74288E76037A5624637D45F7A30B implements ByteTupleTranslation {

    @Override
    public int transform(IDataClassBase targetIn, byte[] source, ByteArrayUtils byteArrayHelper, int pos, RuntimeEnv runtimeEnv) throws StreamBaseException {

        // The returned count includes these 8 header bytes, so a caller can add it to pos to step
        // past the whole record.
        int start = pos; int offset = start + 8; // Skip the user header and the field presence header

        SharedDataClass_3FFD74288E76037A5624637D45F7A30B target = (SharedDataClass_3FFD74288E76037A5624637D45F7A30B)targetIn;
	// Clearing first means a field whose presence bit is unset keeps its cleared state instead of
	// a value from an earlier record.
	target.clear ();
        // pos is passed as the header location and offset as where field data begins; readFields1
        // returns the position just past the last present field.
        offset = readFields1(target, source, byteArrayHelper, pos, offset, runtimeEnv);
        ((DataClassBase)target).changed ();
        return (offset-start);
    } 

   public int readFields1(SharedDataClass_3FFD74288E76037A5624637D45F7A30B target, byte[] source, ByteArrayUtils byteArrayHelper, int header, int pos, RuntimeEnv runtimeEnv) throws EvalException {
        int position = pos; 
	
	// Bit numbers start at 32 because header points at the 32-bit user header that precedes the
	// flags; bits 32, 33 and 34 match the writer's flags 1, 2 and 4.
	if (BitOps.testBit(source, header, 32)) {
	    // With tmpLen 5 the step below is (5+7)&~3 = 12: 4 length bytes, 5 string bytes and 3 pad
	    // bytes; tmpLen 4 gives 8 with no padding.
	    final int tmpLen = byteArrayHelper.getInt(source, position);
	    target.f0_value = StrUtil.fromBytes (source, position+4, tmpLen);
	    // Length prefix plus string bytes, padded to a 4-byte boundary
	    position += (tmpLen + 7) & ~3;
	}

	if (BitOps.testBit(source, header, 33)) {
	    // The boolean occupies one byte, but the writer pads it to a word boundary, so the reader
	    // steps over 4 bytes.
	    target.f1_value = source[position];
	    position+= 4;
	}

	if (BitOps.testBit(source, header, 34)) {
	    target.f2_value = byteArrayHelper.getLong(source, position);
	    position+= 8;
	}

        return position;
    }

  @Override
  public void transform(IDataClassBase targetIn, CaptureManager subscriberThread, Tuple sourceParm, RuntimeEnv runtimeEnv) throws TupleException {
      SharedDataClass_3FFD74288E76037A5624637D45F7A30B target = (SharedDataClass_3FFD74288E76037A5624637D45F7A30B)targetIn;
    // Copy directly when the source tuple wraps a matching data class
    if (sourceParm instanceof DataClassTupleBase) {
       DataClassBase ddc = ((DataClassTupleBase)sourceParm).getDataClass();
       if (ddc instanceof SharedDataClass_3FFD74288E76037A5624637D45F7A30B) {
          // After this copy the per-field reads below still run and set each field from the tuple.
          targetIn.assignThis(ddc);
       }
    }

    try {
	    final Schema.Field[] fields = sourceParm.getSchema().getFields();

	  // Each field method reads a fixed index, so the source schema must hold the string, boolean
	  // and timestamp at indexes 0, 1 and 2.
	  fieldMethod0 (sourceParm, subscriberThread, runtimeEnv, fields, target);
	  fieldMethod1 (sourceParm, subscriberThread, runtimeEnv, fields, target);
	  fieldMethod2 (sourceParm, subscriberThread, runtimeEnv, fields, target);
    } catch (EvalException x) {
    	// The finally block still marks the target changed even when only some fields were filled
    	// before the failure.
    	throw new TupleException(x);
    } finally {
        ((DataClassBase)target).changed ();
    }

  }

public void fieldMethod0(final Tuple sourceParm, final CaptureManager subscriberThread, final RuntimeEnv runtimeEnv, final Schema.Field[] fields, final SharedDataClass_3FFD74288E76037A5624637D45F7A30B target) throws EvalException, TupleException
{
   // A null tuple field becomes a Java null, which the byte writer later omits by leaving its
   // presence flag clear.
   if (sourceParm.isNull(fields[0])) {
      target.f0_value = null;
      return;
   }
   target.f0_value = sourceParm.getString(fields[0]);
}

public void fieldMethod1(final Tuple sourceParm, final CaptureManager subscriberThread, final RuntimeEnv runtimeEnv, final Schema.Field[] fields, final SharedDataClass_3FFD74288E76037A5624637D45F7A30B target) throws EvalException, TupleException
{
   // The byte is stored unchanged; the writers treat 2 as absent and 1 as true.
   target.f1_value = sourceParm.getBooleanAsByte(fields[1]);
}

public void fieldMethod2(final Tuple sourceParm, final CaptureManager subscriberThread, final RuntimeEnv runtimeEnv, final Schema.Field[] fields, final SharedDataClass_3FFD74288E76037A5624637D45F7A30B target) throws EvalException, TupleException
{
   target.f2_value = sourceParm.getTimestampAsLong(fields[2]);
}

  @Override
  public int transform(IDataClassBase sourceIn, ByteOrderedDataOutput os, int userHeader) throws EvalException {

      SharedDataClass_3FFD74288E76037A5624637D45F7A30B source = (SharedDataClass_3FFD74288E76037A5624637D45F7A30B)sourceIn;

    final int startPos = ((BufferOutputStream)os).getPosition();
    os.writeInt(userHeader); // Write out the user's header first

    // These 4 bytes are reserved now and filled only after every field is written, because the
    // flags are not known until then.
    final int start = ((BufferOutputStream)os).getPosition(); // Save this while we fill in the header

    ((BufferOutputStream)os).setPosition(4 + ((BufferOutputStream)os).getPosition());


        byte header = 0;
	if (source.f0_value != null) {
	   header |= 1;
	   // Written as a length-prefixed string, which readFields1 reads back with 4-byte padding.
	   StrUtil.writeToNetwork(os, source.f0_value);
	}

	if (source.f1_value != 2) {
	    header |= 2;
	    os.writeByte(source.f1_value);
	    // Aligning after the single byte gives the 4-byte step readFields1 takes for this field.
	    os.advanceToWordBoundary();
	}

	if (source.f2_value != -9223372036854775807L) {
	    header |= 4;
	    os.writeLong(source.f2_value);
	}

        final int curr = ((BufferOutputStream)os).getPosition();
        ((BufferOutputStream)os).setPosition(start);
        // Only the low byte of the reserved 4 is written; a record with a string and a timestamp
        // but no boolean gets header 1|4 = 5.
        os.writeByte(header);
        ((BufferOutputStream)os).setPosition(curr);
        return ((BufferOutputStream)os).getPosition() - startPos;  // Number of bytes written
    }

  @Override
	public Tuple transform( IDataClassBase sourceParm, CaptureManager subscriberThread) throws TupleException {

    SharedDataClass_3FFD74288E76037A5624637D45F7A30B source = (SharedDataClass_3FFD74288E76037A5624637D45F7A30B)sourceParm;

	Tuple target = Schemas_1572996319829_24._1_E_E4274_B7_D26_A2_B91_A0720_D_F2_E2_D2216_.createTuple();
	try {
	    final Schema.Field[] fields = target.getSchema().getFields();

	    target.clear();
      // Absent fields are not set, so they stay as target.clear() left them.
      if (source.f0_value != null) {
         target.setString(fields[0], source.f0_value);
      }
      if (source.f1_value != 2) {
         // Byte 1 becomes true and any other present value, such as 0, becomes false.
         target.setBoolean(fields[1], source.f1_value == 1);
      }
      if (source.f2_value != -9223372036854775807L) {
         TupleUtil.setTimestamp(target, fields[2], source.f2_value);
      }

	} catch (TupleException tupex) {
	    // Any TupleException escapes as an unchecked RuntimeException, not as the declared
	    // TupleException.
	    throw new RuntimeException(tupex);
	} 
	return target;
    }


}
