package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.DataMapping;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType;
import com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Sim Schema Field</b></em>'. Its features are kept in the
 * object's dynamic settings, located by the IDs of {@link FeedSimPackage}.
 * @generated
 */
public class SimSchemaFieldImpl extends MinimalEObjectImpl.Container implements SimSchemaField {
	protected SimSchemaFieldImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.eINSTANCE.getSimSchemaField();
	}

	/** No feature is held in a field: all are dynamic settings. */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getName() {
		return (String)eGet(FeedSimPackage.SIM_SCHEMA_FIELD__NAME, true, true);
	}

	public void setName(String value) {
		eSet(FeedSimPackage.SIM_SCHEMA_FIELD__NAME, value);
	}

	public SimDataTypeName getDataTypeName() {
		return (SimDataTypeName)eGet(FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE_NAME, true, true);
	}

	public void setDataTypeName(SimDataTypeName value) {
		eSet(FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE_NAME, value);
	}

	public int getFieldLength() {
		return (Integer)eGet(FeedSimPackage.SIM_SCHEMA_FIELD__FIELD_LENGTH, true, true);
	}

	public FieldDistribution getDistribution() {
		return (FieldDistribution)eGet(FeedSimPackage.SIM_SCHEMA_FIELD__DISTRIBUTION, true, true);
	}

	public void setDistribution(FieldDistribution value) {
		eSet(FeedSimPackage.SIM_SCHEMA_FIELD__DISTRIBUTION, value);
	}

	public DataMapping getDataSourceMapping() {
		return (DataMapping)eGet(FeedSimPackage.SIM_SCHEMA_FIELD__DATA_SOURCE_MAPPING, true, true);
	}

	public void setDataSourceMapping(DataMapping value) {
		eSet(FeedSimPackage.SIM_SCHEMA_FIELD__DATA_SOURCE_MAPPING, value);
	}

	public SimSchema getSchema() {
		return (SimSchema)eGet(FeedSimPackage.SIM_SCHEMA_FIELD__SCHEMA, true, true);
	}

	public void setSchema(SimSchema value) {
		eSet(FeedSimPackage.SIM_SCHEMA_FIELD__SCHEMA, value);
	}

	public SimCompleteDataType getDataType() {
		return (SimCompleteDataType)eGet(FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE, true, true);
	}

	public void setDataType(SimCompleteDataType value) {
		eSet(FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE, value);
	}

} // SimSchemaFieldImpl
