package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.CaseEnumNameAndValue;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCase;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Conditional Field Case</b></em>'. Its features are kept in the
 * object's dynamic settings, located by the IDs of {@link FeedSimPackage}.
 * @generated
 */
public class ConditionalFieldCaseImpl extends MinimalEObjectImpl.Container implements ConditionalFieldCase {
	protected ConditionalFieldCaseImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.eINSTANCE.getConditionalFieldCase();
	}

	/** No feature is held in a field: all are dynamic settings. */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	public EList<CaseEnumNameAndValue> getNamesAndValues() {
		return (EList<CaseEnumNameAndValue>)eGet(FeedSimPackage.CONDITIONAL_FIELD_CASE__NAMES_AND_VALUES, true, true);
	}

	public FieldDistribution getDistribution() {
		return (FieldDistribution)eGet(FeedSimPackage.CONDITIONAL_FIELD_CASE__DISTRIBUTION, true, true);
	}

} // ConditionalFieldCaseImpl
