package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Conditional Field Case</b></em>': a case: when all its conditions hold, its distribution makes the value.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getConditionalFieldCase()
 * @model
 * @generated
 */
public interface ConditionalFieldCase extends EObject {
	/**
	 * Returns the value of the '<em><b>Names And Values</b></em>' containment reference list: the conditions on other fields of the tuple.
	 * @generated
	 */
	EList<CaseEnumNameAndValue> getNamesAndValues();

	/**
	 * Returns the value of the '<em><b>Distribution</b></em>' containment reference: the distribution used when the case matches.
	 * @generated
	 */
	FieldDistribution getDistribution();
} // ConditionalFieldCase
