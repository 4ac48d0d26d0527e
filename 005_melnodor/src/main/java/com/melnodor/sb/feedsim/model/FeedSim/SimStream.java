package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Sim Stream</b></em>': one stream of a simulation: where its tuples go, how they are made and how fast.
 * @see com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage#getSimStream()
 * @model
 * @generated
 */
public interface SimStream extends EObject {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute: the name of the input stream (or adapter port) that receives the tuples.
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.SimStream#getName() <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * Returns the value of the '<em><b>Processing Options</b></em>' containment reference: how and at what rate the tuples are produced.
	 * @generated
	 */
	ProcessingOptions getProcessingOptions();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.SimStream#getProcessingOptions() <em>Processing Options</em>}' containment reference.
	 * @generated
	 */
	void setProcessingOptions(ProcessingOptions value);

	/**
	 * Returns the value of the '<em><b>Schema</b></em>' containment reference: the fields of the stream and how each one is generated or mapped.
	 * @generated
	 */
	SimSchema getSchema();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.SimStream#getSchema() <em>Schema</em>}' containment reference.
	 * @generated
	 */
	void setSchema(SimSchema value);

	/**
	 * Returns the value of the '<em><b>SB Schema</b></em>' attribute: the server (or output port) schema found at run time; not saved.
	 * @generated
	 */
	Object getSBSchema();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.SimStream#getSBSchema() <em>SB Schema</em>}' attribute.
	 * @generated
	 */
	void setSBSchema(Object value);

	/**
	 * Returns the value of the '<em><b>SB Stream Properties</b></em>' attribute: the server stream properties, or the output port number when embedded; not saved.
	 * @generated
	 */
	Object getSBStreamProperties();

	/**
	 * Sets the value of the '{@link com.melnodor.sb.feedsim.model.FeedSim.SimStream#getSBStreamProperties() <em>SB Stream Properties</em>}' attribute.
	 * @generated
	 */
	void setSBStreamProperties(Object value);
} // SimStream
