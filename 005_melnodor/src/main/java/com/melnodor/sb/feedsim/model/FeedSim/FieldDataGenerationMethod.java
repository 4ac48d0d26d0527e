package com.melnodor.sb.feedsim.model.FeedSim;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>Field Data Generation Method</b></em>': how a field's values are generated.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getFieldDataGenerationMethod()
 * @model
 * @generated
 */
public final class FieldDataGenerationMethod extends AbstractEnumerator {
	/**
	 * The '<em><b>Random</b></em>' literal value: uniformly between the lowest and highest value (random letters for text).
	 * @generated
	 */
	public static final int RANDOM = 0;

	/**
	 * The '<em><b>Incremented</b></em>' literal value: a series from the start value by a step.
	 * @generated
	 */
	public static final int INCREMENTED = 1;

	/**
	 * The '<em><b>Enumerated</b></em>' literal value: one of several values by weight.
	 * @generated
	 */
	public static final int ENUMERATED = 2;

	/**
	 * The '<em><b>Constant</b></em>' literal value: always the same value.
	 * @generated
	 */
	public static final int CONSTANT = 3;

	/**
	 * The '<em><b>Conditional</b></em>' literal value: by the first case that matches other fields.
	 * @generated
	 */
	public static final int CONDITIONAL = 4;

	/**
	 * The '<em><b>NotDefined</b></em>' literal value: no method chosen: the field stays null.
	 * @generated
	 */
	public static final int NOT_DEFINED = 8;

	/**
	 * The '<em><b>Random</b></em>' literal object.
	 * @see #RANDOM
	 * @generated
	 */
	public static final FieldDataGenerationMethod RANDOM_LITERAL = new FieldDataGenerationMethod(RANDOM, "Random", "Random");

	/**
	 * The '<em><b>Incremented</b></em>' literal object.
	 * @see #INCREMENTED
	 * @generated
	 */
	public static final FieldDataGenerationMethod INCREMENTED_LITERAL = new FieldDataGenerationMethod(INCREMENTED, "Incremented", "Incremented");

	/**
	 * The '<em><b>Enumerated</b></em>' literal object.
	 * @see #ENUMERATED
	 * @generated
	 */
	public static final FieldDataGenerationMethod ENUMERATED_LITERAL = new FieldDataGenerationMethod(ENUMERATED, "Enumerated", "Enumerated");

	/**
	 * The '<em><b>Constant</b></em>' literal object.
	 * @see #CONSTANT
	 * @generated
	 */
	public static final FieldDataGenerationMethod CONSTANT_LITERAL = new FieldDataGenerationMethod(CONSTANT, "Constant", "Constant");

	/**
	 * The '<em><b>Conditional</b></em>' literal object.
	 * @see #CONDITIONAL
	 * @generated
	 */
	public static final FieldDataGenerationMethod CONDITIONAL_LITERAL = new FieldDataGenerationMethod(CONDITIONAL, "Conditional", "Conditional");

	/**
	 * The '<em><b>NotDefined</b></em>' literal object.
	 * @see #NOT_DEFINED
	 * @generated
	 */
	public static final FieldDataGenerationMethod NOT_DEFINED_LITERAL = new FieldDataGenerationMethod(NOT_DEFINED, "NotDefined", "NotDefined");

	/**
	 * An array of all the '<em><b>Field Data Generation Method</b></em>' enumerators.
	 * @generated
	 */
	private static final FieldDataGenerationMethod[] VALUES_ARRAY = new FieldDataGenerationMethod[] { RANDOM_LITERAL, INCREMENTED_LITERAL, ENUMERATED_LITERAL, CONSTANT_LITERAL, CONDITIONAL_LITERAL, NOT_DEFINED_LITERAL };

	/**
	 * A public read-only list of all the '<em><b>Field Data Generation Method</b></em>' enumerators.
	 * @generated
	 */
	public static final List<FieldDataGenerationMethod> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>Field Data Generation Method</b></em>' literal with the specified literal value, or null.
	 * @generated
	 */
	public static FieldDataGenerationMethod get(String literal) {
		for (FieldDataGenerationMethod result : VALUES_ARRAY) {
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Field Data Generation Method</b></em>' literal with the specified integer value, or null.
	 * @generated
	 */
	public static FieldDataGenerationMethod get(int value) {
		switch (value) {
			case RANDOM: return RANDOM_LITERAL;
			case INCREMENTED: return INCREMENTED_LITERAL;
			case ENUMERATED: return ENUMERATED_LITERAL;
			case CONSTANT: return CONSTANT_LITERAL;
			case CONDITIONAL: return CONDITIONAL_LITERAL;
			case NOT_DEFINED: return NOT_DEFINED_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private FieldDataGenerationMethod(int value, String name, String literal) {
		super(value, name, literal);
	}

} // FieldDataGenerationMethod
