package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Sim Schema Field</b></em>': a field of a simulated stream and the way its values are made.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getSimSchemaField()
 * @model
 * @generated
 */
public interface SimSchemaField extends EObject {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute: the field name.
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField#getName() <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * Returns the value of the '<em><b>Data Type Name</b></em>' attribute: the field type.
	 * @generated
	 */
	SimDataTypeName getDataTypeName();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField#getDataTypeName() <em>Data Type Name</em>}' attribute.
	 * @generated
	 */
	void setDataTypeName(SimDataTypeName value);

	/**
	 * Returns the value of the '<em><b>Field Length</b></em>' attribute: the string length of files from before the distribution held it.
	 * @generated
	 */
	int getFieldLength();

	/**
	 * Returns the value of the '<em><b>Distribution</b></em>' containment reference: how values are generated (for a list: its size).
	 * @generated
	 */
	FieldDistribution getDistribution();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField#getDistribution() <em>Distribution</em>}' containment reference.
	 * @generated
	 */
	void setDistribution(FieldDistribution value);

	/**
	 * Returns the value of the '<em><b>Data Source Mapping</b></em>' containment reference: the data column the value comes from, if any.
	 * @generated
	 */
	DataMapping getDataSourceMapping();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField#getDataSourceMapping() <em>Data Source Mapping</em>}' containment reference.
	 * @generated
	 */
	void setDataSourceMapping(DataMapping value);

	/**
	 * Returns the value of the '<em><b>Schema</b></em>' containment reference: the fields of a tuple field.
	 * @generated
	 */
	SimSchema getSchema();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField#getSchema() <em>Schema</em>}' containment reference.
	 * @generated
	 */
	void setSchema(SimSchema value);

	/**
	 * Returns the value of the '<em><b>Data Type</b></em>' containment reference: the complete type of a list field.
	 * @generated
	 */
	SimCompleteDataType getDataType();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField#getDataType() <em>Data Type</em>}' containment reference.
	 * @generated
	 */
	void setDataType(SimCompleteDataType value);
} // SimSchemaField
