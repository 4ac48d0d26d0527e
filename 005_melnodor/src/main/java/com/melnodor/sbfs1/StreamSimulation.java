package com.melnodor.sbfs1;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Stream Simulation</b></em>': a simulated stream.
 * @see com.melnodor.sbfs1.feedSim1Package#getStreamSimulation()
 * @model
 * @generated
 */
public interface StreamSimulation extends EObject {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute: the input stream name.
	 * @generated
	 */
	String getName();

	/**
	 * Returns the value of the '<em><b>Rate</b></em>' attribute: the tuples per second; 0 sends as fast as possible.
	 * @generated
	 */
	double getRate();

	/**
	 * Returns the value of the '<em><b>Max Tuples</b></em>' attribute: the number of tuples after which the stream stops; 0 is no limit.
	 * @generated
	 */
	long getMaxTuples();

	/**
	 * Returns the value of the '<em><b>Data File</b></em>' attribute: the CSV file the values come from, if any.
	 * @generated
	 */
	String getDataFile();

	/**
	 * Returns the value of the '<em><b>Timestamp Column</b></em>' attribute: the 1-based data file column whose times pace sending; 0 paces by rate.
	 * @generated
	 */
	int getTimestampColumn();

	/**
	 * Returns the value of the '<em><b>Fields</b></em>' containment reference list: the fields whose generation or column is given; other fields get random values (or their own column).
	 * @generated
	 */
	EList<FieldSimulation> getFields();
} // StreamSimulation
