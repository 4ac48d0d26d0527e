/*
 * Asynchronous handle to a Python child process: it sets and reads variables, runs scripts and
 * reports termination, and every call returns a future.
 */
package com.melnodor.sb.adapter.python;

import java.util.concurrent.CompletableFuture;

public interface PythonProxy extends AutoCloseable {

  CompletableFuture<Object> setVariable(String key, Object value);

  CompletableFuture<Object> getVariable(String key);

  CompletableFuture<Object> execute(String script);

  CompletableFuture<Void> getTerminationStatus();

  @Override
  public void close();
}
