package com.melnodor.sb.dataclass;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.io.Serializable;

/**
 * Minimal interface for wrappers around data classes.
 */
public interface IDataClassWrapperBase extends Comparable<Object>, Cloneable, Serializable
{
   /**
    * @return A copy of this object
    */
   IDataClassWrapperBase cloneDCB() throws CloneNotSupportedException;
   
   /**
    * @return The DataClass that this object wraps.
    */
   IDataClassBase getDataClass();
   
   /**
    * Serializes the wrapped data class into buffer.
    * @param buffer output buffer
    * @param tupleId id of the tuple being serialized
    */
   int serializeToBytes(ByteOrderedDataOutput buffer, int tupleId) throws EvalException;

   /**
    * Fills this DCB by parsing a byte array.
    * @param data serialized dataclass
    */
   void populate(ByteArrayView data) throws StreamBaseException;

   /**
    * @return the schema of the wrapped dataclass
    */
   Schema getDataClassSchema();
   
   /**
    * @return the path this DC belongs to
    */
   String getPath();
   
   /**
    * @return the partition this DC belongs to
    */
   String getPartition();

}
