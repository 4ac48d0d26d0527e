package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType;
import com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Sim Complete Data Type</b></em>'. Its features are kept in the
 * object's dynamic settings, located by the IDs of {@link FeedSimPackage}.
 * @generated
 */
public class SimCompleteDataTypeImpl extends MinimalEObjectImpl.Container implements SimCompleteDataType {
	protected SimCompleteDataTypeImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.eINSTANCE.getSimCompleteDataType();
	}

	/** No feature is held in a field: all are dynamic settings. */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public SimDataTypeName getDataTypeName() {
		return (SimDataTypeName)eGet(FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DATA_TYPE_NAME, true, true);
	}

	public void setDataTypeName(SimDataTypeName value) {
		eSet(FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DATA_TYPE_NAME, value);
	}

	public SimSchema getSchema() {
		return (SimSchema)eGet(FeedSimPackage.SIM_COMPLETE_DATA_TYPE__SCHEMA, true, true);
	}

	public void setSchema(SimSchema value) {
		eSet(FeedSimPackage.SIM_COMPLETE_DATA_TYPE__SCHEMA, value);
	}

	public SimCompleteDataType getElementType() {
		return (SimCompleteDataType)eGet(FeedSimPackage.SIM_COMPLETE_DATA_TYPE__ELEMENT_TYPE, true, true);
	}

	public void setElementType(SimCompleteDataType value) {
		eSet(FeedSimPackage.SIM_COMPLETE_DATA_TYPE__ELEMENT_TYPE, value);
	}

	public FieldDistribution getDistribution() {
		return (FieldDistribution)eGet(FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DISTRIBUTION, true, true);
	}

	public void setDistribution(FieldDistribution value) {
		eSet(FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DISTRIBUTION, value);
	}

} // SimCompleteDataTypeImpl
