package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Processing Options</b></em>': how a stream's tuples are produced and paced.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getProcessingOptions()
 * @model
 * @generated
 */
public interface ProcessingOptions extends EObject {
	/**
	 * Returns the value of the '<em><b>Data Generation Method</b></em>' attribute: where the tuples come from.
	 * @generated
	 */
	DataRateGenerationMethod getDataGenerationMethod();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions#getDataGenerationMethod() <em>Data Generation Method</em>}' attribute.
	 * @generated
	 */
	void setDataGenerationMethod(DataRateGenerationMethod value);

	/**
	 * Returns the value of the '<em><b>Data Gen Rate Method</b></em>' attribute: how sending is paced.
	 * @generated
	 */
	DataRateMethod getDataGenRateMethod();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions#getDataGenRateMethod() <em>Data Gen Rate Method</em>}' attribute.
	 * @generated
	 */
	void setDataGenRateMethod(DataRateMethod value);

	/**
	 * Returns the value of the '<em><b>Data Rate Per Second</b></em>' attribute: the tuples per second for a constant rate.
	 * The default value is <code>"1.0"</code>.
	 * @generated
	 */
	double getDataRatePerSecond();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions#getDataRatePerSecond() <em>Data Rate Per Second</em>}' attribute.
	 * @generated
	 */
	void setDataRatePerSecond(double value);

	/**
	 * Returns the value of the '<em><b>Time Stamp Column</b></em>' attribute: the 1-based data column holding the delivery time, when pacing by timestamp.
	 * @generated
	 */
	int getTimeStampColumn();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions#getTimeStampColumn() <em>Time Stamp Column</em>}' attribute.
	 * @generated
	 */
	void setTimeStampColumn(int value);

	/**
	 * Returns the value of the '<em><b>Max Tuples</b></em>' attribute: the number of tuples after which the stream stops; 0 is no limit.
	 * @generated
	 */
	long getMaxTuples();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions#getMaxTuples() <em>Max Tuples</em>}' attribute.
	 * @generated
	 */
	void setMaxTuples(long value);

	/**
	 * Returns the value of the '<em><b>Max Time</b></em>' attribute: the seconds after which the stream stops; 0 is no limit.
	 * @generated
	 */
	long getMaxTime();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions#getMaxTime() <em>Max Time</em>}' attribute.
	 * @generated
	 */
	void setMaxTime(long value);

	/**
	 * Returns the value of the '<em><b>Data Gen Start</b></em>' attribute: milliseconds counted as already run when checking the maximum time.
	 * @generated
	 */
	long getDataGenStart();

	/**
	 * Returns the value of the '<em><b>Tuple Buffer Size</b></em>' attribute: how many tuples a data file or JDBC reader keeps ready; 0 is no limit.
	 * The default value is <code>"40000"</code>.
	 * @generated
	 */
	int getTupleBufferSize();

	/**
	 * Returns the value of the '<em><b>Prefill Tuple Buffer</b></em>' attribute: whether sending waits until the tuple buffer is full.
	 * The default value is <code>"false"</code>.
	 * @generated
	 */
	boolean isPrefillTupleBuffer();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions#isPrefillTupleBuffer() <em>Prefill Tuple Buffer</em>}' attribute.
	 * @generated
	 */
	void setPrefillTupleBuffer(boolean value);

	/**
	 * Returns the value of the '<em><b>Loop On Tuple Buffer</b></em>' attribute: whether the buffered data source tuples are replayed in a loop.
	 * @generated
	 */
	boolean isLoopOnTupleBuffer();

	/**
	 * Returns the value of the '<em><b>Time Synchronized</b></em>' attribute: whether streams paced by timestamp share one clock.
	 * @generated
	 */
	boolean isTimeSynchronized();

	/**
	 * Returns the value of the '<em><b>Use First Value As Start Time</b></em>' attribute: whether the first timestamp read is the start of the simulated time.
	 * The default value is <code>"true"</code>.
	 * @generated
	 */
	boolean isUseFirstValueAsStartTime();

	/**
	 * Returns the value of the '<em><b>Null String</b></em>' attribute: the data file text that stands for a null value.
	 * The default value is <code>"null"</code>.
	 * @generated
	 */
	String getNullString();

	/**
	 * Returns the value of the '<em><b>Data Source</b></em>' containment reference: the data file, when the tuples come from one.
	 * @generated
	 */
	DataSource getDataSource();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions#getDataSource() <em>Data Source</em>}' containment reference.
	 * @generated
	 */
	void setDataSource(DataSource value);

	/**
	 * Returns the value of the '<em><b>JDBC Data Source</b></em>' containment reference: the query, when the tuples come from a database.
	 * @generated
	 */
	JDBCDataSource getJDBCDataSource();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions#getJDBCDataSource() <em>JDBC Data Source</em>}' containment reference.
	 * @generated
	 */
	void setJDBCDataSource(JDBCDataSource value);
} // ProcessingOptions
