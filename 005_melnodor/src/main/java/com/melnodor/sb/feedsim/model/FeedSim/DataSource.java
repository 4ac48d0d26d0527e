package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Data Source</b></em>': a data file (CSV, possibly compressed, binary tuples, or read by a plugin class).
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getDataSource()
 * @model
 * @generated
 */
public interface DataSource extends EObject {
	/**
	 * Returns the value of the '<em><b>Data Source URI</b></em>' attribute: the path of the file, absolute or relative to the simulation file.
	 * @generated
	 */
	String getDataSourceURI();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.DataSource#getDataSourceURI() <em>Data Source URI</em>}' attribute.
	 * @generated
	 */
	void setDataSourceURI(String value);

	/**
	 * Returns the value of the '<em><b>Plugin Reader Class</b></em>' attribute: the class (a FeedSimCSVInputStream) that reads the file, if any.
	 * @generated
	 */
	String getPluginReaderClass();

	/**
	 * Returns the value of the '<em><b>Field Delimiter</b></em>' attribute: the character between fields.
	 * The default value is <code>","</code>.
	 * @generated
	 */
	char getFieldDelimiter();

	/**
	 * Returns the value of the '<em><b>Quote Char</b></em>' attribute: the character that quotes a field.
	 * The default value is <code>"&quot;"</code>.
	 * @generated
	 */
	char getQuoteChar();

	/**
	 * Returns the value of the '<em><b>Timestamp Format</b></em>' attribute: the SimpleDateFormat pattern of timestamp values.
	 * The default value is <code>"yyyy-MM-dd HH:mm:ss.SSS"</code>.
	 * @generated
	 */
	String getTimestampFormat();

	/**
	 * Returns the value of the '<em><b>Timestamp Composition</b></em>' attribute: a pattern such as <code>{s1} {s2}</code> that builds a timestamp from several columns.
	 * @generated
	 */
	String getTimestampComposition();

	/**
	 * Returns the value of the '<em><b>Timestamp Composite Field</b></em>' attribute: the field that receives the composed timestamp.
	 * @generated
	 */
	String getTimestampCompositeField();

	/**
	 * Returns the value of the '<em><b>Skip Line Count</b></em>' attribute: the number of lines (header included) skipped at the start of the file.
	 * @generated
	 */
	int getSkipLineCount();

	/**
	 * Returns the value of the '<em><b>Flat Hierarchical Data</b></em>' attribute: whether tuple fields are filled from the columns of their own fields.
	 * @generated
	 */
	boolean isFlatHierarchicalData();

	/**
	 * Returns the value of the '<em><b>Data Fields</b></em>' containment reference list: the columns named by the file's header line.
	 * @generated
	 */
	EList<DataField> getDataFields();
} // DataSource
