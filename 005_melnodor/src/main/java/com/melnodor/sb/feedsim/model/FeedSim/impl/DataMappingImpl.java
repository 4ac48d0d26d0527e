package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.ColumnMappingMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataMapping;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Data Mapping</b></em>'. Its features are kept in the
 * object's dynamic settings, located by the IDs of {@link FeedSimPackage}.
 * @generated
 */
public class DataMappingImpl extends MinimalEObjectImpl.Container implements DataMapping {
	protected DataMappingImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.eINSTANCE.getDataMapping();
	}

	/** No feature is held in a field: all are dynamic settings. */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public ColumnMappingMethod getColumnMappingMethod() {
		return (ColumnMappingMethod)eGet(FeedSimPackage.DATA_MAPPING__COLUMN_MAPPING_METHOD, true, true);
	}

	public void setColumnMappingMethod(ColumnMappingMethod value) {
		eSet(FeedSimPackage.DATA_MAPPING__COLUMN_MAPPING_METHOD, value);
	}

	public int getDestFieldNum() {
		return (Integer)eGet(FeedSimPackage.DATA_MAPPING__DEST_FIELD_NUM, true, true);
	}

	public void setDestFieldNum(int value) {
		eSet(FeedSimPackage.DATA_MAPPING__DEST_FIELD_NUM, value);
	}

	public String getDestFieldName() {
		return (String)eGet(FeedSimPackage.DATA_MAPPING__DEST_FIELD_NAME, true, true);
	}

	public void setDestFieldName(String value) {
		eSet(FeedSimPackage.DATA_MAPPING__DEST_FIELD_NAME, value);
	}

} // DataMappingImpl
