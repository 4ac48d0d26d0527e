package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Case Enum Name And Value</b></em>': a condition of a case: a field of the tuple and the value it must hold.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getCaseEnumNameAndValue()
 * @model
 * @generated
 */
public interface CaseEnumNameAndValue extends EObject {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute: the field name.
	 * @generated
	 */
	String getName();

	/**
	 * Returns the value of the '<em><b>Value</b></em>' attribute: the value, as text (the null string for null).
	 * @generated
	 */
	String getValue();

	/**
	 * Returns the value of the '<em><b>Match Any Value</b></em>' attribute: whether any value matches.
	 * @generated
	 */
	boolean isMatchAnyValue();
} // CaseEnumNameAndValue
