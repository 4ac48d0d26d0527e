package com.melnodor.sb.feedsim.model.FeedSim;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>Data Rate Method</b></em>': how sending is paced.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getDataRateMethod()
 * @model
 * @generated
 */
public final class DataRateMethod extends AbstractEnumerator {
	/**
	 * The '<em><b>ConstantRate</b></em>' literal value: a fixed number of tuples per second.
	 * @generated
	 */
	public static final int CONSTANT_RATE = 0;

	/**
	 * The '<em><b>AsFastAsPossible</b></em>' literal value: no pacing.
	 * @generated
	 */
	public static final int AS_FAST_AS_POSSIBLE = 1;

	/**
	 * The '<em><b>TimestampFromColumn</b></em>' literal value: at the times read from a data column.
	 * @generated
	 */
	public static final int TIMESTAMP_FROM_COLUMN = 2;

	/**
	 * The '<em><b>ConstantRate</b></em>' literal object.
	 * @see #CONSTANT_RATE
	 * @generated
	 */
	public static final DataRateMethod CONSTANT_RATE_LITERAL = new DataRateMethod(CONSTANT_RATE, "ConstantRate", "ConstantRate");

	/**
	 * The '<em><b>AsFastAsPossible</b></em>' literal object.
	 * @see #AS_FAST_AS_POSSIBLE
	 * @generated
	 */
	public static final DataRateMethod AS_FAST_AS_POSSIBLE_LITERAL = new DataRateMethod(AS_FAST_AS_POSSIBLE, "AsFastAsPossible", "AsFastAsPossible");

	/**
	 * The '<em><b>TimestampFromColumn</b></em>' literal object.
	 * @see #TIMESTAMP_FROM_COLUMN
	 * @generated
	 */
	public static final DataRateMethod TIMESTAMP_FROM_COLUMN_LITERAL = new DataRateMethod(TIMESTAMP_FROM_COLUMN, "TimestampFromColumn", "TimestampFromColumn");

	/**
	 * An array of all the '<em><b>Data Rate Method</b></em>' enumerators.
	 * @generated
	 */
	private static final DataRateMethod[] VALUES_ARRAY = new DataRateMethod[] { CONSTANT_RATE_LITERAL, AS_FAST_AS_POSSIBLE_LITERAL, TIMESTAMP_FROM_COLUMN_LITERAL };

	/**
	 * A public read-only list of all the '<em><b>Data Rate Method</b></em>' enumerators.
	 * @generated
	 */
	public static final List<DataRateMethod> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>Data Rate Method</b></em>' literal with the specified literal value, or null.
	 * @generated
	 */
	public static DataRateMethod get(String literal) {
		for (DataRateMethod result : VALUES_ARRAY) {
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Data Rate Method</b></em>' literal with the specified integer value, or null.
	 * @generated
	 */
	public static DataRateMethod get(int value) {
		switch (value) {
			case CONSTANT_RATE: return CONSTANT_RATE_LITERAL;
			case AS_FAST_AS_POSSIBLE: return AS_FAST_AS_POSSIBLE_LITERAL;
			case TIMESTAMP_FROM_COLUMN: return TIMESTAMP_FROM_COLUMN_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private DataRateMethod(int value, String name, String literal) {
		super(value, name, literal);
	}

} // DataRateMethod
