package com.melnodor.sb.feedsim.model.FeedSim;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>Sim Data Type Name</b></em>': the type of a simulated field; the literals are the type names of schemas.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getSimDataTypeName()
 * @model
 * @generated
 */
public final class SimDataTypeName extends AbstractEnumerator {
	/**
	 * The '<em><b>bool</b></em>' literal value: boolean.
	 * @generated
	 */
	public static final int BOOL = 0;

	/**
	 * The '<em><b>double</b></em>' literal value: double.
	 * @generated
	 */
	public static final int DOUBLE = 1;

	/**
	 * The '<em><b>int</b></em>' literal value: int.
	 * @generated
	 */
	public static final int INT = 2;

	/**
	 * The '<em><b>string</b></em>' literal value: string.
	 * @generated
	 */
	public static final int STRING = 3;

	/**
	 * The '<em><b>timestamp</b></em>' literal value: timestamp.
	 * @generated
	 */
	public static final int TIMESTAMP = 4;

	/**
	 * The '<em><b>long</b></em>' literal value: long.
	 * @generated
	 */
	public static final int LONG = 5;

	/**
	 * The '<em><b>blob</b></em>' literal value: blob.
	 * @generated
	 */
	public static final int BLOB = 6;

	/**
	 * The '<em><b>tuple</b></em>' literal value: tuple.
	 * @generated
	 */
	public static final int TUPLE = 7;

	/**
	 * The '<em><b>list</b></em>' literal value: list.
	 * @generated
	 */
	public static final int LIST = 8;

	/**
	 * The '<em><b>bool</b></em>' literal object.
	 * @see #BOOL
	 * @generated
	 */
	public static final SimDataTypeName BOOL_LITERAL = new SimDataTypeName(BOOL, "bool", "bool");

	/**
	 * The '<em><b>double</b></em>' literal object.
	 * @see #DOUBLE
	 * @generated
	 */
	public static final SimDataTypeName DOUBLE_LITERAL = new SimDataTypeName(DOUBLE, "double", "double");

	/**
	 * The '<em><b>int</b></em>' literal object.
	 * @see #INT
	 * @generated
	 */
	public static final SimDataTypeName INT_LITERAL = new SimDataTypeName(INT, "int", "int");

	/**
	 * The '<em><b>string</b></em>' literal object.
	 * @see #STRING
	 * @generated
	 */
	public static final SimDataTypeName STRING_LITERAL = new SimDataTypeName(STRING, "string", "string");

	/**
	 * The '<em><b>timestamp</b></em>' literal object.
	 * @see #TIMESTAMP
	 * @generated
	 */
	public static final SimDataTypeName TIMESTAMP_LITERAL = new SimDataTypeName(TIMESTAMP, "timestamp", "timestamp");

	/**
	 * The '<em><b>long</b></em>' literal object.
	 * @see #LONG
	 * @generated
	 */
	public static final SimDataTypeName LONG_LITERAL = new SimDataTypeName(LONG, "long", "long");

	/**
	 * The '<em><b>blob</b></em>' literal object.
	 * @see #BLOB
	 * @generated
	 */
	public static final SimDataTypeName BLOB_LITERAL = new SimDataTypeName(BLOB, "blob", "blob");

	/**
	 * The '<em><b>tuple</b></em>' literal object.
	 * @see #TUPLE
	 * @generated
	 */
	public static final SimDataTypeName TUPLE_LITERAL = new SimDataTypeName(TUPLE, "tuple", "tuple");

	/**
	 * The '<em><b>list</b></em>' literal object.
	 * @see #LIST
	 * @generated
	 */
	public static final SimDataTypeName LIST_LITERAL = new SimDataTypeName(LIST, "list", "list");

	/**
	 * An array of all the '<em><b>Sim Data Type Name</b></em>' enumerators.
	 * @generated
	 */
	private static final SimDataTypeName[] VALUES_ARRAY = new SimDataTypeName[] { BOOL_LITERAL, DOUBLE_LITERAL, INT_LITERAL, STRING_LITERAL, TIMESTAMP_LITERAL, LONG_LITERAL, BLOB_LITERAL, TUPLE_LITERAL, LIST_LITERAL };

	/**
	 * A public read-only list of all the '<em><b>Sim Data Type Name</b></em>' enumerators.
	 * @generated
	 */
	public static final List<SimDataTypeName> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>Sim Data Type Name</b></em>' literal with the specified literal value, or null.
	 * @generated
	 */
	public static SimDataTypeName get(String literal) {
		for (SimDataTypeName result : VALUES_ARRAY) {
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Sim Data Type Name</b></em>' literal with the specified integer value, or null.
	 * @generated
	 */
	public static SimDataTypeName get(int value) {
		switch (value) {
			case BOOL: return BOOL_LITERAL;
			case DOUBLE: return DOUBLE_LITERAL;
			case INT: return INT_LITERAL;
			case STRING: return STRING_LITERAL;
			case TIMESTAMP: return TIMESTAMP_LITERAL;
			case LONG: return LONG_LITERAL;
			case BLOB: return BLOB_LITERAL;
			case TUPLE: return TUPLE_LITERAL;
			case LIST: return LIST_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private SimDataTypeName(int value, String name, String literal) {
		super(value, name, literal);
	}

} // SimDataTypeName
