package com.melnodor.sb.unittest;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.Collection;
import java.util.List;

/**
 * Interface for convenience tuple makers.
 * @param <T> the type of the tuple representation
 */
public interface TupleMaker<T> {
    /**
     * Creates a new tuple using the input {@code Schema}, and using the tuple representation given
     * by the second parameter.
     * @param schema the tuple schema
     * @param tupleRep the tuple representation
     * @return a newly created tuple following the given schema and representation
     * @throws StreamBaseException
     */
    Tuple createTuple(Schema schema, T tupleRep) throws StreamBaseException;

    /**
     * Creates a list of tuples using the input {@code Schema}, and using the tuple representation
     * given by the second parameter. The tuple creation semantics are otherwise similar to
     * {@link #createTuple(Schema, Object)}.
     * @param schema the tuple schema
     * @param tupleReps the array of tuple representations
     * @return a list of newly created tuples following the given schema and representation
     * @throws StreamBaseException
     */
    List<Tuple> createTuples(Schema schema, T... tupleReps) throws StreamBaseException;

    /**
     * @see #createTuples(Schema, T[])
     */
    List<Tuple> createTuples(Schema schema, Collection<T> tupleReps) throws StreamBaseException;
}
