package com.melnodor.sb.adapter.diameter.server;

import com.melnodor.sb.adapter.diameter.DiameterConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Server specific configuration options for the Diameter adapters
 */
public class DiameterServerConfiguration extends DiameterConfiguration {

	private boolean startServerAtStartup = true;
	private AtomicBoolean startupTriggered = new AtomicBoolean(false);

	/**
	 * 获取 startServerAtStartup
	 * @return startServerAtStartup
	 */
	public boolean getStartServerAtStartup() {
		return startServerAtStartup;
	}

	/**
	 * 设置 startServerAtStartup
	 * @param startServerAtStartup
	 */
	public void setStartServerAtStartup(boolean startServerAtStartup) {
		this.startServerAtStartup = startServerAtStartup;
	}

	/**
	 * Returns the previous value, so only the first call sees false. Later calls see true, which
	 * lets startup fire once.
	 */
	public boolean getAndSetConnectAtStartupTriggered() {
		return startupTriggered.getAndSet(true);
	}
}
