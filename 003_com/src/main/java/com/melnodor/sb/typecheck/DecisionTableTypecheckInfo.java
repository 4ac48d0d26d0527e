/*
 * Turns a decision-table operator into a reference to a separate module app, since the operator is
 * never generated directly. Callers configure it through chained setters and then call finish().
 * Most setters store a ready-made "NAME=value" module parameter string. finish() checks that the
 * required fields are set, parses the module once to read its "RuleSchema", and derives the output
 * schema and the action-schema parameter from it. expand() runs only after a successful finish():
 * it creates a disabled local schemas stream, wires the operator's port 0 input and output to the
 * module's interface streams, and adds a module reference parsed with the collected parameters and
 * schema overrides.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.eventflow.TypecheckingContext;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.ClassLoaderModuleResolver;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.Port;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Fields filled by the setters and by finish() are read later by expand() and its private helpers.
 * dataIn, dataOut, app and outputStream are assigned inside expand(), so preparePortDispatch,
 * prepareSchemaOverrides and prepareModuleParseContext are only valid after those assignments.
 */
public class DecisionTableTypecheckInfo extends TypecheckInfo {
    /**
     * Names of the tuple fields in the output schema built by finish(): the input tuple, the
     * action tuple and, optionally, the matched rule.
     */
    private static final String INPUT_SCHEMA_FIELD = "in";
    private static final String ACTION_SCHEMA_FIELD = "action";
    private static final String RULE_FIELD = "rule";
    
    /**
     * Wrapped around the operator name by createDTModuleName to form the module reference name and
     * the prefix of the local schemas stream name.
     */
    private static final String DT_MODULE_PREFIX = "";
    private static final String DT_MODULE_SUFFIX = "";
    /**
     * Interface stream names inside the decision-table module; preparePortDispatch and
     * prepareSchemaOverrides target the module's streams by these names.
     */
    private static final LocatedString DT_MODULE_DATAOUT_STREAM_NAME = new LocatedString("Output", Location.NOWHERE);
    private static final LocatedString DT_MODULE_DATAIN_STREAM_NAME  = new LocatedString("Input", Location.NOWHERE);
    
    private static final LocatedString DT_MODULE_SCHEMAS_STREAM_NAME = new LocatedString("Schemas", Location.NOWHERE); 
    /**
     * Suffix of the local stream created in expand(), named "<module name>:DTSchemas", which feeds
     * the module's Schemas stream.
     */
    private static final String DT_OP_SCHEMAS_STREAM_NAME = "DTSchemas"; 
    
    /**
     * The operator's data input and data output are both read from port 0 in expand().
     */
    private static final int DATAIN_PORT_NUMBER  = 0;
    private static final int DATAOUT_PORT_NUMBER = 0;
    
    // Parameter names in the module used to construct decision table
    private static final String LOAD_FROM_AMS_PARAM_NAME               = "LOAD_FROM_AMS";
    private static final String USE_ADS_PARAM_NAME                     = "USE_ADS";
    private static final String AMS_SERVER_HOST_NAME_PARAM_NAME        = "AMS_SERVER_HOST_NAME";
    private static final String AMS_SERVER_PORT_NUMBER_PARAM_NAME      = "AMS_SERVER_PORT_NUMBER";
    private static final String AMS_SERVER_SECURE_CHANNEL_PARAM_NAME   = "AMS_SERVER_SECURE_CHANNEL";
    private static final String AMS_SERVER_USERNAME_PARAM_NAME         = "AMS_SERVER_USERNAME";
    private static final String AMS_SERVER_PASSWORD_PARAM_NAME         = "AMS_SERVER_PASSWORD";
    private static final String AMS_PROJECT_NAME_PARAM_NAME            = "AMS_PROJECT_NAME";
    private static final String AMS_DECISION_TABLE_PATH_PARAM_NAME     = "AMS_DECISION_TABLE_PATH";
    private static final String AMS_DECISION_TABLE_VERSION_PARAM_NAME  = "AMS_DECISION_TABLE_VERSION";
    private static final String DECISION_TABLE_FILE_PARAM_NAME         = "DECISION_TABLE_FILE";
    private static final String DOMAIN_MODEL_FILE_PARAM_NAME           = "DOMAIN_MODEL_FILE";
    private static final String EMIT_NON_MATCHING_TUPLES_PARAM_NAME    = "EMIT_NON_MATCHING_TUPLES";
    private static final String EXCLUDE_RULE_FROM_OUTPUT_TUPLE_PARAM_NAME = "EXCLUDE_RULE_FROM_OUTPUT_TUPLE";
    private static final String LOG_LEVEL_PARAM_NAME                   = "LOG_LEVEL";

    
    /**
     * Module parameter that carries the null-value expression of the action schema;
     * prepareModuleParameters always passes it.
     */
    private static final String ACTION_SCHEMA_PARAM_NAME   = "ACTION_SCHEMA";
    
    private final TypecheckErrors errors;
    private final TypecheckingContext ctx;
    /**
     * predicateSchema, actionSchema, exprContext and monitor must all be non-null before finish(),
     * or validation fails.
     */
    private Schema predicateSchema;
    private Schema actionSchema;
    private ExprContext exprContext;
    private IProgressMonitor monitor;
    
    /**
     * Stays null unless setLogLevel receives a non-null level; a null value means the LOG_LEVEL
     * parameter is left out.
     */
    private LocatedString logLevel;
    
    /**
     * Set by finish() from the null check of the four required fields alone; expand() throws a
     * TypecheckException while it is false.
     */
    private boolean validated = false;
    
    /**
     * Each of these holds the whole "NAME=value" string rather than the bare value; null means the
     * setter was never called, and prepareModuleParameters then omits that parameter.
     */
    private LocatedString loadFromAMS;
    private LocatedString useADS;
    private LocatedString decisionTableFile;
    private LocatedString domainModelFile;
    private LocatedString amsServerHostName;
    private LocatedString amsServerPortNumber;
    private LocatedString amsServerSecureChannel;
    private LocatedString amsServerUsername;
    private LocatedString amsServerPassword;
    private LocatedString amsProjectName;
    private LocatedString amsDecisionTablePath;
    private LocatedString amsDecisionTableVersion;
    private LocatedString emitNonMatchingTuples;
    private LocatedString excludeRuleFromOutputTuple; 
    /**
     * Computed in finish() from the predicate, action and rule schemas; it becomes the schema of
     * the local schemas stream and the override for the module's Schemas stream.
     */
    private Schema outputSchema;
    
    /**
     * Built by finish() as "ACTION_SCHEMA=<null tuple expression>".
     */
    private LocatedString actionSchemaDef;
    /**
     * Assigned in expand() before the dispatch and parse context are prepared, which both read
     * these.
     */
    private Port dataIn;
    private Port dataOut;
    private App app;

    private Stream outputStream;
    
    @Override
    public OpGenerator createGenerator() {
        // expand() replaces this operator with a module reference, so there is never code to
        // generate for it directly.
        throw new RuntimeException("DecisionTable is composite operator, it cannot be generated directly.");
    }
    
    /**
     * Instances are obtained through createDecisionTableTypecheckInfo.
     */
    protected DecisionTableTypecheckInfo(TypecheckingContext ctx, TypecheckErrors errors) {
        super();
        this.errors     = errors;
        this.ctx        = ctx;
    }
    
    public static DecisionTableTypecheckInfo createDecisionTableTypecheckInfo(TypecheckingContext ctx, TypecheckErrors errors) {
        return new DecisionTableTypecheckInfo(ctx, errors);
    }
    
    public DecisionTableTypecheckInfo setPredicateSchema(Schema predicateSchema) {
        this.predicateSchema = predicateSchema;
        return this;
    }
    
    public DecisionTableTypecheckInfo setActionSchema(Schema actionSchema) {
        if (actionSchema == null) {
            // A null action schema becomes a schema with no fields, so finish() still passes its
            // null check and the output "action" field is an empty tuple.
            this.actionSchema = new Schema((String) null, new Schema.Field[0]);
        } else {
            this.actionSchema = actionSchema;
        }
        
        return this;
    }

    public DecisionTableTypecheckInfo setLoadFromAMS(boolean loadFromAMS) {
        // For example, setLoadFromAMS(true) stores "LOAD_FROM_AMS=true" at this info's location.
        this.loadFromAMS = new LocatedString(Msg.format("{0}={1}", LOAD_FROM_AMS_PARAM_NAME, loadFromAMS), getLocation());
        return this;
    }
    
    public DecisionTableTypecheckInfo setUseADS(boolean useADS) {
        this.useADS = new LocatedString(Msg.format("{0}={1}", USE_ADS_PARAM_NAME, useADS), getLocation());
        return this;
    }
    
    public DecisionTableTypecheckInfo setDecisionTableFile(String decisionTableFile) {
        // A null file name becomes an empty value, giving "DECISION_TABLE_FILE=", so the parameter
        // is still passed to the module rather than omitted.
        this.decisionTableFile = new LocatedString(Msg.format("{0}={1}", DECISION_TABLE_FILE_PARAM_NAME, (decisionTableFile==null) ? "" : decisionTableFile), getLocation());
        return this;
    }
    
    public DecisionTableTypecheckInfo setDomainModelFile(String domainModelFile) {
        this.domainModelFile = new LocatedString(Msg.format("{0}={1}", DOMAIN_MODEL_FILE_PARAM_NAME, (domainModelFile==null) ? "" : domainModelFile), getLocation());
        return this;
    }
    
    public DecisionTableTypecheckInfo setAMSServerHostName(String amsServerHostName) {
        this.amsServerHostName = new LocatedString(Msg.format("{0}={1}", AMS_SERVER_HOST_NAME_PARAM_NAME, (amsServerHostName==null) ? "" : amsServerHostName), getLocation());
        return this;
    }
    
    public DecisionTableTypecheckInfo setAMSServerPortNumber(String amsServerPortNumber) {
        this.amsServerPortNumber = new LocatedString(Msg.format("{0}={1}", AMS_SERVER_PORT_NUMBER_PARAM_NAME, (amsServerPortNumber==null) ? "" : amsServerPortNumber), getLocation());
        return this;
    }
    
    /**
     * Boolean flags are formatted the same way, for example "AMS_SERVER_SECURE_CHANNEL=false".
     */
    public DecisionTableTypecheckInfo setAMSServerSecure(boolean amsServerSecureChannel) {
        this.amsServerSecureChannel = new LocatedString(Msg.format("{0}={1}", AMS_SERVER_SECURE_CHANNEL_PARAM_NAME, amsServerSecureChannel), getLocation());
        return this;
    }
    
    public DecisionTableTypecheckInfo setAMSServerUsername(String amsServerUsername) {
        this.amsServerUsername = new LocatedString(Msg.format("{0}={1}", AMS_SERVER_USERNAME_PARAM_NAME, (amsServerUsername==null) ? "" : amsServerUsername), getLocation());
        return this;
    }
    
    public DecisionTableTypecheckInfo setAMSServerPassword(String amsServerPassword) {
        this.amsServerPassword = new LocatedString(Msg.format("{0}={1}", AMS_SERVER_PASSWORD_PARAM_NAME, (amsServerPassword==null) ? "" : amsServerPassword), getLocation());
        return this;
    }
    
    public DecisionTableTypecheckInfo setAMSProjectName(String amsProjectName) {
        this.amsProjectName = new LocatedString(Msg.format("{0}={1}", AMS_PROJECT_NAME_PARAM_NAME, (amsProjectName==null) ? "" : amsProjectName), getLocation());
        return this;
    }
    
    public DecisionTableTypecheckInfo setAMSDecisionTablePath(String amsDecisionTablePath) {
        this.amsDecisionTablePath = new LocatedString(Msg.format("{0}={1}", AMS_DECISION_TABLE_PATH_PARAM_NAME, (amsDecisionTablePath==null) ? "" : amsDecisionTablePath), getLocation());
        return this;
    }
    
    public DecisionTableTypecheckInfo setAMSDecisionTableVersion(String amsDecisionTableVersion) {
        this.amsDecisionTableVersion = new LocatedString(Msg.format("{0}={1}", AMS_DECISION_TABLE_VERSION_PARAM_NAME, (amsDecisionTableVersion==null) ? "" : amsDecisionTableVersion), getLocation());
        return this;
    }
    
    public DecisionTableTypecheckInfo setEmitNonMatchingTuples(boolean emitNonMatchingTuples) {
        this.emitNonMatchingTuples = new LocatedString(Msg.format("{0}={1}", EMIT_NON_MATCHING_TUPLES_PARAM_NAME, emitNonMatchingTuples), getLocation());
        return this;
    }
    
    public DecisionTableTypecheckInfo setExcludeRuleFromOutputTuple(boolean excludeRuleFromOutputTuple) {
        this.excludeRuleFromOutputTuple = new LocatedString(Msg.format("{0}={1}", EXCLUDE_RULE_FROM_OUTPUT_TUPLE_PARAM_NAME, excludeRuleFromOutputTuple), getLocation());
        return this;
    }
    
    public DecisionTableTypecheckInfo setLogLevel(Operator.LogLevel logLevel) {
        // A null level leaves any earlier value in place instead of clearing it.
        if (logLevel != null) {
            this.logLevel = new LocatedString(Msg.format("{0}={1}", LOG_LEVEL_PARAM_NAME, logLevel.toString()), getLocation());
        }
        
        return this;
    }
    
    public DecisionTableTypecheckInfo setExprContext(ExprContext ctxt) {
        this.exprContext = ctxt;
        return this;
    }
    
    public DecisionTableTypecheckInfo setMonitor(IProgressMonitor monitor) {
        this.monitor = monitor;
        return this;
    }
    
    /**
     * Validates that the data contained in this objects is correct and setup to internal structures
     * that are used in the expand() method.
     * 
     * @return an instance of this object for method chaining
     */
    public DecisionTableTypecheckInfo finish() {
        // All four required fields must be set. If any is missing, the error is reported to errors
        // and this object is still returned, but expand() will refuse to run.
        validated = (predicateSchema != null && actionSchema != null && exprContext != null && monitor != null);
        if (!validated) {
            errors.error(getLocation(), "Cannot finish contructing the object. Please check all necessary fields are set");
        } else {
            try {
                // The module is parsed here even when the rule field is later excluded from the
                // output.
                Schema ruleSchema = extractRuleSchema();
                
                // The stored string is "EXCLUDE_RULE_FROM_OUTPUT_TUPLE=<flag>", so the suffix test
                // reads the flag. For example, "...=true" drops the rule field, while "...=false"
                // or a setter that was never called keeps it.
                if (excludeRuleFromOutputTuple != null && excludeRuleFromOutputTuple.getValue().endsWith("true")) {
                    outputSchema = new Schema((String) null, 
                            Schema.createTupleField(INPUT_SCHEMA_FIELD, predicateSchema),
                            Schema.createTupleField(ACTION_SCHEMA_FIELD, actionSchema));
                } else {
                    outputSchema = new Schema((String) null, 
                            Schema.createTupleField(INPUT_SCHEMA_FIELD, predicateSchema),
                            Schema.createTupleField(ACTION_SCHEMA_FIELD, actionSchema),
                            Schema.createTupleField(RULE_FIELD, ruleSchema));
                }
                setOutputSchema(outputSchema);
                
                // The value of the ACTION_SCHEMA parameter is the null-value expression of the
                // action tuple type, so the module learns the action schema as a literal.
                String tupleDef = prepareActionSchemaDef();
                actionSchemaDef = new LocatedString(Msg.format("{0}={1}", ACTION_SCHEMA_PARAM_NAME, tupleDef), getLocation());
                
            } catch (StreamBaseException e) {
                // A failure while loading or parsing the module is reported to errors rather than
                // thrown, leaving outputSchema or actionSchemaDef unset.
                errors.error(e);
            }
        }
        return this;
    }
    
    /**
     * Parses the decision-table module with empty parameters and no interface schema overrides,
     * only to read its named schema "RuleSchema". The parse context is built from the typechecking
     * environment, because the enclosing app is not available yet at finish() time.
     */
    private Schema extractRuleSchema() throws StreamBaseException{
        RunnableText dtModSbapp = resolveModule();
        
        ModuleParseContext moduleContext =
            new ModuleParseContext( new Params(), new Params(),
                                    ModuleParseContext.InterfaceMode.NORMAL,
                                    0);
        
        com.melnodor.sb.runtime.AppParseContext appParseCtx = 
            new com.melnodor.sb.runtime.AppParseContext(null, ctx.getTypecheckEnv());
        
        App dtApp = App.create(dtModSbapp, appParseCtx, moduleContext, monitor);
        
        Schema ruleSchema = dtApp.getNamedSchema("RuleSchema");
        return ruleSchema;
    }

    @Override
    public List<Item> expand(com.melnodor.sb.runtime.Operator op, App app) throws TypecheckException {
        // Guards against use before a successful finish(), since the output schema and the
        // action-schema parameter come from it.
        if (! validated) {
            throw new TypecheckException(getLocation(), DecisionTableTypecheckInfo.class.getSimpleName() + " is not contructed correctly. Please finish the contructiong by calling finish()");
        }
        
        
        try {
            AppBuilder builder = new AppBuilder(app);

            // Create - local - output schema stream to be used for Schemas in the decision table operator, 
            // this is because we don't have a 'real' stream yet
            outputStream = builder.makeStream(String.format("%s:%s", createDTModuleName(op.getName()), DT_OP_SCHEMAS_STREAM_NAME), outputSchema);
            // The stream only exists to hand outputSchema to the module's Schemas input. It is
            // therefore kept out of the app's input streams and disabled.
            outputStream.setExcludeAsInputStream(true);
            outputStream.setDisabled();
            
            // These must be assigned before preparePortDispatch and prepareModuleParseContext,
            // which read dataIn, dataOut and app.
            dataIn  = op.getInput(DATAIN_PORT_NUMBER);
            dataOut = op.getOutput(DATAOUT_PORT_NUMBER);
            this.app = app;

            // The dispatch descriptor is built first, because its isParallel() result is needed by
            // the module parse context.
            ModuleDispatchDescriptor parallel = preparePortDispatch();
            ModuleParseContext moduleContext = prepareModuleParseContext(parallel);
            
            RunnableText dtModSbapp = resolveModule();
            // This time the module is parsed against the real app's parse context, with the schema
            // overrides and parameters collected from the setters.
            App dtApp = App.create(dtModSbapp, app.getAppParseContext(), moduleContext, monitor);
            // The module reference uses the same name as the prefix of the local schemas stream,
            // so both come from createDTModuleName.
            ModuleReference module = builder.addModuleReference(dtApp, createDTModuleName(op.getName()), "decision-table", parallel);
            
            // The module is expected to expose exactly two inputs (Input and Schemas) and one
            // output (Output), matching the dispatch prepared above.
            assert module.getInputCount() == 2 : "expecting input of 2 but got " + module.getInputCount();
            assert module.getOutputCount() == 1 : "expecting output of 1 but got " + module.getOutputCount(); 
            
            return builder.getItems();
            
        } catch (TypecheckException e) {
            throw e;
        } catch (StreamBaseException typecheckEx) {
            throw new TypecheckException(typecheckEx);
        }

    }

    @Override
    public StorageMethod getDataStorageMethod() {
        // Data for this operator is always stored on the heap.
        return StorageMethod.HEAP;
    }
    
    // Private methods
    
    private String prepareActionSchemaDef() {
        // null value expression of the action schema, used as the parameter value
        return SchemaUtil.getNullValueExpr(CompleteDataType.forTuple(actionSchema));
    }
    
    private RunnableText resolveModule() throws StreamBaseException{
        StringBuilder modulePath = new StringBuilder();
        CompilerProperties compilerProperties = CompilerProperties.getInstance();
        String source = null;
        String path = null;
        ModuleResolver modResolver;
        // An empty file-system location selects loading through this class's class loader from the
        // jar location; otherwise the module is located on the file system.
        if (Util.isEmpty(CompilerProperties.getInstance().DECISION_TABLE.DECISION_TABLE_APP_FILE_LOCATION)) { 
            // use jar file path from compiler properties
            source = "jar";
            path = compilerProperties.DECISION_TABLE.DECISION_TABLE_APP_JAR_LOCATION;
            modResolver = new ClassLoaderModuleResolver(getClass().getClassLoader(), null);
            modulePath.append(CompilerProperties.getInstance().DECISION_TABLE.DECISION_TABLE_APP_JAR_LOCATION);
        } else {
            // use file system path from compiler properties
            source = "file system";
            path = compilerProperties.DECISION_TABLE.DECISION_TABLE_APP_FILE_LOCATION;
            // The file-system locator is given an empty list, so the module is found through the
            // full path built below.
            modResolver = new FileModuleLocator(new ArrayList<>());
            modulePath.append(CompilerProperties.getInstance().DECISION_TABLE.DECISION_TABLE_APP_FILE_LOCATION);
        }
        
        // The module path is the chosen base directory plus DECISION_TABLE_APP. For example, base
        // "dt" and app "table.sbapp" give "dt/table.sbapp".
        IPath sbapp = new Path(path).append(compilerProperties.DECISION_TABLE.DECISION_TABLE_APP);
        RunnableText dtModSbapp = modResolver.findModule(sbapp.toString());
        // modulePath only feeds the log message; the lookup itself uses sbapp.
        modulePath.append("/").append(compilerProperties.DECISION_TABLE.DECISION_TABLE_APP);
        Msg.info("Loading {0} from {1}", modulePath,source);
        return dtModSbapp;
    }
    
    private Params prepareModuleParameters() throws StreamBaseException {
        Params params = new Params();
        
        // Always added, while the optional parameters that follow are added only when their setter
        // was called. They are added in a fixed order.
        params.addParam(actionSchemaDef);
        
        if (loadFromAMS != null) {
            params.addParam(loadFromAMS);
        }
        
        if (useADS != null) {
            params.addParam(useADS);
        }
        
        if (decisionTableFile != null) {
            params.addParam(decisionTableFile);
        }
        
        if (domainModelFile != null) {
            params.addParam(domainModelFile);
        }
    
        if (amsServerHostName != null) {
            params.addParam(amsServerHostName);
        }
        
        if (amsServerPortNumber != null) {
            params.addParam(amsServerPortNumber);
        }
        
        if (amsServerSecureChannel != null) {
            params.addParam(amsServerSecureChannel);
        }
    
        if (amsServerUsername != null) {
            params.addParam(amsServerUsername);
        }
        
        if (amsServerPassword != null) {
            params.addParam(amsServerPassword);
        }
        
        if (amsProjectName != null) {
            params.addParam(amsProjectName);
        }
        
        if (amsDecisionTablePath != null) {
            params.addParam(amsDecisionTablePath);
        }
        
        if (amsDecisionTableVersion != null) {
            params.addParam(amsDecisionTableVersion);
        }
    
        if (emitNonMatchingTuples != null) {
            params.addParam(emitNonMatchingTuples);
        }
        
        if (excludeRuleFromOutputTuple != null) {
            params.addParam(excludeRuleFromOutputTuple);
        }
        
        if (logLevel != null) {
            params.addParam(logLevel);
        }

        return params;
    }
    
    private Map<LocatedString, Schema> prepareSchemaOverrides() {
        // The module's interface input streams are overridden with concrete schemas. Input takes
        // the schema of the stream connected to the operator's data input, and Schemas takes
        // outputSchema.
        Map<LocatedString, Schema> inputStreamSchemas = new HashMap<LocatedString, Schema>();
        inputStreamSchemas.put(DT_MODULE_DATAIN_STREAM_NAME, dataIn.getStream().getSchema());
        inputStreamSchemas.put(DT_MODULE_SCHEMAS_STREAM_NAME, outputSchema);
        return inputStreamSchemas;
    }
    
    /**
     * Prepares the stream dispatch between the operator's ports and the module's
     * interface streams: the data input and the schemas stream go to the module's
     * input streams, the module's output stream goes to the data output.
     * 
     * @return a {@link ModuleDispatchDescriptor} which tells us how to dispatch inputs.
     * @throws TypecheckException 
     */
    private ModuleDispatchDescriptor preparePortDispatch() throws TypecheckException {
        ModuleDispatchDescriptor parallel = new ModuleDispatchDescriptor(getLocation());
        // The operator's input stream feeds the module's Input, the local schemas stream feeds
        // Schemas, and the module's Output feeds the stream on the operator's data output.
        parallel.addInputStreamDispatch(dataIn.getStream().getLocatedName(), DT_MODULE_DATAIN_STREAM_NAME, exprContext, null);
        parallel.addInputStreamDispatch(outputStream.getLocatedName(), DT_MODULE_SCHEMAS_STREAM_NAME, exprContext, null);
        parallel.addOutputStreamDispatch(dataOut.getStream().getLocatedName(), DT_MODULE_DATAOUT_STREAM_NAME);
        return parallel;
    }
    
    /**
     * Prepares the module's parse context, which is necessary for generating the app.
     * 
     * Notice that there are two important things happening here.
     * 
     *      1) overriding interface streams with proper schema.
     *      2) providing module's parallelization from the dispatch descriptor.
     * 
     * @return a module parse context with the overridden schemas and module parameters
     * @throws StreamBaseException
     */
    private ModuleParseContext prepareModuleParseContext(ModuleDispatchDescriptor parallel) throws StreamBaseException {
        Map<LocatedString, Schema> inputStreamSchemas = prepareSchemaOverrides();
        Params moduleParameterValues = prepareModuleParameters();
        // Combines the enclosing app, the module parameters and the interface schema overrides.
        // The numeric argument is 2 when the dispatch descriptor reports parallel, and 0
        // otherwise, as in extractRuleSchema.
        ModuleParseContext moduleContext = new ModuleParseContext(app, new Params(), moduleParameterValues, 
                inputStreamSchemas, Collections.emptyMap(), Collections.emptyMap(),
                ModuleParseContext.InterfaceMode.NORMAL, parallel.isParallel() ? 2 : 0, null);
        return moduleContext;
    }

    /**
     * Used both for the schemas stream name and for the module reference name, so the two stay
     * consistent.
     */
    private String createDTModuleName(String name) {
        return DT_MODULE_PREFIX + name + DT_MODULE_SUFFIX; 
    }

}
