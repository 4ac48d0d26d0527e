package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCase;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCases;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Conditional Field Cases</b></em>'. Its features are kept in the
 * object's dynamic settings, located by the IDs of {@link FeedSimPackage}.
 * @generated
 */
public class ConditionalFieldCasesImpl extends MinimalEObjectImpl.Container implements ConditionalFieldCases {
	protected ConditionalFieldCasesImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.eINSTANCE.getConditionalFieldCases();
	}

	/** No feature is held in a field: all are dynamic settings. */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	@SuppressWarnings("unchecked")
	public EList<ConditionalFieldCase> getCases() {
		return (EList<ConditionalFieldCase>)eGet(FeedSimPackage.CONDITIONAL_FIELD_CASES__CASES, true, true);
	}

} // ConditionalFieldCasesImpl
