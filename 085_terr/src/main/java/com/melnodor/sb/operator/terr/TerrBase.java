package com.melnodor.sb.operator.terr;

import com.melnodor.org.apache.commons.io.FilenameUtils;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.terr.webdebug.TERRDebugWebSharedInstance;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;
import com.tibco.ep.sb.ads.Artifact;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.ArtifactNotifier;
import com.tibco.ep.sb.ads.OperatorArtifactManager;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * <p id="description">Base Terr Operator providing common functionality</p>
 *
 */
public abstract class TerrBase extends Operator implements Parameterizable, ITerrOperator, ArtifactNotifier {
  
  /** Serialization Id */
  public static final long serialVersionUID = 1490901790689L;
  
  protected static final String AMS_TERR_ARTIFACT_TYPE_R = "R_SCRIPT";
  protected static final String AMS_TERR_ARTIFACT_TYPE_RDS = "R_OBJECT";
  protected static final String AMS_TERR_ARTIFACT_TYPE_RDATA = "R_DATA";
  protected static final String AMS_TERR_ARTIFACT_TYPE_OTHER = "OTHER";
  protected static final String FILENAME_EXT_RDATA = "rdata";
  protected static final String FILENAME_EXT_RDA = "rda";
  protected static final String FILENAME_EXT_RDS = "rds";
  protected static final String FILENAME_EXT_R = "r";

  // Schema field Names
  protected static final String FIELD_VERIABLE3 = "veriable3";
  protected static final String FIELD_VARIABLE2 = "variable2";
  protected static final String FIELD_VARIABLE1 = "variable1";
  
  // Output Scheam field Names
  protected static final String FIELD_INPUT_TUPLE = "inputTuple";
  protected static final String FIELD_TIMING = "timing";
  protected static final String FIELD_TIMING_EVAL = "eval";
  protected static final String FIELD_TIMING_TUPLE_TO_TERR = "tupleToTerr";
  protected static final String FIELD_TIMING_TERR_TO_TUPLE = "terrToTuple";
  protected static final String FIELD_TIMING_TERR_SET_VARIABLE = "terrSetVariable";
  protected static final String FIELD_TIMING_TERR_GET_VARIABLE = "terrGetVariable";
  protected static final String FIELD_TIMING_TERR_INSTANCE = "terrInstance";
  
  // Input Schema field Names
  protected static final String FIELD_TERR_DATA = "terrData";
  protected static final String FIELD_TERR_VARS = "terrVars";
  protected static final String FIELD_SCRIPT = "script";
  protected static final String FIELD_R_NAME = "rName";
  /**
   * This is the same string as FIELD_TIMING_TERR_INSTANCE. The two live in different schemas
   * (input and timing), so they do not clash.
   */
  protected static final String FIELD_INSTANCE = "terrInstance";
  protected static final String FIELD_R_DATA = "rData";
  protected static final String FIELD_INIT = "init";
  
  // Schema Name Postfix
  protected static final String INPUT_SCHEMA = "InputSchema";
  protected static final String TERR_VARS_SCHEMA =  "InputVariablesSchema";

  /**
   * The status port is fixed at index 1, so it can only exist as the second output port.
   */
  protected static final int DATA_OUTPUT_PORT = 0;
  protected static final int STATUS_OUTPUT_PORT = 1;
  protected static final int DATA_INPUT_PORT = 0;

  /** Shared object key of the debug web server instance. */
  private static final String DEBUG_SHARED_OBJECT_KEY = "9EA71E5A-F4C3-4B61-9362-C4C0E88ED31C";

  protected Logger logger;

  /**
   * Applied only in init, when the runtime logger is created.
   */
  protected LogLevel logLevel = LogLevel.INFO;
  protected StatusPort statusPort = null;
  protected boolean enableStatusPort = true;
  protected LogStatusManager logStatusManager;

  protected TerrAdapterConfig terrAdapterConfig = new TerrAdapterConfig();
  
  protected TerrInstanceManager terrInstanceManager;

  protected Schema outputSchema;
  
  protected String[][] terrEnvironment;
  
  protected String[][] terrInstanceProcessAffinity;

  /**
   * Set in init from the data input schema. Each is null when the schema lacks that field.
   */
  protected Schema.Field fieldTerrVars;
  protected Schema.Field fieldScript;
  protected Schema.Field fieldInit;
  protected Schema.Field fieldRName;
  protected Schema.Field fieldRData;
  protected Schema.Field fieldInstance;
  
  /**
   * Read by size() during quiesce and updated from worker threads.
   */
  private final AtomicInteger tuplesInFlight = new AtomicInteger(0);
  
  protected boolean isDebugMode = false;
  protected boolean pauseBeforeExecution = false;
  protected boolean pauseAfterExecution = false;
  /**
   * Default debug web port. A value of 0 or less disables the debug web setup in init.
   */
  protected int pauseExecutionWebPort = 10100;
  protected int pauseInstance;
  
  protected boolean amsRequiredOnStartup = true;
  
  protected OperatorArtifactManager amsManager;
  
  /**
   * Maps a string key to artifact data and its string tag. The map starts empty.
   */
  protected Map<String, Pair<ByteArrayView, String>> amsInitObjects = new HashMap<String, Pair<ByteArrayView, String>>();
  protected Set<String> amsStartupObjects = new TreeSet<String>();
  
  /** Constructor */
  public TerrBase() {
    logger = getLogger();
    // This runs during construction, before enableStatusPort can be changed by its setter, so the
    // port hints always count the status port. Subclass overrides of these getters run before the
    // subclass's own field initializers, so they must not rely on subclass instance fields.
    setPortHints(getTerrInputPortCount(), getTerrOutputPortCount());
    setDisplayName(getTerrDisplayName());
    setShortDisplayName(getTerrShortDisplayName());
    final String debugCheck = System.getProperty("streambase.appgen.debug");
    // Debug mode is on only when the property is exactly "true", matched case-sensitively. Any
    // other value, or no value, leaves it off.
    this.isDebugMode = (debugCheck != null && debugCheck.equals("true"));
  }

  /** {@inheritDoc} */
  @Override
  public URL getIconResource(IconKind iconType) {
    switch (iconType) {
    case CANVAS_OVERLAY_ICON:
      return getClass().getResource("logo_terr_48x48.png");
    case PALETTE_ICON_LARGE:
      return getClass().getResource("logo_terr_32x32.png");
    case PALETTE_ICON_SMALL:
      return getClass().getResource("logo_terr_16x16.png");
    default:
      return null;
    }
  }
  
  /** {@inheritDoc} */
  public int[] getAsyncInputPorts() {
    // With one instance the data port stays synchronous (null). With two or more instances, port 0
    // is async and tuples can be processed on several threads at once.
    return getTerrInstances() <= 1 ? null : new int[] { DATA_INPUT_PORT };
  }
  
  /** {@inheritDoc} */
  public PortCounts getPortCounts() throws TypecheckException {
    return new PortCounts(getTerrInputPortCount(), getTerrOutputPortCount());
  }
  
  /**
   * Get Display name of operator.
   * 
   * @return Display name of operator.
   */
  protected abstract String getTerrDisplayName();
  
  /**
   * Get short display name of operator.
   * 
   * @return short display name of operator.
   */
  protected abstract String getTerrShortDisplayName();
  
  /**
   * Get the number of input ports supported by this operator.
   * 
   * @return The number of input ports supported by this operator.
   */
  protected int getTerrInputPortCount() {
    return 1;
  }
  
  /**
   * Get the number of output ports supported by this operator.
   * 
   * @return The number of output ports supported by this operator.
   */
  protected int getTerrOutputPortCount() {
    // Port 0 carries data. Port 1 exists only when the status port is enabled, giving 2 output
    // ports, or 1 otherwise.
    int outputPortCount = 1;
    if (enableStatusPort) {
      outputPortCount++;
    }
    
    return outputPortCount;
  }

  /** {@inheritDoc} */
  public Schema[] getProposedInputSchemas(String mainName) {
    // The vars schema comes first and the data input schema second. The data schema also embeds
    // the vars schema as its terrVars field.
    return new Schema[] {
      createTerrVarsSchema(mainName),
      createDataInputSchema(mainName)
    };
  }
  
  /** {@inheritDoc} */
  public Schema[] getProposedOutputSchemas(String mainName) {
    return TerrDataConverter.genericSchemas(mainName);
  }

  /**
   * Create input schema for the Terr variables.  Defined as a Schema as a
   * helper function so it can return multiple values and be used by the
   * TerrBase child operators for any child schemas they need.
   * 
   * @param mainName  The main name of the schemas that will be created.
   * @return scheam containing the TERR variables of the input tuple.
   */
  protected Schema createTerrVarsSchema(String mainName) {
    Schema schema = null;
    
    // A null or empty mainName gives an unnamed schema. Otherwise the name is mainName followed by
    // the suffix.
    schema = new Schema(((mainName != null && mainName.length() > 0)
        ? (mainName + TERR_VARS_SCHEMA)
        : ""),
        new Schema.Field(FIELD_VARIABLE1,
            CompleteDataType.forStringList()),
        new Schema.Field(FIELD_VARIABLE2,
            CompleteDataType.forIntList()),
        new Schema.Field(FIELD_VERIABLE3,
            CompleteDataType.forDoubleList()));
    
    return schema;
  }
  
  /**
   * Create the input schema for data.  Defined as a helper function so it can
   * be used by the TerrBase child operators for any child schemas they need.
   * 
   * @param mainName  The main name of the schemas that will be created.
   * @return the data input schema, including the TERR variables field.
   */
  protected Schema createDataInputSchema(String mainName) {
    Schema schema = null;
    
    // Named the same way as the vars schema: empty when mainName is null or empty.
    schema = new Schema(((mainName != null && mainName.length() > 0)
        ? (mainName + INPUT_SCHEMA)
        : ""), new Schema.Field[] {
            new Schema.Field(FIELD_SCRIPT,
                "The script to execute",
                CompleteDataType.forString()),
            createTerrVarsField(mainName),
            new Schema.Field(FIELD_R_NAME,
                "Optional name of the R variable to set",
                CompleteDataType.forString()),
            new Schema.Field(FIELD_R_DATA,
                "Optional data to load",
                CompleteDataType.forBlob()),
            new Schema.Field(FIELD_INIT,
                "If true the data will be executed on all TERR instances",
                CompleteDataType.forBoolean()),
            new Schema.Field(FIELD_INSTANCE,
                "Optional instance to send this tuple to",
                CompleteDataType.forInt()),
        });
    
    return schema;
  }
  
  /**
   * Create field for the Terr variables.  Defined as a Field as a
   * helper function so it can return the generated variables schema as a field
   * and be used by the TerrBase child operators for any child schemas they need.
   * 
   * @param mainName  The main name of the field that will be created.
   * @return Field to generate a TERR variables Field represented as a Tuple.
   */
  protected Schema.Field createTerrVarsField(String mainName) {
    Schema.Field field = null;
    
    // The nested tuple uses the vars schema built with the same mainName, so it matches the one
    // from getProposedInputSchemas.
    field = new Schema.Field(FIELD_TERR_VARS,
        String.format("Example Fields: %s is a list of data fields which each field will set a TERR variable.", FIELD_TERR_VARS),
        CompleteDataType.forTuple(createTerrVarsSchema(mainName)));
    
    return field;
  }
  
  /**
   * Create a Tuple which will hold profile information about an adapter
   * evaluation given the correct fields turned on.
   * 
   * @return The schema for the timing information.
   */
  private Schema createTimingSchema() {
    Schema timingSchema = null;
    
    // All durations are longs. The instance number is an int, matching setTupleTimingFields.
    timingSchema = new Schema("", new Schema.Field[] {
      new Schema.Field(FIELD_TIMING_EVAL, CompleteDataType.forLong()),
      new Schema.Field(FIELD_TIMING_TUPLE_TO_TERR, CompleteDataType.forLong()),
      new Schema.Field(FIELD_TIMING_TERR_TO_TUPLE, CompleteDataType.forLong()),
      new Schema.Field(FIELD_TIMING_TERR_SET_VARIABLE, CompleteDataType.forLong()),
      new Schema.Field(FIELD_TIMING_TERR_GET_VARIABLE, CompleteDataType.forLong()),
      new Schema.Field(FIELD_TIMING_TERR_INSTANCE, CompleteDataType.forInt())});
    
    return timingSchema;
  }

  /** {@inheritDoc} */
  @Override
  public void typecheck() throws TypecheckException {
    final ArrayList<Schema.Field> outputFields = new ArrayList<Schema.Field>();
    
    // terrData is added only when an output schema is configured. The field order is terrData,
    // then inputTuple, then timing when enabled.
    if (getOutputSchema() != null)
      outputFields.add(new Schema.Field(FIELD_TERR_DATA,
          CompleteDataType.forTuple(getOutputSchema())));
    
    final Schema inputSchema = getInputSchema(DATA_INPUT_PORT);
    
    outputFields.add(
        new Schema.Field(FIELD_INPUT_TUPLE,
            CompleteDataType.forTuple(inputSchema)));
    
    if (this.terrAdapterConfig.getEnableTiming()) {
      outputFields.add(
          new Schema.Field(FIELD_TIMING,
              CompleteDataType.forTuple(createTimingSchema())));
    }
    
    this.setOutputSchema(DATA_OUTPUT_PORT, new Schema("", outputFields));
    
    // The status port object is always created here, even when disabled, and init later reuses it.
    // It takes its schema only when the status port is enabled.
    statusPort = new StatusPort(STATUS_OUTPUT_PORT, this, getLogger(), inputSchema,
        true, false);
    
    if (enableStatusPort)
      this.setOutputSchema(STATUS_OUTPUT_PORT, statusPort.getSchema());
    
    // TERR home is needed only when StreamBase TERR is not used, and only when both the property
    // and the TERR_HOME environment variable are empty.
    if (!getUseStreamBaseTERR() && Util.isEmpty(getTerrHome()) && Util.isEmpty(TerrInstance.getTERRHomeEnvironmentVaraible()))
      throw new PropertyTypecheckException(this, "terrHome",
          "TERR Home must be set via property or TERR_HOME environment.");
    
    // Each affinity row is read at index 0 (instance number) and index 1 (process number). They
    // are only checked for integer form here, and the config receives them as strings.
    if (getTerrInstanceProcessAffinity() != null) {
      for (int x = 0; x < getTerrInstanceProcessAffinity().length; ++x) {
        try {
          Integer.parseInt(getTerrInstanceProcessAffinity()[x][0]);
          Integer.parseInt(getTerrInstanceProcessAffinity()[x][1]);
        } catch (NumberFormatException nfe) {
          throw new PropertyTypecheckException(this, "terrInstanceProcessAffinity",
              "Process Affinity instance number and process number must be integer values");
        }
      }
    }
    
    // Zero or negative instance counts are rejected. getAsyncInputPorts relies on a count of at
    // least 1.
    if (getTerrInstances() <= 0)
      throw new PropertyTypecheckException(this, "terrInstances",
      "TERR Instances must be a numeric value greater than 0");
    
    typecheckInputFields(inputSchema);
    typecheckArtifacts();
  }

  /**
   * Typecheck the artifacts the operator uses.
   */
  protected abstract void typecheckArtifacts() throws TypecheckException;
  
  /**
   * Verify the fields which are required for this operator exist within
   * the schema provided.  Each child class will need to implement checking
   * for the fields it requires.
   * 
   * @param inputSchema The input schema the input fields are checked
   *                    against.
   */
  protected void typecheckInputFields(Schema inputSchema) throws TypecheckException {
    // Every field is optional and is type-checked only if present. terrVars is checked only for
    // being a tuple, so any inner schema passes.
    try {
    
      if (inputSchema.hasField(FIELD_INIT)) {
        if (!inputSchema.getField(FIELD_INIT).getCompleteDataType()
            .equals(CompleteDataType.forBoolean()))
          throw new TypecheckException(String.format(
              "The input schema field %s must be of type %s",
              FIELD_INIT, CompleteDataType.forBoolean()));
      }
    
      if (inputSchema.hasField(FIELD_SCRIPT)) {
        if (!inputSchema.getField(FIELD_SCRIPT).getCompleteDataType()
            .equals(CompleteDataType.forString()))
          throw new TypecheckException(String.format(
              "The input schema field %s must be of type %s",
              FIELD_SCRIPT, CompleteDataType.forString()));
      }
    
      if (inputSchema.hasField(FIELD_R_NAME)) {
        if (!inputSchema.getField(FIELD_R_NAME).getCompleteDataType()
            .equals(CompleteDataType.forString()))
          throw new TypecheckException(String.format(
              "The input schema field %s must be of type %s",
              FIELD_R_NAME, CompleteDataType.forString()));
      }
    
      if (inputSchema.hasField(FIELD_R_DATA)) {
        if (!inputSchema.getField(FIELD_R_DATA).getCompleteDataType()
            .equals(CompleteDataType.forBlob()))
          throw new TypecheckException(String.format(
              "The input schema field %s must be of type %s",
              FIELD_R_DATA, CompleteDataType.forBlob()));
      }
    
      if (inputSchema.hasField(FIELD_TERR_VARS)) {
        if (!inputSchema.getField(FIELD_TERR_VARS).getDataType().equals(DataType.TUPLE))
          throw new TypecheckException(String.format(
              "The input schema field %s must be of type %s",
              FIELD_TERR_VARS, DataType.TUPLE));
      }
    
      if (inputSchema.hasField(FIELD_INSTANCE)) {
        if (!inputSchema.getField(FIELD_INSTANCE).getCompleteDataType()
            .equals(CompleteDataType.forInt()))
          throw new TypecheckException(String.format(
              "The input schema field %s must be of type %s",
              FIELD_INSTANCE, CompleteDataType.forInt()));
      }
    } catch (TupleException te) {
      throw new TypecheckException(te);
    }
  }
  
  
  /** {@inheritDoc} */
  @Override
  public void init() throws StreamBaseException  {
    super.init();    
    
    // This replaces the logger from the constructor with one at the configured log level. Messages
    // logged earlier used the default logger.
    logger = AdapterUtil.getLogger(this, getLogLevel());
    
    if (getEnableStatusPort()) {
      this.statusPort.setSchema(getRuntimeOutputSchema(STATUS_OUTPUT_PORT));
      this.logStatusManager = new LogStatusManager(logger, this.statusPort, true);
    }
    
    final Schema inputSchema = getInputSchema(DATA_INPUT_PORT);

    // Fields missing from the input schema are stored as null. Code reading these must handle null
    // as "field not supplied".
    this.fieldTerrVars =
        (inputSchema.hasField(FIELD_TERR_VARS)
            ? inputSchema.getField(FIELD_TERR_VARS)
            : null);
    
    this.fieldScript =
        (inputSchema.hasField(FIELD_SCRIPT)
            ? inputSchema.getField(FIELD_SCRIPT)
            : null);
    
    this.fieldInit =
        (inputSchema.hasField(FIELD_INIT)
            ? inputSchema.getField(FIELD_INIT)
            : null);
    
    this.fieldRName =
        (inputSchema.hasField(FIELD_R_NAME)
            ? inputSchema.getField(FIELD_R_NAME)
            : null);
    
    this.fieldRData =
        (inputSchema.hasField(FIELD_R_DATA)
            ? inputSchema.getField(FIELD_R_DATA)
            : null);
    
    this.fieldInstance =
        (inputSchema.hasField(FIELD_INSTANCE)
            ? inputSchema.getField(FIELD_INSTANCE)
            : null);
    
    // The operator keeps environment and affinity in its own fields and copies them into the
    // config only here. Setter calls made after init never reach the config or the instance
    // manager built from it.
    this.terrAdapterConfig.setTERREnvironment(this.terrEnvironment);
    this.terrAdapterConfig.setTERRInstanceProcessAffinity(this.terrInstanceProcessAffinity);
    this.terrInstanceManager = new TerrInstanceManager(this, this.terrAdapterConfig);
    this.terrInstanceManager.init();
    
    // The factory can be overridden and may return null. In that case registerTypes is skipped and
    // the operator runs without an artifact manager.
    this.amsManager = createOperatorArtifactManager();
    
    if (this.amsManager != null) {
      registerTypes(this.amsManager);
    }
    
    // All operators using the same key share one debug web instance, registered only by the first
    // operator to get here. Each operator then creates its port and adds a handler keyed by port
    // and fully qualified name. Nothing is set up when the port is 0 or negative.
    if (isDebugMode && (getPauseBeforeExecution() || getPauseAfterExecution()) && getPauseExecutionWebPort() > 0) {
      if (getRuntimeEnvironment().getSharedObjectManager().getSharedObject(DEBUG_SHARED_OBJECT_KEY) == null)
        getRuntimeEnvironment().getSharedObjectManager().registerSharedObject(DEBUG_SHARED_OBJECT_KEY, new TERRDebugWebSharedInstance());
      
      ((TERRDebugWebSharedInstance)getRuntimeEnvironment().getSharedObjectManager().getSharedObject(DEBUG_SHARED_OBJECT_KEY)).create(getPauseExecutionWebPort(), this);
      ((TERRDebugWebSharedInstance)getRuntimeEnvironment().getSharedObjectManager().getSharedObject(DEBUG_SHARED_OBJECT_KEY)).addDebugHandler(getPauseExecutionWebPort(), getFullyQualifiedName());
    }
  }
  
  /**
   * Create the operator artifact manager for this operator to use.  Defaults
   * to an operator artifact manager with the fully qualified name of this
   * operator.  Can be overriden by a child operator if the AMS operations
   * need to be done on a different operator artifact manager, such as if a
   * control port operator is being used.
   * 
   * @return the operator artifact manager for this operator and any artifacts
   * it sends/receives data to/from.
   */
  protected OperatorArtifactManager createOperatorArtifactManager() {
    if (logger.isDebugEnabled())
      logger.debug(String.format("Getting artifact manager with name: '%s'", getFullyQualifiedName()));
    
    return OperatorArtifactManager.getOperatorArtifactManager(getFullyQualifiedName());
  }
  
  /**
   * This method is called during initialization to allow the operator to 
   * register a set of data types used for AMS with the operators AMS manager.
   * 
   * @param manager  The operator artifact manager this operator is using.
   */
  protected abstract void registerTypes(OperatorArtifactManager manager);
  
  private boolean initComplete = false;
  
  /** {@inheritDoc} */
  @Override
  public void resumed() throws Exception {
    super.resumed();
    
    // initialResumed runs only on the first resume. Later resumes after a suspend skip it and do
    // not start the debug server again.
    if (!initComplete) {
      if (isDebugMode && (getPauseBeforeExecution() || getPauseAfterExecution()) && getPauseExecutionWebPort() > 0) {
        ((TERRDebugWebSharedInstance)getRuntimeEnvironment().getSharedObjectManager().getSharedObject(DEBUG_SHARED_OBJECT_KEY)).startServer(getPauseExecutionWebPort());
      }
      
      initialResumed();
      
      initComplete = true;
    }
  }
  
  /**
   * The initialResumed() method is called the first time the operator is
   * resumed after it is initialized.
   * 
   * @throws Exception on errors during the resume call.
   */
  protected abstract void initialResumed() throws Exception;
  
  /** {@inheritDoc} */
  @Override
  public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
    // pauseInstance starts at -1 for every tuple. The pre-execution pause stores the instance
    // chosen by performConsole, and the post-execution pause in sendDataTuple reuses it, so both
    // pauses for one tuple reach the same instance.
    this.pauseInstance = -1;
    if (isDebugMode && getPauseBeforeExecution()) {
      performPause(true);
    }
  }

  /**
   * Get the artifact data.
   * 
   * @param artifact The artifact to get the data from.
   * @return the data from the artifact as a byte array view.
   */
  protected ByteArrayView getArtifactData(Artifact artifact) {
    // A null decode result is treated as data that is not Base64, and the artifact data is then
    // used unchanged. Otherwise the decoded bytes are used.
    final byte[] base64Data = Base64.decode(artifact.getData());
    if (base64Data == null) {
      if (logger.isTraceEnabled())
        logger.trace(artifact.getData());
      
      return ByteArrayView.makeView(artifact.getData());
    }

    return ByteArrayView.makeView(base64Data);
  }
  
  /**
   * Perform a debug pause by allowing communication to the TERR instance.
   * 
   * @param preExecution  If the pause occurs before or after executing the
   *                      evaluate script. True for before and false for after.
   */
  protected void performPause(boolean preExecution) {
    if (isDebugMode && (getPauseAfterExecution() || getPauseBeforeExecution()) && getPauseExecutionWebPort() > 0) {
      try {
        // On an exception the error is only logged and pauseInstance keeps its previous value, so
        // a failed pause never stops the tuple from being processed or sent.
        this.pauseInstance =
            this.terrInstanceManager.performConsole(this.pauseInstance, preExecution,
                ((TERRDebugWebSharedInstance)getRuntimeEnvironment().getSharedObjectManager()
                    .getSharedObject(DEBUG_SHARED_OBJECT_KEY))
                    .getDebugHandler(getPauseExecutionWebPort(), getFullyQualifiedName()));
      } catch (Exception e) {
        logger.error("Error during evaluate", e);
      }
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public void outputConsole(String data, boolean prompted, TerrInstance instance) {
    if (isLogDebugEnabled()) {
      logTerrDebug(String.format("TERR instance [%s] console output: %s", instance.getInstanceId(), data));
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public void setTupleTimingFields(Tuple outputTuple, TerrTiming terrTiming) throws TupleException {
    // The timing field exists in the output schema only if timing was enabled at typecheck. Both
    // checks must hold, and a null terrTiming leaves the field unset.
    if (terrTiming != null && getEnableTiming()) {
      final Tuple timingTuple = outputTuple.getAllocatedTuple(FIELD_TIMING);
      timingTuple.setLong(FIELD_TIMING_EVAL, terrTiming.eval);
      timingTuple.setLong(FIELD_TIMING_TUPLE_TO_TERR, terrTiming.tupleToTerr);
      timingTuple.setLong(FIELD_TIMING_TERR_TO_TUPLE, terrTiming.terrToTuple);
      timingTuple.setLong(FIELD_TIMING_TERR_SET_VARIABLE, terrTiming.terrSetVariable);
      timingTuple.setLong(FIELD_TIMING_TERR_GET_VARIABLE, terrTiming.terrGetVariable);
      timingTuple.setInt(FIELD_TIMING_TERR_INSTANCE, terrTiming.terrInstance);
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public void sendDataTuple(Tuple outputTuple) throws StreamBaseException {
    // The post-execution pause happens before the tuple is sent, so output waits until the debug
    // console returns.
    if (isDebugMode && getPauseAfterExecution()) {
      performPause(false);
    }
    sendOutput(DATA_OUTPUT_PORT, outputTuple);
  }
  
  /** {@inheritDoc} */
  @Override
  public boolean isLogInfoEnabled() {
    return logger.isInfoEnabled();
  }
  
  /** {@inheritDoc} */
  @Override
  public void logTerrInfo(String message) {
    if (logger.isInfoEnabled()) {
      logger.info(message);
    }    
  }

  /** {@inheritDoc} */
  @Override
  public boolean isLogDebugEnabled() {
    return logger.isDebugEnabled();
  }
  
  /** {@inheritDoc} */
  @Override
  public void logTerrDebug(String message) {
    if (logger.isDebugEnabled()) {
      logger.debug(message);
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean isLogErrorEnabled() {
    return logger.isErrorEnabled();
  }
  
  /** {@inheritDoc} */
  @Override
  public void logTerrError(String message) {
    if (logger.isErrorEnabled()) {
      logger.error(message);
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public void sendLogAndStatusOutput(LogLevel logLevel, String action, String object,
      String message, Throwable e, Tuple tuple) {
    // When the status port is disabled, logStatusManager is never created and status output is
    // silently dropped.
    if (getEnableStatusPort())
      getLogStatusManager().sendLogAndStatusOutput(logLevel, action, object, message, e, tuple);
  }
  
  /** {@inheritDoc} */
  @Override
  public void sendLogAndStatusOutput(LogLevel statusLogLevel, LogLevel logLevel, String action,
      String object, String message, Tuple tuple) {
    if (getEnableStatusPort())
      getLogStatusManager().sendLogAndStatusOutput(statusLogLevel, logLevel,
          action, object, message, tuple);
  }
  
  
  /** {@inheritDoc} */
  @Override
  public ExecutorService createExecutorService(int maxNumberOfWorkerThreads) {
    return getRuntimeEnvironment().createExecutor(maxNumberOfWorkerThreads);
  }
  
  /**
   * Get a string representation of the artifact passed in for logging and error
   * processing.
   * 
   * @param artifact the artifact to print.  Can be null.
   * @return the artifact in string format.
   */
  protected String artifactToString(Artifact artifact) {
    // A null artifact is rendered as an empty string, so the log messages below accept null on
    // first activation.
    return (artifact != null ? 
        String.format("Type[%s] Name[%s] Version[%s] Latest[%s] Encoding[%s]",
             artifact.getType(),
             artifact.getName(),
             artifact.getVersion(),
             artifact.getLatest(),
             artifact.getEncoding()) : "");
  }
  
  /**
   * An artifact has been activated.  Logs a debug message describing the
   * old and new artifacts.
   *
   * @param  oldArtifact  instance of the current active artifact. The current
   *         active artifact is the one that is being replaced. This parameter
   *         is <code>null</code> for the starting operational state of the
   *         artifact server.
   * @param newArtifact the new artifact being activated.
   */
  @Override
  public void activated(
      Artifact oldArtifact,
      Artifact newArtifact) {
    logTerrDebug(String.format("Artifact activated: New[%s] old: [%s]",
        artifactToString(newArtifact), artifactToString(oldArtifact)));
  }
  
  /**
   * An artifact has been deactivated. Logs a debug message describing the
   * artifact.
   * 
   * @param  artifact  instance of the deactivated artifact.
   * @see Artifact
   */
  @Override
  public void deactivated(Artifact artifact) {
    logTerrDebug(String.format("Artifact deactivated: %s", artifactToString(artifact)));
  }
  
  /**
   * The new artifact is not allowed to be used if this method throws /
   * a artifact exception. The old artifact (if it exists) and new artifact are
   * passed to this method. The old artifact is the one that is being replaced
   * and will be deactivated if the new artifact is accepted.
   * 
   * @param currentArtifact Current artifact may be null on first activation.
   * @param newArtifact New artifact.
   * @throws ArtifactException throw an exception if the artifact is not valid.
   */
  @Override
  public void validateActivation(Artifact currentArtifact, Artifact newArtifact) throws ArtifactException {
    // This only logs and never throws here, so every new artifact is accepted.
    logTerrDebug(String.format("Validating artifact: Current[%s] New[%s]",
                  artifactToString(currentArtifact), artifactToString(newArtifact)));
  }

  /**
   * Throw an exception in this function if the artifact passed in cannot be
   * removed.
   * @param    artifact  instance of the artifact being deactivated.
   * @throws ArtifactException  if the specified artifact cannot be deactivated.
   */
  @Override
  public void validateDeactivation(Artifact artifact) throws ArtifactException {
    // Only logs, so deactivation is never refused.
    logTerrDebug(String.format("Artifact deactivation: %s", artifactToString(artifact)));
  }
  
  /**
   * Get the file extension and translate into an artifact type.
   * 
   *   .rds = R_OBJECT
   *   .rdata or .rda = R_DATA
   *   Otherwise, R_SCRIPT
   * 
   * @param artifactPath  The artifact path to translate.
   * @return The artifact type.
   */
  protected String getArtifactTypeFromExtension(String artifactPath) {
    // The comparison ignores case and uses only the last extension. For example "model.RDS" gives
    // R_OBJECT, "a.tar.rda" gives R_DATA, and "script" with no extension gives "" and so R_SCRIPT.
    // OTHER is never returned.
    final String ext = FilenameUtils.getExtension(artifactPath);

    if (ext.equalsIgnoreCase(FILENAME_EXT_RDS)) return AMS_TERR_ARTIFACT_TYPE_RDS;
    else if (ext.equalsIgnoreCase(FILENAME_EXT_RDATA) ||
        ext.equalsIgnoreCase(FILENAME_EXT_RDA)) return AMS_TERR_ARTIFACT_TYPE_RDATA;
    else
      return AMS_TERR_ARTIFACT_TYPE_R;
  }
  
  /**
   * Get the status logging manager.
   * 
   * @return the status logging manager.
   */
  protected LogStatusManager getLogStatusManager() {
    return this.logStatusManager;
  }
  
  
  // Properties...
  
  /** Get the flag to determine if we are using StreamBase TERR. */
  public boolean getUseStreamBaseTERR() {
    return this.terrAdapterConfig.getUseStreamBaseTERR();
  }
  /** Set the flag to determine if we are using StreamBase TERR. */
  public void setUseStreamBaseTERR(boolean useStreamBaseTERR) {
    this.terrAdapterConfig.setUseStreamBaseTERR(useStreamBaseTERR);
  }
  /** @return The number of instances of TERR to create. */
  public int getTerrInstances() {
    return this.terrAdapterConfig.getTERRInstances();
  }
  /** Set The number of instances of TERR to create. */
  public void setTerrInstances(int terrInstances) {
    this.terrAdapterConfig.setTerrInstances(terrInstances);
  }
  /** @return The home directory where TERR is installed. */
  public String getTerrHome() {
    return this.terrAdapterConfig.getTERRHome();
  }
  /** Set The home directory where TERR is installed. */
  public void setTerrHome(String terrHome) {
    this.terrAdapterConfig.setTERRHome(terrHome);
  }
  /** @return true if the TERR Home path property may be modified by the user, false if it may not */
  public boolean shouldEnableTerrHome() {
    // This matches the typecheck rule: TERR home matters only when StreamBase TERR is not used.
    return !getUseStreamBaseTERR();
  }
  /** @return The home directory where Java is installed. */
  public String getTerrJavaHome() {
    return this.terrAdapterConfig.getTERRJavaHome();
  }
  /** Set The home directory where Java is installed. */
  public void setTerrJavaHome(String terrJavaHome) {
    this.terrAdapterConfig.setTERRJavaHome(terrJavaHome);
  }
  /** @return Any parameters to pass directly to the TERR engine. */
  public String getTerrEngineParameters() {
    return this.terrAdapterConfig.getTERREngineParameters();
  }
  /** Set Any parameters to pass directly to the TERR engine. */
  public void setTerrEngineParameters(String terrEngineParameters) {
    this.terrAdapterConfig.setTERREngineParameters(terrEngineParameters);
  }
  /** @return  Any parameters to pass directly to the JVM which runs TERR. */
  public String getTerrJavaOptions() {
    return this.terrAdapterConfig.getTERRJavaOptions();
  }
  /** Set Any parameters to pass directly to the JVM which runs TERR. */
  public void setTerrJavaOptions(String terrJavaOptions) {
    this.terrAdapterConfig.setTERRJavaOptions(terrJavaOptions);
  }
  /** @return The process affinity number for each instance. */
  public String[][] getTerrInstanceProcessAffinity() {
    return this.terrInstanceProcessAffinity;
  }
  /** Set The process affinity number for each instance. */
  public void setTerrInstanceProcessAffinity(String[][] terrInstanceProcessAffinity) {
    this.terrInstanceProcessAffinity = terrInstanceProcessAffinity;
  }
  
  /**
   * Get the environment variables to set setup prior to a TERR instance being started.
   * 
   * Key = Environment Variable Name, Val = Environment Variable value
   * 
   * @return the environment variables.
   */
  public String[][] getTerrEnvironment() {
    return terrEnvironment;
  }
  /**
   * Set the environment variables to setup prior to a TERR instance being started.
   * 
   * Key = Environment Variable Name, Val = Environment Variable value
   * 
   * @param terrEnvironment the environment variables.
   */
  public void setTerrEnvironment(String[][] terrEnvironment) {
    this.terrEnvironment = terrEnvironment;
  }
  
  /**
   * Get the Date format used to parse Dates from TERR to StreamBase.
   * 
   * @return the Date format used to parse Dates from TERR to StreamBase.
   */
  public String getFromTerrDateFormat() {
    return this.terrAdapterConfig.getFromTerrDateFormat().toPattern();
  }
  
  /**
   * Set the Date format used to parse Dates from TERR to StreamBase.
   * 
   * @param fromTerrDateFormat the Date format used to parse Dates from TERR to StreamBase.
   */
  public void setFromTerrDateFormat(String fromTerrDateFormat) {
    // The pattern is stored as a SimpleDateFormat, and the getter returns its pattern. A pattern
    // SimpleDateFormat cannot parse throws IllegalArgumentException here.
    this.terrAdapterConfig.setFromTerrDateFormat(new SimpleDateFormat(fromTerrDateFormat));
  }
  
  /**
   * Get the Date format used to parse Dates from StreamBase to TERR.
   * 
   * @return the Date format used to parse Dates from StreamBase to TERR.
   */
  public String getToTerrDateFormat() {
    return this.terrAdapterConfig.getToTerrDateFormat().toPattern();
  }
  
  /**
   * Set the Date format used to parse Dates from StreamBase to TERR.
   * 
   * @param toTerrDateFormat the Date format used to parse Dates from StreamBase to TERR.
   */
  public void setToTerrDateFormat(String toTerrDateFormat) {
    this.terrAdapterConfig.setToTerrDateFormat(new SimpleDateFormat(toTerrDateFormat));
  }
  
  /** @return Enable sending output to status port. */
  public boolean getEnableStatusPort() {
    return enableStatusPort;
  }
  /** Set Enable sending output to status port. */
  public void setEnableStatusPort(boolean enableStatusPort) {
      this.enableStatusPort = enableStatusPort;
  }
  /** @return the output schema for the TERR Script to recieve data on. */
  public Schema getOutputSchema() {
    return outputSchema;
  }
  /** Set the output schema for the TERR Script to recieve data on. */
  public void setOutputSchema(Schema outputSchema) {
    this.outputSchema = outputSchema;
  }
  
  /** @return If we should time how long each operation takes. */
  public boolean getEnableTiming() {
    return terrAdapterConfig.getEnableTiming();
  }
  /** Set if we should time how long each operation takes. */
  public void setEnableTiming(boolean enableTiming) {
    terrAdapterConfig.setEnableTiming(enableTiming);
  }
  
  
  /**
   * Get the Log level.
   * 
   * @return the Log level.
   */
  public LogLevel getLogLevel() {
    return logLevel;
  }
  
  /**
   * @return If we should pause for debug input before each tuple is evaluated or not
   */
  public boolean getPauseBeforeExecution() {
    return pauseBeforeExecution;
  }
  
  /**
   * Set if we should pause for debug input before each tuple is evaluated or not
   */
  public void setPauseBeforeExecution(boolean pauseBeforeExecution) {
    this.pauseBeforeExecution = pauseBeforeExecution;
  }
  
  /**
   * @return If we should pause for debug input after each tuple is evaluated or not
   */
  public boolean getPauseAfterExecution() {
    return pauseAfterExecution;
  }
  
  /**
   * Set if we should pause for debug input after each tuple is evaluated or not
   */
  public void setPauseAfterExecution(boolean pauseAfterExecution) {
    this.pauseAfterExecution = pauseAfterExecution;
  }
  
  /** @return The web server port for debug pauses. */
  public int getPauseExecutionWebPort() {
    return pauseExecutionWebPort;
  }
  
  /** Set The web server port for debug pauses. */
  public void setPauseExecutionWebPort(int pauseExecutionWebPort) {
    this.pauseExecutionWebPort = pauseExecutionWebPort;
  }
  
  /**
   * Set the Log level.
   * 
   * @param logLevel the Log level.
   */
  public void setLogLevel(LogLevel logLevel) {
    this.logLevel = logLevel;
  }
  
  /**
   * Set flag indicating if the operator should wait for the AMS initialization objects to
   * download before allowing execution to continue or not.
   * 
   * The default is TRUE.  If TRUE then AMS objects must download for the operator to
   * be able to start successfully.
   * 
   * @param amsRequiredOnStartup if AMS assets should wait to download on startup.
   */
  public void setAmsRequiredOnStartup(boolean amsRequiredOnStartup) {
    this.amsRequiredOnStartup = amsRequiredOnStartup;
  }
  
  /**
   * AMS objects required on startup flag.
   * 
   * @return if AMS assets should wait to download on startup.
   */
  public boolean getAmsRequiredOnStartup() {
    return amsRequiredOnStartup;
  }
  
  /**
   * Get the number of tuples in flight to be used during quiesce.
   * 
   * @return Number of tuples in flight.
   */
  public int size() {
    // Counts tuples accepted but not yet finished. It is atomic because async input can process
    // tuples on several threads. Each increase must be paired with one decrease, or quiesce sees a
    // count that never reaches zero.
    return tuplesInFlight.get();
  }

  /** Reduce the number of tuples currently being processed by 1. */
  @Override
  public void decreaseTuplesInFlight() {
    tuplesInFlight.addAndGet(-1);
  }

  /** Increase the number of tuples currently being processed by 1. */
  public void increaseTuplesInFlight() {
    tuplesInFlight.addAndGet(1);
  }
}
