package com.melnodor.sb.operator.internal;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.OperatorInternal;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.SBByteOrder;
import com.melnodor.sb.util.Xml;

import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stateful proxy between an {@link Operator} and the runtime environment.
 * This caretaker creates the Operator and calls its "internal" methods
 * (init, typecheck, processing, suspend/resume, shutdown) on its behalf.
 */
public abstract class OperatorCaretaker implements Serializable {

	/** The Operator being managed */
	protected Operator _operator;
	/** An arbitrary state object usable by external entities in order to bind the caretaker to some output. */
    private Object _state;
    /** The number of input arcs */
    private int _numInputs;
    /** A vector of SBSchema objects, one per output port */
    private final List<Schema> _outputSchemas = new ArrayList<Schema>(2);
    /** A vector of SBSchema objects, one per input port */
    private final List<Schema> _inputSchemas = new ArrayList<Schema>(2);
    /** The byte order receiving output bytes */
    private int _byteOrder;
    private final String _operatorClassName;
    private final SBIntrospector _introspector;

    /**
     * Setup order matters: the operator gets its path, start flag and caretaker link before the
     * introspector is built around it.
     */
    protected OperatorCaretaker(Path path, Class<? extends Operator> clazz, boolean startWithNode, ByteOrder byteOrder)
            throws StreamBaseException {
        // Kept as an int code and turned back into a ByteOrder each time byte tuples are decoded
        // in processTuple(int, byte[]).
        _byteOrder = SBByteOrder.getOrder(byteOrder);
        _operatorClassName = clazz.getName();

        // Create the Operator and give it a common reference to this caretaker
        try {
            // Requires an accessible no-argument constructor. Catching Throwable turns constructor
            // failures and linkage errors alike into a StreamBaseException naming the class.
            _operator = clazz.newInstance();
        } catch(Throwable t) {
            throw new StreamBaseException("Could not instantiate class " + _operatorClassName, t);
        }
        _operator.setPath(path);
        _operator.setStartWithApp(startWithNode);
        OperatorInternal.setCaretaker(_operator, this);
        _introspector = new SBIntrospector(_operator);
    }

    /**
     * Called immediately after operator construction, giving the operator
     * a chance to do any one-time initialization.
     * @throws StreamBaseException to indicate failed initialization
     */
    public void init() throws StreamBaseException {
        try {
            // Any Throwable, including Errors, is reported as fatal first and then rethrown
            // wrapped. A null message becomes an empty string in the report.
            _operator.init();
        } catch (Throwable t) {
            // Report the failure, then rethrow it wrapped.
            String msg = Msg.format("Init exception: {0}", t.getMessage() != null ? t.getMessage() : "");
            emitError(true, msg);
            throw new StreamBaseException(msg, t);
        }
    }

    /**
     * Send a result tuple to the engine for further processing, encoding or storage.
     *
     * @param port The port on which to output a tuple. Must be valid
     * @param tuple The actual data to output. Must not be null
     * @throws StreamBaseException on general error
     */
    public abstract void sendOutput(int port, Tuple tuple) throws StreamBaseException;

    public void shutdown() {
        _operator.shutdownImpl();
    }

    public void processTuple(int port, Tuple tuple) throws StreamBaseException {
        // A suspended operator that is dropping tuples discards them silently. A suspended
        // operator that is not dropping still falls through and processes them.
        if (_operator.isSuspended() && _operator.isDroppingTuples()) {
            return;
        }

        // Tuples arriving before start or after shutdown are discarded without any error.
        if (_operator.isShutdown() || _operator.hasNotYetStarted()) {
            return;
        }

        // Failures from the operator are reported as non-fatal with the port and tuple rather than
        // thrown, so one bad tuple does not stop the stream.
        try {
            _operator.processTuple(port, tuple);
        } catch (StreamBaseException e) {
            emitError(false, e, port, tuple);
        } catch (Throwable t) {
            emitError(false, new StreamBaseException(t), port, tuple);
        }
    }

    // Attempt to resume the current operator
    public void resume(boolean orderly) {
        try {
            // A resume failure is reported as fatal. A suspend failure is not.
            _operator.resumeImpl(orderly);
        } catch (Throwable b) {
            emitError(true, Msg.format("Resume exception for {0} : {1}", getName(), b.getMessage() != null ? b.getMessage() : ""));
        }
    }

    // Attempt to suspend the current operator
    public void suspend(boolean orderly) {
        try {
            // Only Exceptions are caught here, so an Error from suspendImpl propagates to the
            // caller.
            _operator.suspendImpl(orderly);
        } catch (Exception e) {
            emitError(false, Msg.format("Suspend exception for {0} : {1}", getName(), e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    public void processTuple(int port, byte[] tupleBytes) throws StreamBaseException {
        // Stays null if decoding fails, so such errors are reported without a tuple.
        Tuple tuple = null;

        try {
            if (Msg.debug()) {
                Msg.debug("OperatorCaretaker.processTuple(byte[],int {0} {1}", tupleBytes, String.valueOf(port));
            }

            // Null bytes are ignored with no error.
            if (tupleBytes != null) {
                // The tuple bytes start at offset 0. A port with no registered input schema fails
                // here, and that failure is reported through the catch below.
                tuple = getInputSchema(port).createReadOnlyTuple(tupleBytes, 0, SBByteOrder.getOrder(_byteOrder));
                // This call does its own error reporting, so the catches below mostly see decoding
                // failures.
                processTuple(port, tuple);
            }
        }
        catch (StreamBaseException e) {
            emitError(false, e, port, tuple);
        }
        catch (Throwable t) {
            emitError(false, new StreamBaseException(t), port, tuple);
        }
    }
    
    public abstract void emitError(boolean fatal, Throwable e, int port, Tuple tuple);
    public abstract void emitError(boolean fatal, String msg);

    /**
     * Retrieve a resource (data file, sound file, etc) that an operator
     * may need, for example, in its typecheck()
     * @param resourceName the relative path of the resource.
     * @return the InputStream for the contents of the resource.
     * @throws ResourceNotFoundException if the resource could not be found.
     * @throws StreamBaseException on general error.
     */
    public InputStream getResourceContents(String resourceName) throws ResourceNotFoundException, StreamBaseException {
        // Stub, may be overriden by enclosing processor in some environments.
        throw new ResourceNotFoundException(resourceName);
    }

    /** Typecheck this {@link Operator}, deriving its output schemas. */
    public void typecheck() throws TypecheckException {
        try {
            _operator.typecheck();
        } catch (Throwable t) {
            // Every failure, including an existing TypecheckException, is wrapped in a new
            // TypecheckException.
            throw new TypecheckException(t);
        }
    }

    /**
     * Set an arbitrary state object appropriate to the {@link Operator}'s type.
     * @param state an arbitrary object.
     */
    public void setSessionState(Object state) {
        _state = state;
    }

    /**
     * Get an arbitrary state object appropriate to the {@link Operator}'s type.
     * \return state an arbitrary object.
     */
    public Object getSessionState() {
        return _state;
    }

    /** Sets the number of input ports. */
    public void setInputPortCount(int inputs) {
        _numInputs = inputs;
    }

    /** Returns the number of input ports. */
    public int getInputPortCount() {
        return _numInputs;
    }

    /**
     * Returns the number of registered output ports.
     */
    public int getOutputPortCount() {
        return _outputSchemas.size();
    }

    /** Returns the class name of the managed Operator. */
    public String getOperatorClassName() {
        return _operatorClassName;
    }

    /**
     * Passes the state change timeout on to the Operator.
     * \param timeoutSeconds indicates the amount of time to wait on a hung thread.
     */
    public void setStateChangeTimeout(int timeoutSeconds) {
        _operator.setStateChangeTimeout(timeoutSeconds);
    }

    /**
     * Get whether this Operator will reuse its Input Tuple for
     * performance.  Reuse of the Tuple precludes inspection of a Tuple and
     * saving the reference for later use without copying all or part of it.
     *
     * \return whether this operator may reuse Input Tuples
     */
    public boolean reuseTuple() {
        return _operator.getReuseTuple();
    }

    /**
     * Clear the internal Schema list for repopulation.
     */
    public void clearInputSchemas() {
        _inputSchemas.clear();
        _numInputs = 0;
    }

    /**
     * Adds another SBSchema to the internal list of input Schemas.
     */
    public void addInputSchema(Schema schema) {
        if (Msg.debug()) {
            Msg.debug("OperatorCaretaker.addInputSchema: schema {0}", schema.getName());
            Schema.Field[] fields = schema.getFields();
            for (int i = 0; i < fields.length; i++) {
                Msg.debug("Field: {0} type {1}", fields[i].getName(), fields[i].getDataType());
            }
        }
        _inputSchemas.add(schema);
        // The count follows the list after each add, though setInputPortCount can later set it
        // independently.
        _numInputs = _inputSchemas.size();
    }

    /**
     * Gets the corresponding SBSchema for the nth port from the input list.
     */
    public Schema getInputSchema(int port) {
        return _inputSchemas.get(port);
    }

    /**
     * Gets the SBSchema for the nth port from the output list.
     */
    public Schema getOutputSchema(int port) {
        return _outputSchemas.get(port);
    }

    /**
     * Gets whether or not the nth output schema contains a header.
     */
    public boolean doesSchemaHaveHeader(int port) {
        return _outputSchemas.get(port).hasHeader();
    }

    /**
     * Get the XML encoding of the port's schema
     *
     * @param port
     * @return String of XML
     */
    public String getOutputSchemaXML(int port) {
        Msg.debug("OperatorCaretaker.getOutputSchemaXML: port {0}", port);

        return Xml.serialize(_outputSchemas.get(port).as_xml());
    }

    /**
     * Set the output schema on the given port.
     *
     * @param port Port number. Must be set 0 and increment.
     * @param schema Not null.
     */
    public void setOutputSchema(int port, Schema schema) throws TypecheckException {
        // Ports must be added in order from 0. With two schemas already set, only port 2 is
        // accepted. An existing port cannot be replaced.
        if (_outputSchemas.size() != port) {
            throw new TypecheckException("Must set ports sequentially, next port is " + _outputSchemas.size() + " not " + port);
        }
        _outputSchemas.add(schema);
    }

    /**
     * Gets byte[] for a ByteBuffer.  This assumes that the only bytes in the
     * buffer are from position() to limit().
     */
    public byte[] getBytes(ByteBuffer buf) throws StreamBaseException {
        try {
            if (buf.hasArray()) {
                return Arrays.copyOfRange(buf.array(), buf.arrayOffset() + buf.position(), buf.arrayOffset() + buf.limit());
            }
            else {
                // Only position to limit is copied. buf.get advances the position, so a second
                // call on the same buffer returns an empty array.
                int size = buf.remaining();
                Msg.debug("OperatorCaretaker.getBytes: size {0}", size);
                if (size <= 0) {
                    return new byte[0];
                }
                byte[] data = new byte[size];
                buf.get(data);
                return data;
            }
        } catch (Exception e) {
            throw new StreamBaseException(e);
        }
    }

    /**
     * Get the value of the named Operator parameter.
     *
     * @param propertyName
     * @return Object the parameter value
     * @exception TypecheckException
     */
    public Object getParameter(String propertyName) throws TypecheckException {
        Msg.debug("OperatorCaretaker.getParameter");
        try {
            return _introspector.getParameter(propertyName);
        } catch (TypecheckException te) {
            throw te;
        } catch (Throwable t) {
            Msg.debug(t);
            throw new TypecheckException(t.getMessage() + " at " + t.getStackTrace()[0].toString());
        }
    }

    /**
     * Get all of the parameters as a array of Strings formatted as
     * <i>propertyName</i> " : " <i>propertyValue</i>.
     *
     * @return String[]
     * @throws TypecheckException
     */
    public String[] getParameters() throws TypecheckException {
        Msg.debug("OperatorCaretaker.getParameters");
        try {
            Map<String, Object> parameters = _introspector.getParameters();
            // Entries follow the map's iteration order. A null value yields "name : ", and a value
            // of 5 yields "name : 5".
            String[] parametersAsStrings = new String[parameters.size()];
            Iterator<Map.Entry<String, Object>> parametersIter = parameters.entrySet().iterator();
            int i = 0;
            while (parametersIter.hasNext()) {
                Map.Entry<String, Object> entry = parametersIter.next();
                String name = entry.getKey();
                Object value = entry.getValue();
                String valueAsString = null;
                if (value == null) {
                    valueAsString = "";
                }
                else {
                    valueAsString = value.toString();
                }
                parametersAsStrings[i] = name + " : " + valueAsString;
                i++;
            }
            return parametersAsStrings;
        } catch (TypecheckException te) {
            throw te;
        } catch (Throwable t) {
            Msg.debug(t);
            throw new TypecheckException(t.getMessage() + " at " + t.getStackTrace()[0].toString());
        }
    }

    /**
     *
     * @param parameterName
     * @param parameterValue
     * @throws TypecheckException
     */
    public void setParameter(String parameterName, String parameterValue) throws TypecheckException {
        Msg.debug("OperatorCaretaker.setParameter: {0} with {1}", parameterName, parameterValue);
        try {
            _introspector.setParameter(parameterName, parameterValue);
        } catch (TypecheckException e) {
            throw e;
        } catch (Throwable e) {
            Msg.debug(e);
            throw new TypecheckException(e.getMessage() + " at " + e.getStackTrace()[0].toString());
        }
    }

    /**
     * Set all of the Operator parameters in one fell swoop. Simply hands off
     * to {@link SBIntrospector#setParameters(Map, SchemaUtil.SchemaProvider)}.
     * @param parameters a Map of parameter names and parameter values.
     * @param schemaProvider the SchemaProvider that will provide
     * the input schemas for the Operator so that it may be typechecked.
     * @throws TypecheckException on problems setting the parameters.
     */
    public void setParameters(Map<String, String> parameters, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
        Msg.debug("OperatorCaretaker.setParameters: {0}", parameters);
        try {
            _introspector.setParameters(parameters, schemaProvider);
            // Re-typecheck the operator after setting all the parameters
            _operator.typecheck();
        } catch (TypecheckException e) {
            throw e;
        } catch (Throwable e) {
            Msg.debug(e);
            // The class name is included because the message may be null, giving for example
            // "java.lang.NullPointerException: (No Message) at ...".
            throw new TypecheckException(e.getClass().getName() + ": " +
                                         (e.getMessage() == null ? "(No Message)" : e.getMessage()) + " at " +
                                         e.getStackTrace()[0].toString());
        }
    }

    /**
     * Set all of the Operator parameters in one fell swoop. Simply hands off
     * to {@link SBIntrospector#parseParameters(String)} and then,
     * {@link #setParameters(Map, SchemaUtil.SchemaProvider)}.
     * @param xmlString a String of XML that SBIntrospector.parseParameters(String) can parse.
     * @param schemaProvider the SchemaProvider that will provide
     * the input schemas for the Operator so that it may be typechecked.
     * @throws TypecheckException on problems setting the parameters.
     */
    public void setParameters(String xmlString, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
        Msg.debug("setParameters: {0}", xmlString);
        setParameters(SBIntrospector.parseParameters(xmlString), schemaProvider);
    }

    /**
     * Converts a parameter's human readable name (retrieved from {@link #getParameters()})
     * to an XML-friendly name which must be used in {@link #getParameter(String)}.
     * @param displayName the user-friendly name we wish to convert.
     * @return the parameter name.
     * @throws TypecheckException on general (Introspector) problems.
     */
    public String getParameterName(String displayName) throws TypecheckException {
        Msg.debug("OperatorCaretaker.getParameterName");
        try {
            return _introspector.getParameterName(displayName);
        } catch (TypecheckException te) {
            throw te;
        } catch (Throwable t) {
            Msg.debug(t);
            throw new TypecheckException(t.getMessage() + " at " + t.getStackTrace()[0].toString());
        }
    }

    public String getName() {
        return _operator.getName();
    }

    public static boolean operatorNameInArray(String[] stringArray, String operatorName) {
        // The search direction does not affect the result. operatorName must be non-null whenever
        // the array is non-empty.
        for (int i = stringArray.length - 1; i >= 0; i--) {
            if (operatorName.equals(stringArray[i]))
                return true;
        }
        return false;
    }

    public int getOperatorState() {
        return OperatorInternal.getState(_operator);
    }

    public Operator getOperator() {
        return _operator;
    }
}
