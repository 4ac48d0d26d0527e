package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Data Mapping</b></em>': the data column that fills a simulation field.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getDataMapping()
 * @model
 * @generated
 */
public interface DataMapping extends EObject {
	/**
	 * Returns the value of the '<em><b>Column Mapping Method</b></em>' attribute: whether the column is found by number or by header name.
	 * @generated
	 */
	ColumnMappingMethod getColumnMappingMethod();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.DataMapping#getColumnMappingMethod() <em>Column Mapping Method</em>}' attribute.
	 * @generated
	 */
	void setColumnMappingMethod(ColumnMappingMethod value);

	/**
	 * Returns the value of the '<em><b>Dest Field Num</b></em>' attribute: the 1-based column number.
	 * @generated
	 */
	int getDestFieldNum();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.DataMapping#getDestFieldNum() <em>Dest Field Num</em>}' attribute.
	 * @generated
	 */
	void setDestFieldNum(int value);

	/**
	 * Returns the value of the '<em><b>Dest Field Name</b></em>' attribute: the column name.
	 * @generated
	 */
	String getDestFieldName();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.DataMapping#getDestFieldName() <em>Dest Field Name</em>}' attribute.
	 * @generated
	 */
	void setDestFieldName(String value);
} // DataMapping
