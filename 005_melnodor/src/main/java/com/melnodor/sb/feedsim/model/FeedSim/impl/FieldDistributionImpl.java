package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCases;
import com.melnodor.sb.feedsim.model.FeedSim.DistributionEnum;
import com.melnodor.sb.feedsim.model.FeedSim.EnumerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDataGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Field Distribution</b></em>'. Its features are kept in the
 * object's dynamic settings, located by the IDs of {@link FeedSimPackage}.
 * @generated
 */
public class FieldDistributionImpl extends MinimalEObjectImpl.Container implements FieldDistribution {
	protected FieldDistributionImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.eINSTANCE.getFieldDistribution();
	}

	/** No feature is held in a field: all are dynamic settings. */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public FieldDataGenerationMethod getGenerationMethod() {
		return (FieldDataGenerationMethod)eGet(FeedSimPackage.FIELD_DISTRIBUTION__GENERATION_METHOD, true, true);
	}

	public void setGenerationMethod(FieldDataGenerationMethod value) {
		eSet(FeedSimPackage.FIELD_DISTRIBUTION__GENERATION_METHOD, value);
	}

	public double getNullProbability() {
		return (Double)eGet(FeedSimPackage.FIELD_DISTRIBUTION__NULL_PROBABILITY, true, true);
	}

	public void setNullProbability(double value) {
		eSet(FeedSimPackage.FIELD_DISTRIBUTION__NULL_PROBABILITY, value);
	}

	public double getMinValue() {
		return (Double)eGet(FeedSimPackage.FIELD_DISTRIBUTION__MIN_VALUE, true, true);
	}

	public void setMinValue(double value) {
		eSet(FeedSimPackage.FIELD_DISTRIBUTION__MIN_VALUE, value);
	}

	public double getMaxValue() {
		return (Double)eGet(FeedSimPackage.FIELD_DISTRIBUTION__MAX_VALUE, true, true);
	}

	public void setMaxValue(double value) {
		eSet(FeedSimPackage.FIELD_DISTRIBUTION__MAX_VALUE, value);
	}

	public double getStartValue() {
		return (Double)eGet(FeedSimPackage.FIELD_DISTRIBUTION__START_VALUE, true, true);
	}

	public void setStartValue(double value) {
		eSet(FeedSimPackage.FIELD_DISTRIBUTION__START_VALUE, value);
	}

	public double getDelta() {
		return (Double)eGet(FeedSimPackage.FIELD_DISTRIBUTION__DELTA, true, true);
	}

	public void setDelta(double value) {
		eSet(FeedSimPackage.FIELD_DISTRIBUTION__DELTA, value);
	}

	public boolean isCycle() {
		return (Boolean)eGet(FeedSimPackage.FIELD_DISTRIBUTION__CYCLE, true, true);
	}

	public void setCycle(boolean value) {
		eSet(FeedSimPackage.FIELD_DISTRIBUTION__CYCLE, value);
	}

	public String getConstantValue() {
		return (String)eGet(FeedSimPackage.FIELD_DISTRIBUTION__CONSTANT_VALUE, true, true);
	}

	public void setConstantValue(String value) {
		eSet(FeedSimPackage.FIELD_DISTRIBUTION__CONSTANT_VALUE, value);
	}

	public EnumerationMethod getEnumeratedDistMethod() {
		return (EnumerationMethod)eGet(FeedSimPackage.FIELD_DISTRIBUTION__ENUMERATED_DIST_METHOD, true, true);
	}

	public void setEnumeratedDistMethod(EnumerationMethod value) {
		eSet(FeedSimPackage.FIELD_DISTRIBUTION__ENUMERATED_DIST_METHOD, value);
	}

	public int getNumRandomEnumValues() {
		return (Integer)eGet(FeedSimPackage.FIELD_DISTRIBUTION__NUM_RANDOM_ENUM_VALUES, true, true);
	}

	@SuppressWarnings("unchecked")
	public EList<DistributionEnum> getEnumeratedDist() {
		return (EList<DistributionEnum>)eGet(FeedSimPackage.FIELD_DISTRIBUTION__ENUMERATED_DIST, true, true);
	}

	public int getBlobSize() {
		return (Integer)eGet(FeedSimPackage.FIELD_DISTRIBUTION__BLOB_SIZE, true, true);
	}

	public void setBlobSize(int value) {
		eSet(FeedSimPackage.FIELD_DISTRIBUTION__BLOB_SIZE, value);
	}

	public int getBlobMinSize() {
		return (Integer)eGet(FeedSimPackage.FIELD_DISTRIBUTION__BLOB_MIN_SIZE, true, true);
	}

	public boolean isUseRandomSize() {
		return (Boolean)eGet(FeedSimPackage.FIELD_DISTRIBUTION__USE_RANDOM_SIZE, true, true);
	}

	public ConditionalFieldCases getConditionalCases() {
		return (ConditionalFieldCases)eGet(FeedSimPackage.FIELD_DISTRIBUTION__CONDITIONAL_CASES, true, true);
	}

	public Object getSBDistribution() {
		return eGet(FeedSimPackage.FIELD_DISTRIBUTION__SB_DISTRIBUTION, true, true);
	}

	public void setSBDistribution(Object value) {
		eSet(FeedSimPackage.FIELD_DISTRIBUTION__SB_DISTRIBUTION, value);
	}

} // FieldDistributionImpl
