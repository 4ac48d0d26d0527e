package com.melnodor.sb.expr;

/**
 * A unique tuple handle.
 * 
 * <p>
 * Each TupleHandle represents an opaque identity; handles are compared by
 * object identity.
 */
public final class TupleHandle
{
   /**
    * This constant represents a null tuple, with no schema or
    * tuple-type information.
    */
   public static final TupleHandle NULL_HANDLE = new TupleHandle("null");
   /**
    * Create a new <tt>TupleHandle</tt> whose origin is given by
    * <tt>debugOrigin</tt>, which is used in {@link #toString()}.
    */
   public TupleHandle(String debugOrigin)
   {
      // There is no equals or hashCode override, so two handles with the same debugOrigin are
      // still distinct.
      this.debugOrigin = debugOrigin;
   }

   public final String debugOrigin;

   /**
    * Return the string representation of this tuple handle.
    */
   @Override
   public String toString()
   {
      // The identity hash tells apart handles that share the same debugOrigin in debug output.
      return new StringBuilder("TupleHandle@").append(
            System.identityHashCode(this)).append('(').append(debugOrigin).append(')').toString();
   }
}
