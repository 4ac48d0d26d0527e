/*
 * Pairs a pending asynchronous JAX-RS response with a running flag that starts true. cancel()
 * clears the flag before cancelling the future, and isRunning() reads it atomically from any
 * thread.
 */
package com.melnodor.sb.adapter.httpclient;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.Response;

public class ChunkedResponseContainer {
	private CompletionStage<Response> completionStageResponse;
	private AtomicBoolean running = new AtomicBoolean(true);
	
	public ChunkedResponseContainer(CompletionStage<Response> completionStageResponse) {
		this.completionStageResponse = completionStageResponse;
	}
	
	public boolean isRunning() {
		return running.get();
	}
	
	public void cancel() {
		running.set(false);
		completionStageResponse.toCompletableFuture().cancel(true);
	}
}
