package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.CaseEnumNameAndValue;
import com.melnodor.sb.feedsim.model.FeedSim.ColumnMappingMethod;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCase;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCases;
import com.melnodor.sb.feedsim.model.FeedSim.DataField;
import com.melnodor.sb.feedsim.model.FeedSim.DataMapping;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataSource;
import com.melnodor.sb.feedsim.model.FeedSim.DistributionEnum;
import com.melnodor.sb.feedsim.model.FeedSim.DistributionSwitch;
import com.melnodor.sb.feedsim.model.FeedSim.EnumerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimFactory;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDataGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.JDBCDataSource;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType;
import com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>. The meta objects are built in code: the classes and
 * enums get the classifier IDs of {@link FeedSimPackage} (the order the model switch relies on), and each
 * class's features get the feature IDs in the order they are added here.
 * @generated
 */
public class FeedSimPackageImpl extends EPackageImpl implements FeedSimPackage {
	/**
	 * Creates the package, registered under {@link FeedSimPackage#eNS_URI} with its factory.
	 * @generated
	 */
	private FeedSimPackageImpl() {
		super(eNS_URI, FeedSimFactory.eINSTANCE);
	}

	/**
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model; used by {@link FeedSimPackage#eINSTANCE}.
	 * @generated
	 */
	public static FeedSimPackage init() {
		if (isInited) {
			return (FeedSimPackage)EPackage.Registry.INSTANCE.getEPackage(FeedSimPackage.eNS_URI);
		}
		Object registeredPackage = EPackage.Registry.INSTANCE.get(eNS_URI);
		FeedSimPackageImpl thePackage = registeredPackage instanceof FeedSimPackageImpl ? (FeedSimPackageImpl)registeredPackage : new FeedSimPackageImpl();
		isInited = true;
		thePackage.createPackageContents();
		thePackage.initializePackageContents();
		thePackage.freeze();
		EPackage.Registry.INSTANCE.put(FeedSimPackage.eNS_URI, thePackage);
		return thePackage;
	}

	public EClass getSimStream() {
		return (EClass)getEClassifiers().get(SIM_STREAM);
	}

	public EClass getSimulation() {
		return (EClass)getEClassifiers().get(SIMULATION);
	}

	public EClass getProcessingOptions() {
		return (EClass)getEClassifiers().get(PROCESSING_OPTIONS);
	}

	public EClass getDataSource() {
		return (EClass)getEClassifiers().get(DATA_SOURCE);
	}

	public EClass getDataField() {
		return (EClass)getEClassifiers().get(DATA_FIELD);
	}

	public EClass getDataMapping() {
		return (EClass)getEClassifiers().get(DATA_MAPPING);
	}

	public EClass getSimSchema() {
		return (EClass)getEClassifiers().get(SIM_SCHEMA);
	}

	public EClass getSimSchemaField() {
		return (EClass)getEClassifiers().get(SIM_SCHEMA_FIELD);
	}

	public EClass getSimCompleteDataType() {
		return (EClass)getEClassifiers().get(SIM_COMPLETE_DATA_TYPE);
	}

	public EClass getFieldDistribution() {
		return (EClass)getEClassifiers().get(FIELD_DISTRIBUTION);
	}

	public EClass getDistributionEnum() {
		return (EClass)getEClassifiers().get(DISTRIBUTION_ENUM);
	}

	public EClass getDistributionSwitch() {
		return (EClass)getEClassifiers().get(DISTRIBUTION_SWITCH);
	}

	public EClass getJDBCDataSource() {
		return (EClass)getEClassifiers().get(JDBC_DATA_SOURCE);
	}

	public EClass getConditionalFieldCases() {
		return (EClass)getEClassifiers().get(CONDITIONAL_FIELD_CASES);
	}

	public EClass getConditionalFieldCase() {
		return (EClass)getEClassifiers().get(CONDITIONAL_FIELD_CASE);
	}

	public EClass getCaseEnumNameAndValue() {
		return (EClass)getEClassifiers().get(CASE_ENUM_NAME_AND_VALUE);
	}

	public EEnum getColumnMappingMethod() {
		return (EEnum)getEClassifiers().get(COLUMN_MAPPING_METHOD);
	}

	public EEnum getDataRateGenerationMethod() {
		return (EEnum)getEClassifiers().get(DATA_RATE_GENERATION_METHOD);
	}

	public EEnum getDataRateMethod() {
		return (EEnum)getEClassifiers().get(DATA_RATE_METHOD);
	}

	public EEnum getEnumerationMethod() {
		return (EEnum)getEClassifiers().get(ENUMERATION_METHOD);
	}

	public EEnum getFieldDataGenerationMethod() {
		return (EEnum)getEClassifiers().get(FIELD_DATA_GENERATION_METHOD);
	}

	public EEnum getSimDataTypeName() {
		return (EEnum)getEClassifiers().get(SIM_DATA_TYPE_NAME);
	}

	public EAttribute getProcessingOptions_TupleBufferSize() {
		return (EAttribute)getProcessingOptions().getEStructuralFeatures().get(PROCESSING_OPTIONS__TUPLE_BUFFER_SIZE);
	}

	public EAttribute getProcessingOptions_PrefillTupleBuffer() {
		return (EAttribute)getProcessingOptions().getEStructuralFeatures().get(PROCESSING_OPTIONS__PREFILL_TUPLE_BUFFER);
	}

	public EAttribute getSimSchemaField_FieldLength() {
		return (EAttribute)getSimSchemaField().getEStructuralFeatures().get(SIM_SCHEMA_FIELD__FIELD_LENGTH);
	}

	/**
	 * @generated
	 */
	public FeedSimFactory getFeedSimFactory() {
		return (FeedSimFactory)getEFactoryInstance();
	}

	/**
	 * @generated
	 */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package, in classifier ID order.
	 * @generated
	 */
	public void createPackageContents() {
		if (isCreated) {
			return;
		}
		isCreated = true;
		for (int id = SIM_STREAM; id <= CASE_ENUM_NAME_AND_VALUE; id++) {
			createEClass(id);
		}
		for (int id = COLUMN_MAPPING_METHOD; id <= SIM_DATA_TYPE_NAME; id++) {
			createEEnum(id);
		}
	}

	/**
	 * @generated
	 */
	private boolean isInitialized = false;

	/**
	 * Completes the initialization of the package and its meta-model.
	 * @generated
	 */
	public void initializePackageContents() {
		if (isInitialized) {
			return;
		}
		isInitialized = true;

		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		EcorePackage ecore = EcorePackage.eINSTANCE;
		EClass c;

		c = initEClass(getSimStream(), SimStream.class, "SimStream", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		attribute(c, ecore.getEString(), "name", null, 1, !IS_TRANSIENT);
		containment(c, getProcessingOptions(), "processingOptions", 1);
		containment(c, getSimSchema(), "schema", 1);
		attribute(c, ecore.getEJavaObject(), "SBSchema", null, 1, IS_TRANSIENT);
		attribute(c, ecore.getEJavaObject(), "SBStreamProperties", null, 1, IS_TRANSIENT);

		c = initEClass(getSimulation(), Simulation.class, "Simulation", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		containment(c, getSimStream(), "simStreams", -1);

		c = initEClass(getProcessingOptions(), ProcessingOptions.class, "ProcessingOptions", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		attribute(c, getDataRateGenerationMethod(), "dataGenerationMethod", null, 1, !IS_TRANSIENT);
		attribute(c, getDataRateMethod(), "dataGenRateMethod", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEDouble(), "dataRatePerSecond", "1.0", 1, !IS_TRANSIENT);
		attribute(c, ecore.getEInt(), "timeStampColumn", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getELong(), "maxTuples", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getELong(), "maxTime", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getELong(), "dataGenStart", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEInt(), "tupleBufferSize", "40000", 1, !IS_TRANSIENT);
		attribute(c, ecore.getEBoolean(), "prefillTupleBuffer", "false", 1, !IS_TRANSIENT);
		attribute(c, ecore.getEBoolean(), "loopOnTupleBuffer", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEBoolean(), "timeSynchronized", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEBoolean(), "useFirstValueAsStartTime", "true", 1, !IS_TRANSIENT);
		attribute(c, ecore.getEString(), "nullString", "null", 1, !IS_TRANSIENT);
		containment(c, getDataSource(), "dataSource", 1);
		containment(c, getJDBCDataSource(), "JDBCDataSource", 1);

		c = initEClass(getDataSource(), DataSource.class, "DataSource", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		attribute(c, ecore.getEString(), "dataSourceURI", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEString(), "pluginReaderClass", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEChar(), "fieldDelimiter", ",", 1, !IS_TRANSIENT);
		attribute(c, ecore.getEChar(), "quoteChar", "\"", 1, !IS_TRANSIENT);
		attribute(c, ecore.getEString(), "timestampFormat", "yyyy-MM-dd HH:mm:ss.SSS", 1, !IS_TRANSIENT);
		attribute(c, ecore.getEString(), "timestampComposition", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEString(), "timestampCompositeField", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEInt(), "skipLineCount", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEBoolean(), "flatHierarchicalData", null, 1, !IS_TRANSIENT);
		containment(c, getDataField(), "dataFields", -1);

		c = initEClass(getDataField(), DataField.class, "DataField", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		attribute(c, ecore.getEString(), "fieldName", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEInt(), "filePosition", null, 1, !IS_TRANSIENT);

		c = initEClass(getDataMapping(), DataMapping.class, "DataMapping", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		attribute(c, getColumnMappingMethod(), "columnMappingMethod", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEInt(), "destFieldNum", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEString(), "destFieldName", null, 1, !IS_TRANSIENT);

		c = initEClass(getSimSchema(), SimSchema.class, "SimSchema", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		containment(c, getSimSchemaField(), "fields", -1);

		c = initEClass(getSimSchemaField(), SimSchemaField.class, "SimSchemaField", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		attribute(c, ecore.getEString(), "name", null, 1, !IS_TRANSIENT);
		attribute(c, getSimDataTypeName(), "dataTypeName", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEInt(), "fieldLength", null, 1, !IS_TRANSIENT);
		containment(c, getFieldDistribution(), "distribution", 1);
		containment(c, getDataMapping(), "dataSourceMapping", 1);
		containment(c, getSimSchema(), "schema", 1);
		containment(c, getSimCompleteDataType(), "dataType", 1);

		c = initEClass(getSimCompleteDataType(), SimCompleteDataType.class, "SimCompleteDataType", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		attribute(c, getSimDataTypeName(), "dataTypeName", null, 1, !IS_TRANSIENT);
		containment(c, getSimSchema(), "schema", 1);
		containment(c, getSimCompleteDataType(), "elementType", 1);
		containment(c, getFieldDistribution(), "distribution", 1);

		c = initEClass(getFieldDistribution(), FieldDistribution.class, "FieldDistribution", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		attribute(c, getFieldDataGenerationMethod(), "generationMethod", "NotDefined", 1, !IS_TRANSIENT);
		attribute(c, ecore.getEDouble(), "nullProbability", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEDouble(), "minValue", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEDouble(), "maxValue", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEDouble(), "startValue", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEDouble(), "delta", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEBoolean(), "cycle", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEString(), "constantValue", null, 1, !IS_TRANSIENT);
		attribute(c, getEnumerationMethod(), "enumeratedDistMethod", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEInt(), "numRandomEnumValues", null, 1, !IS_TRANSIENT);
		containment(c, getDistributionEnum(), "enumeratedDist", -1);
		attribute(c, ecore.getEInt(), "blobSize", "4", 1, !IS_TRANSIENT);
		attribute(c, ecore.getEInt(), "blobMinSize", "1", 1, !IS_TRANSIENT);
		attribute(c, ecore.getEBoolean(), "useRandomSize", null, 1, !IS_TRANSIENT);
		containment(c, getConditionalFieldCases(), "conditionalCases", 1);
		attribute(c, ecore.getEJavaObject(), "SBDistribution", null, 1, IS_TRANSIENT);

		c = initEClass(getDistributionEnum(), DistributionEnum.class, "DistributionEnum", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		attribute(c, ecore.getEString(), "value", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEDoubleObject(), "weight", null, 1, !IS_TRANSIENT);

		c = initEClass(getDistributionSwitch(), DistributionSwitch.class, "DistributionSwitch", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		c = initEClass(getJDBCDataSource(), JDBCDataSource.class, "JDBCDataSource", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		attribute(c, ecore.getEString(), "URI", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEString(), "driverClassName", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEString(), "userName", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEString(), "password", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEString(), "SQL", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEInt(), "fetchSize", null, 1, !IS_TRANSIENT);

		c = initEClass(getConditionalFieldCases(), ConditionalFieldCases.class, "ConditionalFieldCases", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		containment(c, getConditionalFieldCase(), "cases", -1);

		c = initEClass(getConditionalFieldCase(), ConditionalFieldCase.class, "ConditionalFieldCase", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		containment(c, getCaseEnumNameAndValue(), "namesAndValues", -1);
		containment(c, getFieldDistribution(), "distribution", 1);

		c = initEClass(getCaseEnumNameAndValue(), CaseEnumNameAndValue.class, "CaseEnumNameAndValue", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		attribute(c, ecore.getEString(), "name", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEString(), "value", null, 1, !IS_TRANSIENT);
		attribute(c, ecore.getEBoolean(), "matchAnyValue", null, 1, !IS_TRANSIENT);

		initEEnum(getColumnMappingMethod(), ColumnMappingMethod.class, "ColumnMappingMethod");
		for (Enumerator literal : ColumnMappingMethod.VALUES) {
			addEEnumLiteral(getColumnMappingMethod(), literal);
		}
		initEEnum(getDataRateGenerationMethod(), DataRateGenerationMethod.class, "DataRateGenerationMethod");
		for (Enumerator literal : DataRateGenerationMethod.VALUES) {
			addEEnumLiteral(getDataRateGenerationMethod(), literal);
		}
		initEEnum(getDataRateMethod(), DataRateMethod.class, "DataRateMethod");
		for (Enumerator literal : DataRateMethod.VALUES) {
			addEEnumLiteral(getDataRateMethod(), literal);
		}
		initEEnum(getEnumerationMethod(), EnumerationMethod.class, "EnumerationMethod");
		for (Enumerator literal : EnumerationMethod.VALUES) {
			addEEnumLiteral(getEnumerationMethod(), literal);
		}
		initEEnum(getFieldDataGenerationMethod(), FieldDataGenerationMethod.class, "FieldDataGenerationMethod");
		for (Enumerator literal : FieldDataGenerationMethod.VALUES) {
			addEEnumLiteral(getFieldDataGenerationMethod(), literal);
		}
		initEEnum(getSimDataTypeName(), SimDataTypeName.class, "SimDataTypeName");
		for (Enumerator literal : SimDataTypeName.VALUES) {
			addEEnumLiteral(getSimDataTypeName(), literal);
		}

		createResource(eNS_URI);
	}

	/**
	 * Adds the next attribute to a class; upperBound is 1, or -1 for a list.
	 * @generated NOT
	 */
	private void attribute(EClass owner, EClassifier type, String name, String defaultValue, int upperBound, boolean isTransient) {
		int id = owner.getEStructuralFeatures().size();
		createEAttribute(owner, id);
		initEAttribute((EAttribute)owner.getEStructuralFeatures().get(id), type, name, defaultValue, 0, upperBound, owner.getInstanceClass(),
			isTransient, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
	}

	/**
	 * Adds the next containment reference to a class; upperBound is 1, or -1 for a list.
	 * @generated NOT
	 */
	private void containment(EClass owner, EClassifier type, String name, int upperBound) {
		int id = owner.getEStructuralFeatures().size();
		createEReference(owner, id);
		initEReference((org.eclipse.emf.ecore.EReference)owner.getEStructuralFeatures().get(id), type, null, name, null, 0, upperBound,
			owner.getInstanceClass(), !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
			IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
	}

} // FeedSimPackageImpl
