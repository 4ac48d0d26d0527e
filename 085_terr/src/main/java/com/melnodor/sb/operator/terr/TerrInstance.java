package com.melnodor.sb.operator.terr;

import com.melnodor.sb.StreamBaseException;
import com.tibco.terr.TerrData;
import com.tibco.terr.TerrJava;
import com.tibco.terr.TerrJavaRemote;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class that wraps the TerrJavaRemote class
 */
public class TerrInstance {

    /** the default terr library relative path */
    private static final String TERR_FOLDER = "terr";

    /** TIBCO StreamBase environment variable name. This is used to construct the default path to the TERR library */
    private static final String STREAMBASE_HOME_ENV_VARIABLE = "TIBCO_EP_HOME";

    /** the TERR_HOME environment variable name */
    private static final String TERR_HOME_ENV_VARIABLE = "TERR_HOME";

    /** the TERR Adapter configuration */
    private TerrAdapterConfig terrAdapterConfig;

    /** the remote TERR engine */
    private TerrJavaRemote engine = new TerrJavaRemote();

    /** this TERR instance's unique ID */
    private int instanceId = 0;

    /** the output handle for this instance, used to populate output stream */
    private TerrInstanceOutputHandler outputHandler;

    /** the operator containing all the TERR code */
    private ITerrConsoleOperator operator;

    /** flag to check whether or not the engine is currently executing a task */
    private AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Constructor for TERR Instance
     */
    public TerrInstance(final ITerrConsoleOperator operator,
            final TerrAdapterConfig terrAdapterConfig, final int instanceId) {
        this.terrAdapterConfig = terrAdapterConfig;
        this.instanceId = instanceId;
        this.operator = operator;
        // Each instance has its own handler, so console output reaches the operator tagged with
        // this instance.
        outputHandler = new TerrInstanceOutputHandler(this);
    }

    /**
     * Set this instance as busy or not
     */
    public void setBusy(boolean busy) {
        // An AtomicBoolean makes a busy value set on one thread visible to the others.
        this.busy.set(busy);
    }

    /**
     * Wait until this instance is not busy, then set it busy, in one step so that no other caller
     * can set it busy in between
     */
    public void waitAndSetBusy() {
        while (!busy.compareAndSet(false, true)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // eat it
            }
        }
    }

    /**
     * Method to see if this engine instance is busy or not
     */
    public boolean isBusy() {
        return busy.get();
    }

    /**
     * @return the operator
     */
    public ITerrConsoleOperator getOperator() {
        return operator;
    }

    /**
     * @param operator the operator to set
     */
    public void setOperator(ITerrConsoleOperator operator) {
        this.operator = operator;
    }

    /**
     * Method to setup the TERR engine and start up that instance. The TERR
     * home, engine parameters, Java home, Java options, environment and
     * process affinity are taken from the adapter configuration.
     */
    public void init() throws StreamBaseException {

        // TERR home and library links are set up before the engine options, and the output handler
        // is attached before startEngine. Any failure is wrapped with its message in a
        // StreamBaseException.
        try {
            setupTerrHome();
            setEngineParameters();
            setJavaHome();
            setJavaOptions();
            setEnvironment();
            setAffinity();
            engine.setOutputHandler(outputHandler);
            engine.startEngine();

        } catch (Exception e) {
            throw new StreamBaseException(String.format(
                    "Error starting TERR instance: %s", e.getMessage()), e);
        }
    }

    /**
     * Set the input and output handlers used by TERR.
     */
    public void setInputOutputHandlers(
            TerrJava.OutputHandler outputHandler,
            TerrJava.InputHandler inputHandler) {
        engine.setOutputHandler(outputHandler);
        engine.setInputHandler(inputHandler);
    }

    /**
     * Reset input and output handlers back to defaults.
     */
    public void resetInputOutputHandlers() {
        // This restores this instance's own output handler and removes any input handler.
        engine.setOutputHandler(outputHandler);
        engine.setInputHandler(null);
    }

    /**
     * @return System TERR_HOME Environment variable
     */
    public static String getTERRHomeEnvironmentVaraible() {
        return System.getenv(TERR_HOME_ENV_VARIABLE);
    }

    /**
     * Set the TERR Home environment variable if required and link terr Library
     * to StreamBase
     * 
     * @throws StreamBaseException
     */
    private void setupTerrHome() throws StreamBaseException {

        // TERR home precedence: the bundled TERR comes first (application/shared/terr under the
        // working directory, else $TIBCO_EP_HOME/terr), then the configured TERR home, then
        // TERR_HOME. If none applies, this throws.
        if (terrAdapterConfig.getUseStreamBaseTERR()) {
            File dir =
                    new File("application" + File.separatorChar + "shared"
                            + File.separatorChar + TERR_FOLDER);

            if (dir.exists() == true) {
                String terrHome = dir.getAbsolutePath();
                engine.setTerrHome(terrHome);
                linkLibraries(terrHome);
            } else {
                // If TIBCO_EP_HOME is unset, getenv returns null and Paths.get throws
                // NullPointerException, which init wraps in a StreamBaseException.
                String terrHome =
                        Paths.get(
                                System.getenv(STREAMBASE_HOME_ENV_VARIABLE),
                                TERR_FOLDER).toString();
                engine.setTerrHome(terrHome);
                linkLibraries(terrHome);
            }
        } else if (terrAdapterConfig.getTERRHome().length() > 0) {
            String terrHome = terrAdapterConfig.getTERRHome();
            engine.setTerrHome(terrHome);
            linkLibraries(terrHome);
        } else {
            String terrHome = getTERRHomeEnvironmentVaraible();
            if (terrHome != null && terrHome.length() > 0) {
                engine.setTerrHome(terrHome);
                linkLibraries(terrHome);
            } else {
                throw new StreamBaseException(String.format(
                        "Unable to set TERR Instance[%s] TERR Home",
                        getInstanceId()));
            }
        }
    }

    /**
     * Method to symbolically link the TERR library files into StreamBase's
     * prodlib folder, or devlib if prodlib does not exist
     */
    private void linkLibraries(final String terrHome) {

        // Only the lib/x86_64-apple-darwin folder is scanned. When it is missing, listFiles
        // returns null and nothing is linked.
        File folder =
                new File(terrHome + File.separatorChar + "lib"
                        + File.separatorChar + "x86_64-apple-darwin");
        File[] listOfFiles = folder.listFiles();

        if (listOfFiles != null) {
            for (int i = 0; i < listOfFiles.length; i++) {
                if (listOfFiles[i].isFile()) {

                    // Links go into prodlib under the working directory, or into devlib when
                    // prodlib does not exist.
                    File dest = new File("prodlib");
                    if (dest.exists() == false) {
                        dest = new File("devlib");
                    }

                    try {

                        // An existing link makes createSymbolicLink throw an IOException, so
                        // re-initialising does not fail. Any other IOException is ignored too.
                        Files.createSymbolicLink(new File(dest,
                                listOfFiles[i].getName()).toPath(),
                                listOfFiles[i].toPath());
                    } catch (IOException e) {
                        // the link may already exist; ignore
                    }

                }
            }
        }
    }

    /**
     * Methods that set overrides on the TERR Engine
     */

    private void setEngineParameters() {
        if (terrAdapterConfig.getTERREngineParameters() != null
                && terrAdapterConfig.getTERREngineParameters().length() > 0) {
            engine.setEngineParameters(terrAdapterConfig
                    .getTERREngineParameters());
        }
    }

    private void setJavaHome() {
        // A configured Java home applies only when the bundled TERR is not used.
        if (terrAdapterConfig.getUseStreamBaseTERR() == false
                && terrAdapterConfig.getTERRJavaHome() != null
                && terrAdapterConfig.getTERRJavaHome().length() > 0) {
            engine.setJavaHome(terrAdapterConfig.getTERRJavaHome());
        }
    }

    private void setJavaOptions() {
        if (terrAdapterConfig.getTERRJavaOptions() != null
                && terrAdapterConfig.getTERRJavaOptions().length() > 0) {
            engine.setJavaOptions(terrAdapterConfig.getTERRJavaOptions());
        }
    }

    private void setEnvironment() {
        if (terrAdapterConfig.getTERREnvironment() != null
                && terrAdapterConfig.getTERREnvironment().size() > 0) {
            engine.setEnvironmentVariables(terrAdapterConfig
                    .getTERREnvironment());
        }
    }

    private void setAffinity() {
        // Affinity is looked up per instanceId; null leaves the engine's default in place.
        int affinity[] = terrAdapterConfig.getTERRProcessAffinity(instanceId);

        if (affinity != null) {
            engine.setAffinity(affinity);
        }
    }

    /**
     * @return the instanceId
     */
    public int getInstanceId() {
        return instanceId;
    }

    /**
     * Execute a script in non-interactive mode
     * 
     * @param script
     *            Code to be run by TERR
     * @return engine output
     * @throws Exception
     *             engine error
     */
    public String engineExecute(String script) throws Exception {
        // Scripts run non-interactively by default.
        return engineExecute(script, false);
    }

    /**
     * Execute a script
     * 
     * @param script
     *            Code to be run by TERR
     * @param interactive
     *            mode
     * @return output messages
     * @throws Exception
     *             engine error
     */
    public String engineExecute(String script, boolean interactive)
            throws Exception {
        return engine.engineExecute(script, interactive);
    }

    /**
     * Evaluate a script and return the result as a string
     * 
     * @param script
     *            to be evaluated
     * @return String
     * @throws Exception
     *             engine error
     */
    public String evaluateToString(String script) throws Exception {
        return engine.evaluateToString(script);
    }

    /**
     * Evaluate a script in interactive mode
     * 
     * @param script
     *            to be evaluated
     * @return output messages
     */
    public String evaluateInteractive(String script) throws Exception {
        return engine.evaluateInteractive(script);
    }

    /**
     * if there is an error in engine at runtime, you would need to get the last
     * error message.
     * 
     * @return last error message
     */
    public String getLastErrorMessage() {
        return engine.getLastErrorMessage();
    }

    /**
     * Get a TerrData object for a variable in the R Session
     * 
     * @param variable
     *            to get
     * @return TerrData object
     */
    public TerrData getVariable(String variable) throws Exception {
        return engine.getVariable(variable);
    }

    /**
     * Set a terrData object for a variable in the R Session
     * 
     * @param variable
     *            to set
     * @param terrData
     *            Data to set the variable to
     */
    public void setVariable(String variable, TerrData terrData)
            throws Exception {
        engine.setVariable(variable, terrData);
    }

    /**
     * Method to check if engine is running
     * 
     * @return Engine is Running
     * @throws Exception
     *             engine error
     */
    public boolean isEngineRunning() throws Exception {
        return engine.isEngineRunning();
    }

    /**
     * Method to shutdown the engine instance
     */
    public void shutdown() throws Exception {

        // Only a running engine is stopped, so calling shutdown on a stopped instance does nothing
        // further here.
        if (engine.isEngineRunning()) {
            engine.stopEngine();
        }
    }

    /**
     * Class used to implement the TERR output handle and direct generate output
     * to the operator output stream
     */
    private class TerrInstanceOutputHandler implements
            TerrJava.OutputHandler {

        /** the TERR instance */
        private TerrInstance instance;

        /**
         * Constructor for TerrInstanceOutputHandler
         * 
         * @param instance
         *            the TERR instance for this handler
         */
        public TerrInstanceOutputHandler(final TerrInstance instance) {
            this.instance = instance;
        }

        /**
         * Method to write output from TERR to the output stream
         * 
         * @param data
         *            the output generated from TERR
         * @param prompted
         *            flag to tell whether we are prompted back for more data
         */
        @Override
        public void write(String data, boolean prompted) {
            // This reads the outer instance's operator field at call time, so setOperator
            // redirects later output.
            operator.outputConsole(data, prompted, instance);
        }
    }
}
