/*
 * Declares the control and monitoring operations for a feed simulation run. Its methods fall into
 * groups: queries for running, paused and stopped state and for tuple counts, setters and getters
 * for tuple rate, speedup, buffer sizes and run limits, the simulation and StreamBase URI strings,
 * and lifecycle calls to initialise, start, pause, resume and stop. Validation against the
 * application and the current status are both returned as Eclipse MultiStatus objects.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.StreamBaseException;

import org.eclipse.core.runtime.MultiStatus;

public interface FeedSimCmdLineRunnerMBean {

	abstract public boolean getIsPaused();

	abstract public boolean getIsRunning();

	abstract public boolean getIsStopped();

	abstract public Long GetTuplesProcessed();

	abstract public Long getTuplesProcessedCurrentGeneration();

	abstract public void PauseSimulation();

	abstract public void SetTupleRate(double tupleRate);

	abstract public double GetTupleRate();

	abstract public void SetParentTupleBufferSize(int parentTupleBufferSize);

	abstract public void SetParentFillTupleBuffer(boolean fillTupleBuffer);

	abstract public void SetBufferSizePerStream(int bufferSizePerStream);

	abstract public void SetSpeedupFactor(double speedupFactor);

	abstract public double GetSpeedupFactor();

	abstract public long GetCurrentTuplesProcessed();

	abstract public void SetCurrentTupleProcessed(long tupleProcessed);

	abstract public void StartSimulation();

	abstract public void StopSimulation();

	abstract public void ResumeSimulation();

	abstract public void SetSimulationURIString(String simulationURIString);

	abstract public void SetStreambaseURIString(String streamBaseURIString);

	abstract public void InitSimulation();

	abstract public void SetMaxTime(Long max_simulation_time);

	abstract public void SetMaxTuples(Long max_simulation_tuples);

	abstract public void SetRunAsFastAsPossible(Boolean run_as_fast_as_possible);

	/**
	 * This method starts the validation of the FeedSim model against the
	 * application.
	 * 
	 * @throws StreamBaseException
	 */
	abstract public MultiStatus validateSimulationAgainstApplication()
			throws StreamBaseException;

	abstract public MultiStatus GetStatus();

}
