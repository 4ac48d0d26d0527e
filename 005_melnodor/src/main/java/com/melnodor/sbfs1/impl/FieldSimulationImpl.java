package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.FieldSimulation;
import com.melnodor.sbfs1.GeneratorKind;
import com.melnodor.sbfs1.feedSim1Package;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * An implementation of the model object '<em><b>Field Simulation</b></em>'. Its features are kept in the
 * object's dynamic settings, located by the IDs of {@link feedSim1Package}.
 * @generated
 */
public class FieldSimulationImpl extends MinimalEObjectImpl.Container implements FieldSimulation {
	protected FieldSimulationImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return feedSim1Package.eINSTANCE.getFieldSimulation();
	}

	/** No feature is held in a field: all are dynamic settings. */
	@Override
	protected int eStaticFeatureCount() {
		return 0;
	}

	public String getName() {
		return (String)eGet(feedSim1Package.FIELD_SIMULATION__NAME, true, true);
	}

	public GeneratorKind getGenerator() {
		return (GeneratorKind)eGet(feedSim1Package.FIELD_SIMULATION__GENERATOR, true, true);
	}

	public double getMin() {
		return (Double)eGet(feedSim1Package.FIELD_SIMULATION__MIN, true, true);
	}

	public double getMax() {
		return (Double)eGet(feedSim1Package.FIELD_SIMULATION__MAX, true, true);
	}

	public double getIncrement() {
		return (Double)eGet(feedSim1Package.FIELD_SIMULATION__INCREMENT, true, true);
	}

	public String getValue() {
		return (String)eGet(feedSim1Package.FIELD_SIMULATION__VALUE, true, true);
	}

	@SuppressWarnings("unchecked")
	public EList<String> getValues() {
		return (EList<String>)eGet(feedSim1Package.FIELD_SIMULATION__VALUES, true, true);
	}

	public double getNullProbability() {
		return (Double)eGet(feedSim1Package.FIELD_SIMULATION__NULL_PROBABILITY, true, true);
	}

	public int getColumn() {
		return (Integer)eGet(feedSim1Package.FIELD_SIMULATION__COLUMN, true, true);
	}

} // FieldSimulationImpl
