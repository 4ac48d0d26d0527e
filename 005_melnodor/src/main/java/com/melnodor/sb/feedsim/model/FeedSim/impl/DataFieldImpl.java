package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.DataField;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Data Field</b></em>'. Its features are kept in the
 * object's dynamic settings, located by the IDs of {@link FeedSimPackage}.
 * @generated
 */
public class DataFieldImpl extends MinimalEObjectImpl.Container implements DataField {
	protected DataFieldImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.eINSTANCE.getDataField();
	}

	/** No feature is held in a field: all are dynamic settings. */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getFieldName() {
		return (String)eGet(FeedSimPackage.DATA_FIELD__FIELD_NAME, true, true);
	}

	public void setFieldName(String value) {
		eSet(FeedSimPackage.DATA_FIELD__FIELD_NAME, value);
	}

	public int getFilePosition() {
		return (Integer)eGet(FeedSimPackage.DATA_FIELD__FILE_POSITION, true, true);
	}

	public void setFilePosition(int value) {
		eSet(FeedSimPackage.DATA_FIELD__FILE_POSITION, value);
	}

} // DataFieldImpl
