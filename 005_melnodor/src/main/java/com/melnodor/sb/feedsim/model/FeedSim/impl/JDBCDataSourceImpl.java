package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.JDBCDataSource;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>JDBC Data Source</b></em>'. Its features are kept in the
 * object's dynamic settings, located by the IDs of {@link FeedSimPackage}.
 * @generated
 */
public class JDBCDataSourceImpl extends MinimalEObjectImpl.Container implements JDBCDataSource {
	protected JDBCDataSourceImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.eINSTANCE.getJDBCDataSource();
	}

	/** No feature is held in a field: all are dynamic settings. */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getURI() {
		return (String)eGet(FeedSimPackage.JDBC_DATA_SOURCE__URI, true, true);
	}

	public String getDriverClassName() {
		return (String)eGet(FeedSimPackage.JDBC_DATA_SOURCE__DRIVER_CLASS_NAME, true, true);
	}

	public String getUserName() {
		return (String)eGet(FeedSimPackage.JDBC_DATA_SOURCE__USER_NAME, true, true);
	}

	public String getPassword() {
		return (String)eGet(FeedSimPackage.JDBC_DATA_SOURCE__PASSWORD, true, true);
	}

	public String getSQL() {
		return (String)eGet(FeedSimPackage.JDBC_DATA_SOURCE__SQL, true, true);
	}

	public int getFetchSize() {
		return (Integer)eGet(FeedSimPackage.JDBC_DATA_SOURCE__FETCH_SIZE, true, true);
	}

} // JDBCDataSourceImpl
