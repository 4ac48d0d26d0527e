package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.FieldSimulation;
import com.melnodor.sbfs1.StreamSimulation;
import com.melnodor.sbfs1.feedSim1Package;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Stream Simulation</b></em>'. Its features are kept in the
 * object's dynamic settings, located by the IDs of {@link feedSim1Package}.
 * @generated
 */
public class StreamSimulationImpl extends MinimalEObjectImpl.Container implements StreamSimulation {
	protected StreamSimulationImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return feedSim1Package.eINSTANCE.getStreamSimulation();
	}

	/** No feature is held in a field: all are dynamic settings. */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getName() {
		return (String)eGet(feedSim1Package.STREAM_SIMULATION__NAME, true, true);
	}

	public double getRate() {
		return (Double)eGet(feedSim1Package.STREAM_SIMULATION__RATE, true, true);
	}

	public long getMaxTuples() {
		return (Long)eGet(feedSim1Package.STREAM_SIMULATION__MAX_TUPLES, true, true);
	}

	public String getDataFile() {
		return (String)eGet(feedSim1Package.STREAM_SIMULATION__DATA_FILE, true, true);
	}

	public int getTimestampColumn() {
		return (Integer)eGet(feedSim1Package.STREAM_SIMULATION__TIMESTAMP_COLUMN, true, true);
	}

	@SuppressWarnings("unchecked")
	public EList<FieldSimulation> getFields() {
		return (EList<FieldSimulation>)eGet(feedSim1Package.STREAM_SIMULATION__FIELDS, true, true);
	}

} // StreamSimulationImpl
