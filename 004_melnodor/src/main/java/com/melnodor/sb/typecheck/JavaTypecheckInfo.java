/*
 * Builds the typecheck result of a Java operator or adapter. createTypecheckInfo loads the class
 * through the typecheck environment and wraps an instance in a TypecheckCaretaker. It splits the
 * given parameters into expression parameters, parsed against the fields of one input port, and
 * string parameters. It then hands the caretaker the input schemas and the string parameters, and
 * reads back the output schemas and any parameter values that are schemas. If the class cannot be
 * loaded, or a StreamBaseException is thrown, the error goes to errors and the partly filled
 * object is still returned.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.JavaOperatorTypes;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.internal.SBIntrospector;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operators.JavaGenerator;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.OperatorCaretakerImpl;
import com.melnodor.sb.runtime.exceptions.AdapterException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The type check information of a Java operator or adapter: its class, typechecked in a caretaker
 * with its parameters and input schemas, which gives the output schemas; parameters bound to an
 * input port are expressions evaluated for each tuple of that port.
 */
public class JavaTypecheckInfo extends TypecheckInfo {

    /** A parameter that is an expression over the tuples of an input port, set before each tuple. */
    public static class ParamExpressionInfo {
        /**
         * Zero-based index into the inputs array; the error message in createTypecheckInfo shows
         * it as port + 1.
         */
        public final int port;
        /**
         * Parsed in a context that holds the fields of that port's tuple, under both the default
         * input name and "input".
         */
        public final CExpr expr;
        public final Class<?> type;
        /**
         * The property setter taken from the operator's property descriptor, together with the
         * property type above.
         */
        public final Method writeMethod;

        ParamExpressionInfo(int port, CExpr expr, Class<?> type, Method writeMethod) {
            this.port = port;
            this.expr = expr;
            this.type = type;
            this.writeMethod = writeMethod;
        }
    }

    /** The value of a parameter, set when the operator is created. */
    public static class PropertyValue {
        private final String stringValue;
        private final CExpr exprValue;

        /**
         * The only constructor leaves exprValue null, so for values built here isString returns
         * true and getCExprValue returns null.
         */
        PropertyValue(String stringValue) {
            this.stringValue = stringValue;
            this.exprValue = null;
        }

        public boolean isString() {
            return exprValue == null;
        }

        public String getStringValue() {
            return stringValue;
        }

        public CExpr getCExprValue() {
            return exprValue;
        }
    }

    private final String name;
    private final Loc<Boolean> startWithApp;
    private final ClusterAwareIr.ClusterAwareType clusterAwareType;
    private final boolean clusterAwareQuorumLost;
    private final String clusterAwareActiveAvailabilityZone;
    private final long clusterAwareActiveNodes;
    private final String[] clusterAwareActivePartitions;
    private final StorageMethod dataStorageMethod;
    private final StorageMethod queueStorageMethod;
    /**
     * Both maps are LinkedHashMaps, so they keep the order in which the params map was iterated; a
     * name lands in only one of the two.
     */
    private final Map<String, PropertyValue> params = new LinkedHashMap<String, PropertyValue>();
    private final Map<String, ParamExpressionInfo> paramExpressions = new LinkedHashMap<String, ParamExpressionInfo>();
    private final List<Schema> schemaParameters = new ArrayList<Schema>();
    /**
     * Stays null when the class fails to load.
     */
    private Class<? extends Operator> clazz;
    /**
     * Set only after the whole typecheck succeeds, so it is null after any failure, and
     * isConcurrentByDefault then returns false.
     */
    private OperatorCaretakerImpl caretaker;

    private JavaTypecheckInfo(String name, Loc<Boolean> startWithApp, ClusterAwareIr.ClusterAwareType clusterAwareType,
            boolean clusterAwareQuorumLost, String clusterAwareActiveAvailabilityZone, long clusterAwareActiveNodes,
            String[] clusterAwareActivePartitions, StorageMethod dataStorageMethod, StorageMethod queueStorageMethod) {
        this.name = name;
        this.startWithApp = startWithApp;
        this.clusterAwareType = clusterAwareType;
        this.clusterAwareQuorumLost = clusterAwareQuorumLost;
        this.clusterAwareActiveAvailabilityZone = clusterAwareActiveAvailabilityZone;
        this.clusterAwareActiveNodes = clusterAwareActiveNodes;
        this.clusterAwareActivePartitions = clusterAwareActivePartitions;
        this.dataStorageMethod = dataStorageMethod;
        this.queueStorageMethod = queueStorageMethod;
    }

    public static JavaTypecheckInfo createTypecheckInfo(LocatedString name, ExprContext ctxt, App app,
            TupleItem[] inputs, LocatedString className, Loc<Boolean> startWithApp,
            ClusterAwareIr.ClusterAwareType clusterAwareType, boolean clusterAwareQuorumLost,
            String clusterAwareActiveAvailabilityZone, long clusterAwareActiveNodes, String[] clusterAwareActivePartitions,
            StorageMethod dataStorageMethod, StorageMethod queueStorageMethod, JavaParamsIr.InstanceParams params,
            Location loc, TypecheckErrors errors) {
        // Unwraps the IR parameter block into its map of names to values and delegates to the
        // overload below.
        return createTypecheckInfo(name, ctxt, app, inputs, className, startWithApp, clusterAwareType,
                clusterAwareQuorumLost, clusterAwareActiveAvailabilityZone, clusterAwareActiveNodes,
                clusterAwareActivePartitions, dataStorageMethod, queueStorageMethod, params.getValue(), loc, errors);
    }

    /**
     * Loads the operator class and typechecks an instance of it; problems go to errors, and then
     * the result has no output.
     */
    public static JavaTypecheckInfo createTypecheckInfo(LocatedString name, ExprContext ctxt, App app,
            TupleItem[] inputs, LocatedString className, Loc<Boolean> startWithApp,
            ClusterAwareIr.ClusterAwareType clusterAwareType, boolean clusterAwareQuorumLost,
            String clusterAwareActiveAvailabilityZone, long clusterAwareActiveNodes, String[] clusterAwareActivePartitions,
            StorageMethod dataStorageMethod, StorageMethod queueStorageMethod, Map<LocatedString, LocatedString> params,
            Location loc, TypecheckErrors errors) {
        JavaTypecheckInfo ret = new JavaTypecheckInfo(name.getString(), startWithApp, clusterAwareType,
                clusterAwareQuorumLost, clusterAwareActiveAvailabilityZone, clusterAwareActiveNodes,
                clusterAwareActivePartitions, dataStorageMethod, queueStorageMethod);
        try {
            // LinkageError also covers a class found but failing to link; in either case no
            // caretaker is built and no output schemas are set.
            ret.clazz = ctxt.getTypecheckEnv().loadJavaOperatorClass(className.getString());
        } catch (ClassNotFoundException | LinkageError e) {
            errors.error(className, Msg.format("Cannot load Java operator class {0}: {1}", className, e.getMessage()));
            // Returns at once with clazz null, so getJavaOperatorType falls back to JAVA.
            return ret;
        }
        try {
            // A missing startWithApp counts as true; a present value counts as true only if it is
            // Boolean.TRUE, so a null value inside it gives false.
            OperatorCaretakerImpl caretaker = new TypecheckCaretaker(name, ret.clazz,
                    startWithApp == null || Boolean.TRUE.equals(startWithApp.getValue()), clusterAwareType,
                    clusterAwareQuorumLost, clusterAwareActiveAvailabilityZone, clusterAwareActiveNodes,
                    clusterAwareActivePartitions, dataStorageMethod, queueStorageMethod, ctxt.getTypecheckEnv());
            // Introspects the caretaker's operator instance, so the descriptors reflect the loaded
            // class; the same introspector later reports the parameter values set by
            // setParameters.
            SBIntrospector introspector = new SBIntrospector(caretaker.getOperator());
            Map<String, String> stringParams = new LinkedHashMap<String, String>();
            for (Map.Entry<LocatedString, LocatedString> p : params.entrySet()) {
                // A name that matches no descriptor gives null and is passed on as a string
                // parameter, so the caretaker decides what to do with it.
                SBPropertyDescriptor pd = descriptor(introspector, p.getKey().getString());
                if (pd != null && pd.isExpression()) {
                    int port = pd.getExpressionInputPort();
                    // The port is zero-based, so with two inputs only ports 0 and 1 are valid;
                    // port 2 would be reported as input port 3.
                    if (port >= inputs.length) {
                        errors.error(p.getKey(), Msg.format("Parameter {0} is an expression on input port {1}, which the operator does not have",
                                p.getKey(), port + 1));
                        // The rejected parameter is stored nowhere, and the loop goes on so that
                        // other parameters still get checked.
                        continue;
                    }
                    // A child context, so this port's field names are visible only while parsing
                    // this one expression and not in ctxt.
                    ExprContext portCtxt = new ExprContext(ctxt);
                    portCtxt.addFieldReferences(ExprContext.defaultInputName(port), "input", inputs[port]);
                    ret.paramExpressions.put(p.getKey().getString(), new ParamExpressionInfo(port,
                            portCtxt.parse(p.getValue()), pd.getPropertyType(), pd.getWriteMethod()));
                } else {
                    // String parameters go both to the caretaker (stringParams) and to ret.params
                    // for later code generation.
                    stringParams.put(p.getKey().getString(), p.getValue().getString());
                    ret.params.put(p.getKey().getString(), new PropertyValue(p.getValue().getString()));
                }
            }
            // Schemas are added in port order, so that caretaker port i matches inputs[i].
            for (TupleItem input : inputs) {
                caretaker.addInputSchema(input.getSchema());
            }
            // setParameters typechecks the operator, so the input schemas go in first; schema
            // parameters may name the schemas the application declares
            caretaker.setParameters(loc, stringParams, app);
            // The port count is read only after setParameters, because the typecheck done there
            // fixes the outputs.
            Schema[] outputs = new Schema[caretaker.getOutputPortCount()];
            for (int i = 0; i < outputs.length; i++) {
                outputs[i] = caretaker.getOutputSchema(i);
            }
            ret.setOutputSchemas(outputs);
            // Reads the values that setParameters stored on the operator and keeps only those that
            // are Schema instances, in the order the introspector gives them.
            for (Object value : introspector.getParameters().values()) {
                if (value instanceof Schema) {
                    ret.schemaParameters.add((Schema) value);
                }
            }
            // Reached only if nothing above threw.
            ret.caretaker = caretaker;
        } catch (StreamBaseException e) {
            // Before reporting, the exception is offered the operator's location; the returned
            // object has no caretaker.
            e.maybeSetLocation(loc);
            errors.error(e);
        }
        return ret;
    }

    /**
     * The caretaker of an operator instance that is only typechecked: the schemas of schema
     * parameters come from the schema provider, no output schema is generated yet, and errors the
     * operator reports are logged.
     */
    private static class TypecheckCaretaker extends OperatorCaretakerImpl {
        /**
         * Message of the UnsupportedOperationException that every initImpl step throws.
         */
        private static final String NOT_RUN = "An operator instance made for typechecking is not run";
        private final StorageMethod dataStorageMethod;
        private final StorageMethod queueStorageMethod;
        private final TypecheckEnv env;

        TypecheckCaretaker(LocatedString name, Class<? extends Operator> clazz, boolean startWithApp,
                ClusterAwareIr.ClusterAwareType clusterAwareType, boolean quorumLost, String zone, long nodes,
                String[] partitions, StorageMethod dataStorageMethod, StorageMethod queueStorageMethod,
                TypecheckEnv env)
                throws StreamBaseException {
            // The path is built from the operator name alone, and the instance gets an empty
            // string array.
            super(null, new Path(name.getString()), new String[0], clazz, startWithApp, clusterAwareType, quorumLost,
                    zone, nodes, partitions, null);
            this.dataStorageMethod = dataStorageMethod;
            this.queueStorageMethod = queueStorageMethod;
            this.env = env;
        }

        /** Resources an operator reads in typecheck come from the typecheck environment's resolver. */
        @Override
        public InputStream getResourceContents(String resourceName) throws ResourceNotFoundException, StreamBaseException {
            // Both resource lookups go to the environment's resolver, so an operator can read its
            // resources during typecheck.
            return env.getOperatorResourceResolver().getResourceContents(resourceName);
        }

        @Override
        public File getResourceFile(String resourceName) throws ResourceNotFoundException {
            return env.getOperatorResourceResolver().getResourceFile(resourceName);
        }

        /** The server configuration, as the typecheck environment has it (there is no module yet). */
        @Override
        public Operator.ConfigurationAccessor getOperatorConfigurationAccessor() {
            return env.getOperatorConfigurationAccessor();
        }

        /**
         * Returns the data storage method, the same value as getDataStorageMethod.
         */
        @Override
        public StorageMethod getStorageMethod() {
            return dataStorageMethod;
        }

        @Override
        public StorageMethod getDataStorageMethod() {
            return dataStorageMethod;
        }

        @Override
        public StorageMethod getQueueStorageMethod() {
            return queueStorageMethod;
        }

        @Override
        protected List<Schema> getParamSchemas() {
            // Returns a new empty list on each call.
            return new ArrayList<Schema>();
        }

        @Override
        protected Schema getGeneratedOutputSchema(int port) {
            // Returns null for every port.
            return null;
        }

        /**
         * All four init steps throw, so this instance can only be typechecked and never started.
         */
        @Override
        public void initImpl0() {
            throw new UnsupportedOperationException(NOT_RUN);
        }

        @Override
        public void initImpl1() {
            throw new UnsupportedOperationException(NOT_RUN);
        }

        @Override
        public void initImpl2() {
            throw new UnsupportedOperationException(NOT_RUN);
        }

        @Override
        public void initImpl3() {
            throw new UnsupportedOperationException(NOT_RUN);
        }

        /**
         * The fatal flag is ignored: every error is only logged as a warning, and the typecheck
         * continues.
         */
        @Override
        protected void emitError(boolean fatal, AdapterException error) {
            Msg.warn("Operator {0} reported an error while typechecked: {1}", getOperatorPath(), error.getMessage());
        }
    }

    /**
     * Linear search, where the first descriptor matching by name or by display name wins; the call
     * is name.equals(displayName), so a null display name gives false instead of throwing.
     */
    private static SBPropertyDescriptor descriptor(SBIntrospector introspector, String name) {
        for (SBPropertyDescriptor pd : introspector.getPropertyDescriptors()) {
            if (pd.getName().equals(name) || name.equals(pd.getDisplayName())) {
                return pd;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public Class<? extends Operator> getClazz() {
        return clazz;
    }

    /** The typechecked instance of the operator, which knows its output schemas. */
    public OperatorCaretakerImpl getCaretaker() {
        return caretaker;
    }

    public JavaOperatorTypes getJavaOperatorType() {
        // The input adapter check comes first, so a class that is both an input and an output
        // adapter counts as INPUT_ADAPTER; a null clazz gives JAVA.
        if (clazz != null && InputAdapter.class.isAssignableFrom(clazz)) {
            return JavaOperatorTypes.INPUT_ADAPTER;
        }
        if (clazz != null && OutputAdapter.class.isAssignableFrom(clazz)) {
            return JavaOperatorTypes.OUTPUT_ADAPTER;
        }
        return JavaOperatorTypes.JAVA;
    }

    /** Parameters set when the operator is created, by name. */
    public Map<String, PropertyValue> getParams() {
        return params;
    }

    /** Parameters set from an input tuple before the operator processes it, by name. */
    public Map<String, ParamExpressionInfo> getParamExpressions() {
        return paramExpressions;
    }

    /** The schemas given as parameters. */
    public List<Schema> getSchemaParameters() {
        return schemaParameters;
    }

    public Loc<Boolean> getStartWithApp() {
        return startWithApp;
    }

    public ClusterAwareIr.ClusterAwareType getClusterAwareType() {
        return clusterAwareType;
    }

    public boolean getClusterAwareQuorumLost() {
        return clusterAwareQuorumLost;
    }

    public String getClusterAwareActiveAvailabilityZone() {
        return clusterAwareActiveAvailabilityZone;
    }

    public long getClusterAwareActiveNodes() {
        return clusterAwareActiveNodes;
    }

    public String[] getClusterAwareActivePartitions() {
        return clusterAwareActivePartitions;
    }

    @Override
    public boolean isConcurrentByDefault() {
        // Without a caretaker (after a failed load or typecheck) this returns false.
        return caretaker != null && caretaker.isConcurrentByDefault();
    }

    @Override
    public OpGenerator createGenerator() {
        return new JavaGenerator();
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        // Returns the value given at construction as it is; unlike the gather operator, no default
        // is substituted for null.
        return dataStorageMethod;
    }

    public StorageMethod getQueueStorageMethod() {
        return queueStorageMethod;
    }
}
