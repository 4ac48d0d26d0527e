package com.melnodor.sb.operator.kudu;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.io.Serializable;

/**
 * The Class KuduScannerRuntime.
 *
 */
public abstract class KuduScannerRuntime implements Serializable
{

    private static final long serialVersionUID = 1L;
    /**
     * The operator that owns this runtime. It supplies the configuration and sends the output and
     * status tuples.
     */
    protected final KuduRowScanner adapter;

    /**
     * Instantiates a new kudu runtime.
     *
     * @param adapter
     *            the adapter
     */
    public KuduScannerRuntime(KuduRowScanner adapter)
    {
        // Only stores the adapter. Connecting and opening the table happen later in init and
        // resume.
        this.adapter = adapter;
    }

    /**
     * Creates the runtime.
     *
     * @param adapter
     *            the adapter
     * @return the kudu runtime
     */
    public static KuduScannerRuntime createRuntime(KuduRowScanner adapter)
    {
        // Always returns the Kudu implementation. The lifecycle methods below default to no-ops,
        // so a subclass overrides only the ones it needs.
        return new KuduScannerRuntimeImpl(adapter);
    }

    /**
     * Init.
     *
     * @throws StreamBaseException
     *             the stream base exception
     */
    public void init() throws StreamBaseException {}

    /**
     * Resume.
     *
     * @throws StreamBaseException
     *             the stream base exception
     */
    public void resume() throws StreamBaseException {}

    /**
     * Resumed.
     *
     * @throws StreamBaseException
     *             the stream base exception
     */
    public void resumed() throws StreamBaseException {}

    /**
     * Suspend.
     *
     * @throws StreamBaseException
     *             the stream base exception
     */
    public void suspend() throws StreamBaseException {}

    /**
     * Suspended.
     *
     * @throws StreamBaseException
     *             the stream base exception
     */
    public void suspended() throws StreamBaseException {}

    /**
     * Shutdown.
     */
    public void shutdown() {}

    /**
     * Process tuple.
     *
     * @param inputPort
     *            the input port
     * @param t
     *            the tuple
     * @throws StreamBaseException
     *             the stream base exception
     */
    public void processTuple(int inputPort, Tuple t) throws StreamBaseException {}

}
