package com.melnodor.sb;

/**
 * Constants of {@link Tuple}, read as {@code Tuple.EMPTY_TUPLE}. They live in an interface so that creating them
 * does not run inside Tuple's own class initialization: a subclass such as TupleRep initialized at the same time
 * by another thread would otherwise deadlock with it.
 */
public interface TupleConstants {

	/**
	 * A read-only tuple with no fields, of {@link Schema#EMPTY_SCHEMA}.
	 */
	Tuple EMPTY_TUPLE = new ReadOnlyTupleByIndexWrapper(Schema.EMPTY_SCHEMA, Schema.EMPTY_SCHEMA.createTuple());
}
