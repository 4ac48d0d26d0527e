package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Conditional Field Cases</b></em>': the cases of a conditional field, tried in order.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getConditionalFieldCases()
 * @model
 * @generated
 */
public interface ConditionalFieldCases extends EObject {
	/**
	 * Returns the value of the '<em><b>Cases</b></em>' containment reference list: the cases.
	 * @generated
	 */
	EList<ConditionalFieldCase> getCases();
} // ConditionalFieldCases
