package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.Tuple;

/**
 * This container holds a tuple, a delivery timestamp, and a SimThread reference.
 * We use this to hold data source data from the buffered/pushed generator threads.
 *
 */
public class QueuedTuple {
	/**
	 * The constructor always overwrites this 1.0.
	 */
	private double fDeliveryTimeStamp = 1.0;
	private Tuple fTuple = null;
	private FeedSimCmdLineRunner.FeedSimThread.SimThread simThread = null;
	/**
	 * Keeps the producing SimThread with the tuple, so a consumer of a shared queue can tell which
	 * task each entry came from.
	 */
	public QueuedTuple(double deliveryTS, Tuple tuple, FeedSimCmdLineRunner.FeedSimThread.SimThread job) {
		this.fDeliveryTimeStamp = deliveryTS;
		this.fTuple = tuple;
		this.simThread = job;
	}

	public Tuple getTuple() {
		return fTuple;
	}

	public double getDeliveryTimeStamp() {
		return fDeliveryTimeStamp;
	}

	public FeedSimCmdLineRunner.FeedSimThread.SimThread getTask() {
		return simThread;
	}

	public void setDeliveryTimeStamp(double deliveryTimeStamp) {
		this.fDeliveryTimeStamp = deliveryTimeStamp;
	}
	
	@Override
	public String toString() {
		// Throws NullPointerException if the entry was built with a null tuple.
		return fTuple.toString();
	}
}
