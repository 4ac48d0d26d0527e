package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.adapter.InputAdapter;

/**
 * Runs a Feed Simulation inside an application: each simulated stream is emitted on the
 * adapter's output port of the same position (1, 2 ...), with no server connection.
 */
public class FeedSimRunnerEmbedded extends AbstractFeedSimRunner {

	public FeedSimRunnerEmbedded(InputAdapter adapter) {
		super(adapter);
	}
}
