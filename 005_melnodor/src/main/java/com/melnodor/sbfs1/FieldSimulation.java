package com.melnodor.sbfs1;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Field Simulation</b></em>': how the values of one field are made.
 * @see com.melnodor.sbfs1.feedSim1Package#getFieldSimulation()
 * @model
 * @generated
 */
public interface FieldSimulation extends EObject {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute: the field name.
	 * @generated
	 */
	String getName();

	/**
	 * Returns the value of the '<em><b>Generator</b></em>' attribute: how values are generated.
	 * @generated
	 */
	GeneratorKind getGenerator();

	/**
	 * Returns the value of the '<em><b>Min</b></em>' attribute: the lowest (and first incremented) value.
	 * @generated
	 */
	double getMin();

	/**
	 * Returns the value of the '<em><b>Max</b></em>' attribute: the highest value.
	 * @generated
	 */
	double getMax();

	/**
	 * Returns the value of the '<em><b>Increment</b></em>' attribute: the step of incremented values.
	 * @generated
	 */
	double getIncrement();

	/**
	 * Returns the value of the '<em><b>Value</b></em>' attribute: the value of a constant field.
	 * @generated
	 */
	String getValue();

	/**
	 * Returns the value of the '<em><b>Values</b></em>' attribute list: the values of an enumerated field, drawn with equal chance.
	 * @generated
	 */
	EList<String> getValues();

	/**
	 * Returns the value of the '<em><b>Null Probability</b></em>' attribute: the chance (0 to 1) of a null value.
	 * @generated
	 */
	double getNullProbability();

	/**
	 * Returns the value of the '<em><b>Column</b></em>' attribute: the 1-based data file column of the field; 0 takes the column at the field's position in the schema.
	 * @generated
	 */
	int getColumn();
} // FieldSimulation
