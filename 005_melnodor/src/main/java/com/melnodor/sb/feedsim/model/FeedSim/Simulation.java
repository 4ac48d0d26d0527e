package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Simulation</b></em>': the root of a Feed Simulation file.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getSimulation()
 * @model
 * @generated
 */
public interface Simulation extends EObject {
	/**
	 * Returns the value of the '<em><b>Sim Streams</b></em>' containment reference list: the simulated streams.
	 * @generated
	 */
	EList<SimStream> getSimStreams();
} // Simulation
