package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Data Field</b></em>': a named column of a data file.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getDataField()
 * @model
 * @generated
 */
public interface DataField extends EObject {
	/**
	 * Returns the value of the '<em><b>Field Name</b></em>' attribute: the column name from the header line.
	 * @generated
	 */
	String getFieldName();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.DataField#getFieldName() <em>Field Name</em>}' attribute.
	 * @generated
	 */
	void setFieldName(String value);

	/**
	 * Returns the value of the '<em><b>File Position</b></em>' attribute: the 1-based position of the column.
	 * @generated
	 */
	int getFilePosition();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.DataField#getFilePosition() <em>File Position</em>}' attribute.
	 * @generated
	 */
	void setFilePosition(int value);
} // DataField
