package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Sim Complete Data Type</b></em>': the type of a list's elements, with the way element values are made.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getSimCompleteDataType()
 * @model
 * @generated
 */
public interface SimCompleteDataType extends EObject {
	/**
	 * Returns the value of the '<em><b>Data Type Name</b></em>' attribute: the type.
	 * @generated
	 */
	SimDataTypeName getDataTypeName();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType#getDataTypeName() <em>Data Type Name</em>}' attribute.
	 * @generated
	 */
	void setDataTypeName(SimDataTypeName value);

	/**
	 * Returns the value of the '<em><b>Schema</b></em>' containment reference: the fields of a tuple type.
	 * @generated
	 */
	SimSchema getSchema();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType#getSchema() <em>Schema</em>}' containment reference.
	 * @generated
	 */
	void setSchema(SimSchema value);

	/**
	 * Returns the value of the '<em><b>Element Type</b></em>' containment reference: the element type of a list type.
	 * @generated
	 */
	SimCompleteDataType getElementType();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType#getElementType() <em>Element Type</em>}' containment reference.
	 * @generated
	 */
	void setElementType(SimCompleteDataType value);

	/**
	 * Returns the value of the '<em><b>Distribution</b></em>' containment reference: how values of this type are generated.
	 * @generated
	 */
	FieldDistribution getDistribution();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType#getDistribution() <em>Distribution</em>}' containment reference.
	 * @generated
	 */
	void setDistribution(FieldDistribution value);
} // SimCompleteDataType
