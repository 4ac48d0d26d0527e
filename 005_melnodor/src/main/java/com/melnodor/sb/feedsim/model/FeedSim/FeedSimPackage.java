package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;

/**
 * The <b>Package</b> for the model: Feed Simulations (<code>.sbfs</code> files), read by sbfeedsim and the embedded feed simulation adapter.
 * It contains accessors for the meta objects of each class and enum, and the classifier and
 * feature IDs that the implementation classes use to reach their (reflectively stored) features.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimFactory
 * @model kind="package"
 * @generated
 */
public interface FeedSimPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "FeedSim";

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "http://www.melnodor.com/schemas/feedsim/02/SBFS";

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "SBFS";

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	FeedSimPackage eINSTANCE = com.melnodor.sb.feedsim.model.FeedSim.impl.FeedSimPackageImpl.init();

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimStreamImpl <em>Sim Stream</em>}' class, then its feature ids. @generated */
	int SIM_STREAM = 0;
	int SIM_STREAM__NAME = 0;
	int SIM_STREAM__PROCESSING_OPTIONS = 1;
	int SIM_STREAM__SCHEMA = 2;
	int SIM_STREAM__SB_SCHEMA = 3;
	int SIM_STREAM__SB_STREAM_PROPERTIES = 4;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimulationImpl <em>Simulation</em>}' class, then its feature ids. @generated */
	int SIMULATION = 1;
	int SIMULATION__SIM_STREAMS = 0;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.impl.ProcessingOptionsImpl <em>Processing Options</em>}' class, then its feature ids. @generated */
	int PROCESSING_OPTIONS = 2;
	int PROCESSING_OPTIONS__DATA_GENERATION_METHOD = 0;
	int PROCESSING_OPTIONS__DATA_GEN_RATE_METHOD = 1;
	int PROCESSING_OPTIONS__DATA_RATE_PER_SECOND = 2;
	int PROCESSING_OPTIONS__TIME_STAMP_COLUMN = 3;
	int PROCESSING_OPTIONS__MAX_TUPLES = 4;
	int PROCESSING_OPTIONS__MAX_TIME = 5;
	int PROCESSING_OPTIONS__DATA_GEN_START = 6;
	int PROCESSING_OPTIONS__TUPLE_BUFFER_SIZE = 7;
	int PROCESSING_OPTIONS__PREFILL_TUPLE_BUFFER = 8;
	int PROCESSING_OPTIONS__LOOP_ON_TUPLE_BUFFER = 9;
	int PROCESSING_OPTIONS__TIME_SYNCHRONIZED = 10;
	int PROCESSING_OPTIONS__USE_FIRST_VALUE_AS_START_TIME = 11;
	int PROCESSING_OPTIONS__NULL_STRING = 12;
	int PROCESSING_OPTIONS__DATA_SOURCE = 13;
	int PROCESSING_OPTIONS__JDBC_DATA_SOURCE = 14;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DataSourceImpl <em>Data Source</em>}' class, then its feature ids. @generated */
	int DATA_SOURCE = 3;
	int DATA_SOURCE__DATA_SOURCE_URI = 0;
	int DATA_SOURCE__PLUGIN_READER_CLASS = 1;
	int DATA_SOURCE__FIELD_DELIMITER = 2;
	int DATA_SOURCE__QUOTE_CHAR = 3;
	int DATA_SOURCE__TIMESTAMP_FORMAT = 4;
	int DATA_SOURCE__TIMESTAMP_COMPOSITION = 5;
	int DATA_SOURCE__TIMESTAMP_COMPOSITE_FIELD = 6;
	int DATA_SOURCE__SKIP_LINE_COUNT = 7;
	int DATA_SOURCE__FLAT_HIERARCHICAL_DATA = 8;
	int DATA_SOURCE__DATA_FIELDS = 9;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DataFieldImpl <em>Data Field</em>}' class, then its feature ids. @generated */
	int DATA_FIELD = 4;
	int DATA_FIELD__FIELD_NAME = 0;
	int DATA_FIELD__FILE_POSITION = 1;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DataMappingImpl <em>Data Mapping</em>}' class, then its feature ids. @generated */
	int DATA_MAPPING = 5;
	int DATA_MAPPING__COLUMN_MAPPING_METHOD = 0;
	int DATA_MAPPING__DEST_FIELD_NUM = 1;
	int DATA_MAPPING__DEST_FIELD_NAME = 2;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimSchemaImpl <em>Sim Schema</em>}' class, then its feature ids. @generated */
	int SIM_SCHEMA = 6;
	int SIM_SCHEMA__FIELDS = 0;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimSchemaFieldImpl <em>Sim Schema Field</em>}' class, then its feature ids. @generated */
	int SIM_SCHEMA_FIELD = 7;
	int SIM_SCHEMA_FIELD__NAME = 0;
	int SIM_SCHEMA_FIELD__DATA_TYPE_NAME = 1;
	int SIM_SCHEMA_FIELD__FIELD_LENGTH = 2;
	int SIM_SCHEMA_FIELD__DISTRIBUTION = 3;
	int SIM_SCHEMA_FIELD__DATA_SOURCE_MAPPING = 4;
	int SIM_SCHEMA_FIELD__SCHEMA = 5;
	int SIM_SCHEMA_FIELD__DATA_TYPE = 6;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimCompleteDataTypeImpl <em>Sim Complete Data Type</em>}' class, then its feature ids. @generated */
	int SIM_COMPLETE_DATA_TYPE = 8;
	int SIM_COMPLETE_DATA_TYPE__DATA_TYPE_NAME = 0;
	int SIM_COMPLETE_DATA_TYPE__SCHEMA = 1;
	int SIM_COMPLETE_DATA_TYPE__ELEMENT_TYPE = 2;
	int SIM_COMPLETE_DATA_TYPE__DISTRIBUTION = 3;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl <em>Field Distribution</em>}' class, then its feature ids. @generated */
	int FIELD_DISTRIBUTION = 9;
	int FIELD_DISTRIBUTION__GENERATION_METHOD = 0;
	int FIELD_DISTRIBUTION__NULL_PROBABILITY = 1;
	int FIELD_DISTRIBUTION__MIN_VALUE = 2;
	int FIELD_DISTRIBUTION__MAX_VALUE = 3;
	int FIELD_DISTRIBUTION__START_VALUE = 4;
	int FIELD_DISTRIBUTION__DELTA = 5;
	int FIELD_DISTRIBUTION__CYCLE = 6;
	int FIELD_DISTRIBUTION__CONSTANT_VALUE = 7;
	int FIELD_DISTRIBUTION__ENUMERATED_DIST_METHOD = 8;
	int FIELD_DISTRIBUTION__NUM_RANDOM_ENUM_VALUES = 9;
	int FIELD_DISTRIBUTION__ENUMERATED_DIST = 10;
	int FIELD_DISTRIBUTION__BLOB_SIZE = 11;
	int FIELD_DISTRIBUTION__BLOB_MIN_SIZE = 12;
	int FIELD_DISTRIBUTION__USE_RANDOM_SIZE = 13;
	int FIELD_DISTRIBUTION__CONDITIONAL_CASES = 14;
	int FIELD_DISTRIBUTION__SB_DISTRIBUTION = 15;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DistributionEnumImpl <em>Distribution Enum</em>}' class, then its feature ids. @generated */
	int DISTRIBUTION_ENUM = 10;
	int DISTRIBUTION_ENUM__VALUE = 0;
	int DISTRIBUTION_ENUM__WEIGHT = 1;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DistributionSwitchImpl <em>Distribution Switch</em>}' class, then its feature ids. @generated */
	int DISTRIBUTION_SWITCH = 11;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.impl.JDBCDataSourceImpl <em>JDBC Data Source</em>}' class, then its feature ids. @generated */
	int JDBC_DATA_SOURCE = 12;
	int JDBC_DATA_SOURCE__URI = 0;
	int JDBC_DATA_SOURCE__DRIVER_CLASS_NAME = 1;
	int JDBC_DATA_SOURCE__USER_NAME = 2;
	int JDBC_DATA_SOURCE__PASSWORD = 3;
	int JDBC_DATA_SOURCE__SQL = 4;
	int JDBC_DATA_SOURCE__FETCH_SIZE = 5;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.impl.ConditionalFieldCasesImpl <em>Conditional Field Cases</em>}' class, then its feature ids. @generated */
	int CONDITIONAL_FIELD_CASES = 13;
	int CONDITIONAL_FIELD_CASES__CASES = 0;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.impl.ConditionalFieldCaseImpl <em>Conditional Field Case</em>}' class, then its feature ids. @generated */
	int CONDITIONAL_FIELD_CASE = 14;
	int CONDITIONAL_FIELD_CASE__NAMES_AND_VALUES = 0;
	int CONDITIONAL_FIELD_CASE__DISTRIBUTION = 1;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.impl.CaseEnumNameAndValueImpl <em>Case Enum Name And Value</em>}' class, then its feature ids. @generated */
	int CASE_ENUM_NAME_AND_VALUE = 15;
	int CASE_ENUM_NAME_AND_VALUE__NAME = 0;
	int CASE_ENUM_NAME_AND_VALUE__VALUE = 1;
	int CASE_ENUM_NAME_AND_VALUE__MATCH_ANY_VALUE = 2;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.ColumnMappingMethod <em>Column Mapping Method</em>}' enum. @generated */
	int COLUMN_MAPPING_METHOD = 16;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.DataRateGenerationMethod <em>Data Rate Generation Method</em>}' enum. @generated */
	int DATA_RATE_GENERATION_METHOD = 17;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.DataRateMethod <em>Data Rate Method</em>}' enum. @generated */
	int DATA_RATE_METHOD = 18;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.EnumerationMethod <em>Enumeration Method</em>}' enum. @generated */
	int ENUMERATION_METHOD = 19;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.FieldDataGenerationMethod <em>Field Data Generation Method</em>}' enum. @generated */
	int FIELD_DATA_GENERATION_METHOD = 20;

	/** The meta object id for the '{@link com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName <em>Sim Data Type Name</em>}' enum. @generated */
	int SIM_DATA_TYPE_NAME = 21;

	/** Returns the meta object for class '{@link com.melnodor.sb.feedsim.model.FeedSim.SimStream <em>Sim Stream</em>}'. @generated */
	EClass getSimStream();

	/** Returns the meta object for class '{@link com.melnodor.sb.feedsim.model.FeedSim.Simulation <em>Simulation</em>}'. @generated */
	EClass getSimulation();

	/** Returns the meta object for class '{@link com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions <em>Processing Options</em>}'. @generated */
	EClass getProcessingOptions();

	/** Returns the meta object for class '{@link com.melnodor.sb.feedsim.model.FeedSim.DataSource <em>Data Source</em>}'. @generated */
	EClass getDataSource();

	/** Returns the meta object for class '{@link com.melnodor.sb.feedsim.model.FeedSim.DataField <em>Data Field</em>}'. @generated */
	EClass getDataField();

	/** Returns the meta object for class '{@link com.melnodor.sb.feedsim.model.FeedSim.DataMapping <em>Data Mapping</em>}'. @generated */
	EClass getDataMapping();

	/** Returns the meta object for class '{@link com.melnodor.sb.feedsim.model.FeedSim.SimSchema <em>Sim Schema</em>}'. @generated */
	EClass getSimSchema();

	/** Returns the meta object for class '{@link com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField <em>Sim Schema Field</em>}'. @generated */
	EClass getSimSchemaField();

	/** Returns the meta object for class '{@link com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType <em>Sim Complete Data Type</em>}'. @generated */
	EClass getSimCompleteDataType();

	/** Returns the meta object for class '{@link com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution <em>Field Distribution</em>}'. @generated */
	EClass getFieldDistribution();

	/** Returns the meta object for class '{@link com.melnodor.sb.feedsim.model.FeedSim.DistributionEnum <em>Distribution Enum</em>}'. @generated */
	EClass getDistributionEnum();

	/** Returns the meta object for class '{@link com.melnodor.sb.feedsim.model.FeedSim.DistributionSwitch <em>Distribution Switch</em>}'. @generated */
	EClass getDistributionSwitch();

	/** Returns the meta object for class '{@link com.melnodor.sb.feedsim.model.FeedSim.JDBCDataSource <em>JDBC Data Source</em>}'. @generated */
	EClass getJDBCDataSource();

	/** Returns the meta object for class '{@link com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCases <em>Conditional Field Cases</em>}'. @generated */
	EClass getConditionalFieldCases();

	/** Returns the meta object for class '{@link com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCase <em>Conditional Field Case</em>}'. @generated */
	EClass getConditionalFieldCase();

	/** Returns the meta object for class '{@link com.melnodor.sb.feedsim.model.FeedSim.CaseEnumNameAndValue <em>Case Enum Name And Value</em>}'. @generated */
	EClass getCaseEnumNameAndValue();

	/** Returns the meta object for enum '{@link com.melnodor.sb.feedsim.model.FeedSim.ColumnMappingMethod <em>Column Mapping Method</em>}'. @generated */
	EEnum getColumnMappingMethod();

	/** Returns the meta object for enum '{@link com.melnodor.sb.feedsim.model.FeedSim.DataRateGenerationMethod <em>Data Rate Generation Method</em>}'. @generated */
	EEnum getDataRateGenerationMethod();

	/** Returns the meta object for enum '{@link com.melnodor.sb.feedsim.model.FeedSim.DataRateMethod <em>Data Rate Method</em>}'. @generated */
	EEnum getDataRateMethod();

	/** Returns the meta object for enum '{@link com.melnodor.sb.feedsim.model.FeedSim.EnumerationMethod <em>Enumeration Method</em>}'. @generated */
	EEnum getEnumerationMethod();

	/** Returns the meta object for enum '{@link com.melnodor.sb.feedsim.model.FeedSim.FieldDataGenerationMethod <em>Field Data Generation Method</em>}'. @generated */
	EEnum getFieldDataGenerationMethod();

	/** Returns the meta object for enum '{@link com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName <em>Sim Data Type Name</em>}'. @generated */
	EEnum getSimDataTypeName();

	/**
	 * Returns the meta object for the attribute '{@link com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions#getTupleBufferSize <em>Tuple Buffer Size</em>}'.
	 * @generated
	 */
	EAttribute getProcessingOptions_TupleBufferSize();

	/**
	 * Returns the meta object for the attribute '{@link com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions#getPrefillTupleBuffer <em>Prefill Tuple Buffer</em>}'.
	 * @generated
	 */
	EAttribute getProcessingOptions_PrefillTupleBuffer();

	/**
	 * Returns the meta object for the attribute '{@link com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField#getFieldLength <em>Field Length</em>}'.
	 * @generated
	 */
	EAttribute getSimSchemaField_FieldLength();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	FeedSimFactory getFeedSimFactory();

} // FeedSimPackage
