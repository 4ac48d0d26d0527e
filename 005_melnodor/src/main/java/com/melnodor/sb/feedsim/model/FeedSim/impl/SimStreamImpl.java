package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Sim Stream</b></em>'. Its features are kept in the
 * object's dynamic settings, located by the IDs of {@link FeedSimPackage}.
 * @generated
 */
public class SimStreamImpl extends MinimalEObjectImpl.Container implements SimStream {
	protected SimStreamImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.eINSTANCE.getSimStream();
	}

	/** No feature is held in a field: all are dynamic settings. */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getName() {
		return (String)eGet(FeedSimPackage.SIM_STREAM__NAME, true, true);
	}

	public void setName(String value) {
		eSet(FeedSimPackage.SIM_STREAM__NAME, value);
	}

	public ProcessingOptions getProcessingOptions() {
		return (ProcessingOptions)eGet(FeedSimPackage.SIM_STREAM__PROCESSING_OPTIONS, true, true);
	}

	public void setProcessingOptions(ProcessingOptions value) {
		eSet(FeedSimPackage.SIM_STREAM__PROCESSING_OPTIONS, value);
	}

	public SimSchema getSchema() {
		return (SimSchema)eGet(FeedSimPackage.SIM_STREAM__SCHEMA, true, true);
	}

	public void setSchema(SimSchema value) {
		eSet(FeedSimPackage.SIM_STREAM__SCHEMA, value);
	}

	public Object getSBSchema() {
		return eGet(FeedSimPackage.SIM_STREAM__SB_SCHEMA, true, true);
	}

	public void setSBSchema(Object value) {
		eSet(FeedSimPackage.SIM_STREAM__SB_SCHEMA, value);
	}

	public Object getSBStreamProperties() {
		return eGet(FeedSimPackage.SIM_STREAM__SB_STREAM_PROPERTIES, true, true);
	}

	public void setSBStreamProperties(Object value) {
		eSet(FeedSimPackage.SIM_STREAM__SB_STREAM_PROPERTIES, value);
	}

} // SimStreamImpl
