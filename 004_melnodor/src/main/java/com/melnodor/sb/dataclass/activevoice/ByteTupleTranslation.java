/*
 * Combines all four byte and tuple translation interfaces into one type.
 */
package com.melnodor.sb.dataclass.activevoice;

public interface ByteTupleTranslation 
extends SerializeToBytes, SerializeToTuple, PopulateFromBytes, PopulateFromTuple
{
}
