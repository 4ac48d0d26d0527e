package com.melnodor.sb.unittest;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * Interface for comparing tuple and fields.
 * This interface is used by {@link TupleCheck} instances to verify the
 * output of an SBUnitTest test case, it can be implemented to provide
 * specific functionalities, such as verifying only a subset of the output
 * attributes of an application.
 * @see TupleCheck
 * @see FieldBasedTupleComparator#DEFAULT_COMPARATOR
 * @see FieldBasedTupleComparator#REGEX_COMPARATOR
 */
public interface TupleComparator {
    /**
     * Returns true if both input tuples can be considered equal.
     * @param expected the expected tuple
     * @param actual the actual tuple
     * @return true if the tuples can be considered equal
     * @throws StreamBaseException
     */
    boolean compare(Tuple expected, Tuple actual) throws StreamBaseException;

    /**
     * Given a {@code CompleteDataType} defining the declared type of two
     * {@code Object} values, return if they can be considered equal.
     * @param cdt {@code CompleteDataType} of the two {@code Object} values to compare
     * @param expected the expected value
     * @param actual the actual value
     * @return true if the values can be considered equal
     */
    boolean compareValues(CompleteDataType cdt, Object expected, Object actual) throws StreamBaseException;

    /**
     * Converts the tuple to a form usable for error messages from the SBUnitTest runtime,
     * for instance by extracting a subset of fields.
     * @param t the tuple to convert
     * @return a formatted string representation of the tuple
     */
    String formatForErrorMessage(Tuple t);
}
