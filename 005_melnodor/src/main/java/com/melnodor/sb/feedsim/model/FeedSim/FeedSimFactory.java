package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model. It provides a create method for each non-abstract class of the model.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage
 * @generated
 */
public interface FeedSimFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	FeedSimFactory eINSTANCE = com.melnodor.sb.feedsim.model.FeedSim.impl.FeedSimFactoryImpl.init();

	/** Returns a new object of class '<em>Sim Stream</em>'. @generated */
	SimStream createSimStream();

	/** Returns a new object of class '<em>Simulation</em>'. @generated */
	Simulation createSimulation();

	/** Returns a new object of class '<em>Processing Options</em>'. @generated */
	ProcessingOptions createProcessingOptions();

	/** Returns a new object of class '<em>Data Source</em>'. @generated */
	DataSource createDataSource();

	/** Returns a new object of class '<em>Data Field</em>'. @generated */
	DataField createDataField();

	/** Returns a new object of class '<em>Data Mapping</em>'. @generated */
	DataMapping createDataMapping();

	/** Returns a new object of class '<em>Sim Schema</em>'. @generated */
	SimSchema createSimSchema();

	/** Returns a new object of class '<em>Sim Schema Field</em>'. @generated */
	SimSchemaField createSimSchemaField();

	/** Returns a new object of class '<em>Sim Complete Data Type</em>'. @generated */
	SimCompleteDataType createSimCompleteDataType();

	/** Returns a new object of class '<em>Field Distribution</em>'. @generated */
	FieldDistribution createFieldDistribution();

	/** Returns a new object of class '<em>Distribution Enum</em>'. @generated */
	DistributionEnum createDistributionEnum();

	/** Returns a new object of class '<em>Distribution Switch</em>'. @generated */
	DistributionSwitch createDistributionSwitch();

	/** Returns a new object of class '<em>JDBC Data Source</em>'. @generated */
	JDBCDataSource createJDBCDataSource();

	/** Returns a new object of class '<em>Conditional Field Cases</em>'. @generated */
	ConditionalFieldCases createConditionalFieldCases();

	/** Returns a new object of class '<em>Conditional Field Case</em>'. @generated */
	ConditionalFieldCase createConditionalFieldCase();

	/** Returns a new object of class '<em>Case Enum Name And Value</em>'. @generated */
	CaseEnumNameAndValue createCaseEnumNameAndValue();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	FeedSimPackage getFeedSimPackage();

} // FeedSimFactory
