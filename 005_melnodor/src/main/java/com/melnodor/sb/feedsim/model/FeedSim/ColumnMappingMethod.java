package com.melnodor.sb.feedsim.model.FeedSim;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>Column Mapping Method</b></em>': how a simulation field finds its data column.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getColumnMappingMethod()
 * @model
 * @generated
 */
public final class ColumnMappingMethod extends AbstractEnumerator {
	/**
	 * The '<em><b>Ordinal</b></em>' literal value: by column number.
	 * @generated
	 */
	public static final int ORDINAL = 0;

	/**
	 * The '<em><b>Name</b></em>' literal value: by the name in the header line.
	 * @generated
	 */
	public static final int NAME = 1;

	/**
	 * The '<em><b>Ordinal</b></em>' literal object.
	 * @see #ORDINAL
	 * @generated
	 */
	public static final ColumnMappingMethod ORDINAL_LITERAL = new ColumnMappingMethod(ORDINAL, "Ordinal", "Ordinal");

	/**
	 * The '<em><b>Name</b></em>' literal object.
	 * @see #NAME
	 * @generated
	 */
	public static final ColumnMappingMethod NAME_LITERAL = new ColumnMappingMethod(NAME, "Name", "Name");

	/**
	 * An array of all the '<em><b>Column Mapping Method</b></em>' enumerators.
	 * @generated
	 */
	private static final ColumnMappingMethod[] VALUES_ARRAY = new ColumnMappingMethod[] { ORDINAL_LITERAL, NAME_LITERAL };

	/**
	 * A public read-only list of all the '<em><b>Column Mapping Method</b></em>' enumerators.
	 * @generated
	 */
	public static final List<ColumnMappingMethod> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>Column Mapping Method</b></em>' literal with the specified literal value, or null.
	 * @generated
	 */
	public static ColumnMappingMethod get(String literal) {
		for (ColumnMappingMethod result : VALUES_ARRAY) {
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Column Mapping Method</b></em>' literal with the specified integer value, or null.
	 * @generated
	 */
	public static ColumnMappingMethod get(int value) {
		switch (value) {
			case ORDINAL: return ORDINAL_LITERAL;
			case NAME: return NAME_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private ColumnMappingMethod(int value, String name, String literal) {
		super(value, name, literal);
	}

} // ColumnMappingMethod
