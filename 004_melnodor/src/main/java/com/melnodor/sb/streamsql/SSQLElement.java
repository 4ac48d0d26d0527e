/*
 * Base class for StreamSQL statements and expressions; it holds a source location and an optional
 * error stream, and builds operators. The createOperator overloads first turn their stream
 * arguments into arrays. The general overload then gets a generated name and builds a dispatch
 * descriptor with one port per input and output stream. The last overload asks the application to
 * create the operator with the error stream and stamps it with this element's location.
 * setLocation and setErrorStream therefore need to be called before createOperator.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

public abstract class SSQLElement implements LocatedItem {
    /**
     * Null until set; getLocation asserts that it is set, so use hasLocation to test for it first.
     */
    private Location location = null;
    /**
     * Holds at most one stream; it is passed to every operator this element creates.
     */
    private Stream errorStream = null;

    @Override
    public final Location getLocation() {
        assert location != null;
        return location;
    }

    public boolean hasLocation() {
        return location != null;
    }

    public void setLocation(final Location location) {
        this.location = location;
    }

    public final void setLocation(final AST ast) {
        setLocation(LocUtil.fromAST(ast));
    }

    protected static Stream[] toStreamArray(final Stream... s) {
        // A null array, an empty array or a null first element all give an empty array. For
        // example, a single-stream overload called with a null in stream wraps it as {null} and
        // gets an empty array back. Any other array is returned unchanged.
        return s == null || s.length == 0 || s[0] == null ? new Stream[] {} : s;
    }

    public final Operator createOperator(final SSQLApplication app, final String type,
                                         final TypecheckInfo ti, final Stream in, final Stream out)
            throws StreamBaseException {
        return createOperator(app, type, ti, toStreamArray(in), toStreamArray(out), null);
    }

    public final Operator createOperator(final SSQLApplication app, final String type,
                                         final TypecheckInfo ti, final Stream in, final Stream out,
                                         final SSQLParallelClause parallelClause)
            throws StreamBaseException {
        return createOperator(app, type, ti, toStreamArray(in), toStreamArray(out), parallelClause);
    }

    public final Operator createOperator(final SSQLApplication app, final String type,
                                         final TypecheckInfo ti, final Stream[] in, final Stream[] out)
            throws StreamBaseException {
        return createOperator(app, type, ti, toStreamArray(in), toStreamArray(out), null);
    }

    public Operator createOperator(final SSQLApplication app, final String type,
                                   final TypecheckInfo ti, final Stream[] in, final Stream[] out,
                                   final SSQLParallelClause parallelClause)
            throws StreamBaseException {
        // The application generates the operator name from the type and this element.
        final LocatedString name = app.genName(type, this);
        ModuleDispatchDescriptor mdd;
        // A parallel clause supplies its own descriptor; otherwise a new one is made at this
        // element's location.
        if (parallelClause != null) {
            mdd = parallelClause.getDispatchDescriptor();
        } else {
            mdd = new ModuleDispatchDescriptor(location);
        }
        // register each input and output stream as a port of the descriptor
        if (in != null) {
            // Each input becomes a singleton stream dispatch port and each output a basic output
            // dispatch port, both keyed by the stream's located name.
            for (Stream s : in)
                mdd.addPort(new ModuleDispatchDescriptor.SingletonStreamDispatch(
                    s.getLocatedName(), s.getLocatedName()));
        }
        if (out != null) {
            for (Stream s : out)
                mdd.addPort(new ModuleDispatchDescriptor.BasicOutputStreamDispatch(
                    s.getLocatedName(), s.getLocatedName()));
        }
        return createOperator(app, name, type, ti, in, out, mdd);
    }

    public Operator createOperator(final SSQLApplication app, final LocatedString name,
                                   final String type, final TypecheckInfo ti, final Stream[] in,
                                   final Stream[] out, final ModuleDispatchDescriptor mdd)
            throws StreamBaseException {
        // The arrays are turned into arrays again here because this overload can be called
        // directly, not only through the others.
        final Operator op = (Operator) app.createOperator(name, type, ti, toStreamArray(in),
                                               toStreamArray(out), errorStream, mdd);
        op.setLocation(getLocation());
        return op;
    }

    public void setErrorStream(final Stream s, final Location l) throws SSQLException {
        assert s != null;
        // A second call throws even when it passes the same stream. If flagging the stream fails,
        // the TypecheckException is rethrown at location l and errorStream stays unset.
        if (errorStream != null) {
            throw new SSQLException("Statements cannot have multiple error streams", l);
        }
        try {
            s.setErrorStream(true);
        } catch (final TypecheckException e) {
            throw new SSQLException(e, l);
        }
        errorStream = s;
    }

    public Stream getErrorStream() {
        return errorStream;
    }

    public LocatedString getErrorStreamName() {
        return errorStream == null ? null : errorStream.getLocatedName();
    }
}
