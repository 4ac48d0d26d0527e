package com.melnodor.sb.runtime;

/**
 * Port implementation for output ports. See also {@link InputPort}.
 *
 */
public final class OutputPort extends Port {

    /**
     * Make an output port.
     *
     * @param op
     *            is the module containing this port
     * @param port
     *            is the index of this port on its module. It is 0 for the first
     *            port.
     */
    public OutputPort(Box op, int port, Stream stream) {
        // port is zero-based and matches this port's position among the box's outputs.
        super(op, port, stream);
    }

    /**
     * Make an output port with tuple handle so can serialize through module.
     *
     * @param op
     *            is the module containing this port
     * @param port
     *            is the index of this port on its module. It is 0 for the first
     *            port.
     */
    protected OutputPort(Box op, int port, Stream stream, String tupleHandleStr) {
        // The tuple handle string is forwarded so the port can be serialized through a module.
        super(op, port, stream, tupleHandleStr);
    }
}
