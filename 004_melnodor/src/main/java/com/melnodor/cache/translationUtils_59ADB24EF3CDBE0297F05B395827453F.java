/*
 * Converts between the field-less shared data class and its byte and tuple forms. Reading from
 * bytes clears the object and moves four bytes past the offset. It then reads no fields through
 * readFields1, marks the object changed and reports how many bytes it consumed. Writing to bytes
 * emits only the offset as an int. Converting to a tuple yields the empty tuple, and the
 * tuple-to-object transform only casts its argument.
 */
package com.melnodor.cache;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.dataclass.activevoice.ByteTupleTranslation;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;

public class translationUtils_59ADB24EF3CDBE0297F05B395827453F implements ByteTupleTranslation
{
    public translationUtils_59ADB24EF3CDBE0297F05B395827453F()
    {
    }

	public int transform(IDataClassBase dc, byte[] data, ByteArrayUtils utils, int offset, RuntimeEnv runtimeEnv) throws StreamBaseException
	{
	    SharedDataClass_59ADB24EF3CDBE0297F05B395827453F dcCasted =
	    		(SharedDataClass_59ADB24EF3CDBE0297F05B395827453F)dc;
	    dcCasted.clear();
		// The first four bytes after offset are skipped. For example, offset 10 gives
		// currentOffset 14. Since readFields1 returns currentOffset unchanged, the method returns
		// 4.
		int currentOffset = offset + 4;
		currentOffset = readFields1(dcCasted,data,utils,offset,currentOffset,runtimeEnv);
		 dcCasted.changed();
		return  (int)(currentOffset - offset);
	}
	
	/**
	 * Has no fields to decode, so it returns currentOffset as given.
	 */
	public int readFields1(SharedDataClass_59ADB24EF3CDBE0297F05B395827453F dcCasted, byte[] data, ByteArrayUtils utils, int offset, int currentOffset, RuntimeEnv runtimeEnv) throws EvalException
	{
		

		return currentOffset;
	}
	
    public void transform(IDataClassBase dc,CaptureManager manager,Tuple tuple,RuntimeEnv runtimeEnv) throws TupleException
    {
    	SharedDataClass_59ADB24EF3CDBE0297F05B395827453F dcCasted =
    		(SharedDataClass_59ADB24EF3CDBE0297F05B395827453F)dc;
    		 
    }
    
    
	public int transform(IDataClassBase dc, ByteOrderedDataOutput out, int offset) throws EvalException
	{
		SharedDataClass_59ADB24EF3CDBE0297F05B395827453F dcCasted =
    		(SharedDataClass_59ADB24EF3CDBE0297F05B395827453F)dc;
		// The result is measured from pos, so it counts only what this call writes.
		int pos = out.getPosition();
		out.writeInt(offset);
		int currentPosition = out.getPosition();
		// These position moves end where writeInt left off, so nothing follows the written int and
		// the return value covers just that int.
		out.setPosition(0 + out.getPosition());
		
		int tenuredPostion = out.getPosition();
		out.setPosition(currentPosition);
		out.setPosition(tenuredPostion);
		
		int _end_Pos= out.getPosition();
		return (_end_Pos - pos);
	}
	
    public Tuple transform(IDataClassBase dc,CaptureManager manager) throws TupleException
    {
    	SharedDataClass_59ADB24EF3CDBE0297F05B395827453F dcCasted =
    		(SharedDataClass_59ADB24EF3CDBE0297F05B395827453F)dc;
        return Tuple.EMPTY_TUPLE;
    }
}
