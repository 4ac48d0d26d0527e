package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.CaseEnumNameAndValue;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCase;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCases;
import com.melnodor.sb.feedsim.model.FeedSim.DataField;
import com.melnodor.sb.feedsim.model.FeedSim.DataMapping;
import com.melnodor.sb.feedsim.model.FeedSim.DataSource;
import com.melnodor.sb.feedsim.model.FeedSim.DistributionEnum;
import com.melnodor.sb.feedsim.model.FeedSim.DistributionSwitch;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimFactory;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.JDBCDataSource;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 * @generated
 */
public class FeedSimFactoryImpl extends EFactoryImpl implements FeedSimFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static FeedSimFactory init() {
		try {
			FeedSimFactory theFactory = (FeedSimFactory)EPackage.Registry.INSTANCE.getEFactory(FeedSimPackage.eNS_URI);
			if (theFactory != null) {
				return theFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new FeedSimFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 * @generated
	 */
	public FeedSimFactoryImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case FeedSimPackage.SIM_STREAM: return createSimStream();
			case FeedSimPackage.SIMULATION: return createSimulation();
			case FeedSimPackage.PROCESSING_OPTIONS: return createProcessingOptions();
			case FeedSimPackage.DATA_SOURCE: return createDataSource();
			case FeedSimPackage.DATA_FIELD: return createDataField();
			case FeedSimPackage.DATA_MAPPING: return createDataMapping();
			case FeedSimPackage.SIM_SCHEMA: return createSimSchema();
			case FeedSimPackage.SIM_SCHEMA_FIELD: return createSimSchemaField();
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE: return createSimCompleteDataType();
			case FeedSimPackage.FIELD_DISTRIBUTION: return createFieldDistribution();
			case FeedSimPackage.DISTRIBUTION_ENUM: return createDistributionEnum();
			case FeedSimPackage.DISTRIBUTION_SWITCH: return createDistributionSwitch();
			case FeedSimPackage.JDBC_DATA_SOURCE: return createJDBCDataSource();
			case FeedSimPackage.CONDITIONAL_FIELD_CASES: return createConditionalFieldCases();
			case FeedSimPackage.CONDITIONAL_FIELD_CASE: return createConditionalFieldCase();
			case FeedSimPackage.CASE_ENUM_NAME_AND_VALUE: return createCaseEnumNameAndValue();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	/**
	 * The package's only data types are its enums: a value is read by its literal.
	 * @generated
	 */
	@Override
	public Object createFromString(EDataType eDataType, String initialValue) {
		if (eDataType instanceof EEnum) {
			EEnumLiteral literal = ((EEnum)eDataType).getEEnumLiteralByLiteral(initialValue);
			if (literal == null) {
				throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
			}
			return literal.getInstance();
		}
		throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
	}

	/**
	 * @generated
	 */
	@Override
	public String convertToString(EDataType eDataType, Object instanceValue) {
		if (eDataType instanceof EEnum) {
			return instanceValue == null ? null : instanceValue.toString();
		}
		throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
	}

	public SimStream createSimStream() {
		return new SimStreamImpl();
	}

	public Simulation createSimulation() {
		return new SimulationImpl();
	}

	public ProcessingOptions createProcessingOptions() {
		return new ProcessingOptionsImpl();
	}

	public DataSource createDataSource() {
		return new DataSourceImpl();
	}

	public DataField createDataField() {
		return new DataFieldImpl();
	}

	public DataMapping createDataMapping() {
		return new DataMappingImpl();
	}

	public SimSchema createSimSchema() {
		return new SimSchemaImpl();
	}

	public SimSchemaField createSimSchemaField() {
		return new SimSchemaFieldImpl();
	}

	public SimCompleteDataType createSimCompleteDataType() {
		return new SimCompleteDataTypeImpl();
	}

	public FieldDistribution createFieldDistribution() {
		return new FieldDistributionImpl();
	}

	public DistributionEnum createDistributionEnum() {
		return new DistributionEnumImpl();
	}

	public DistributionSwitch createDistributionSwitch() {
		return new DistributionSwitchImpl();
	}

	public JDBCDataSource createJDBCDataSource() {
		return new JDBCDataSourceImpl();
	}

	public ConditionalFieldCases createConditionalFieldCases() {
		return new ConditionalFieldCasesImpl();
	}

	public ConditionalFieldCase createConditionalFieldCase() {
		return new ConditionalFieldCaseImpl();
	}

	public CaseEnumNameAndValue createCaseEnumNameAndValue() {
		return new CaseEnumNameAndValueImpl();
	}

	/**
	 * @generated
	 */
	public FeedSimPackage getFeedSimPackage() {
		return (FeedSimPackage)getEPackage();
	}

} // FeedSimFactoryImpl
