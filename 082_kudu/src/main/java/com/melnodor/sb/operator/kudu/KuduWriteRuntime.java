/*
 * Base for the per-operator runtime to which KuduWriteBase forwards each lifecycle call and every
 * tuple. Its hooks do nothing, and createRuntime always returns KuduWriteRuntimeImpl.
 */
package com.melnodor.sb.operator.kudu;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.io.Serializable;

public abstract class KuduWriteRuntime implements Serializable{
	private static final long serialVersionUID = 1L;

	protected final KuduWriteBase adapter;

	public KuduWriteRuntime(KuduWriteBase adapter) {
        this.adapter = adapter;
    }

	/**
	 * KuduWriteBase.init calls this before init, so it is the single place that picks the runtime
	 * class.
	 */
	public static KuduWriteRuntime createRuntime(KuduWriteBase adapter) {
		return new KuduWriteRuntimeImpl(adapter);
	}

	public void init() throws StreamBaseException {
		// do nothing
	}

	public void resume() throws StreamBaseException {
		// do nothing
	}

	public void resumed() throws StreamBaseException {
		// do nothing
	}

	public void processTuple(int inputPort, Tuple tuple)
			throws StreamBaseException {
		// do nothing
	}

	public void suspend() throws StreamBaseException {
		// do nothing
	}

	public void suspended() throws StreamBaseException {
		// do nothing
	}

	public void shutdown() {
		// do nothing
	}

}
