package com.melnodor.sbfs1;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Feed Simulation</b></em>': the root of a legacy Feed Simulation file.
 * @see com.melnodor.sbfs1.feedSim1Package#getFeedSimulation()
 * @model
 * @generated
 */
public interface FeedSimulation extends EObject {
	/**
	 * Returns the value of the '<em><b>Application</b></em>' attribute: the application file whose input stream schemas give the field types.
	 * @generated
	 */
	String getApplication();

	/**
	 * Returns the value of the '<em><b>Streams</b></em>' containment reference list: the simulated streams.
	 * @generated
	 */
	EList<StreamSimulation> getStreams();
} // FeedSimulation
