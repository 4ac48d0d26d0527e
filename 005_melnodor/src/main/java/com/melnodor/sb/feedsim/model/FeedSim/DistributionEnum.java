package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Distribution Enum</b></em>': one value of an enumerated distribution.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getDistributionEnum()
 * @model
 * @generated
 */
public interface DistributionEnum extends EObject {
	/**
	 * Returns the value of the '<em><b>Value</b></em>' attribute: the value.
	 * @generated
	 */
	String getValue();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.DistributionEnum#getValue() <em>Value</em>}' attribute.
	 * @generated
	 */
	void setValue(String value);

	/**
	 * Returns the value of the '<em><b>Weight</b></em>' attribute: the relative weight; a missing weight counts as 0.
	 * @generated
	 */
	Double getWeight();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.DistributionEnum#getWeight() <em>Weight</em>}' attribute.
	 * @generated
	 */
	void setWeight(Double value);
} // DistributionEnum
