/*
 * Wraps a managed data class stored in transactional memory under a path and partition. It
 * forwards serialization, parsing, comparison and schema lookup to the object returned by
 * getDataClass. Two wrappers are equal when they are the same by the superclass test, or when
 * compareTo returns zero against another wrapper of this kind. delete removes the wrapped data
 * class before the wrapper itself.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.dtm.TransactionalMemory;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;

/**
 * Level of indirection for managed dataclasses.
 */
public abstract class ManagedDataClassWrapperBase extends TransactionalMemory implements IDataClassWrapperBase
{
   private static final long serialVersionUID = -5479933636157672567L;

   protected ManagedDataClassWrapperBase(String path, String partition)
   {
      super(path, partition);
   }
   
   @Override
   public final int serializeToBytes(ByteOrderedDataOutput buffer, int tupleId)
      throws EvalException
   {
      return getDataClass().serializeToBytes(buffer, tupleId);
   }

   @Override
   public final void populate(ByteArrayView data) throws StreamBaseException
   {
      // The view's bytes are copied, then parsed from offset 0 into the existing data class.
      getDataClass().populateFromBytes(data.copyBytes(), RuntimeEnv.getByteArrayUtils(), 0,
            RuntimeEnv.DEFAULT_STATIC);
   }

   @Override
   public boolean equals(Object o)
   {
      if (super.equals(o))
      {
         return true;
      }
      if (!(o instanceof ManagedDataClassWrapperBase))
      {
         return false;
      }
      return 0 == compareTo(o);
   }

   @Override
   public int compareTo(Object o)
   {
      // The other object is passed to the data class's compareTo as it is, not unwrapped to its
      // own data class.
      return getDataClass().compareTo(o);
   }

   @Override
   public Schema getDataClassSchema()
   {
      return getDataClass().getSanitizedSchema();
   }
   
   @Override
   public String getPartition()
   {
      return super.getPartition();
   }

   @Override
   public String getPath()
   {
      return super.getPath();
   }
   
   /**
    * Deletes the wrapped managed data class, then this wrapper.
    */
   @Override
   public void delete()
   {      
      assert getDataClass() != null : this;
      assert getDataClass() instanceof TransactionalMemory : getDataClass();
      // The cast depends on the wrapped data class being transactional memory, which only the
      // assertions check. The data class is deleted first, then this wrapper.
      TransactionalMemory managedDataClass = (TransactionalMemory) getDataClass();
      managedDataClass.delete();
      super.delete();
   }
}
