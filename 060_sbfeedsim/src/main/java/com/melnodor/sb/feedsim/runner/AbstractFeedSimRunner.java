package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.adapter.InputAdapter;

/**
 * A Feed Simulation runner driven from Java code (an adapter) rather than through the JMX
 * operations of {@link FeedSimCmdLineRunnerMBean}: the same runner, its operations under Java
 * names, and the operations and run states as constants.
 */
public abstract class AbstractFeedSimRunner extends FeedSimCmdLineRunner {

	/**
	 * Operations on a simulation, by the command that asks for them.
	 */
	public enum FeedSimulationOperation {
		START("start"), STOP("stop"), PAUSE("pause"), RESUME("resume");

		private final String fStatusString;

		FeedSimulationOperation(String statusString) {
			fStatusString = statusString;
		}

		public String getStatusString() {
			return fStatusString;
		}
	}

	/**
	 * Run states, with the codes the runner's {@link FeedSimStatus} notifications carry.
	 */
	public enum FeedSimulationStatus {
		RUNNING(IFeedSimStatus.RUNNING), PAUSED(IFeedSimStatus.PAUSED), STOPPED(
				IFeedSimStatus.STOPPED), COMPLETED(IFeedSimStatus.COMPLETED), ERROR(
				IFeedSimStatus.ERROR);

		private final int fStatusCode;

		FeedSimulationStatus(int statusCode) {
			fStatusCode = statusCode;
		}

		public int getStatusCode() {
			return fStatusCode;
		}
	}

	/**
	 * The runner's thread starts at once; {@link #stopSimulation()} ends it, also for a runner
	 * that never ran.
	 */
	protected AbstractFeedSimRunner(InputAdapter adapter) {
		super(true, adapter);
	}

	public void initSimulation() {
		InitSimulation();
	}

	public void setSimulationURIString(String simURI) {
		SetSimulationURIString(simURI);
	}

	public void startSimulation() {
		StartSimulation();
	}

	public void stopSimulation() {
		StopSimulation();
	}

	public void pauseSimulation() {
		PauseSimulation();
	}

	public void resumeSimulation() {
		ResumeSimulation();
	}

	public void setSpeedupFactor(double speedupFactor) {
		SetSpeedupFactor(speedupFactor);
	}

	public void setRunAsFastAsPossible(boolean asap) {
		SetRunAsFastAsPossible(asap);
	}

	public void setMaxTuples(Long maxTuples) {
		SetMaxTuples(maxTuples);
	}

	public void setMaxTime(Long maxTime) {
		SetMaxTime(maxTime);
	}

	public Long getTuplesProcessed() {
		return GetTuplesProcessed();
	}
}
