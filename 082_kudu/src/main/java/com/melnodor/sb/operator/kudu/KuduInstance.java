/*
 * Holds one asynchronous Kudu client: the setters must be called before start, which builds the
 * client from them; getClient returns null before start and after shutdown, and suspend and resume
 * do nothing.
 */
package com.melnodor.sb.operator.kudu;

import com.melnodor.sb.StreamBaseException;

import org.apache.kudu.client.AsyncKuduClient;

/**
 * Holds a Kudu client built from the master settings.
 */
public class KuduInstance {
	
	private String masterAddress = "localhost";
	private int bossCount = 0;
	private int workerCount = 0;
	private boolean disableStatistics = false;
	
	private AsyncKuduClient kudu = null;
	
	public void start() throws StreamBaseException {
		AsyncKuduClient.AsyncKuduClientBuilder builder = new AsyncKuduClient.AsyncKuduClientBuilder(masterAddress);
		// Counts of zero or below are not passed on, leaving the builder's own defaults in place.
		if (bossCount > 0) {
			builder.bossCount(bossCount);
		}
		if (workerCount > 0) {
			builder.workerCount(workerCount);
		}
		if (disableStatistics) {
			builder.disableStatistics();
		}
		// set default timeouts
		builder.defaultSocketReadTimeoutMs(5000L);
		builder.defaultAdminOperationTimeoutMs(5000L);
		builder.defaultOperationTimeoutMs(30000L);
		// setup the client
		kudu = builder.build();
	}
	
	public void suspend() {}
	
	public void resume() {}
	
	public void shutdown() {
		// Any exception from close is swallowed, and the finally block still clears the field so a
		// later start builds a fresh client.
		try {
			if (kudu != null) {
				kudu.close();
			}
		} catch (Exception e) {
			return;
		} finally {
			kudu = null;
		}
	}

	public AsyncKuduClient getClient() {
		return kudu;
	}

	public void setMasterAddress(String masterAddress) {
		this.masterAddress = masterAddress;
	}

	public void setBossCount(int bossCount) {
		this.bossCount = bossCount;
	}

	public void setWorkerCount(int workerCount) {
		this.workerCount = workerCount;
	}

	public void setDisableStatistics(boolean disableStatistics) {
		this.disableStatistics = disableStatistics;
	}

}
