package com.melnodor.sbfs1;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;

/**
 * The <b>Package</b> for the model: legacy (version 1) Feed Simulation files, which FeedSimConverter turns into the current format.
 * It contains accessors for the meta objects of each class and enum, and the classifier and
 * feature IDs that the implementation classes use to reach their (reflectively stored) features.
 * @see com.melnodor.sbfs1.feedSim1Factory
 * @model kind="package"
 * @generated
 */
public interface feedSim1Package extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "feedSim1";

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "http://www.melnodor.com/schemas/feedsim/01/SBFS";

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "sbfs1";

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	feedSim1Package eINSTANCE = com.melnodor.sbfs1.impl.feedSim1PackageImpl.init();

	/** The meta object id for the '{@link com.melnodor.sbfs1.impl.FeedSimulationImpl <em>Feed Simulation</em>}' class, then its feature ids. @generated */
	int FEED_SIMULATION = 0;
	int FEED_SIMULATION__APPLICATION = 0;
	int FEED_SIMULATION__STREAMS = 1;

	/** The meta object id for the '{@link com.melnodor.sbfs1.impl.StreamSimulationImpl <em>Stream Simulation</em>}' class, then its feature ids. @generated */
	int STREAM_SIMULATION = 1;
	int STREAM_SIMULATION__NAME = 0;
	int STREAM_SIMULATION__RATE = 1;
	int STREAM_SIMULATION__MAX_TUPLES = 2;
	int STREAM_SIMULATION__DATA_FILE = 3;
	int STREAM_SIMULATION__TIMESTAMP_COLUMN = 4;
	int STREAM_SIMULATION__FIELDS = 5;

	/** The meta object id for the '{@link com.melnodor.sbfs1.impl.FieldSimulationImpl <em>Field Simulation</em>}' class, then its feature ids. @generated */
	int FIELD_SIMULATION = 2;
	int FIELD_SIMULATION__NAME = 0;
	int FIELD_SIMULATION__GENERATOR = 1;
	int FIELD_SIMULATION__MIN = 2;
	int FIELD_SIMULATION__MAX = 3;
	int FIELD_SIMULATION__INCREMENT = 4;
	int FIELD_SIMULATION__VALUE = 5;
	int FIELD_SIMULATION__VALUES = 6;
	int FIELD_SIMULATION__NULL_PROBABILITY = 7;
	int FIELD_SIMULATION__COLUMN = 8;

	/** The meta object id for the '{@link com.melnodor.sbfs1.GeneratorKind <em>Generator Kind</em>}' enum. @generated */
	int GENERATOR_KIND = 3;

	/** Returns the meta object for class '{@link com.melnodor.sbfs1.FeedSimulation <em>Feed Simulation</em>}'. @generated */
	EClass getFeedSimulation();

	/** Returns the meta object for class '{@link com.melnodor.sbfs1.StreamSimulation <em>Stream Simulation</em>}'. @generated */
	EClass getStreamSimulation();

	/** Returns the meta object for class '{@link com.melnodor.sbfs1.FieldSimulation <em>Field Simulation</em>}'. @generated */
	EClass getFieldSimulation();

	/** Returns the meta object for enum '{@link com.melnodor.sbfs1.GeneratorKind <em>Generator Kind</em>}'. @generated */
	EEnum getGeneratorKind();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	feedSim1Factory getfeedSim1Factory();

} // feedSim1Package
