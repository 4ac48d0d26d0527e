package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.DataField;
import com.melnodor.sb.feedsim.model.FeedSim.DataSource;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Data Source</b></em>'. Its features are kept in the
 * object's dynamic settings, located by the IDs of {@link FeedSimPackage}.
 * @generated
 */
public class DataSourceImpl extends MinimalEObjectImpl.Container implements DataSource {
	protected DataSourceImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.eINSTANCE.getDataSource();
	}

	/** No feature is held in a field: all are dynamic settings. */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getDataSourceURI() {
		return (String)eGet(FeedSimPackage.DATA_SOURCE__DATA_SOURCE_URI, true, true);
	}

	public void setDataSourceURI(String value) {
		eSet(FeedSimPackage.DATA_SOURCE__DATA_SOURCE_URI, value);
	}

	public String getPluginReaderClass() {
		return (String)eGet(FeedSimPackage.DATA_SOURCE__PLUGIN_READER_CLASS, true, true);
	}

	public char getFieldDelimiter() {
		return (Character)eGet(FeedSimPackage.DATA_SOURCE__FIELD_DELIMITER, true, true);
	}

	public char getQuoteChar() {
		return (Character)eGet(FeedSimPackage.DATA_SOURCE__QUOTE_CHAR, true, true);
	}

	public String getTimestampFormat() {
		return (String)eGet(FeedSimPackage.DATA_SOURCE__TIMESTAMP_FORMAT, true, true);
	}

	public String getTimestampComposition() {
		return (String)eGet(FeedSimPackage.DATA_SOURCE__TIMESTAMP_COMPOSITION, true, true);
	}

	public String getTimestampCompositeField() {
		return (String)eGet(FeedSimPackage.DATA_SOURCE__TIMESTAMP_COMPOSITE_FIELD, true, true);
	}

	public int getSkipLineCount() {
		return (Integer)eGet(FeedSimPackage.DATA_SOURCE__SKIP_LINE_COUNT, true, true);
	}

	public boolean isFlatHierarchicalData() {
		return (Boolean)eGet(FeedSimPackage.DATA_SOURCE__FLAT_HIERARCHICAL_DATA, true, true);
	}

	@SuppressWarnings("unchecked")
	public EList<DataField> getDataFields() {
		return (EList<DataField>)eGet(FeedSimPackage.DATA_SOURCE__DATA_FIELDS, true, true);
	}

} // DataSourceImpl
