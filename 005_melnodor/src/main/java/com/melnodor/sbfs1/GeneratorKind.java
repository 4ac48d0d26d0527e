package com.melnodor.sbfs1;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>Generator Kind</b></em>': how a legacy field's values are generated.
 * @see com.melnodor.sbfs1.feedSim1Package#getGeneratorKind()
 * @model
 * @generated
 */
public final class GeneratorKind extends AbstractEnumerator {
	/**
	 * The '<em><b>random</b></em>' literal value: uniformly between min and max.
	 * @generated
	 */
	public static final int RANDOM = 0;

	/**
	 * The '<em><b>incremented</b></em>' literal value: from min by increment, wrapping at max.
	 * @generated
	 */
	public static final int INCREMENTED = 1;

	/**
	 * The '<em><b>enumerated</b></em>' literal value: one of the values.
	 * @generated
	 */
	public static final int ENUMERATED = 2;

	/**
	 * The '<em><b>constant</b></em>' literal value: always the value.
	 * @generated
	 */
	public static final int CONSTANT = 3;

	/**
	 * The '<em><b>random</b></em>' literal object.
	 * @see #RANDOM
	 * @generated
	 */
	public static final GeneratorKind RANDOM_LITERAL = new GeneratorKind(RANDOM, "random", "random");

	/**
	 * The '<em><b>incremented</b></em>' literal object.
	 * @see #INCREMENTED
	 * @generated
	 */
	public static final GeneratorKind INCREMENTED_LITERAL = new GeneratorKind(INCREMENTED, "incremented", "incremented");

	/**
	 * The '<em><b>enumerated</b></em>' literal object.
	 * @see #ENUMERATED
	 * @generated
	 */
	public static final GeneratorKind ENUMERATED_LITERAL = new GeneratorKind(ENUMERATED, "enumerated", "enumerated");

	/**
	 * The '<em><b>constant</b></em>' literal object.
	 * @see #CONSTANT
	 * @generated
	 */
	public static final GeneratorKind CONSTANT_LITERAL = new GeneratorKind(CONSTANT, "constant", "constant");

	/**
	 * An array of all the '<em><b>Generator Kind</b></em>' enumerators.
	 * @generated
	 */
	private static final GeneratorKind[] VALUES_ARRAY = new GeneratorKind[] { RANDOM_LITERAL, INCREMENTED_LITERAL, ENUMERATED_LITERAL, CONSTANT_LITERAL };

	/**
	 * A public read-only list of all the '<em><b>Generator Kind</b></em>' enumerators.
	 * @generated
	 */
	public static final List<GeneratorKind> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>Generator Kind</b></em>' literal with the specified literal value, or null.
	 * @generated
	 */
	public static GeneratorKind get(String literal) {
		for (GeneratorKind result : VALUES_ARRAY) {
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Generator Kind</b></em>' literal with the specified integer value, or null.
	 * @generated
	 */
	public static GeneratorKind get(int value) {
		switch (value) {
			case RANDOM: return RANDOM_LITERAL;
			case INCREMENTED: return INCREMENTED_LITERAL;
			case ENUMERATED: return ENUMERATED_LITERAL;
			case CONSTANT: return CONSTANT_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private GeneratorKind(int value, String name, String literal) {
		super(value, name, literal);
	}

} // GeneratorKind
