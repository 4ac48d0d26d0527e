package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.DataRateGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataSource;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.JDBCDataSource;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Processing Options</b></em>'. Its features are kept in the
 * object's dynamic settings, located by the IDs of {@link FeedSimPackage}.
 * @generated
 */
public class ProcessingOptionsImpl extends MinimalEObjectImpl.Container implements ProcessingOptions {
	protected ProcessingOptionsImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.eINSTANCE.getProcessingOptions();
	}

	/** No feature is held in a field: all are dynamic settings. */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public DataRateGenerationMethod getDataGenerationMethod() {
		return (DataRateGenerationMethod)eGet(FeedSimPackage.PROCESSING_OPTIONS__DATA_GENERATION_METHOD, true, true);
	}

	public void setDataGenerationMethod(DataRateGenerationMethod value) {
		eSet(FeedSimPackage.PROCESSING_OPTIONS__DATA_GENERATION_METHOD, value);
	}

	public DataRateMethod getDataGenRateMethod() {
		return (DataRateMethod)eGet(FeedSimPackage.PROCESSING_OPTIONS__DATA_GEN_RATE_METHOD, true, true);
	}

	public void setDataGenRateMethod(DataRateMethod value) {
		eSet(FeedSimPackage.PROCESSING_OPTIONS__DATA_GEN_RATE_METHOD, value);
	}

	public double getDataRatePerSecond() {
		return (Double)eGet(FeedSimPackage.PROCESSING_OPTIONS__DATA_RATE_PER_SECOND, true, true);
	}

	public void setDataRatePerSecond(double value) {
		eSet(FeedSimPackage.PROCESSING_OPTIONS__DATA_RATE_PER_SECOND, value);
	}

	public int getTimeStampColumn() {
		return (Integer)eGet(FeedSimPackage.PROCESSING_OPTIONS__TIME_STAMP_COLUMN, true, true);
	}

	public void setTimeStampColumn(int value) {
		eSet(FeedSimPackage.PROCESSING_OPTIONS__TIME_STAMP_COLUMN, value);
	}

	public long getMaxTuples() {
		return (Long)eGet(FeedSimPackage.PROCESSING_OPTIONS__MAX_TUPLES, true, true);
	}

	public void setMaxTuples(long value) {
		eSet(FeedSimPackage.PROCESSING_OPTIONS__MAX_TUPLES, value);
	}

	public long getMaxTime() {
		return (Long)eGet(FeedSimPackage.PROCESSING_OPTIONS__MAX_TIME, true, true);
	}

	public void setMaxTime(long value) {
		eSet(FeedSimPackage.PROCESSING_OPTIONS__MAX_TIME, value);
	}

	public long getDataGenStart() {
		return (Long)eGet(FeedSimPackage.PROCESSING_OPTIONS__DATA_GEN_START, true, true);
	}

	public int getTupleBufferSize() {
		return (Integer)eGet(FeedSimPackage.PROCESSING_OPTIONS__TUPLE_BUFFER_SIZE, true, true);
	}

	public boolean isPrefillTupleBuffer() {
		return (Boolean)eGet(FeedSimPackage.PROCESSING_OPTIONS__PREFILL_TUPLE_BUFFER, true, true);
	}

	public void setPrefillTupleBuffer(boolean value) {
		eSet(FeedSimPackage.PROCESSING_OPTIONS__PREFILL_TUPLE_BUFFER, value);
	}

	public boolean isLoopOnTupleBuffer() {
		return (Boolean)eGet(FeedSimPackage.PROCESSING_OPTIONS__LOOP_ON_TUPLE_BUFFER, true, true);
	}

	public boolean isTimeSynchronized() {
		return (Boolean)eGet(FeedSimPackage.PROCESSING_OPTIONS__TIME_SYNCHRONIZED, true, true);
	}

	public boolean isUseFirstValueAsStartTime() {
		return (Boolean)eGet(FeedSimPackage.PROCESSING_OPTIONS__USE_FIRST_VALUE_AS_START_TIME, true, true);
	}

	public String getNullString() {
		return (String)eGet(FeedSimPackage.PROCESSING_OPTIONS__NULL_STRING, true, true);
	}

	public DataSource getDataSource() {
		return (DataSource)eGet(FeedSimPackage.PROCESSING_OPTIONS__DATA_SOURCE, true, true);
	}

	public void setDataSource(DataSource value) {
		eSet(FeedSimPackage.PROCESSING_OPTIONS__DATA_SOURCE, value);
	}

	public JDBCDataSource getJDBCDataSource() {
		return (JDBCDataSource)eGet(FeedSimPackage.PROCESSING_OPTIONS__JDBC_DATA_SOURCE, true, true);
	}

	public void setJDBCDataSource(JDBCDataSource value) {
		eSet(FeedSimPackage.PROCESSING_OPTIONS__JDBC_DATA_SOURCE, value);
	}

} // ProcessingOptionsImpl
