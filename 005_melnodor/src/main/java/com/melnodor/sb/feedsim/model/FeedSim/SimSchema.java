package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Sim Schema</b></em>': the fields of a simulated stream or tuple.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getSimSchema()
 * @model
 * @generated
 */
public interface SimSchema extends EObject {
	/**
	 * Returns the value of the '<em><b>Fields</b></em>' containment reference list: the fields, in schema order.
	 * @generated
	 */
	EList<SimSchemaField> getFields();
} // SimSchema
