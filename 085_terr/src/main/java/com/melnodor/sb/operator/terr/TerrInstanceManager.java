package com.melnodor.sb.operator.terr;

import com.gs.collections.impl.map.mutable.ConcurrentHashMap;
import com.melnodor.org.apache.commons.io.FilenameUtils;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.terr.webdebug.TERRDebugWebSocket;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;
import com.tibco.terr.TerrByte;
import com.tibco.terr.TerrData;
import com.tibco.terr.TerrJava;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class to manage one or more TERR instances
 *
 */
public class TerrInstanceManager {
    
    /**
     * Holds the free instances in order, used when no instance number is given.
     */
    private ConcurrentLinkedQueue<TerrInstance> terrInstances;
    /**
     * Holds every instance by id for calls that name an instance number. Entries stay here while
     * the instance is out of the queue.
     */
    private ConcurrentHashMap<Integer,TerrInstance> terrInstancesMap;
    private TerrAdapterConfig terrAdapterConfig;
    private ExecutorService executorService;
    private ITerrOperator operator;
    
    /**
     * Create new TerrInstanceManager
     * @param operator operator that owns this manager
     * @param terrAdapterConfig adapter config
     */
    public TerrInstanceManager(ITerrOperator operator, TerrAdapterConfig terrAdapterConfig) {
        this.terrInstances = new ConcurrentLinkedQueue<TerrInstance>();
        this.terrInstancesMap = new ConcurrentHashMap<Integer,TerrInstance>();
        this.operator = operator;
        this.terrAdapterConfig = terrAdapterConfig;  
        // The executor exists only with more than one instance, and engineExecute uses it only
        // under the same condition. With one instance it stays null.
        if (this.terrAdapterConfig.getTERRInstances() > 1) {
            executorService = operator.createExecutorService(this.terrAdapterConfig.getTERRInstances());
        }
    }
    
    /**
     * Initialize manager
     * @throws StreamBaseException
     */
    public void init() throws StreamBaseException {
        // Instance ids start at 1 and run up to the configured count inclusive, for example 1, 2
        // and 3 for three instances. The map uses the same ids, so a request for instance 0 finds
        // nothing.
        for (int x = 1; x <= terrAdapterConfig.getTERRInstances(); ++x) {
            TerrInstance terrInstance = new TerrInstance(operator, terrAdapterConfig, x);
            terrInstance.init();
            terrInstances.add(terrInstance);
            terrInstancesMap.put(x, terrInstance);
        }                
    }
    
    /**
     * Load R data objects
     * @param rdataObjects R data objects to load. Key is name of file. Value is pair containing bytes of data object file and name of R object to assign
     * @throws StreamBaseException
     */
    public void loadInitRDataObjects(Map<String,Pair<ByteArrayView,String>> rdataObjects) throws StreamBaseException {
        loadInitRDataObjects(null, rdataObjects, null);
    }
    
    /**
     * R scripts, RData objects to load and R variables to set
     * @param rdataObjectFiles R scripts or R data object files to load. Key is name of file. Value is name of R object to assign
     * @param terrVars optional tuple of variables to pass into R. Can be null. Includes legal variables only
     * @throws StreamBaseException
     */
    public void loadInitRDataObjects(Map<String,String> rdataObjectFiles, Tuple terrVars) throws StreamBaseException {
        loadInitRDataObjects(rdataObjectFiles, null, terrVars);
    }
    
    /**
     * R scripts, RData objects to load and R variables to set
     * @param rdataObjectFiles R scripts or R data object files to load. Key is name of file. Value is name of R object to assign
     * @param rdataObjects R data objects to load. Key is name of file. Value is pair containing bytes of data object file and name of R object to assign
     * @param terrVars optional tuple of variables to pass into R. Can be null. Includes legal variables only
     * @throws StreamBaseException
     */
    private void loadInitRDataObjects(Map<String,String> rdataObjectFiles, Map<String,Pair<ByteArrayView,String>> rdataObjects, Tuple terrVars) throws StreamBaseException {
        // Variables are set before any scripts or data objects load, so those scripts can read
        // them.
        if (terrVars != null) {
            try {
                for (TerrInstance terrInstance: terrInstances) {
                    // An empty script means only the variables are set and nothing is evaluated.
                    executeAndCheckResult("", terrInstance, terrVars);
                }
                operator.sendLogAndStatusOutput(Operator.LogLevel.INFO, Operator.LogLevel.DEBUG, "Init", terrVars.toString(true), "Load R Initialize Variables Complete", null);
            } catch (Exception e) {
                throw new StreamBaseException(e);
            }
        }
        // load in R scripts and R data objects we received
        if (rdataObjectFiles != null || rdataObjects != null) {
            if (rdataObjectFiles != null) {
                for (Map.Entry<String,String> entry : rdataObjectFiles.entrySet()) {
                    String filename = entry.getKey();
                    String objectName = entry.getValue();
                    String ext = FilenameUtils.getExtension(filename);
                    // Every file is applied to every instance so all instances start from the same
                    // state. The first failure stops the remaining loads.
                    for (TerrInstance terrInstance: terrInstances) {
                        try {
                            // A file with an "r" extension in any case is run as script text. Any
                            // other extension is treated as serialized R data.
                            if (ext.equalsIgnoreCase("r")) {
                                executeAndCheckResult(Util.join(System.lineSeparator(), Files.readAllLines(Paths.get(filename))), terrInstance, null);
                            } else {
                                Path rdataObjectFile = Paths.get(filename);
                                loadRDataObject(terrInstance, objectName, Files.readAllBytes(rdataObjectFile));
                            }
                        } catch (Exception e) {
                            throw new StreamBaseException(e);
                        }
                    }
                }
            }
            if (rdataObjects != null) {
                for (Map.Entry<String,Pair<ByteArrayView,String>> entry : rdataObjects.entrySet()) {
                    String filename = entry.getKey();
                    String objectName = entry.getValue().second;
                    ByteArrayView data = entry.getValue().first;
                    String ext = FilenameUtils.getExtension(filename);
                    for (TerrInstance terrInstance: terrInstances) {
                        try {
                            if (ext.equalsIgnoreCase("r")) {
                                // The bytes are decoded with the platform default charset.
                                executeAndCheckResult(Util.join(System.lineSeparator(), new String[] { new String(data.array()) }), terrInstance, null);
                            } else {
                                loadRDataObject(terrInstance, objectName, data.array());
                            }
                        } catch (Exception e) {
                            throw new StreamBaseException(e);
                        }
                    }
                }
            }
            // Logged only when at least one file map was given.
            operator.sendLogAndStatusOutput(Operator.LogLevel.INFO, Operator.LogLevel.DEBUG, "Init", null, "Init complete", null);
        }
    }
    
    /**
     * Load a serialized R object
     * @param terrInstance TERR instance we are loading object on
     * @param objectName Optional object name we assign. If empty then the data is loaded with load()
     * @param rdataObject Data object to load
     */
    private void loadRDataObject(TerrInstance terrInstance, String objectName, byte[] rdataObject) throws StreamBaseException {
        try {
            // The bytes go into a temporary R variable named after the object, for example "model"
            // gives "modelStreamBaseFileData". A null name is formatted as "null".
            String terrFileObjectName = String.format("%sStreamBaseFileData", objectName);
            TerrByte terrByte = new TerrByte(rdataObject);
            terrInstance.setVariable(terrFileObjectName, terrByte);

            String result = "";
            if (Util.isEmpty(objectName)) {
                result = terrInstance.engineExecute(String.format("load(%s)", terrFileObjectName));
            } else {
                result = terrInstance.engineExecute(String.format("%s <- unserialize(%s)", objectName, terrFileObjectName));
            }
            // The engine returns an empty string on success. Any text, or null, counts as an
            // error.
            if (result == null || result.length() > 0) {
                throw new StreamBaseException(String.format("Error loading R Data object %s on instance [%s]: %s", Util.isEmpty(objectName) ? "" : (" [" + objectName + "]"), terrInstance.getInstanceId(), result));
            }
            // Runs only after a successful load. It clears and removes the temporary copy of the
            // raw bytes from the session.
            terrInstance.engineExecute(String.format("%s <- NULL", terrFileObjectName));
            terrInstance.engineExecute(String.format("remove(%s)", terrFileObjectName));
        } catch (Exception e) {
            throw new StreamBaseException(e);
        }
    }
    
    /**
     * Execute R script in R
     * @param script R script to execute
     * @param init True if this is during init phase
     * @param rdataObjectName Optional name to assign R data object to.
     * @param rdataObject Optional data object to assign
     * @param terrVars Optional tuple of variables to pass to R. Does not consider unspecified terr vars in config object
     * @param outputTuple Optional output tuple to populate with results from TERR execution
     * @param resultTuple Optional attributes to place in the output tuple
     * @param resultField Optional field to place in the output tuple
     * @return True if we were able to start processing. False otherwise
     */
    public boolean engineExecute(final String script, boolean init, final String rdataObjectName, final ByteArrayView rdataObject, Tuple inputTuple, final Tuple terrVars, final Tuple outputTuple, final Tuple resultTuple, final Schema.Field resultField, final Integer instance) {
        // The init path runs the script on every instance in the caller's thread. The finally
        // block lowers the in-flight count exactly once, whether the call succeeds or fails.
        if (init) {
            try {
                for (TerrInstance terrInstance: terrInstances) {
                    executeAndCheckResult(script, terrInstance, terrVars);
                    if (rdataObject != null) {
                        loadRDataObject(terrInstance, rdataObjectName, rdataObject.copyBytes());
                    }
                }
                operator.sendLogAndStatusOutput(Operator.LogLevel.INFO, Operator.LogLevel.DEBUG, "Init", null, "Init complete", inputTuple);
            } catch (Exception e) {
                operator.sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Init", script, e.getMessage(), e, inputTuple);
                return false;
            } finally {
                operator.decreaseTuplesInFlight();
            }
            return true;
        } else {
            // see if we need to add to queue to send to TERR, or can start executing now
            if (terrAdapterConfig.getTERRInstances() > 1) {
                // run in executor
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        engineExcute(script, inputTuple, terrVars, outputTuple, resultTuple, resultField, instance);
                    }
                });
            } else {
                // run in our thread
                engineExcute(script, inputTuple, terrVars, outputTuple, resultTuple, resultField, null);
            }
            return true;
        }
    }
    
    /**
     * Get TERR intance to user
     * @param instance TERR instance to run on. If null then it is the next available instance
     * @return TERR instance to use, set busy for this caller, or null if the referenced instance does not exist
     */
    private TerrInstance getTerrIntance(Integer instance, Tuple inputTuple) {
        TerrInstance terrInstance = null;
        if (instance == null) {
            // The queue is the pool of free instances for the next-available path. An instance
            // removed here stays out of the queue until the finally block in engineExcute adds it
            // back. poll() returns null when the queue is empty.
            terrInstance = terrInstances.poll();
        } else {
            terrInstance = terrInstancesMap.get(instance);
            if (terrInstance == null) {
                operator.sendLogAndStatusOutput(Operator.LogLevel.ERROR, Operator.LogLevel.ERROR, "Execute", "" + instance, "Instance number referenced does not exist", inputTuple);
                return null;
            }
        }
        // A numbered instance never leaves the queue, so either path can find it running another
        // request. If busy then wait here for a little and try again, and set it busy in the same step.
        if (terrInstance != null) {
            terrInstance.waitAndSetBusy();
        }
        return terrInstance;
    }
    
    /**
     * Evaluate script and return results if required
     * @param script Script to run
     * @param inputTuple Optional input tuple that created this call
     * @param terrVars Optional variables to place into the TERR environment
     * @param outputTuple Optional output tuple that we use as basis for sending out as a successful result
     * @param resultTuple Optional attributes to place in the output tuple
     * @param resultField Optional field to place in the output tuple
     * @param instance Optional TERR instance to run on. If null then the next available instance is used
     */
    private void engineExcute(String script, Tuple inputTuple, Tuple terrVars, Tuple outputTuple, Tuple resultTuple, Schema.Field resultField, Integer instance) {
        // Guards only the queue path; a numbered request is looked up in the map instead.
        if (terrInstances.size() <= 0 && instance == null) {
            operator.sendLogAndStatusOutput(Operator.LogLevel.ERROR, Operator.LogLevel.ERROR, "Execute", script, "No instance to execute on", inputTuple);
            operator.decreaseTuplesInFlight();
            return;
        }
        TerrInstance terrInstance = getTerrIntance(instance, inputTuple);
        if (terrInstance == null) {
            operator.decreaseTuplesInFlight();
            return;
        }
        // Set busy by getTerrIntance and cleared in the finally below, so the flag is false again
        // however the call ends. Other callers in getTerrIntance and performConsole wait on this flag.
        // Only an instance taken from the queue goes back into it; a numbered instance was looked
        // up in the map and never left the queue, so adding it again would put it there twice.
        boolean addInstanceBack = instance == null;
        try {
            if (!terrInstance.isEngineRunning()) {
                // An instance whose engine is not running is left out of the queue, so later
                // next-available calls no longer pick it.
                addInstanceBack = false;
                operator.sendLogAndStatusOutput(Operator.LogLevel.ERROR, Operator.LogLevel.ERROR, "Execute", script, "Instance is not running", inputTuple);
                operator.decreaseTuplesInFlight();
                return;
            }
            TerrTiming terrTiming = terrAdapterConfig.getEnableTiming() ? new TerrTiming() : null;
            if (terrTiming != null) {
                terrTiming.terrInstance = terrInstance.getInstanceId();
            }
            executeAndCheckResult(script, terrInstance, terrVars, terrTiming);
            
            // A single result field takes precedence. Otherwise each field of resultTuple is read
            // from the R variable with the same unwrapped name.
            if (resultField != null) {
                // The start time stays null when timing is off. It is unboxed only under the same
                // terrTiming check, so no null is unboxed.
                Long startGet = (terrTiming == null) ? null : System.nanoTime();
                // The field name is unwrapped so it matches the variable name used in R.
                TerrData terrData = terrInstance.getVariable(Util.unwrapExoticIdentifier(resultField.getName()));
                if (terrTiming != null) {
                    terrTiming.terrGetVariable += (System.nanoTime() - startGet);
                }
                Long startConvert = (terrTiming == null) ? null : System.nanoTime();
                Schema.Field fieldInfo = resultField;
                outputTuple.setField(fieldInfo, TerrDataConverter.converters.get(fieldInfo.getCompleteDataType()).fromTerr(terrData, fieldInfo.getCompleteDataType(), terrAdapterConfig.getFromTerrDateFormat()));
                if (terrTiming != null) {
                    terrTiming.terrToTuple += (System.nanoTime() - startConvert);
                }
            } else if (resultTuple != null) {
                for (Schema.Field field : resultTuple.getSchema().fields()) {
                    Long startGet = (terrTiming == null) ? null : System.nanoTime();
                    TerrData terrData = terrInstance.getVariable(Util.unwrapExoticIdentifier(field.getName()));
                    if (terrTiming != null) {
                        terrTiming.terrGetVariable += (System.nanoTime() - startGet);
                    }
                    Long startConvert = (terrTiming == null) ? null : System.nanoTime();
                    resultTuple.setField(field, TerrDataConverter.converters.get(field.getCompleteDataType()).fromTerr(terrData, field.getCompleteDataType(), terrAdapterConfig.getFromTerrDateFormat()));
                    if (terrTiming != null) {
                        terrTiming.terrToTuple += (System.nanoTime() - startConvert);
                    }
                }
            }
            
            if (terrAdapterConfig.getEnableTiming()) {
                operator.setTupleTimingFields(outputTuple, terrTiming);
            }
        } catch (Exception e) {
            operator.sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Execute", script, e.getMessage(), e, inputTuple);
        } finally {
            // give TERR instance back if it was taken from the queue
            if (addInstanceBack) {
                terrInstances.add(terrInstance);
            }
            terrInstance.setBusy(false);
        }
        
        // Errors caught above do not return, so the output tuple is still sent after a failed
        // execution.
        try {
            operator.sendDataTuple(outputTuple);
        } catch (StreamBaseException e) {
            operator.sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Execute", script, e.getMessage(), e, inputTuple);
        }
        operator.decreaseTuplesInFlight();
    }
    
    /**
     * Run TERR code and check to make sure no errors
     * @param script Script to run
     * @param terrInstance TERR instance to use
     * @param terrVars Optional vars to set into TERR before run
     * @throws Exception Error running TERR logic
     */
    private void executeAndCheckResult(String script, TerrInstance terrInstance, Tuple terrVars) throws Exception {
        executeAndCheckResult(script, terrInstance, terrVars, null);
    }
    
    /**
     * Run TERR code and check to make sure no errors
     * @param script Script to run
     * @param terrInstance TERR instance to use
     * @param terrVars Optional vars to set into TERR before run
     * @param terrTiming Optional timing info to gather
     * @throws Exception Error running TERR logic
     */
    private void executeAndCheckResult(String script, TerrInstance terrInstance, Tuple terrVars, TerrTiming terrTiming) throws Exception {
        setTerrVariables(terrInstance, terrVars, terrTiming);
        // An empty script only sets variables and nothing is evaluated.
        if (!Util.isEmpty(script)) {
            Long startEval = (terrTiming == null) ? null : System.nanoTime();
            String result = terrInstance.engineExecute(script);
            if (terrTiming != null) {
                terrTiming.eval += (System.nanoTime() - startEval);
            }
            // Same rule as loading: only an empty string is success. A null result is reported as
            // "Unknown".
            if (result == null || result.length() > 0) {
                throw new StreamBaseException(String.format("Error running on instance[%s]: %s", terrInstance.getInstanceId(), result == null ? "Unknown" : result));
            }
        }
    }
    
    /**
     * Set TERR variables in session
     * @param terrInstance TERR instance to set variables in
     * @param terrVars Tuple of TERR variables
     * @param terrTiming Optional timing info to gather
     * @throws Exception Error setting variables
     */
    private void setTerrVariables(TerrInstance terrInstance, Tuple terrVars, TerrTiming terrTiming) throws Exception {
        if (terrVars == null) {
            return;
        }
        for (Schema.Field field : terrVars.getSchema().fields()) {
            // Null fields are skipped, so the matching R variable keeps whatever value it already
            // had in the session.
            if (!terrVars.isNull(field)) {
                Long startConvert = (terrTiming == null) ? null : System.nanoTime();
                TerrData terrData = TerrDataConverter.converters.get(field.getCompleteDataType()).toTerr(terrVars.getField(field), field.getCompleteDataType(), terrAdapterConfig.getToTerrDateFormat());
                if (terrTiming != null) {
                    terrTiming.tupleToTerr += (System.nanoTime() - startConvert);
                }
                Long startSet = (terrTiming == null) ? null : System.nanoTime();
                terrInstance.setVariable(Util.unwrapExoticIdentifier(field.getName()), terrData);
                if (terrTiming != null) {
                    terrTiming.terrSetVariable += (System.nanoTime() - startSet);
                }
            }
        }      
    }

    /**
     * Close all TERR instances
     */
    public void shutdown() throws Exception {
        // Shuts down the instances that are in the queue, then empties it, so later next-available
        // calls report that there is no instance.
        for (TerrInstance terrInstance: terrInstances) {
            terrInstance.shutdown();
        }
        terrInstances.clear();
    }
    
    /**
     * Issue TERR console command
     * @param pauseInstance If >= 0 then this is the instance were are debugging
     * @param preExecution True if debugging at start of processing a tuple, false if debugging at the end of processing tuple
     * @return Id of the instance the console ran on, or -1 if the console could not run
     */
    public int performConsole(int pauseInstance, boolean preExecution, TERRDebugWebSocket webSocket) throws Exception {
        if (webSocket == null) {
            operator.logTerrInfo("Could not find a TERR Debug WebSocket connected to run console, debug will be skipped");
            return -1;
        }
        
        TerrInstance terrInstance = null;
        // Drains the queue until the wanted id is found. The instances passed over are set aside
        // and then added back at the tail, so the queue order changes. If the id is not in the
        // queue, for example because the instance is busy, all are put back and -1 is returned.
        if (pauseInstance >= 0) {
            // keep the other instances aside and put them back afterwards
            ConcurrentLinkedQueue<TerrInstance> tmpTerrInstances = new ConcurrentLinkedQueue<TerrInstance>();
            TerrInstance candidate;
            while ((candidate = terrInstances.poll()) != null) {
                if (candidate.getInstanceId() == pauseInstance) {
                    terrInstance = candidate;
                    break;
                }
                tmpTerrInstances.add(candidate);
            }
            for (TerrInstance instance : tmpTerrInstances) {
                terrInstances.add(instance);
            }
        } else {
            // Takes the next free instance. poll() returns null when the queue is empty, and -1
            // is returned below.
            terrInstance = terrInstances.poll();
        }
        if (terrInstance == null) {
            operator.logTerrError("Could not find a TERR instance to run console on");
            return -1;
        }
        // A numbered request may still run on the instance; the console waits for it.
        terrInstance.waitAndSetBusy();
        // Overwritten with the id actually used. A call with -1 returns, for example, 2 if
        // instance 2 was first in the queue.
        pauseInstance = terrInstance.getInstanceId();
        try {
            TerrJava.OutputHandler outputHandler = new TerrJava.OutputHandler() {
                @Override
                public void write(String data, boolean prompted) {
                    webSocket.output(data, prompted, false);
                }
            };
            TerrJava.InputHandler inputHandler = new TerrJava.InputHandler() {
                @Override
                public String readLine() {
                    // wait for input to arrive in another thread
                    StringBuffer buf = new StringBuffer();
                    // Blocks the console thread, polling every 200 ms. A null message list means
                    // the connection is gone, and it answers with q() so the console loop ends. An
                    // empty message ends the line and returns the text gathered so far.
                    while (true) {
                        List<String> messages = webSocket.getMessages();
                        if (messages == null) {
                            // connection lost
                            return "q()\n";
                        } else if (messages.size() > 0) {
                            // process messages
                            for (String message : messages) {
                                if (message.length() == 0) {
                                    return buf.toString();
                                }
                                buf.append(message);
                                buf.append("\n");
                            }
                        } else {
                            // nothing to process, wait for more
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                // eating it
                            }
                        }
                    }
                }
            };
            terrInstance.setInputOutputHandlers(outputHandler, inputHandler);
            // Sets a prompt that shows the phase and the instance, for example "Pre Inst[2] TERR
            // Command [q() to continue]>".
            terrInstance.evaluateToString("options(prompt = \"" + (preExecution ? "Pre" : "Post") + " Inst[" + terrInstance.getInstanceId() + "] TERR Command [q() to continue]>\")");
            String resultCode = "";
            String prompt = "";
            StringBuffer expression = new StringBuffer();
            while (true) {
                // An incomplete string or expression keeps the buffered text and shows the
                // continuation prompt. Any other result starts a new expression.
                if (resultCode.equals("IncompleteString")) {
                    prompt = terrInstance.evaluateToString("getOption('continueString')");
                } else if (resultCode.equals("IncompleteExpression")) {
                    prompt = terrInstance.evaluateToString("getOption('continue')");
                } else {
                    prompt = terrInstance.evaluateToString("getOption('prompt')");
                    expression.setLength(0);
                }
                outputHandler.write(prompt, true);
                String line = inputHandler.readLine();
                // An empty line is ignored unless it falls inside an unfinished string, where it
                // is part of the string.
                if (!(line.isEmpty() && !resultCode.equals("IncompleteString"))) {
                    if (expression.length() > 0) {
                        expression.append("\n");
                    }
                    expression.append(line);
                    resultCode = terrInstance.evaluateInteractive(expression.toString());
                    // q() ends the session, which lets tuple processing continue.
                    if (resultCode.equals("Quit")) {
                        resultCode = "Success";
                        break;
                    } else if (resultCode.equals("EvaluationError") || resultCode.equals("ParserError")) {
                        String error = terrInstance.getLastErrorMessage();
                        if (!error.isEmpty()) {
                            outputHandler.write(error + "\n", false);
                        }
                    }
                }
            }
        } finally {
            // The handlers are reset and the instance goes back into the queue even if evaluation
            // throws.
            terrInstance.resetInputOutputHandlers();
            terrInstances.add(terrInstance);
            terrInstance.setBusy(false);
        }
        // The final output has its last flag set to true. It is sent only when the console ends
        // normally.
        webSocket.output("", false, true);
        return pauseInstance;
    }
    
    /**
     * Standalone driver with one instance and a stub operator. With a null web socket,
     * performConsole logs a message and returns -1 at once.
     */
    public static void main(String[] args) throws Exception {
        TerrAdapterConfig terrAdapterConfig = new TerrAdapterConfig();
        
        // enable timing
        terrAdapterConfig.setEnableTiming(true);
        
        // use the StreamBase TERR
        terrAdapterConfig.setUseStreamBaseTERR(true);
        
        // run on one thread
        terrAdapterConfig.setTerrInstances(1);
        
        
        ITerrOperator testOperator = new ITerrOperator() {

            @Override
            public ExecutorService createExecutorService(int maxNumberOfWorkerThreads) {
                // A scheduled pool also serves as a plain ExecutorService for the executor path.
                return Executors.newScheduledThreadPool(maxNumberOfWorkerThreads);
            }

            @Override
            public void setTupleTimingFields(Tuple outputTuple, TerrTiming terrTiming) throws TupleException {
            }

            @Override
            public void sendLogAndStatusOutput(Operator.LogLevel statusLogLevel, Operator.LogLevel logLevel, String action, String object, String message, Tuple tuple) {
                System.out.println("Status: " + message);
            }

            @Override
            public void sendLogAndStatusOutput(Operator.LogLevel statusLogLevel, String action, String object, String message, Throwable throwable, Tuple tuple) {
                System.out.println("Status: " + message);
            }

            @Override
            public void sendDataTuple(Tuple outputTuple) throws StreamBaseException {
                System.out.println("Send Tuple: " + outputTuple.toString(true));
            }

            @Override
            public void outputConsole(String data, boolean prompted, final TerrInstance instance) {
                logTerrDebug(String.format("TERR instance [%s] console output: %s", instance.getInstanceId(), data));
            }

            @Override
            public void logTerrInfo(String message) {
                System.out.println("Info: " + message);
            }

            @Override
            public void logTerrError(String message) {
                System.out.println("Error: " + message);
            }

            @Override
            public void logTerrDebug(String message) {
                System.out.println("Debug: " + message);
            }

            @Override
            public void decreaseTuplesInFlight() {
            }

            @Override
            public boolean isLogInfoEnabled() {
                return true;
            }

            @Override
            public boolean isLogErrorEnabled() {
                return true;
            }

            @Override
            public boolean isLogDebugEnabled() {
                return true;
            }
            
        };
        
        TerrInstanceManager terrInstanceManager = new TerrInstanceManager(testOperator, terrAdapterConfig);
        terrInstanceManager.init();
        terrInstanceManager.performConsole(-1, true, null);
    }
    
}
