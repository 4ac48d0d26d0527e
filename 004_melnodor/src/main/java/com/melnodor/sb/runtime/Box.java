package com.melnodor.sb.runtime;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An item with numbered input and output ports connected to streams, and an optional error
 * stream: an operator or a module reference. Its dispatch descriptor says whether it runs in its
 * own thread and in how many instances.
 */
public abstract class Box extends ItemImpl {
    private final List<InputPort> inputs = new ArrayList<InputPort>();
    private final List<OutputPort> outputs = new ArrayList<OutputPort>();
    private ModuleDispatchDescriptor dispatch;
    private Stream errorStream;

    /**
     * @param dispatch how the box is run; null for one instance on the module's thread
     */
    protected Box(App ownerApp, LocatedString name, String description, ModuleDispatchDescriptor dispatch) {
        super(ownerApp, name, description);
        this.dispatch = dispatch == null ? App.NO_PARALLELISM : dispatch;
    }

    private static <T> void set(List<T> ports, int index, T port) {
        while (ports.size() <= index) {
            ports.add(null);
        }
        ports.set(index, port);
    }

    protected void setInput(int index, InputPort port) {
        set(inputs, index, port);
    }

    protected void setOutput(int index, OutputPort port) {
        set(outputs, index, port);
    }

    public InputPort getInput(int index) {
        return inputs.get(index);
    }

    public OutputPort getOutput(int index) {
        return outputs.get(index);
    }

    public int getInputCount() {
        return inputs.size();
    }

    public int getOutputCount() {
        return outputs.size();
    }

    public List<InputPort> getInputs() {
        return Collections.unmodifiableList(inputs);
    }

    public List<OutputPort> getOutputs() {
        return Collections.unmodifiableList(outputs);
    }

    /** The streams of the input ports, in port order; null for a port with no stream. */
    public List<Stream> getInputStreams() {
        List<Stream> ret = new ArrayList<Stream>(inputs.size());
        for (InputPort p : inputs) {
            ret.add(p == null ? null : p.getStream());
        }
        return ret;
    }

    public List<Stream> getOutputStreams() {
        List<Stream> ret = new ArrayList<Stream>(outputs.size());
        for (OutputPort p : outputs) {
            ret.add(p == null ? null : p.getStream());
        }
        return ret;
    }

    public ModuleDispatchDescriptor getParallelDescriptor() {
        return dispatch;
    }

    public void setDispatchDescriptor(ModuleDispatchDescriptor dispatch) {
        this.dispatch = dispatch == null ? App.NO_PARALLELISM : dispatch;
    }

    /** True if the box runs on its own thread. */
    public boolean isParallel() {
        return dispatch.isParallel();
    }

    public MultiplicityIr.MultiplicityType getMultiplicityType() {
        return dispatch.getMultiplicityType();
    }

    /** The number of instances, for concrete multiplicity. */
    public CExpr getParallelCount() {
        return dispatch.getParallelCount();
    }

    public boolean hasErrorPort() {
        return errorStream != null;
    }

    public Stream getErrorStream() {
        return errorStream;
    }

    public void setErrorStream(Stream errorStream) {
        this.errorStream = errorStream;
    }
}
