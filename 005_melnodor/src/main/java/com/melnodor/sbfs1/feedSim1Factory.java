package com.melnodor.sbfs1;

import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model. It provides a create method for each non-abstract class of the model.
 * @see com.melnodor.sbfs1.feedSim1Package
 * @generated
 */
public interface feedSim1Factory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	feedSim1Factory eINSTANCE = com.melnodor.sbfs1.impl.feedSim1FactoryImpl.init();

	/** Returns a new object of class '<em>Feed Simulation</em>'. @generated */
	FeedSimulation createFeedSimulation();

	/** Returns a new object of class '<em>Stream Simulation</em>'. @generated */
	StreamSimulation createStreamSimulation();

	/** Returns a new object of class '<em>Field Simulation</em>'. @generated */
	FieldSimulation createFieldSimulation();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	feedSim1Package getfeedSim1Package();

} // feedSim1Factory
