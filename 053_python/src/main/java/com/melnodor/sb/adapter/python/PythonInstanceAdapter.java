/*
 * Operator that owns a Python instance and publishes it in a shared registry for Python operators
 * to find. In LOCAL mode, init starts a process from the executable, working directory, arguments
 * and environment settings and registers it under this operator's fully qualified name; shutdown
 * closes it and unregisters it. In GLOBAL mode it takes the instance registered under the global
 * id, and only control-port commands load, close or unregister global instances. An optional
 * control port accepts start and stop commands at run time.
 */
package com.melnodor.sb.adapter.python;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.net.URL;
import java.util.Map;

public class PythonInstanceAdapter extends Operator implements Parameterizable {
        
    private static final long serialVersionUID = 1L;

    /**
     * Compared, ignoring case, against the command field of a control tuple.
     */
    private static final String COMMAND_STOP = "stop";
    
    private static final String COMMAND_START = "start";

    /**
     * Defaults: LOCAL mode, the python executable, the current directory, no arguments or
     * environment entries, and the control port off.
     */
    private PythonAdapter.InstanceType instanceType = PythonAdapter.InstanceType.LOCAL;

    private String globalInstanceId = "";

    private String executable = "python";

    private String workingDir = ".";

    private boolean useTempFile = false;

    private boolean captureOutput = false;

    private String[] arguments = new String[]{};

    private String[][] envVariables = new String[][]{};

    private boolean enableControlPort = false;

    private LogLevel logLevel = LogLevel.INFO;


    /**
     * The instance that was started or looked up. It is null before init and after a LOCAL stop,
     * and may be null in GLOBAL mode when nothing is registered under the id.
     */
    private PythonInstance instance;

    public PythonInstanceAdapter() {
        super();
        
        // Starts with no input or output ports; getPortCounts adds one input port when the control
        // port is enabled.
        setPortHints(0, 0);
        setDisplayName("TIBCO StreamBase Operator For Python Instance");
        setShortDisplayName("Python Instance");

        setDisplayDescription("Use the Python Instance operator to specify and configure the name and features of a constrained local instance execution environment for a set of Python operators.");
    }

    @Override
    public URL getIconResource(IconKind iconType) {
        return PythonInstanceAdapterIcons.getIconResource(iconType);
    }

    public boolean allowsConcurrency() {
        return false;
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(isEnableControlPort()? 1: 0, 0);
    }    

    /**
     * Offers the control port schema whatever the stream name is.
     */
    public Schema[] getProposedInputSchemas(String streamName) {
        return new Schema[] { PythonInstanceAdapterSchemas.createControlPortSchema(streamName) };
    }
    
    /**
     * The input schema is checked only when the control port is enabled, because port 0 does not
     * exist otherwise.
     */
    public void typecheck() throws PropertyTypecheckException, TypecheckException {
        if(isEnableControlPort()){
            PythonInstanceAdapterSchemas.checkInputSchema(this, getInputSchema(0));
        }
    }

    @Override
    public void processTuple(int port, Tuple tuple) throws StreamBaseException {
        // A null tuple or a null command field becomes an empty string, which matches neither
        // command. Empty or unknown commands are therefore ignored.
        String command = tuple != null && !tuple.isNull("command") ? tuple.getString("command") : "";
        if(command.equalsIgnoreCase(COMMAND_STOP)) {
            stopInstance(true);
        } else if(command.equalsIgnoreCase(COMMAND_START)) {
            startInstance(true);
        }
    }

    public void init() throws StreamBaseException
    {
        startInstance(false);
    }

    public void shutdown() {
        stopInstance(false);
    }


    /**
     * In LOCAL mode a running instance is stopped first, so a start command acts as a restart. An
     * empty or null executable or working directory leaves the builder's own setting in place.
     * Every envVariables entry must hold at least a name and a value; a shorter entry throws
     * ArrayIndexOutOfBoundsException.
     */
    private void startInstance(boolean fromCommand) throws StreamBaseException {
        if(instanceType.equals(PythonAdapter.InstanceType.LOCAL))
        {
            if(instance != null){
                stopInstance(false);
            }
            PythonProxyBuilder builder = PythonProxyBuilder.newBuilder();

            if(executable!=null && !"".equals(executable)){
                builder.setExecutable(executable);
            }
            if(workingDir != null && !"".equals(workingDir)){
                builder.setWorkingDir(workingDir);
            }
            builder.setUseTempFile(isUseTempFile());
            builder.setCaptureOutput(isCaptureOutput());
            if(arguments != null){
                for(String argument: arguments){
                    builder.addArgument(argument);
                }
            }
            if(envVariables != null){
                for(String[] pair: envVariables){
                    builder.addEnvVariable(pair[0], pair[1]);
                }
            }

            builder.setLogger(getLogger());

            instance = new PythonInstanceImpl(builder.build());
            // The instance is registered under this operator's fully qualified name, which is the
            // id that PythonAdapterRuntimeImpl computes from a Local Instance Id.
            PythonInstanceSharedObject.getSharedObject(this).registerInstance(getFullyQualifiedName(), instance);
        } else {
            // At init this branch only looks up the instance. A start command first loads the
            // instances for the global id through PythonInstanceConfigLoader and registers each
            // one under its key.
            if(fromCommand)
            {
                Map<String, PythonInstance> instances = PythonInstanceConfigLoader.loadInstances(getGlobalInstanceId(), this);
                for(Map.Entry<String, PythonInstance> entry: instances.entrySet()){
                    PythonInstanceSharedObject.getSharedObject(this).registerInstance(entry.getKey(), entry.getValue());
                }
            }
            instance = PythonInstanceSharedObject.getSharedObject(this).getInstance(getGlobalInstanceId());

        }        
    }
    
    /**
     * Does nothing when there is no instance. In LOCAL mode it closes the instance, unregisters it
     * and clears the field. In GLOBAL mode it acts only on a stop command: it closes the instance
     * and unregisters the global id, and the field keeps its reference.
     */
    private void stopInstance(boolean fromCommand) {
        if(instance == null)
            return;
        if(instanceType.equals(PythonAdapter.InstanceType.LOCAL)) {
            instance.close();                    
            try {
                PythonInstanceSharedObject.getSharedObject(this).unregisterInstance(getFullyQualifiedName());
            } catch (StreamBaseException e) {
                // Unregister failures are logged rather than thrown, because this method is also
                // reached from shutdown, which declares no exceptions.
                getLogger().error("Failed unregistering local Python instance '" + getFullyQualifiedName() + "'", e);
            }
            instance = null;
        } else if(instanceType.equals(PythonAdapter.InstanceType.GLOBAL) && fromCommand) {
            instance.close();                    
            try {
                PythonInstanceSharedObject.getSharedObject(this).unregisterInstance(getGlobalInstanceId());
            } catch (StreamBaseException e) {
                getLogger().error("Failed unregistering global Python instance '" + getGlobalInstanceId() + "'", e);
            }
        }
    } 

    public void setInstanceType(PythonAdapter.InstanceType instanceType) {
        this.instanceType = instanceType;
    }

    public PythonAdapter.InstanceType getInstanceType() {
        return instanceType;
    }

    public void setGlobalInstanceId(String globalInstanceId) {
        this.globalInstanceId = globalInstanceId;
    }

    public String getGlobalInstanceId() {
        return globalInstanceId;
    }

    /**
     * True only in GLOBAL mode, the only mode that reads globalInstanceId.
     */
    public boolean shouldEnableGlobalInstanceId() {
        return instanceType.equals(PythonAdapter.InstanceType.GLOBAL);
    }

    public void setExecutable(String executable) {
        this.executable = executable;
    }

    public String getExecutable() {
        return executable;
    }

    /**
     * True only in LOCAL mode. The executable, working directory, temp-file, capture-output,
     * argument and environment settings are read only when a LOCAL instance starts.
     */
    public boolean shouldEnableExecutable() {
        return instanceType.equals(PythonAdapter.InstanceType.LOCAL);
    }

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public boolean shouldEnableWorkingDir() {
        return instanceType.equals(PythonAdapter.InstanceType.LOCAL);
    }

    public void setUseTempFile(boolean useTempFile) {
        this.useTempFile = useTempFile;
    }

    public boolean isUseTempFile() {
        return useTempFile;
    }

    public boolean shouldEnableUseTempFile() {
        return instanceType.equals(PythonAdapter.InstanceType.LOCAL);
    }

    public void setCaptureOutput(boolean captureOutput) {
        this.captureOutput = captureOutput;
    }

    public boolean isCaptureOutput() {
        return captureOutput;
    }

    public boolean shouldEnableCaptureOutput() {
        return instanceType.equals(PythonAdapter.InstanceType.LOCAL);
    }

    /**
     * Stores the array reference it is given. A null array is allowed; startInstance then adds no
     * arguments.
     */
    public void setArguments(String[] arguments) {
        this.arguments = arguments;
    }

    public String[] getArguments() {
        return arguments;
    }

    public boolean shouldEnableArguments() {
        return instanceType.equals(PythonAdapter.InstanceType.LOCAL);
    }

    /**
     * Each inner array is read as a name at index 0 and a value at index 1. A null outer array
     * adds no variables.
     */
    public void setEnvVariables(String[][] envVariables) {
        this.envVariables = envVariables;
    }

    public String[][] getEnvVariables() {
        return envVariables;
    }

    public boolean shouldEnableEnvVariables() {
        return instanceType.equals(PythonAdapter.InstanceType.LOCAL);
    }

    public void setEnableControlPort(boolean enableControlPort) {
        this.enableControlPort = enableControlPort;
    }

    /**
     * Also decides the input port count and whether typecheck checks the control schema.
     */
    public boolean isEnableControlPort() {
        return enableControlPort;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

        
}
