/*
 * Runs an operating system command for each input tuple and emits one tuple holding the process's
 * stdout, stderr and exit code. It can also emit the arguments, the environment values, the
 * prefixed input fields and the command line. typecheck settles the mode (one command line string,
 * or an argument list whose entries may name input fields), rejects unsupported input types and
 * builds the output schema that CmdProcessor later fills, so field naming must agree in both
 * places. With runAsync, processTuple hands tuples to an executor that exists between resume and
 * suspend or shutdown; otherwise the command runs on the calling thread.
 */
package com.melnodor.sb.operator.externalprocess;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProcessReader;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ExternalProcessOperator extends Operator implements Parameterizable{
  
  /**
   * Maps each data type to whether input fields of that type are allowed; typecheck looks up every
   * input field here, and the listed types are allowed while CAPTURE and FUNCTION are marked
   * false.
   */
  private static DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes;
  static {
    //Unsupported types: CAPTURE,FUNCTION
    supportedDataTypes = new DataType.Registry<DataType.Registry.Value<Boolean>>(new DataType.Registry.Value<Boolean>(true), DataType.BLOB, DataType.BOOL, 
        DataType.DOUBLE, DataType.INT, DataType.LONG, DataType.STRING, DataType.TIMESTAMP, DataType.LIST, DataType.TUPLE);
    supportedDataTypes.register(EnumSet.of(DataType.CAPTURE,DataType.FUNCTION), new DataType.Registry.Value<Boolean>(false));
    supportedDataTypes.finishedRegistering();
  }
  
  /**
   * Entries of the form KEY=VALUE; a VALUE that names an input field is replaced with that field's
   * value for each tuple.
   */
  private String[] env = null;
  private String workingDirectoryExpression = null;
  private boolean inputTupleIncluded = false;
  private boolean argumentsIncluded = false;
  /**
   * The three prefixes name output fields: with the defaults, input field id becomes input_id,
   * argument 2 becomes arg_2 and variable PATH becomes env_PATH.
   */
  private String inputTuplePrefix = "input_";
  private String argumentsPrefix = "arg_";
  private String environmentVariablesPrefix = "env_";
  protected Schema outputSchema = null;
  protected Schema inputSchema = null;
  /**
   * Used only in CommandLine mode, where it is split into tokens without any field substitution.
   */
  private String commandLineExpression = null;
  /**
   * In Arguments mode, entry 0 is the command and each entry that names an input field is replaced
   * by that field's value.
   */
  private String[] arguments = null;
  /**
   * Null or empty until typecheck infers it from whether arguments are present.
   */
  private String operatorType = null;
  /**
   * Decides whether stdout, stderr and cmdline are written as strings or as blobs.
   */
  private DataType outputType =  DataType.STRING;
  private boolean includeCommandLineInOutput = false;
  private static final String CMDLINE = "cmdline";
  private static final String EXITCODE = "exitcode";
  private static final String STDOUT = "stdout";
  private static final String STDERR = "stderr";
  final static EnumSet<DataType> OutputTypes = EnumSet.of(DataType.STRING, DataType.BLOB);
  
  /**
   * Bounds how long shutdownExecutor waits for queued commands; it is read from a system property
   * and defaults to 10000 ms.
   */
  private static final long AWAIT_TERMINATION_MS = 
    Util.getLongSystemProperty("streambase.external-process-operator.await-terminiation-ms", 10000);
  private static final String COMMAND_FIELD_NAME = "command";
  private static final String COMMAND_LINE_FIELD_NAME = "commandLine";
  public static final String COMMAND_LINE_OPERATOR = "CommandLine";
  public static final String ARGUMENTS_OPERATOR = "Arguments";
  
  private boolean runAsync = false;
  private int numWorkerThreads = 1;
  private ExecutorService executor = null;
  
  private static String OPERATOR_SHORT_NAME = "External Process";
  private static String OPERATOR_NAME	= "TIBCO StreamBase External Process Operator";
  
  
  public ExternalProcessOperator() {
    this(OPERATOR_SHORT_NAME, OPERATOR_NAME);
  }
  
  protected ExternalProcessOperator(String shortDisplayName, String displayName) {
    setPortHints(1, 1);
    setShortDisplayName(shortDisplayName);
    setDisplayName(displayName);
    setDisplayDescription("The External Process operator is a Java " + 
        "operator that provides a way for StreamBase applications to run arbitrary " + 
        "operating system commands as if typed at the shell command prompt for the " + 
        "current operating system. This feature is especially useful in StreamBase " + 
        "high availability design patterns, where an application in one container might need " + 
        "to send an sbadmin command to an application in another container " + 
        "or on another StreamBase.");
  }
  
  @Override
  public int[] getAsyncInputPorts() {
    // Port 0 is reported asynchronous only when commands run on the executor; null reports no
    // asynchronous ports.
    return runAsync ? new int[] { 0 } : null;
  }
  
  /**
   * CommandLine mode adds a single string field, commandLine. Arguments mode adds command for
   * arguments[0] and arg_1 through arg_{n-1} for the rest. This relies on typecheck having already
   * resolved operatorType and checked that arguments is not empty.
   */
  private Collection<Schema.Field> getAdditionalOutputFields() {
    List<Schema.Field> fields = new ArrayList<Schema.Field>();
    if (operatorType.equals(COMMAND_LINE_OPERATOR)){
      Schema.Field f = Schema.createField(DataType.STRING, COMMAND_LINE_FIELD_NAME);
      fields.add(f);
    }
    else {
      fields.add(getFieldForParam(COMMAND_FIELD_NAME, arguments[0]));
      for (int i=1;i<arguments.length;i++){
        fields.add(getFieldForParam(getFieldNameForArg(i), arguments[i]));
      }
    }
    return fields;
  }
  
  /**
   * A param that names an input field gives an output field of that field's type; any other param
   * is a literal and gets a string field. For arguments {"ping","host"} with a string field host,
   * command is a literal string and arg_1 copies host's type.
   */
  protected Schema.Field getFieldForParam(String name, String param) {
    if (inputSchema.hasField(param)){
      try {
        return copyFieldWithNewName(name,inputSchema.getField(param));
      } catch (TupleException e) {
        // hasField was checked first, so the wrapped TupleException is not expected here.
        throw new RuntimeException(e);
      }
    }
    else {
      return Schema.createField(DataType.STRING, name);
    }
  }
  
  /**
   * Only the data type is carried over under the new name.
   */
  private static Schema.Field copyFieldWithNewName(String name, Schema.Field f){
    return Schema.createField(f.getDataType(), name);
  }
  
  private String getFieldNameForEnv(String s){
    return getEnvironmentVariablesPrefix()+s; 
  }

  private String getFieldNameForField(Schema.Field f){
    return getInputTuplePrefix()+f.getName();
  }
  
  private void addOutputSchemaFields(List<Schema.Field> fields){
    if (includeCommandLineInOutput){
      fields.add(Schema.createField(outputType, CMDLINE));
    }
  }

  /**
   * Each call builds a new CmdProcessor that captures the tuple and the current command line and
   * working directory values.
   */
  @Override
  public void processTuple(int inputPort, Tuple inputTuple)
      throws StreamBaseException {
    if (runAsync){
      getLogger().debug("running cmd in background thread");
      // The Future is discarded; failures on this path reach the error port through
      // CmdProcessor.call, while on the synchronous path they are thrown to the caller.
      executor.submit(new CmdProcessor(inputPort, inputTuple, commandLineExpression, workingDirectoryExpression));
    }
    else {
      getLogger().debug("running cmd in current thread");
      new CmdProcessor(inputPort, inputTuple, commandLineExpression, workingDirectoryExpression).processTupleImpl(inputPort, inputTuple);
    }
  }
  
  @Override
  public void typecheck() throws TypecheckException {
    // When no type is set, a non-empty argument list selects Arguments mode and anything else
    // selects CommandLine.
    if (Util.isEmpty(operatorType)){
      if (!Util.isEmpty(arguments)){
        operatorType = ARGUMENTS_OPERATOR;
      }
      else {
        operatorType = COMMAND_LINE_OPERATOR;
      }
    }
    // The chosen mode must agree with the argument list, and any other type name is rejected.
    if (COMMAND_LINE_OPERATOR.equals(operatorType)){
      if (!Util.isEmpty(arguments)){
        throw new PropertyTypecheckException(this, "Arguments", Msg.format("Operator {0}: Operator Type set to: {1} but argument list is present", getName(), operatorType));
      }
    }
    else if (ARGUMENTS_OPERATOR.equals(operatorType)){
      if (Util.isEmpty(arguments)){
        throw new PropertyTypecheckException(this, "Arguments", Msg.format("Operator {0}: Argument list is empty", getName(), operatorType));
      }
    }
    else {
      throw new PropertyTypecheckException(this, "OperatorType", Msg.format("Operator {0}: Invalid Operator Type: {1}", getName(), operatorType));
    }
    
    // Reject input fields with unsupported data types
    inputSchema = getInputSchema(0);
    for (Schema.Field field : inputSchema.fields()) {
      DataType type = field.getDataType();
      // A type registered as false, CAPTURE or FUNCTION, fails typecheck for the whole operator.
      if (!supportedDataTypes.get(type).val) {
        throw new TypecheckException(String.format("Input port field '%s' uses an unsupported data type for this operator: '%s'",
              field.getName(),
              type.getName()
          ));
      }
    }
    
    // Field order: stdout, stderr and exitcode come first, then argument and environment fields,
    // then prefixed input copies, and cmdline last.
    List<Schema.Field> fields = new ArrayList<Schema.Field>();
    fields.add(Schema.createField(outputType, STDOUT));
    fields.add(Schema.createField(outputType, STDERR));
    fields.add(Schema.createField(DataType.INT, EXITCODE));
    if (isArgumentsIncluded()){
      fields.addAll(getAdditionalOutputFields());
      // Malformed environment entries throw here, so a bad setting fails at typecheck and not on
      // the first tuple.
      for (Map.Entry<String, String> e : createNewEnvironmentMap().entrySet()){
        fields.add(getFieldForParam(getFieldNameForEnv(e.getKey()), e.getValue()));
      }
    }
    if (isInputTupleIncluded()){
      for (Schema.Field f: inputSchema.getFields()){
        fields.add(copyFieldWithNewName(getFieldNameForField(f), f));
      }
    }
    addOutputSchemaFields(fields);
    // The stored schema is the one CmdProcessor uses to create each output tuple.
    outputSchema = setOutputSchema(0, new Schema(null, fields));
  }

  /**
   * A per-tuple job that can run inline or as a Callable on the executor, and it reads the
   * operator's shared settings and schemas.
   */
  private class CmdProcessor implements Callable<Object> {

    private final Tuple inputTuple;
    private final int inputPort;
    private final String commandLine;
    private final String workingDirectory;
    
    public CmdProcessor(int inputPort, Tuple inputTuple, String commandLine, String workingDirectory) {
      this.inputTuple = inputTuple;
      this.inputPort = inputPort;
      this.commandLine = commandLine;
      this.workingDirectory = workingDirectory;
    }
    
    private void processTupleImpl(int inputPort, Tuple inputTuple)
      throws StreamBaseException {
      ProcessReader pr = null;
      try {
        // Each environment value that names an input field is replaced with that field's value as
        // text; a null value becomes an empty string and any other value is kept literally.
        Map<String, String> envMap = createNewEnvironmentMap();
        for (Map.Entry<String, String> e : createNewEnvironmentMap().entrySet()){
          String value = getStringForParam(e.getValue(), inputTuple);
          envMap.put(e.getKey(), value);
        }
        List<String> args = getCommandArgs(inputTuple);
        Msg.debug("running command list: {0}", args);
        ProcessBuilder pb = new ProcessBuilder(args);
        // The entries are added on top of the environment the child process inherits from this
        // process.
        pb.environment().putAll(envMap);
        // The directory is checked for every tuple, and a path that is not a directory throws
        // before any process starts.
        if (!Util.isEmpty(workingDirectory)){
          File wd = new File(workingDirectory);
          if (!wd.isDirectory()){
            throw new StreamBaseException(Msg.format("Operator {0}: Working directory is not a directory: {1}", getName(), workingDirectory));
          }
          pb.directory(new File(workingDirectory));
        }
        // The tuple is filled before the process starts, so argument, environment and input fields
        // are still present when start fails.
        Tuple outputTuple = outputSchema.createTuple();
        if (isArgumentsIncluded()){
          addOutputArgs(inputTuple, outputTuple);
          for (Map.Entry<String, String> e : envMap.entrySet()){
            // Output values go through getString, while the process received values converted with
            // toString.
            outputTuple.setString(getFieldNameForEnv(e.getKey()), getResultForParam(e.getValue(), inputTuple));
          }
        }
        if (isInputTupleIncluded()){
          for (Schema.Field f: inputSchema.getFields()){
            inputTuple.copyField(f, outputTuple, outputTuple.getSchema().getField(getFieldNameForField(f)));
          }
        }

        try {

          // waitFor blocks until the process exits, and its captured output is then read back from
          // the ProcessReader.
          pr = new ProcessReader(pb.start());

          pr.waitFor();
          setOutputTuple(outputTuple, pr.getStdOut().toString(), pr.getStdErr().toString(), pr.exitValue());
        } catch (IOException ioe) {
          // A failure to start the process, such as an unknown program, is not thrown: the tuple
          // gets empty stdout, the exception message as stderr and exit code 127.
          setOutputTuple(outputTuple, "", ioe.getMessage(), 127);
        }
        sendOutput(0, outputTuple);
      } catch (InterruptedException e) {
        throw new StreamBaseException(e);
      }
      finally {
        if (pr != null) {
          pr.destroy();
        }
      }
    }

    private void setOutputTuple(Tuple outputTuple, String stdout,
        String stderr, int exitCode) throws TupleException {
      // Any type other than STRING is treated as blob, and the text is encoded with the platform
      // default charset.
      if (outputType == DataType.STRING){
        outputTuple.setString(STDOUT, stdout);
        outputTuple.setString(STDERR, stderr);
        if (includeCommandLineInOutput){
          outputTuple.setString(CMDLINE, commandLine);
        }
      }
      else {
        outputTuple.setBlobBuffer(STDOUT, ByteArrayView.makeView(stdout.getBytes()));
        outputTuple.setBlobBuffer(STDERR, ByteArrayView.makeView(stderr.getBytes()));
        if (includeCommandLineInOutput){
          outputTuple.setBlobBuffer(CMDLINE, ByteArrayView.makeView(commandLine.getBytes()));
        }
      }
      outputTuple.setInt(EXITCODE, exitCode);
    }

    @Override
    public Object call() throws Exception {
      try {
        processTupleImpl(inputPort, inputTuple);
        
      } catch (Exception e) {
        sendErrorOutput(e, inputPort, inputTuple);
      }
      return null;
    }
    
    /**
     * Follows the field layout from getAdditionalOutputFields, but writes every value as a string.
     */
    private void addOutputArgs(Tuple inputTuple,
        Tuple outputTuple) throws TupleException {
      if (operatorType.equals(COMMAND_LINE_OPERATOR)){
        outputTuple.setString(COMMAND_LINE_FIELD_NAME, commandLine);
      }
      else {
        outputTuple.setString(COMMAND_FIELD_NAME, getResultForParam(arguments[0], inputTuple));
        for (int i=1;i<arguments.length;i++){
          outputTuple.setString(getFieldNameForArg(i), getResultForParam(arguments[i], inputTuple));
        }
      }
    }

    /**
     * Reads a named field through getString; any other param is returned as the literal itself.
     */
    protected String getResultForParam(String param, Tuple t) {
      if (inputSchema.hasField(param)){
        try {
          return t.getString(param);
        } catch (TupleException e) {
          throw new RuntimeException(e);
        }
      }
      else {
        return param;
      }
    }

    /**
     * Accepts a field of any type, so an INT field holding 8080 gives "8080" and a null field
     * gives an empty string.
     */
    protected String getStringForParam(String param, Tuple t) {
      if (inputSchema.hasField(param)){
        try {
          Object o = t.getField(param);
          return o==null?"":o.toString();
        } catch (TupleException e) {
          throw new RuntimeException(e);
        }
      }
      else {
        return param;
      }
    }

    /**
     * CommandLine mode tokenizes the fixed string, while Arguments mode substitutes each entry so
     * that the first element is the command.
     */
    private List<String> getCommandArgs(Tuple inputTuple)
        throws StreamBaseException {
      if (operatorType.equals(COMMAND_LINE_OPERATOR)){
        Msg.debug("CommandLine: {0}", commandLine);
        try {
          return Util.parseCommandLine(commandLine);
        } catch (IOException e) {
          throw new StreamBaseException(Msg.format("Operator {0}: unable to parse command line", getName()), e);
        }
      }
      List<String> processedArgs = new ArrayList<String>();
      for (int i=0;i<arguments.length;i++){
        processedArgs.add(getStringForParam(arguments[i], inputTuple));
      }
      return processedArgs;
    }
  }
  
  /**
   * A new pool of numWorkerThreads is created on every resume, because suspend discards the
   * previous one.
   */
  @Override
  public void resume() throws Exception {
    super.resume();
    if (runAsync) {
      executor = getRuntimeEnvironment().createExecutor(numWorkerThreads);
    }
  }
  
  @Override
  public void shutdown() {
    super.shutdown();
    shutdownExecutor();
  }

  @Override
  public void suspend() throws Exception {
    super.suspend();
    shutdownExecutor();
  }

  /**
   * The executor stops accepting tasks and waits up to AWAIT_TERMINATION_MS for queued commands.
   * The reference is cleared even if the wait times out or is interrupted; commands still running
   * are not cancelled here.
   */
  private void shutdownExecutor() {
    if (executor != null) {
      executor.shutdown();
      try {
        executor.awaitTermination(AWAIT_TERMINATION_MS, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        getLogger().error("Error on executor shutdown for operator: " + getName(), e);
      } finally {
        executor = null;
      }
    }
  }
  
  /**
   * Any other icon kind has no image.
   */
  public URL getIconResource(IconKind iconType) {
    switch (iconType){
      case CANVAS_OVERLAY_ICON: return getClass().getResource("exec48x48.png");
      case PALETTE_ICON_LARGE: return getClass().getResource("exec32x32.png");
      case PALETTE_ICON_SMALL: return getClass().getResource("exec16x16.png");
    }
    return null;
  }
  
  public String[] getEnvironment() {
    return env;
  }

  public void setEnvironment(String[] environment) {
    this.env = environment;
  }
  
  /**
   * Each entry is split at its first '=', so "A=b=c" gives key A with value "b=c". An entry
   * without '=' throws, and when a key repeats, the later entry wins.
   */
  private Map<String, String> createNewEnvironmentMap() throws TypecheckException{
    Map<String, String> res = new HashMap<String, String>();
    if (env != null){
      for (String s : env){
        String[] kv = s.split("=", 2);
        if (kv.length != 2){
          throw new TypecheckException(getLocation(), Msg.format("Operator {0}: Environment variable {1} must have the form ''KEY=VALUE''", getName(), s));
        }
        res.put(kv[0],kv[1]);
      }
    }

    return res;
  }

  public boolean isInputTupleIncluded() {
    return inputTupleIncluded;
  }

  public void setInputTupleIncluded(boolean inputTupleIncluded) {
    this.inputTupleIncluded = inputTupleIncluded;
  }

  public boolean isArgumentsIncluded() {
    return argumentsIncluded;
  }

  public void setArgumentsIncluded(boolean commandArgumentsIncluded) {
    this.argumentsIncluded = commandArgumentsIncluded;
  }

  public String getWorkingDirectory() {
    return workingDirectoryExpression;
  }

  public void setWorkingDirectory(String workingDirectory) {
    this.workingDirectoryExpression = workingDirectory;
  }

  public String getInputTuplePrefix() {
    return inputTuplePrefix;
  }

  public void setInputTuplePrefix(String inputTuplePrefix) {
    this.inputTuplePrefix = inputTuplePrefix;
  }

  public String getArgumentsPrefix() {
    return argumentsPrefix;
  }

  public void setArgumentsPrefix(String argumentsPrefix) {
    this.argumentsPrefix = argumentsPrefix;
  }

  /**
   * The shouldEnable methods report which properties apply to the current settings: the command
   * line applies when the type is unset or CommandLine, the arguments apply otherwise, and the
   * thread count applies only when running asynchronously.
   */
  public boolean shouldEnableArgumentsPrefix() {
    return shouldEnableArguments();
  }

  public String getEnvironmentVariablesPrefix() {
    return environmentVariablesPrefix;
  }

  public void setEnvironmentVariablesPrefix(String environmentPrefix) {
    this.environmentVariablesPrefix = environmentPrefix;
  }

  public String getCommandLine() {
    return commandLineExpression;
  }

  public void setCommandLine(String commandLine) {
    commandLineExpression = commandLine;
  }
  
  public boolean shouldEnableCommandLine(){
    return operatorType == null || COMMAND_LINE_OPERATOR.equals(operatorType);
  }

  public boolean isCommandLineIncluded() {
    return includeCommandLineInOutput;
  }

  public void setCommandLineIncluded(boolean commandLineIncluded) {
    this.includeCommandLineInOutput = commandLineIncluded;
  }

  public boolean shouldEnableCommandLineIncluded() {
    return shouldEnableCommandLine();
  }
  
  /**
   * With the default prefix, i = 2 gives arg_2.
   */
  private String getFieldNameForArg(int i){
    return getArgumentsPrefix()+i;
  }

  public String[] getArguments() {
    return arguments;
  }

  public boolean shouldEnableArguments(){
    return !shouldEnableCommandLine();
  }
  
  public void setArguments(String[] arguments) {
    this.arguments = arguments;
  }

  public String getOperatorType() {
    return operatorType;
  }

  public void setOperatorType(String operatorType) {
    this.operatorType = operatorType;
  }

  public boolean isRunAsync() { 
    
    return runAsync; 
  
  }

  public void setRunAsync(boolean runAsync) { 
    
    this.runAsync = runAsync; 
  
  }

  public DataType getOutputType() { 
    
    return outputType; 
  
  }

  public void setOutputType(DataType outputType) { 
    
    this.outputType = outputType; 
  
  }

  public int getNumWorkerThreads() { 
    
    return numWorkerThreads; 
  
  }

  public void setNumWorkerThreads(int numWorkerThreads) { 
    
    this.numWorkerThreads = numWorkerThreads; 
  
  }

  public boolean shouldEnableNumWorkerThreads() { 
    return runAsync;
  }
}
