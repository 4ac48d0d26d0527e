package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Field Distribution</b></em>': the settings that generate a field's values.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getFieldDistribution()
 * @model
 * @generated
 */
public interface FieldDistribution extends EObject {
	/**
	 * Returns the value of the '<em><b>Generation Method</b></em>' attribute: which generator is used.
	 * The default value is <code>"NotDefined"</code>.
	 * @generated
	 */
	FieldDataGenerationMethod getGenerationMethod();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution#getGenerationMethod() <em>Generation Method</em>}' attribute.
	 * @generated
	 */
	void setGenerationMethod(FieldDataGenerationMethod value);

	/**
	 * Returns the value of the '<em><b>Null Probability</b></em>' attribute: the chance (0 to 1) of a null value.
	 * @generated
	 */
	double getNullProbability();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution#getNullProbability() <em>Null Probability</em>}' attribute.
	 * @generated
	 */
	void setNullProbability(double value);

	/**
	 * Returns the value of the '<em><b>Min Value</b></em>' attribute: the lowest value.
	 * @generated
	 */
	double getMinValue();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution#getMinValue() <em>Min Value</em>}' attribute.
	 * @generated
	 */
	void setMinValue(double value);

	/**
	 * Returns the value of the '<em><b>Max Value</b></em>' attribute: the highest value.
	 * @generated
	 */
	double getMaxValue();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution#getMaxValue() <em>Max Value</em>}' attribute.
	 * @generated
	 */
	void setMaxValue(double value);

	/**
	 * Returns the value of the '<em><b>Start Value</b></em>' attribute: the first value of an incremented series.
	 * @generated
	 */
	double getStartValue();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution#getStartValue() <em>Start Value</em>}' attribute.
	 * @generated
	 */
	void setStartValue(double value);

	/**
	 * Returns the value of the '<em><b>Delta</b></em>' attribute: the step of an incremented series.
	 * @generated
	 */
	double getDelta();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution#getDelta() <em>Delta</em>}' attribute.
	 * @generated
	 */
	void setDelta(double value);

	/**
	 * Returns the value of the '<em><b>Cycle</b></em>' attribute: whether an incremented series wraps around at the bounds.
	 * @generated
	 */
	boolean isCycle();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution#isCycle() <em>Cycle</em>}' attribute.
	 * @generated
	 */
	void setCycle(boolean value);

	/**
	 * Returns the value of the '<em><b>Constant Value</b></em>' attribute: the value of a constant field.
	 * @generated
	 */
	String getConstantValue();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution#getConstantValue() <em>Constant Value</em>}' attribute.
	 * @generated
	 */
	void setConstantValue(String value);

	/**
	 * Returns the value of the '<em><b>Enumerated Dist Method</b></em>' attribute: whether enumerated values are random or listed.
	 * @generated
	 */
	EnumerationMethod getEnumeratedDistMethod();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution#getEnumeratedDistMethod() <em>Enumerated Dist Method</em>}' attribute.
	 * @generated
	 */
	void setEnumeratedDistMethod(EnumerationMethod value);

	/**
	 * Returns the value of the '<em><b>Num Random Enum Values</b></em>' attribute: how many random values an enumeration draws from.
	 * @generated
	 */
	int getNumRandomEnumValues();

	/**
	 * Returns the value of the '<em><b>Enumerated Dist</b></em>' containment reference list: the listed values and their weights.
	 * @generated
	 */
	EList<DistributionEnum> getEnumeratedDist();

	/**
	 * Returns the value of the '<em><b>Blob Size</b></em>' attribute: the (largest) length of a string, blob or list.
	 * The default value is <code>"4"</code>.
	 * @generated
	 */
	int getBlobSize();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution#getBlobSize() <em>Blob Size</em>}' attribute.
	 * @generated
	 */
	void setBlobSize(int value);

	/**
	 * Returns the value of the '<em><b>Blob Min Size</b></em>' attribute: the smallest length when the length is random.
	 * The default value is <code>"1"</code>.
	 * @generated
	 */
	int getBlobMinSize();

	/**
	 * Returns the value of the '<em><b>Use Random Size</b></em>' attribute: whether the length is random between the smallest and largest.
	 * @generated
	 */
	boolean isUseRandomSize();

	/**
	 * Returns the value of the '<em><b>Conditional Cases</b></em>' containment reference: the cases of a conditional field.
	 * @generated
	 */
	ConditionalFieldCases getConditionalCases();

	/**
	 * Returns the value of the '<em><b>SB Distribution</b></em>' attribute: the run-time generator built from these settings; not saved.
	 * @generated
	 */
	Object getSBDistribution();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution#getSBDistribution() <em>SB Distribution</em>}' attribute.
	 * @generated
	 */
	void setSBDistribution(Object value);
} // FieldDistribution
