package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.FeedSimulation;
import com.melnodor.sbfs1.StreamSimulation;
import com.melnodor.sbfs1.feedSim1Package;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Feed Simulation</b></em>'. Its features are kept in the
 * object's dynamic settings, located by the IDs of {@link feedSim1Package}.
 * @generated
 */
public class FeedSimulationImpl extends MinimalEObjectImpl.Container implements FeedSimulation {
	protected FeedSimulationImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return feedSim1Package.eINSTANCE.getFeedSimulation();
	}

	/** No feature is held in a field: all are dynamic settings. */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getApplication() {
		return (String)eGet(feedSim1Package.FEED_SIMULATION__APPLICATION, true, true);
	}

	@SuppressWarnings("unchecked")
	public EList<StreamSimulation> getStreams() {
		return (EList<StreamSimulation>)eGet(feedSim1Package.FEED_SIMULATION__STREAMS, true, true);
	}

} // FeedSimulationImpl
