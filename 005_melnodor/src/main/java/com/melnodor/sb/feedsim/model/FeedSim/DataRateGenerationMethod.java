package com.melnodor.sb.feedsim.model.FeedSim;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>Data Rate Generation Method</b></em>': where a stream's tuples come from.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getDataRateGenerationMethod()
 * @model
 * @generated
 */
public final class DataRateGenerationMethod extends AbstractEnumerator {
	/**
	 * The '<em><b>Default</b></em>' literal value: random values for every field of the server schema.
	 * @generated
	 */
	public static final int DEFAULT = 0;

	/**
	 * The '<em><b>DataFile</b></em>' literal value: a data file.
	 * @generated
	 */
	public static final int DATA_FILE = 1;

	/**
	 * The '<em><b>SimulationSchema</b></em>' literal value: the distributions of the simulation schema.
	 * @generated
	 */
	public static final int SIMULATION_SCHEMA = 2;

	/**
	 * The '<em><b>JDBC</b></em>' literal value: a database query.
	 * @generated
	 */
	public static final int JDBC = 3;

	/**
	 * The '<em><b>Default</b></em>' literal object.
	 * @see #DEFAULT
	 * @generated
	 */
	public static final DataRateGenerationMethod DEFAULT_LITERAL = new DataRateGenerationMethod(DEFAULT, "Default", "Default");

	/**
	 * The '<em><b>DataFile</b></em>' literal object.
	 * @see #DATA_FILE
	 * @generated
	 */
	public static final DataRateGenerationMethod DATA_FILE_LITERAL = new DataRateGenerationMethod(DATA_FILE, "DataFile", "DataFile");

	/**
	 * The '<em><b>SimulationSchema</b></em>' literal object.
	 * @see #SIMULATION_SCHEMA
	 * @generated
	 */
	public static final DataRateGenerationMethod SIMULATION_SCHEMA_LITERAL = new DataRateGenerationMethod(SIMULATION_SCHEMA, "SimulationSchema", "SimulationSchema");

	/**
	 * The '<em><b>JDBC</b></em>' literal object.
	 * @see #JDBC
	 * @generated
	 */
	public static final DataRateGenerationMethod JDBC_LITERAL = new DataRateGenerationMethod(JDBC, "JDBC", "JDBC");

	/**
	 * An array of all the '<em><b>Data Rate Generation Method</b></em>' enumerators.
	 * @generated
	 */
	private static final DataRateGenerationMethod[] VALUES_ARRAY = new DataRateGenerationMethod[] { DEFAULT_LITERAL, DATA_FILE_LITERAL, SIMULATION_SCHEMA_LITERAL, JDBC_LITERAL };

	/**
	 * A public read-only list of all the '<em><b>Data Rate Generation Method</b></em>' enumerators.
	 * @generated
	 */
	public static final List<DataRateGenerationMethod> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>Data Rate Generation Method</b></em>' literal with the specified literal value, or null.
	 * @generated
	 */
	public static DataRateGenerationMethod get(String literal) {
		for (DataRateGenerationMethod result : VALUES_ARRAY) {
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Data Rate Generation Method</b></em>' literal with the specified integer value, or null.
	 * @generated
	 */
	public static DataRateGenerationMethod get(int value) {
		switch (value) {
			case DEFAULT: return DEFAULT_LITERAL;
			case DATA_FILE: return DATA_FILE_LITERAL;
			case SIMULATION_SCHEMA: return SIMULATION_SCHEMA_LITERAL;
			case JDBC: return JDBC_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private DataRateGenerationMethod(int value, String name, String literal) {
		super(value, name, literal);
	}

} // DataRateGenerationMethod
