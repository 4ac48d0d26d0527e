package com.melnodor.sb.feedsim.model.FeedSim;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>Enumeration Method</b></em>': where the values of an enumerated distribution come from.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getEnumerationMethod()
 * @model
 * @generated
 */
public final class EnumerationMethod extends AbstractEnumerator {
	/**
	 * The '<em><b>RandomValues</b></em>' literal value: a number of random values of the field type.
	 * @generated
	 */
	public static final int RANDOM_VALUES = 0;

	/**
	 * The '<em><b>SpecifiedValues</b></em>' literal value: the listed values and weights.
	 * @generated
	 */
	public static final int SPECIFIED_VALUES = 1;

	/**
	 * The '<em><b>RandomValues</b></em>' literal object.
	 * @see #RANDOM_VALUES
	 * @generated
	 */
	public static final EnumerationMethod RANDOM_VALUES_LITERAL = new EnumerationMethod(RANDOM_VALUES, "RandomValues", "RandomValues");

	/**
	 * The '<em><b>SpecifiedValues</b></em>' literal object.
	 * @see #SPECIFIED_VALUES
	 * @generated
	 */
	public static final EnumerationMethod SPECIFIED_VALUES_LITERAL = new EnumerationMethod(SPECIFIED_VALUES, "SpecifiedValues", "SpecifiedValues");

	/**
	 * An array of all the '<em><b>Enumeration Method</b></em>' enumerators.
	 * @generated
	 */
	private static final EnumerationMethod[] VALUES_ARRAY = new EnumerationMethod[] { RANDOM_VALUES_LITERAL, SPECIFIED_VALUES_LITERAL };

	/**
	 * A public read-only list of all the '<em><b>Enumeration Method</b></em>' enumerators.
	 * @generated
	 */
	public static final List<EnumerationMethod> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>Enumeration Method</b></em>' literal with the specified literal value, or null.
	 * @generated
	 */
	public static EnumerationMethod get(String literal) {
		for (EnumerationMethod result : VALUES_ARRAY) {
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Enumeration Method</b></em>' literal with the specified integer value, or null.
	 * @generated
	 */
	public static EnumerationMethod get(int value) {
		switch (value) {
			case RANDOM_VALUES: return RANDOM_VALUES_LITERAL;
			case SPECIFIED_VALUES: return SPECIFIED_VALUES_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private EnumerationMethod(int value, String name, String literal) {
		super(value, name, literal);
	}

} // EnumerationMethod
