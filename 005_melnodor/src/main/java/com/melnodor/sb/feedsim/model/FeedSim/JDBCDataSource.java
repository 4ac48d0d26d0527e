package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>JDBC Data Source</b></em>': a database query whose rows become the tuples.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getJDBCDataSource()
 * @model
 * @generated
 */
public interface JDBCDataSource extends EObject {
	/**
	 * Returns the value of the '<em><b>URI</b></em>' attribute: the JDBC URL.
	 * @generated
	 */
	String getURI();

	/**
	 * Returns the value of the '<em><b>Driver Class Name</b></em>' attribute: the JDBC driver class.
	 * @generated
	 */
	String getDriverClassName();

	/**
	 * Returns the value of the '<em><b>User Name</b></em>' attribute: the database user.
	 * @generated
	 */
	String getUserName();

	/**
	 * Returns the value of the '<em><b>Password</b></em>' attribute: the database password.
	 * @generated
	 */
	String getPassword();

	/**
	 * Returns the value of the '<em><b>SQL</b></em>' attribute: the query.
	 * @generated
	 */
	String getSQL();

	/**
	 * Returns the value of the '<em><b>Fetch Size</b></em>' attribute: the JDBC fetch size; 0 uses the driver default.
	 * @generated
	 */
	int getFetchSize();
} // JDBCDataSource
