/*
 * Copies a contiguous run of a list's elements into a Java array snapshot sized to the requested
 * count. getSection resolves the type name and returns null for a null list. The constructor picks
 * a primitive array plus parallel null flags for INT, LONG, DOUBLE and BOOL, or a plain Object
 * array without flags for other types. An empty list or a zero count yields zero-length arrays.
 */
package com.melnodor.sb.runtime.eventflowdebug;

import com.melnodor.sb.DataType;

import java.util.List;

/**
 * Instances of this class contain a Java array snapshot of a section of an SB list.
 * INT, LONG, DOUBLE and BOOL elements are cached in a primitive array, with their null
 * flags in fArrayOfCachedIsNullValues; all other element types are cached in an Object array.
 */
public class SBListSection {

    /**
     * Its runtime type is int[], long[], double[], boolean[] or Object[] depending on the element
     * type, so readers must test it before casting.
     */
    public final Object fArrayOfCachedValues;
    /**
     * Entry i is true when source element srcStart + i was null; the matching primitive slot then
     * keeps its default (0, 0L, 0.0 or false). It is null for non-primitive types and zero-length
     * when the cache is empty.
     */
    public final boolean[] fArrayOfCachedIsNullValues;

    /*
     * @param list The SB list
     * @param sbDataTypeName The data type of each element in the list
     * @param startIndex The starting index to retrieve from list
     * @param numToGet The number of elements to get from list
     */
    public static SBListSection getSection(List list, String sbDataTypeName, int startIndex, int numToGet) {
        // A null list gives a null section rather than an empty one.
        if (list != null) {
            DataType dt = DataType.forName(sbDataTypeName);
            return new SBListSection(list, dt, startIndex, numToGet);
        }
        return null;
    }

    protected SBListSection(List<Object> list, DataType sbDataType, int srcStart, int numToCache) {
        // Each index from srcStart through srcEnd is read with list.get, so srcStart + numToCache
        // must not exceed the list size.
        if (list.size() != 0 && numToCache != 0) {
            // The end index is inclusive: srcStart 3 and numToCache 4 give srcEnd 6, so source
            // indices 3..6 fill slots 0..3.
            int srcEnd = srcStart + numToCache - 1;
            switch (sbDataType) {
            case INT: {
                int[] intArray = new int[numToCache];
                fArrayOfCachedValues = intArray;
                fArrayOfCachedIsNullValues = new boolean[numToCache];
                // Both indices advance together, so the destination always starts at slot 0
                // whatever srcStart is.
                for (int srcIndex = srcStart, dstIndex = 0; srcIndex <= srcEnd; srcIndex++, dstIndex++) {
                    Object current = list.get(srcIndex);
                    boolean isNull = current == null;
                    fArrayOfCachedIsNullValues[dstIndex] = isNull;
                    if (!isNull) {
                        // This unboxing cast throws ClassCastException if a non-null element is
                        // not an Integer.
                        intArray[dstIndex] = (Integer) current;
                    }
                }
                break;
            }
            case LONG: {
                long[] longArray = new long[numToCache];
                fArrayOfCachedValues = longArray;
                fArrayOfCachedIsNullValues = new boolean[numToCache];
                for (int srcIndex = srcStart, dstIndex = 0; srcIndex <= srcEnd; srcIndex++, dstIndex++) {
                    Object current = list.get(srcIndex);
                    boolean isNull = current == null;
                    fArrayOfCachedIsNullValues[dstIndex] = isNull;
                    if (!isNull) {
                        longArray[dstIndex] = (Long) current;
                    }
                }
                break;
            }
            case DOUBLE: {
                double[] doubleArray = new double[numToCache];
                fArrayOfCachedValues = doubleArray;
                fArrayOfCachedIsNullValues = new boolean[numToCache];
                for (int srcIndex = srcStart, dstIndex = 0; srcIndex <= srcEnd; srcIndex++, dstIndex++) {
                    Object current = list.get(srcIndex);
                    boolean isNull = current == null;
                    fArrayOfCachedIsNullValues[dstIndex] = isNull;
                    if (!isNull) {
                        doubleArray[dstIndex] = (Double) current;
                    }
                }
                break;
            }
            case BOOL: {
                boolean[] booleanArray = new boolean[numToCache];
                fArrayOfCachedValues = booleanArray;
                fArrayOfCachedIsNullValues = new boolean[numToCache];
                for (int srcIndex = srcStart, dstIndex = 0; srcIndex <= srcEnd; srcIndex++, dstIndex++) {
                    Object current = list.get(srcIndex);
                    boolean isNull = current == null;
                    fArrayOfCachedIsNullValues[dstIndex] = isNull;
                    if (!isNull) {
                        booleanArray[dstIndex] = (Boolean) current;
                    }
                }
                break;
            }
            default: {
                Object[] objectArray = new Object[numToCache];
                fArrayOfCachedValues = objectArray;
                // Nulls stay as null references in the Object array, so no separate flags are
                // kept.
                fArrayOfCachedIsNullValues = null;
                for (int srcIndex = srcStart, dstIndex = 0; srcIndex <= srcEnd; srcIndex++, dstIndex++) {
                    objectArray[dstIndex] = list.get(srcIndex);
                }
                break;
            }
            }
        } else {
            // cache is empty
            fArrayOfCachedIsNullValues = new boolean[0];
            // The empty cache is an Object array even for primitive element types, so a length
            // check should come before any primitive cast.
            fArrayOfCachedValues = new Object[0];
        }
    }

}
