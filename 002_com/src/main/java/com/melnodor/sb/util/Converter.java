package com.melnodor.sb.util;

/** Interface for converting one object into another of a different type.
 * 
 *  The actual implementation of the conversion process should, of course,
 *  be defined in the implementing class.
 */
public interface Converter<O, I> {
    /** Instance method to convert a new object into one of a different type,
     * 
     * @param value Object of type I to be converted into an object of Type O.
     * @return Object of Type O, derived from value parameter.
     */
    public O convert(I value);
}
