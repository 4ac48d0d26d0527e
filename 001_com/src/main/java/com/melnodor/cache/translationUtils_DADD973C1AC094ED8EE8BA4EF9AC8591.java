/*
 * Converts one record of five fields (a string, an int, then three strings) between three forms: a
 * packed byte layout, a Tuple, and the shared data class object that holds the values. The byte
 * reader expects two four-byte header slots followed by the present fields. The byte writer builds
 * that same shape by writing a caller-supplied int, leaving four bytes for presence flags, and
 * patching the flags in after the fields. Both tuple paths address fields by position 0 to 4, so
 * any schema they see must list the five fields in that order and type. Every path that fills the
 * data class ends by calling changed().
 */
package com.melnodor.cache;

import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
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

public class translationUtils_DADD973C1AC094ED8EE8BA4EF9AC8591 implements ByteTupleTranslation{
	/**
	 * Clears the target, then reads fields starting eight bytes past offset, after the two header
	 * slots. The result is the full span consumed, header included: a record holding only a
	 * three-byte f0 gives 8 + 8 = 16.
	 */
	public int transform(IDataClassBase base,byte[] bytes,ByteArrayUtils utils,int offset,RuntimeEnv env) throws StreamBaseException {
        SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591 dataClass = (SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591)base;
        dataClass.clear();
        int end = readFields1(dataClass, bytes, utils, offset, 4 + 4 + offset, env);
        dataClass.changed();
        return end - offset;
	}
	
	/**
	 * Walks the presence bits at positions 32 to 36 counted from start, one per field in order. It
	 * reads each present value at end and advances end past it. A field whose bit is off is
	 * skipped without touching the buffer, so it keeps whatever the data class already held, which
	 * under transform is the state left by clear().
	 */
	public int readFields1(SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591 dataClass,byte[] bytes, ByteArrayUtils utils, int start, int dataStart, RuntimeEnv env) throws EvalException {
        int length;
        int end = dataStart;
        if (BitOps.testBit(bytes, start, 32)) {
            length = utils.getInt(bytes, end);
            dataClass.f0_value = StrUtil.fromBytes(bytes, end + 4, length);
            // A string is a four-byte length followed by its bytes, padded so the step is a
            // multiple of four. Because + binds tighter than &, length 5 gives (4 + 5 + 3) & ~3 =
            // 12 and length 0 gives 4.
            end += 4 + length + 3 & ~3;
        }

        if (BitOps.testBit(bytes, start, 32 + 1)) {
            dataClass.f1_value = utils.getInt(bytes, end);
            // f1 is a primitive int, so its absence is tracked by the separate f1_null flag rather
            // than by null.
            dataClass.f1_null = false;
            end += 4;
        }
        
        if(BitOps.testBit(bytes, start, 32 + 2)) {
            length = utils.getInt(bytes, end);
            dataClass.f2_value = StrUtil.fromBytes(bytes, end + 4, length);
            end += 4 + length + 3 & ~3;
        }
        if(BitOps.testBit(bytes, start, 32 + 3)) {
            length = utils.getInt(bytes, end);
            dataClass.f3_value = StrUtil.fromBytes(bytes, end + 4, length);
            end += 4 + length + 3 & ~3;
        }
        if(BitOps.testBit(bytes, start, 32 + 4)) {
            length = utils.getInt(bytes, end);
            dataClass.f4_value = StrUtil.fromBytes(bytes, end + 4, length);
            end += 4 + length + 3 & ~3;
        }
        return end;
	}
	/**
	 * When the tuple already wraps a data class of this same type, its values are first copied in
	 * through assignThis; the five field methods then set each field from the tuple regardless.
	 * changed() sits in finally, so it runs even when a read fails and the EvalException is
	 * rethrown as a TupleException.
	 */
	public void transform(IDataClassBase base,CaptureManager manager,Tuple tuple,RuntimeEnv env) throws TupleException {
        SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591 dataClass = (SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591)base;
        if (tuple instanceof DataClassTupleBase) {
            DataClassBase dc = ((DataClassTupleBase)tuple).getDataClass();
            if (dc instanceof SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591) {
                base.assignThis(dc);
            }
        }
        try {
            Field[] fields = tuple.getSchema().getFields();

            fieldMethod0(tuple, manager, env, fields, dataClass);
            fieldMethod1(tuple, manager, env, fields, dataClass);
            fieldMethod2(tuple, manager, env, fields, dataClass);
            fieldMethod3(tuple, manager, env, fields, dataClass);
            fieldMethod4(tuple, manager, env, fields, dataClass);
        } catch (EvalException e) {
            throw new TupleException(e); 
        } finally {
            ((DataClassBase)base).changed();
        }
	}
    
    public void fieldMethod0(Tuple tuple,CaptureManager manager,RuntimeEnv env, Field[] fields, SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591 dataClass) throws EvalException, TupleException {
        if (tuple.isNull(fields[0])) {
            dataClass.f0_value = null;
        } else {
            dataClass.f0_value = tuple.getString(fields[0]);
        }
    }
    /**
     * f1_value is only assigned when the tuple field is non-null; the other paths in this class
     * check f1_null before using it.
     */
    public void fieldMethod1(Tuple tuple,CaptureManager manager,RuntimeEnv env, Field[] fields, SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591 dataClass) throws EvalException, TupleException {
        dataClass.f1_null = tuple.isNull(fields[1]);
        if (!dataClass.f1_null) {
            dataClass.f1_value = tuple.getInt(fields[1]);
        }
    }
    public void fieldMethod2(Tuple tuple,CaptureManager manager,RuntimeEnv env, Field[] fields, SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591 dataClass) throws EvalException, TupleException {
        if (tuple.isNull(fields[2])) {
            dataClass.f2_value = null;
        } else {
            dataClass.f2_value = tuple.getString(fields[2]);
        }
    }
    public void fieldMethod3(Tuple tuple,CaptureManager manager,RuntimeEnv env, Field[] fields, SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591 dataClass) throws EvalException, TupleException {
        if (tuple.isNull(fields[3])) {
            dataClass.f3_value = null;
        } else {
            dataClass.f3_value = tuple.getString(fields[3]);
        }
    }
    public void fieldMethod4(Tuple tuple,CaptureManager manager,RuntimeEnv env, Field[] fields, SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591 dataClass) throws EvalException, TupleException {
        if (tuple.isNull(fields[4])) {
            dataClass.f4_value = null;
        } else {
            dataClass.f4_value = tuple.getString(fields[4]);
        }
    }
    /**
     * Writes the caller's int, reserves four bytes, writes each non-null field, then goes back and
     * stores the presence mask in the first reserved byte. The return is the total number of bytes
     * written from start. Bits 1, 2, 4, 8 and 16 mark f0 to f4, so a record with only f0 and f1
     * set stores 3.
     */
    public int transform(IDataClassBase base, ByteOrderedDataOutput output, int value) throws EvalException {
        SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591 dataClass = (SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591)base;
        

        int start = ((BufferOutputStream)output).getPosition();
        output.writeInt(value);
        

        int fieldPos = ((BufferOutputStream)output).getPosition();
        byte b = 0;
        // reserve room for the presence flags, written once all fields are out
        ((BufferOutputStream)output).setPosition(((BufferOutputStream)output).getPosition() + 4);

        if (dataClass.f0_value != null) {
            b |= 1;
            StrUtil.writeToNetwork(output, dataClass.f0_value);
        }
        if (!dataClass.f1_null) { 
            b |= 2;
            output.writeInt(dataClass.f1_value);
        }
        if (dataClass.f2_value != null) { 
            b |= 4;
            StrUtil.writeToNetwork(output, dataClass.f2_value);
        }
        if (dataClass.f3_value != null) { 
            b |= 8;
            StrUtil.writeToNetwork(output, dataClass.f3_value);
        }
        if (dataClass.f4_value != null) { 
            b |= 16;
            StrUtil.writeToNetwork(output, dataClass.f4_value);
        }
        // The position after the last field is saved so the output can return there once the mask
        // is patched in. Without restoring it, later writes would begin just after the mask byte
        // and overwrite the field data.
        int end = ((BufferOutputStream)output).getPosition();
        
        ((BufferOutputStream)output).setPosition(fieldPos);
        output.writeByte(b);
        
        ((BufferOutputStream)output).setPosition(end);
        return ((BufferOutputStream)output).getPosition() - start;
    }

    /**
     * Builds a fresh tuple of a fixed schema and sets only the non-null fields, so unset fields
     * stay as tup.clear() leaves them. A TupleException here is rethrown wrapped in a
     * RuntimeException, so callers receive it unchecked.
     */
    public Tuple transform(IDataClassBase base,CaptureManager manager) throws TupleException {
        
        SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591 dataClass = (SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591)base;
        Tuple tup = Schemas_1572996319829_19.Schemas0.__A04_A01_B64_C51_D4_C4_C_D_C7878_A26_C_B_A6_A3_.createTuple();
        
        try {
            Field[] fields = tup.getSchema().getFields();

            tup.clear();
            if (dataClass.f0_value != null) {
                tup.setString(fields[0], dataClass.f0_value);
            }    
            if (!dataClass.f1_null) {
                tup.setInt(fields[1], dataClass.f1_value);
            }    
            if (dataClass.f2_value != null) {
                tup.setString(fields[2], dataClass.f2_value);
            }    
            if (dataClass.f3_value != null) {
                tup.setString(fields[3], dataClass.f3_value);
            }    
            if (dataClass.f4_value != null) {
                tup.setString(fields[4], dataClass.f4_value);
            }    
            
        } catch (TupleException e) {
            throw new RuntimeException(e);
        }
        
        return tup;
    }
}
