package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.CaseEnumNameAndValue;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Case Enum Name And Value</b></em>'. Its features are kept in the
 * object's dynamic settings, located by the IDs of {@link FeedSimPackage}.
 * @generated
 */
public class CaseEnumNameAndValueImpl extends MinimalEObjectImpl.Container implements CaseEnumNameAndValue {
	protected CaseEnumNameAndValueImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.eINSTANCE.getCaseEnumNameAndValue();
	}

	/** No feature is held in a field: all are dynamic settings. */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getName() {
		return (String)eGet(FeedSimPackage.CASE_ENUM_NAME_AND_VALUE__NAME, true, true);
	}

	public String getValue() {
		return (String)eGet(FeedSimPackage.CASE_ENUM_NAME_AND_VALUE__VALUE, true, true);
	}

	public boolean isMatchAnyValue() {
		return (Boolean)eGet(FeedSimPackage.CASE_ENUM_NAME_AND_VALUE__MATCH_ANY_VALUE, true, true);
	}

} // CaseEnumNameAndValueImpl
