/*
 * Builds the typecheck information for a composite operator that is never generated on its own but
 * is expanded into a reference to a separately compiled module. Callers create it through the
 * static factory and record each module parameter with the chained setters, each as a NAME=value
 * located string. They then supply an expression context and a progress monitor and call finish(),
 * which checks those two and installs the two output schemas. expand() then stores the operator's
 * control input, its two outputs and the app in fields that the private helpers read. It maps
 * those ports onto the module's ControlStatus, Artifacts and Status streams and loads the module
 * from a jar or a directory, as the compiler properties say. It compiles the module with the
 * recorded parameters and returns the items that hold the module reference.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.eventflow.TypecheckingContext;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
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
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Holds the module parameter strings and the port wiring state between finish() and expand(); each
 * call to expand() overwrites the port and app fields.
 */
public class TibcoAMSTypecheckInfo extends TypecheckInfo {
    /**
     * Field names used by the output schemas built in finish(); command and tag are the first two
     * fields of both schemas.
     */
    private static final String PROJECT_NAME_FIELD_NAME = "projectName";
    private static final String ARTIFACT_PATH_FIELD_NAME = "artifactPath";
    private static final String ARTIFACT_VERSION_FIELD_NAME = "artifactVersion";
    private static final String ARTIFACT_CONTENTS_FIELD_NAME = "artifactContents";
    private static final String ARTIFACT_METADATA_FIELD_NAME = "artifactMetadata";
    private static final String COMMAND_FIELD_NAME = "command";
    private static final String TAG_FIELD_NAME = "tag";
    private static final String STATUS_FIELD_NAME = "status";
    private static final String MESSAGE_FIELD_NAME = "message";

    /**
     * Wrapped around the operator name by createDTModuleName to name the module reference.
     */
    private static final String DT_MODULE_PREFIX = "";
    private static final String DT_MODULE_SUFFIX = "";
    /**
     * Stream names inside the loaded module. preparePortDispatch binds the operator's streams to
     * all three, and prepareSchemaOverrides uses the first as the key for the control input
     * schema.
     */
    private static final LocatedString TIBCO_AMS_MODULE_CONTROL_STATUS_IN_STREAM_NAME =
            new LocatedString("ControlStatus", Location.NOWHERE);
    private static final LocatedString TIBCO_AMS_MODULE_STATUS_OUT_STREAM_NAME =
            new LocatedString("Status", Location.NOWHERE);
    private static final LocatedString TIBCO_AMS_MODULE_ARTIFACT_OUT_STREAM_NAME =
            new LocatedString("Artifacts", Location.NOWHERE);
    /**
     * Port indexes on the operator: one input at 0, artifacts on output 0 and status on output 1,
     * matching the order of the schema array passed to setOutputSchemas in finish().
     */
    private static final int CONTROL_IN_PORT_NUMBER = 0;
    private static final int ARTIFACTS_OUT_PORT_NUMBER = 0;
    private static final int STATUS_OUT_PORT_NUMBER = 1;

    /**
     * Module parameter names; each setter puts one of these in front of its value.
     */
    private static final String LOAD_AT_STARTUP_PARAM_NAME = "LOAD_AT_STARTUP";

    private static final String AMS_SERVER_HOST_NAME_PARAM_NAME = "AMS_SERVER_HOST_NAME";
    private static final String AMS_SERVER_PORT_NUMBER_PARAM_NAME = "AMS_SERVER_PORT_NUMBER";
    private static final String AMS_SERVER_SECURE_CHANNEL_PARAM_NAME = "AMS_SERVER_SECURE_CHANNEL";
    private static final String AMS_SERVER_USERNAME_PARAM_NAME = "AMS_SERVER_USERNAME";
    private static final String AMS_SERVER_PASSWORD_PARAM_NAME = "AMS_SERVER_PASSWORD";
    private static final String AMS_PROJECT_NAME_PARAM_NAME = "AMS_PROJECT_NAME";
    private static final String AMS_ARTIFACT_PATH_PARAM_NAME = "AMS_ARTIFACT_PATH";
    private static final String AMS_ARTIFACT_VERSION_PARAM_NAME = "AMS_ARTIFACT_VERSION";
    private static final String REPORT_DOWNSTREAM_STATUS_PARAM_NAME = "REPORT_DOWNSTREAM_STATUS";
    private static final String LOG_LEVEL_PARAM_NAME = "LOG_LEVEL";

    /**
     * Receives the error that finish() reports when required fields are missing.
     */
    private final TypecheckErrors errors;
    private final TypecheckingContext ctx;
    /**
     * Both must be set before finish(); exprContext is also given to the input dispatch, and
     * monitor to module compilation.
     */
    private ExprContext exprContext;
    private IProgressMonitor monitor;

    /**
     * Each holds a whole NAME=value string located at getLocation(); null means its setter was
     * never called, and prepareModuleParameters then leaves that parameter out.
     */
    private LocatedString logLevel;
    /**
     * Set only by finish(); expand() throws while it is false.
     */
    private boolean validated = false;
    private LocatedString loadAtStartup;
    private LocatedString amsServerHostName;
    private LocatedString amsServerPortNumber;
    private LocatedString amsServerSecureChannel;
    private LocatedString amsServerUsername;
    private LocatedString amsServerPassword;
    private LocatedString amsProjectName;
    private LocatedString amsArtifactPath;
    private LocatedString amsArtifactVersion;
    private LocatedString reportDownstreamStatus;

    /**
     * Built by finish() when validation passes.
     */
    private Schema artifactsOutputSchema;
    private Schema statusOutputSchema;
    /**
     * Filled in by expand() from the operator before the helpers that read them run.
     */
    private Port controlIn;
    private Port artifactsOut;
    private Port statusOut;
    private App app;

    @Override
    public OpGenerator createGenerator() {
        // Always throws; the operator exists only as the module reference that expand() builds.
        throw new RuntimeException("TibcoAMS is composite operator, it cannot be generated directly.");
    }

    /**
     * Only stores the arguments; the object can't be expanded until finish() succeeds.
     */
    protected TibcoAMSTypecheckInfo(TypecheckingContext ctx, TypecheckErrors errors) {
        this.errors = errors;
        this.ctx = ctx;
    }

    public static TibcoAMSTypecheckInfo createTibcoAMSTypecheckInfo(TypecheckingContext ctx,
            TypecheckErrors errors) {
        return new TibcoAMSTypecheckInfo(ctx, errors);
    }

    /**
     * Stores the flag as a parameter string, e.g. true gives LOAD_AT_STARTUP=true.
     */
    public TibcoAMSTypecheckInfo setLoadAtStartup(boolean loadAtStartup) {
        this.loadAtStartup = new LocatedString(
                Msg.format("{0}={1}", LOAD_AT_STARTUP_PARAM_NAME, loadAtStartup), getLocation());
        return this;
    }

    /**
     * A null host becomes an empty value rather than the text null, so the parameter is still
     * passed with nothing after the equals sign; the other String setters do the same.
     */
    public TibcoAMSTypecheckInfo setAMSServerHostName(String amsServerHostName) {
        this.amsServerHostName = new LocatedString(
                Msg.format("{0}={1}", AMS_SERVER_HOST_NAME_PARAM_NAME,
                        amsServerHostName == null ? "" : amsServerHostName), getLocation());
        return this;
    }

    /**
     * Kept as text; the port number is not parsed or range-checked here.
     */
    public TibcoAMSTypecheckInfo setAMSServerPortNumber(String amsServerPortNumber) {
        this.amsServerPortNumber = new LocatedString(
                Msg.format("{0}={1}", AMS_SERVER_PORT_NUMBER_PARAM_NAME,
                        amsServerPortNumber == null ? "" : amsServerPortNumber), getLocation());
        return this;
    }

    public TibcoAMSTypecheckInfo setAMSServerSecure(boolean amsServerSecureChannel) {
        this.amsServerSecureChannel = new LocatedString(
                Msg.format("{0}={1}", AMS_SERVER_SECURE_CHANNEL_PARAM_NAME,
                        amsServerSecureChannel), getLocation());
        return this;
    }

    public TibcoAMSTypecheckInfo setAMSServerUsername(String amsServerUsername) {
        this.amsServerUsername = new LocatedString(
                Msg.format("{0}={1}", AMS_SERVER_USERNAME_PARAM_NAME,
                        amsServerUsername == null ? "" : amsServerUsername), getLocation());
        return this;
    }

    public TibcoAMSTypecheckInfo setAMSServerPassword(String amsServerPassword) {
        this.amsServerPassword = new LocatedString(
                Msg.format("{0}={1}", AMS_SERVER_PASSWORD_PARAM_NAME,
                        amsServerPassword == null ? "" : amsServerPassword), getLocation());
        return this;
    }

    public TibcoAMSTypecheckInfo setAMSProjectName(String amsProjectName) {
        this.amsProjectName = new LocatedString(
                Msg.format("{0}={1}", AMS_PROJECT_NAME_PARAM_NAME,
                        amsProjectName == null ? "" : amsProjectName), getLocation());
        return this;
    }

    public TibcoAMSTypecheckInfo setAMSArtifactPath(String amsArtifactPath) {
        this.amsArtifactPath = new LocatedString(
                Msg.format("{0}={1}", AMS_ARTIFACT_PATH_PARAM_NAME,
                        amsArtifactPath == null ? "" : amsArtifactPath), getLocation());
        return this;
    }

    public TibcoAMSTypecheckInfo setAMSArtifactVersion(String amsArtifactVersion) {
        this.amsArtifactVersion = new LocatedString(
                Msg.format("{0}={1}", AMS_ARTIFACT_VERSION_PARAM_NAME,
                        amsArtifactVersion == null ? "" : amsArtifactVersion), getLocation());
        return this;
    }

    public TibcoAMSTypecheckInfo setReportDownstreamStatus(boolean reportDownstreamStatus) {
        this.reportDownstreamStatus =
                new LocatedString(Msg.format("{0}={1}", REPORT_DOWNSTREAM_STATUS_PARAM_NAME + "",
                        reportDownstreamStatus), getLocation());
        return this;
    }

    /**
     * A null level leaves any earlier value in place, unlike the String setters, which store an
     * empty value for null.
     */
    public TibcoAMSTypecheckInfo setLogLevel(Operator.LogLevel logLevel) {
        if (logLevel != null) {
            this.logLevel = new LocatedString(
                    Msg.format("{0}={1}", LOG_LEVEL_PARAM_NAME, logLevel.toString()), getLocation());
        }
        return this;
    }

    /**
     * Required by finish(); later passed to the control input dispatch.
     */
    public TibcoAMSTypecheckInfo setExprContext(ExprContext ctxt) {
        this.exprContext = ctxt;
        return this;
    }

    /**
     * Required by finish(); later passed to App.create when the module is compiled.
     */
    public TibcoAMSTypecheckInfo setMonitor(IProgressMonitor monitor) {
        this.monitor = monitor;
        return this;
    }

    /**
     * Must run after setExprContext and setMonitor and before expand(). If either is missing, it
     * reports an error, sets no schemas and leaves validated false, so a later expand() throws.
     */
    public TibcoAMSTypecheckInfo finish() {
        validated = exprContext != null && monitor != null;
        if (!validated) {
            errors.error(getLocation(),
                    "Cannot finish contructing the object. Please check all necessary fields are set");
        } else {
            // Seven fields; artifactVersion is an int here although the version parameter is
            // passed to the module as a string.
            artifactsOutputSchema = new Schema(null,
                    new Schema.Field[] {
                            new Schema.Field(COMMAND_FIELD_NAME, CompleteDataType.forString()),
                            new Schema.Field(TAG_FIELD_NAME, CompleteDataType.forString()),
                            new Schema.Field(PROJECT_NAME_FIELD_NAME,
                                    CompleteDataType.forString()),
                            new Schema.Field(ARTIFACT_PATH_FIELD_NAME,
                                    CompleteDataType.forString()),
                            new Schema.Field(ARTIFACT_VERSION_FIELD_NAME,
                                    CompleteDataType.forInt()),
                            new Schema.Field(ARTIFACT_CONTENTS_FIELD_NAME,
                                    CompleteDataType.forBlob()),
                            new Schema.Field(ARTIFACT_METADATA_FIELD_NAME,
                                    CompleteDataType.forString())});
            // Status schema: the shared command and tag fields, then a boolean status and a
            // message.
            statusOutputSchema = new Schema(null,
                    new Schema.Field[] {
                            new Schema.Field(COMMAND_FIELD_NAME, CompleteDataType.forString()),
                            new Schema.Field(TAG_FIELD_NAME, CompleteDataType.forString()),
                            new Schema.Field(STATUS_FIELD_NAME, CompleteDataType.forBoolean()),
                            new Schema.Field(MESSAGE_FIELD_NAME, CompleteDataType.forString())});
            // Array order must match the port numbers: index 0 is artifacts and index 1 is status.
            this.setOutputSchemas(new Schema[] {artifactsOutputSchema, statusOutputSchema});
        }
        return this;
    }


    /**
     * Order matters: the port fields and app are assigned before preparePortDispatch and
     * prepareModuleParseContext, which read them. The same dispatch descriptor then feeds both the
     * parse context and the module reference.
     */
    @Override
    public List<Item> expand(com.melnodor.sb.runtime.Operator op, App app)
            throws TypecheckException {
        // Catches a skipped finish() or one that failed.
        if (!validated) {
            throw new TypecheckException(getLocation(), TibcoAMSTypecheckInfo.class.getSimpleName()
                    + " is not contructed correctly. Please finish the contructiong by calling finish()");
        }
        try {
            AppBuilder builder = new AppBuilder(app);
            controlIn = op.getInput(CONTROL_IN_PORT_NUMBER);
            artifactsOut = op.getOutput(ARTIFACTS_OUT_PORT_NUMBER);
            statusOut = op.getOutput(STATUS_OUT_PORT_NUMBER);
            this.app = app;
            // Needs controlIn, artifactsOut and statusOut, which are set just above.
            ModuleDispatchDescriptor parallel = preparePortDispatch();
            ModuleParseContext moduleContext = prepareModuleParseContext(parallel);
            // Loads the module source; it is compiled next with the parse context, which carries
            // the parameters and the control input schema.
            RunnableText dtModSbapp = resolveModule();
            // Compile the module
            App dtApp = App.create(dtModSbapp, app.getAppParseContext(), moduleContext, monitor);
            // Create the Module Reference
            ModuleReference module = builder.addModuleReference(dtApp,
                    createDTModuleName(op.getName()), "tibco-ams", parallel);
            // These check that the compiled module has one input and two outputs, matching the
            // three dispatches; they run only when assertions are enabled.
            assert (module.getInputCount() == 1) : "expecting input of 1 but got "
                    + module.getInputCount();
            assert (module.getOutputCount() == 2) : "expecting output of 2 but got "
                    + module.getOutputCount();
            return builder.getItems();
        } catch (TypecheckException e) {
            throw e;
        } catch (StreamBaseException e) {
            throw new TypecheckException(e);
        }
    }

    /**
     * When the file location property is empty, the module is read through the class loader under
     * the jar location; otherwise it is read from that directory. modulePath only feeds the log
     * line: location L and app A log Loading L/A from jar.
     */
    private RunnableText resolveModule() throws StreamBaseException {
        StringBuilder modulePath = new StringBuilder();
        CompilerProperties compilerProperties = CompilerProperties.getInstance();
        ModuleResolver modResolver;
        String source = null;
        if (Util.isEmpty(CompilerProperties.getInstance().TIBCO_AMS.TIBCO_AMS_APP_FILE_LOCATION)) { // use embedded dt app
            source = "jar";
            modResolver = new ClassLoaderModuleResolver(this.getClass().getClassLoader(),
                    compilerProperties.TIBCO_AMS.TIBCO_AMS_APP_JAR_LOCATION);

            modulePath
                    .append(CompilerProperties.getInstance().TIBCO_AMS.TIBCO_AMS_APP_JAR_LOCATION);
        } else {
            source = "file system";
            modResolver = new FileModuleLocator(
                    new File(compilerProperties.TIBCO_AMS.TIBCO_AMS_APP_FILE_LOCATION));

            modulePath
                    .append(CompilerProperties.getInstance().TIBCO_AMS.TIBCO_AMS_APP_FILE_LOCATION);
        }
        // Resolve the module
        RunnableText dtModSbapp =
                modResolver.findModule(compilerProperties.TIBCO_AMS.TIBCO_AMS_APP);
        modulePath.append("/").append(compilerProperties.TIBCO_AMS.TIBCO_AMS_APP);
        Msg.info("Loading {0} from {1}", new Object[] {modulePath, source});
        return dtModSbapp;
    }

    /**
     * Adds only the parameters whose setters were called, in this fixed order; with none set, the
     * module gets an empty Params.
     */
    private Params prepareModuleParameters() throws StreamBaseException {
        Params params = new Params();
        if (loadAtStartup != null) {
            params.addParam(loadAtStartup);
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
        if (amsArtifactPath != null) {
            params.addParam(amsArtifactPath);
        }
        if (amsArtifactVersion != null) {
            params.addParam(amsArtifactVersion);
        }
        if (reportDownstreamStatus != null) {
            params.addParam(reportDownstreamStatus);
        }
        if (logLevel != null) {
            params.addParam(logLevel);
        }
        return params;
    }

    /**
     * Makes the module's ControlStatus input take the schema of the stream actually connected to
     * the operator's control input, so the module is typechecked against that stream's schema.
     */
    private Map<LocatedString, Schema> prepareSchemaOverrides() {
        Map<LocatedString, Schema> inputStreamSchemas =
                new HashMap<LocatedString, Schema>();
        inputStreamSchemas.put(TIBCO_AMS_MODULE_CONTROL_STATUS_IN_STREAM_NAME,
                controlIn.getStream().getSchema());
        return inputStreamSchemas;
    }

    /**
     * Maps the operator's connected stream names to module streams: the input to ControlStatus,
     * output 0 to Artifacts and output 1 to Status.
     */
    private ModuleDispatchDescriptor preparePortDispatch() throws TypecheckException {
        // Process Port Dispatch description
        ModuleDispatchDescriptor parallel = new ModuleDispatchDescriptor(getLocation());

        parallel.addInputStreamDispatch(controlIn.getStream().getLocatedName(),
                TIBCO_AMS_MODULE_CONTROL_STATUS_IN_STREAM_NAME, exprContext, null);
        parallel.addOutputStreamDispatch(artifactsOut.getStream().getLocatedName(),
                TIBCO_AMS_MODULE_ARTIFACT_OUT_STREAM_NAME);
        parallel.addOutputStreamDispatch(statusOut.getStream().getLocatedName(),
                TIBCO_AMS_MODULE_STATUS_OUT_STREAM_NAME);
        return parallel;
    }

    /**
     * Combines the schema override and the parameters with empty values for the other arguments;
     * passes 2 when the descriptor is parallel and 0 otherwise.
     */
    private ModuleParseContext prepareModuleParseContext(ModuleDispatchDescriptor parallel)
            throws StreamBaseException {
        Map<LocatedString, Schema> inputStreamSchemas = prepareSchemaOverrides();
        Params moduleParameterValues = prepareModuleParameters();

        return new ModuleParseContext(app, new Params(),
                moduleParameterValues, inputStreamSchemas, Collections.emptyMap(),
                Collections.emptyMap(), ModuleParseContext.InterfaceMode.NORMAL,
                parallel.isParallel() ? 2 : 0, null);
    }

    /**
     * Name of the module reference added in expand(), built from the operator name.
     */
    private String createDTModuleName(String name) {
        return DT_MODULE_PREFIX + name + DT_MODULE_SUFFIX;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.HEAP;
    }
}
