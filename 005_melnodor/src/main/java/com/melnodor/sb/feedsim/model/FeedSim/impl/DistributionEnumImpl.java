package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.DistributionEnum;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Distribution Enum</b></em>'. Its features are kept in the
 * object's dynamic settings, located by the IDs of {@link FeedSimPackage}.
 * @generated
 */
public class DistributionEnumImpl extends MinimalEObjectImpl.Container implements DistributionEnum {
	protected DistributionEnumImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.eINSTANCE.getDistributionEnum();
	}

	/** No feature is held in a field: all are dynamic settings. */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getValue() {
		return (String)eGet(FeedSimPackage.DISTRIBUTION_ENUM__VALUE, true, true);
	}

	public void setValue(String value) {
		eSet(FeedSimPackage.DISTRIBUTION_ENUM__VALUE, value);
	}

	public Double getWeight() {
		return (Double)eGet(FeedSimPackage.DISTRIBUTION_ENUM__WEIGHT, true, true);
	}

	public void setWeight(Double value) {
		eSet(FeedSimPackage.DISTRIBUTION_ENUM__WEIGHT, value);
	}

} // DistributionEnumImpl
