/*
 * Runs feed simulations from the command line in one of two ways. With no simulation file it
 * parses the options and hands them to FeedSimCmdLineRunner.generateDefaultLoad. With a file it
 * may first convert a legacy version-1 file into a temporary file. It then configures, validates
 * and starts a simulation MBean on the platform MBean server through JMX invoke calls. The main
 * thread waits on a semaphore for a start or failure notification, then exits from the input
 * dispatcher's thread. Static option flags are shared between run and init, so options must be
 * parsed before getDefault is first called.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.org.apache.commons.cli.CommandLine;
import com.melnodor.org.apache.commons.cli.Option;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.feedsim.converter.FeedSimConverter;
import com.melnodor.sb.feedsim.distributions.FeedSimCmdLineGenerationContext;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimInputListener;
import com.melnodor.sb.util.CLI;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.emf.common.util.URI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Simple command line runner for Feed Simulations.
 *
 */
public class sbfeedsim
{

    /**
     * Process exit codes: 1 for errors, 2 for warnings (a legacy file run without --legacy, or
     * validation warnings without --force), 0 for success; some calls pass the literals 0 and 1
     * directly.
     */
    public static final int EXIT_CODE_ERROR = 1;
    public static final int EXIT_CODE_WARN = 2;
    public static final int EXIT_CODE_OK = 0;

    /**
     * Set by -a; passed both to the default-load path and to the SetRunAsFastAsPossible MBean
     * operation.
     */
    private static boolean fAsFastAsPossible;

    /**
     * Prints each tuple the simulator sends; installed unless -q (quiet) is given.
     */
    private static final class StdOutInputListener implements FeedSimInputListener
    {
        public void sentTuple(String streamName, Tuple tuple) {
            // One line per tuple: the stream name, a space, then the tuple's text form.
            System.out.println(Msg.format("{0} {1}", streamName, tuple.toString(' ', '\"', true, false)));
        }
    }

    /** 
     * When set, exit() throws FeedsimExitedException instead of terminating the JVM
     */
    private boolean fThrowExceptionInsteadOfCallingSystemExit = false;
    /**
     * Carries no message or exit code, so a caller in throw mode learns only that an exit was
     * requested, not which code.
     */
    public class FeedsimExitedException extends RuntimeException { 
        private static final long serialVersionUID = 7637530405918874101L;
    }

    /**
     * A fresh instance starts in System.exit mode, so every exit() call from the command line ends
     * the JVM.
     */
    public static void main(String[] args) throws Exception {
        new sbfeedsim().run(args);
    }

    /**
     * Flow: parse options, range-check them, then either generate the default load and return, or
     * load, convert, configure, validate and start a simulation file, and finally block until it
     * ends; most failure paths end in exit().
     */
    public void run(String[] args) throws Exception {
        // A null local means the option was not given; only non-null values are forwarded to the
        // MBean below.
        Long fMaxTuples=null, fMaxTime=null;
        Boolean fPrefillTupleBuffer=null;
        Integer fTupleBufferSize=null;
        Double multiplier=null;
        String[] selectStreams = null;
        String streamList=null;
        // Starts from the environment's URI; -p and -u both overwrite it, and whichever comes
        // later in getOptions order wins.
        String fSBURI = StreamBaseURI.fromEnvironment().toString();

        // Parse command line options
        CLI g = new CLI("sbfeedsim",
            CLI.newArgOption(null, "max-tuples", "generate at most <max-tuples> tuples"),
            CLI.newArgOption(null, "max-time", "generate at most <max-time> seconds of data"),
            new Option("l", "legacy", false, "force on-the-fly conversion and execution of old Feed Simulations"),
            new Option("c", "convert", false, null),
            new Option("f", "force", false, "run Simulation even if warnings occur during application compatibility validation"),
            new Option("a", null, false, "Run this simulation as fast as possible"),
            CLI.newArgOption("b", null, "change the maximum number of tuples" +
                " to buffer on each stream to <arg> (default is 100; use 0 to disable all buffering)"),
            CLI.newArgOption("p", null, "equivalent to '-u sb://<arg>/'"),
            new Option("q", null, false, "quiet: don't display tuples"),
            CLI.newArgOption("s", null, "comma separated list of streams to enqueue to. Only valid without .sbfs file"),
            CLI.newArgOption("u", null, "connect to server at URI (defaults to sb://localhost:10000/)"),
            CLI.newArgOption("x", null, "speed up all streams by factor of <arg>"),
            CLI.newArgOption("z", null, "use long seed value <arg> (or \"clock\")"),
            CLI.newArgOption("B", null, "change the number of tuples" +
                    " to buffer when using data file and JDBC data sources. Default is 40,000"),
            CLI.newArgOption("F", null, "For data files and JDBC data sources, completely" +
                " prefill the tuple buffer before sending the first tuple"),
            CLI.newJVMJOption("Pass <jvm-option> directly to the JVM", "jvm-option")
        )
        {
            // Routes the CLI's own exits (help, usage errors) through exit() so throw mode also
            // covers them.
            @Override
            protected void onHandleExit(int exitCode) {
                sbfeedsim.this.exit(exitCode);
            }
        };

        {
            // Extra usage lines shown in the help header, one per way of invoking the tool.
            CharSequence[] useCases = new CharSequence[] {
                "-c, --convert FILE.sbfs: Convert a legacy Feed Simulation and print the result to screen",
                "no sbfs file: Generate default load for all input streams"
            };
            g.newHelpOptions().header(new CLI.MultiCaseHelp("sbfeedsim",
                useCases));
        }

        CommandLine cline = g.parseOptions(args);

        // Options are handled in the order getOptions returns them; range checks run after the
        // loop, so they do not depend on that order.
        for (Option cmdOpt : cline.getOptions()) {
            // Options with no short name (only --max-tuples and --max-time here) are matched by
            // long name; all others by their single-character id.
            if (null == cmdOpt.getOpt()) {
                switch (cmdOpt.getLongOpt()) {
                    case "max-tuples":
                     {
                       String tupleArg = cmdOpt.getValue();
                       // Long.decode accepts hex and octal too, e.g. "0x10" gives 16; a
                       // non-positive result is rejected after the loop.
                       fMaxTuples = getLongArgOrExit("max-tuples", tupleArg);
                       break;
                     }
                    case "max-time":
                    {
                      String timeArg = cmdOpt.getValue();
                      fMaxTime = getLongArgOrExit("max-time", timeArg);
                      break;
                    }
                }
            } else {
                switch(cmdOpt.getId()) {
                // -B must parse as a non-negative int; a negative value is turned into a
                // NumberFormatException so it shares the error path, e.g. "-5" is rejected and "0"
                // is accepted.
                case 'B':
                    String dsBufSizeArg = cmdOpt.getValue();
                    try {
                        int bufSize = Integer.parseInt(dsBufSizeArg);
                        if (bufSize < 0)
                            throw new NumberFormatException();
                        fTupleBufferSize = new Integer(bufSize);
                    }
                    catch (NumberFormatException e) {
                        System.err.println(Msg.format("Invalid buffer size for -B option: {0}", new Object[] {dsBufSizeArg}));
                        exit(1);
                    }
                    break;
                case 'F':
                    // Only -F sets this; without it the MBean's prefill setting is left untouched.
                    fPrefillTupleBuffer = new Boolean(true);
                    break;
                case 'a':
                    fAsFastAsPossible = true;
                    break;
                case 'b':
                    String bufSizeArg = cmdOpt.getValue();
                    try {
                        int bufSize = Integer.parseInt(bufSizeArg);
                        // The per-stream buffer size is kept in a static field on
                        // FeedSimCmdLineRunner, not forwarded through JMX like -B.
                        FeedSimCmdLineRunner.fBufferSizePerStream = bufSize;
                        if (bufSize < 0)
                            throw new NumberFormatException();
                    }
                    catch (NumberFormatException e) {
                        System.err.println(Msg.format("Invalid buffer size for -b option: {0}", new Object[] {bufSizeArg}));
                        exit(1);
                    }
                    break;
                case 'c':
                    fConvertToScreen  = true;
                    break;
                case 'f':
                    fignoreWarnings = true;
                    break;
                case 'l':
                    flegacyMode  = true;
                    break;
                case 'p':
                        String port = cmdOpt.getValue().trim();
                    try {
                        int val = Integer.parseInt(port);
                        if (val <= 0)
                            throw new NumberFormatException();
                    }
                    catch (NumberFormatException e) {
                        System.err.println("Invalid port option for -p: " + port);
                        exit(1);
                    }
                    fSBURI = new String("sb://localhost:" + port + "/");
                    break;
                case 'q':
                    fQuietMode = true;
                    break;
                case 's':
                    // The raw list is kept for the error message at the file check; "a,b" splits
                    // into ["a","b"].
                    streamList = cmdOpt.getValue();
                    selectStreams = streamList.split(",");
                    break;
                case 'u':
                    fSBURI = cmdOpt.getValue();
                    break;
                case 'x':
                    String multArg = null;
                    try {
                        multArg = cmdOpt.getValue();
                        // Any value Double.valueOf accepts, e.g. "2.5"; a non-positive multiplier
                        // is rejected after the loop.
                        multiplier = Double.valueOf(multArg);
                    }
                    catch (NumberFormatException e) {
                        System.err.println("Invalid multiplier option for -x: " + multArg);
                        exit(1);
                    }
                    break;
                case 'z':
                    String randomSeed = cmdOpt.getValue();
                    // "clock" seeds from the current time in milliseconds; any other value must
                    // decode as a long, and the seed is stored in a static field.
                    if(randomSeed.equals("clock"))
                        FeedSimCmdLineGenerationContext.RANDOM_SEED = System.currentTimeMillis();
                    else
                        FeedSimCmdLineGenerationContext.RANDOM_SEED = getLongArgOrExit("seed", randomSeed);
                    break;
                }
            }
        }

        // Zero and negative limits are rejected here rather than inside the option loop.
        if (fMaxTuples != null && fMaxTuples <= 0) {
            System.err.println("--max-tuples must specify a positive value");
            exit(1);
        }

        if (fMaxTime != null && fMaxTime <= 0) {
            System.err.println("--max-time must specify a positive value");
            exit(1);
        }

        if (multiplier != null && multiplier <= 0) {
            System.err.println("-x must specify a positive value");
            exit(1);
        }

        // Arguments left after option parsing; only the first is used as the simulation file.
        String[] positionalArgs = cline.getArgs();

        // No simulation file given: run the default load for the server's input streams, or for
        // just the streams named by -s.
        if (0 == positionalArgs.length) {
            if (fConvertToScreen) {
                System.err.println("Missing required legacy Feed Simulation file argument");
                g.showUsageDiagnostic();
            }

            try {
                // A null listener in quiet mode means sent tuples are not printed.
                FeedSimCmdLineRunner.generateDefaultLoad(fSBURI, multiplier, fMaxTuples, fMaxTime, true, (fQuietMode?null:new StdOutInputListener()), fAsFastAsPossible, selectStreams);
            }
            catch (StreamBaseException e) {
                System.err.println(Msg.format("Unable to generate default load: {0}", new Object[]{e.getMessage()}));
                Msg.debug(e);
                exit(1);
            }

            // Done running the default load; exit now
            return;
        }

        // Ok, the user passed us a .sbfs file. Does it exist? Do we care?
        fSimulationFile = positionalArgs[0];

        // -s is only valid with the default load, so combining it with a file is an error.
        if (selectStreams != null) {
            System.err.println(Msg.format("Individual streams can not be set with a simulation file: {0}", new Object[]{streamList}));
            exit(1);
        }

        if (fSimulationFile == null) {
            System.err.println("Missing required Feed Simulation file argument");
            g.showUsageDiagnostic();
        }

        File inputFile = new File(fSimulationFile);

        // canRead is false both for a missing file and for one without read permission.
        if (!inputFile.canRead()) {
            System.err.println(Msg.format("Cannot read input file \"{0}\"", new Object[]{fSimulationFile}));
            exit(1);
        }

        // Do we want to convert, or simply run?
        FeedSimConverter fs1converter = new FeedSimConverter(inputFile);
        try {
            // loadFS1 reads the file and returns the path of the application it references; a
            // version of 1 marks a legacy file.
            String refApp = fs1converter.loadFS1();
            if (fs1converter.getInputSimVersion() == 1) {
                // A legacy file is refused with the warning code unless --legacy or --convert was
                // given.
                if (flegacyMode == false && fConvertToScreen == false) {
                    System.out.println(Msg.format("Input simulation file {0} is a legacy Feed Simulation file.", new Object[]{inputFile.getName()}));
                    System.out.println("Please use sbfeedsim-old to run this simulation file, or use the --legacy option to attempt on-the-fly conversion and execution under this Simulator.");
                    System.out.println("Note that not all legacy simulations can be converted properly; please refer to the documentation for details.");
                    exit(sbfeedsim.EXIT_CODE_WARN);
                }
                
                // Retrieve the legacy app's stream name to schema mapping
                try {
                    // May come back empty if the referenced application cannot be found or read;
                    // conversion then proceeds without type information.
                    Map<String, Schema> schemaInfo = getSchemaInfoFromRefApp(refApp, inputFile);

                    // Generate in temporary file and set up JMX commands
                    inputFile = Util.createTempFile("sbfs_cvrt", ".sbfs");
                    // inputFile now points at the converted temporary file, so the MBean loads the
                    // converted simulation rather than the original.
                    inputFile.deleteOnExit();
                    fs1converter.Convert(inputFile, schemaInfo);
                    
                    // --convert prints the converted file and exits with OK without contacting the
                    // server.
                    if (fConvertToScreen) {
                        System.out.println(Util.readAll(inputFile));
                        exit(sbfeedsim.EXIT_CODE_OK);
                    }
                }
                catch (StreamBaseException e) {
                    System.err.println(Msg.format("Error during legacy Feed Simulation conversion ({0})", new Object[]{e.getMessage()}));
                    Msg.debug(e);
                    exit(sbfeedsim.EXIT_CODE_ERROR);
                }
            }
            else if (fConvertToScreen) {
                System.out.println("Input simulation is not a legacy Feed Simulation to convert; exiting");
                exit(sbfeedsim.EXIT_CODE_ERROR);
            }
        } catch (StreamBaseException e) {
            System.err.println(Msg.format("Invalid or unsupported Legacy Feed Simulation conversion ({0}); use sbfeedsim-old instead", new Object[]{e.getMessage()}));
            Msg.debug(e);
            exit(sbfeedsim.EXIT_CODE_ERROR);
        } catch (IOException e) {
            System.err.println(Msg.format("Error reading or converting legacy Feed Simulation ({0})", new Object[]{e.getMessage()}));
            Msg.debug(e);
            exit(sbfeedsim.EXIT_CODE_ERROR);
        }

        // Set up parameters for the invoke calls
        MBeanServer mbs = sbfeedsim.getDefault().getMBeanServer();
        // Must match the name init registers, or every invoke below fails.
        ObjectName objName = new ObjectName("StreamBase:type=Feed Simulations, name=simname");  
        // The one-element signature and parameter arrays are reused for every single-argument
        // invoke; the signature is reset before each call to match the operation, e.g.
        // "java.lang.Long" for SetMaxTime and "double" for SetSpeedupFactor.
        String[] objSignature = new String[1];
        Object[] objParams = new Object[1];

        objSignature[0] = new String("java.lang.String");
        // InitSimulation takes no arguments and is invoked before any setter.
        mbs.invoke(objName, "InitSimulation", null, null);

        // Set up the SB server connection info
        objParams[0] = fSBURI;
        try {
            // A runtime failure inside the MBean while setting the URI is reported as a connection
            // failure.
            mbs.invoke(objName, "SetStreambaseURIString", objParams, objSignature);
        } catch (RuntimeMBeanException e) {
            System.err.println(Msg.format("Unable to connect to server at uri \"{0}\"", new Object[]{fSBURI}));
            Msg.debug(e);
            exit(sbfeedsim.EXIT_CODE_ERROR);
        }

        // Load the simulation file, regardless if it is on disk or generated on the fly
        objParams[0] = URI.createFileURI(inputFile.getAbsolutePath()).toString();
        Msg.debug("Loading simulation from file...");
        mbs.invoke(objName, "SetSimulationURIString", objParams, objSignature);

        if(fMaxTime != null) {
            objSignature[0] = new String("java.lang.Long");
            objParams[0] = fMaxTime;
            mbs.invoke(objName, "SetMaxTime", objParams, objSignature);
        }

        if (fMaxTuples != null) {
            objSignature[0] = new String("java.lang.Long");
            objParams[0] = fMaxTuples;
            mbs.invoke(objName, "SetMaxTuples", objParams, objSignature);
        }

        if (multiplier != null) {
            // Only a hint; the large factor is still applied.
            if (multiplier > 99999.0) {
                System.out.println("Consider using -a if you want to send as fast as possible.");
            }
            objSignature[0] = new String("double");
            objParams[0] = multiplier;
            mbs.invoke(objName, "SetSpeedupFactor", objParams, objSignature);
        }

        // Invoked only when -a was given, so the MBean's own default applies otherwise.
        if (fAsFastAsPossible) {
            objSignature[0] = new String("java.lang.Boolean");
            objParams[0] = fAsFastAsPossible;
            mbs.invoke(objName, "SetRunAsFastAsPossible", objParams, objSignature);
        }

        if (fTupleBufferSize != null) {
            objSignature[0] = new String("int");
            objParams[0] = fTupleBufferSize;
            mbs.invoke(objName, "SetParentTupleBufferSize", objParams, objSignature);
        }

        if (fPrefillTupleBuffer != null) {
            objSignature[0] = new String("boolean");
            objParams[0] = fPrefillTupleBuffer;
            mbs.invoke(objName, "SetParentFillTupleBuffer", objParams, objSignature);
        }

        // Validate the simulation against the application to make sure everything works ok
        MultiStatus validationStatus = (MultiStatus) mbs.invoke(objName, "validateSimulationAgainstApplication", null, null);
        IStatus [] statusInfo = validationStatus.getChildren();

        for (int i = 0; i < statusInfo.length; i++) {
            IStatus status = statusInfo[i];
            if (status.getSeverity() == IStatus.ERROR) {
                Msg.error(status.getMessage());
            }
            else {
                Msg.warn(status.getMessage());
            }
        }

        // The overall severity decides what happens next: OK runs, WARNING exits with code 2
        // unless --force, ERROR exits with code 1; any other severity falls through and runs.
        int stat = validationStatus.getSeverity();

        switch (stat) {
            case IStatus.OK:
                // Everything's fine, run the sim!
                break;
            case IStatus.WARNING:
                // Load is successful, but got some warning messages. Ignore or exit?
                if (fignoreWarnings == false) {
                    System.err.println("Warnings encountered validating Simulation, and --force option not present; exiting");
                    exit(sbfeedsim.EXIT_CODE_WARN);
                }
                break;
            case IStatus.ERROR:
                System.out.println("Errors encountered validating Simulation; exiting");
                exit(sbfeedsim.EXIT_CODE_ERROR);
                return;
        }

        // If everything is ok and in place, let the sim run.
        Msg.debug("Starting simulation...");
        // Starts with zero permits, so acquire below blocks until the listener releases once on
        // status code 3 or 4; the listener is added before StartSimulation so that notification
        // cannot be missed.
        Semaphore startSimSem = new Semaphore(0);
        // A one-element array lets the anonymous listener hand the failure cause back to this
        // thread.
        final Throwable [] errorCause = new Throwable[1];

        fFeedSimCmdLineRunner.addNotificationListener(new NotificationListener(){
            public void handleNotification(Notification notification, Object handback) {
                if (notification.getSource() instanceof FeedSimStatus) {
                    FeedSimStatus fsStatus = (FeedSimStatus) notification.getSource();
                    // Code 3 releases the waiting thread with no error recorded; code 4 records
                    // the status exception, or a placeholder exception if none is attached, before
                    // releasing.
                    if (fsStatus.getCode() == 3) {
                        // The listener removes itself so it handles only the first matching
                        // notification; ListenerNotFoundException is ignored if it has already
                        // been removed.
                        removeMyself();
                        startSimSem.release();
                    }
                    else if (fsStatus.getCode() == 4) {
                        if (fsStatus.getException() != null) {
                            errorCause[0] = fsStatus.getException();
                        }
                        else {
                            errorCause[0] = new StreamBaseException("(no cause given)");
                        }
                        if (!Util.isEmpty(fsStatus.getMessage()))
                            System.out.println(fsStatus.getMessage());
                        removeMyself();
                        startSimSem.release();
                    }
                }
            }

            private void removeMyself() {
                try {
                    fFeedSimCmdLineRunner.removeNotificationListener(this);
                }
                catch (ListenerNotFoundException ignored) {
                }
            }
        }, null, null);

        mbs.invoke(objName, "StartSimulation", null, null);
        // Blocks until the listener calls release.
        startSimSem.acquire();

        // Wait for all sims to finish before we allow the VM to exit out.
        Object inputDrainedMutex = new Object();
        // Written by the dispatcher task and read by this thread, always under inputDrainedMutex.
        final boolean[] exitRequested = new boolean[1];

        if (errorCause[0] == null) {
            /* Exit from the input dispatcher's thread; this thread
             * blocks until the exit happens.
             */
            try {
                // The exit task is scheduled with zero delay on the input dispatcher, so the exit
                // runs on that dispatcher's thread once it reaches the task.
                fFeedSimCmdLineRunner.getInputDispatcher().schedule(
                    new TimerTask() {
                        public void run() {
                            try {
                                // In System.exit mode this call never returns; in throw mode the
                                // exception is caught here and the finally block wakes the waiting
                                // thread.
                                exit(sbfeedsim.EXIT_CODE_OK);
                            }
                            catch (FeedsimExitedException exitExc) {
                                // Raised again on the waiting thread below.
                            }
                            finally {
                                // Runs even after the caught exception, so in throw mode the flag
                                // is always set and the waiter is always woken.
                                synchronized(inputDrainedMutex) {
                                    exitRequested[0] = true;
                                    inputDrainedMutex.notifyAll();
                                }
                            }
                        }
                    }, 0);
            }
            catch (IllegalStateException isExc) {
                /* The dispatcher's timer is already cancelled; exit
                 * directly.
                 */
                exit(0);
            }
            // In throw mode the dispatcher task notifies this mutex and the exit is raised on this
            // thread. Otherwise the wait ends when the process exits from the dispatcher thread.
            synchronized(inputDrainedMutex) {
                // The loop re-checks the flag, so a spurious wakeup does not end the wait early.
                while (!exitRequested[0])
                    inputDrainedMutex.wait();
            }
            // In throw mode this raises FeedsimExitedException on the calling thread.
            exit(sbfeedsim.EXIT_CODE_OK);
        }
        else {
            // The full cause goes to debug output; the user sees only its message.
            Msg.debug(errorCause[0]);
            System.err.println("Simulation ended due to an error: " + errorCause[0].getMessage());
            exit(sbfeedsim.EXIT_CODE_ERROR);
        }
    }

    /*
     * Returns a map of stream name to stream schema for the input streams of the
     * application file referenced by a legacy Simulation.
     */
    public static Map<String, Schema> getSchemaInfoFromRefApp(String refApp, File inputFile) throws StreamBaseException {
    	// Every early return hands back this immutable empty map; a mutable HashMap replaces it
    	// only once parsing starts.
    	Map<String, Schema> ret = Collections.emptyMap();
    	// No referenced application means no schemas, which is not an error.
    	if ((refApp == null) || refApp.equals("")) {
    		return ret;
    	}
    	
    	File refAppFile = null;
    	// App file may be absolute or relative to the directory containing the simulation
		File tryFile = new File(refApp);
		// Tried first as given, i.e. absolute or relative to the working directory.
		if (tryFile.exists() && tryFile.isFile())
			refAppFile = tryFile; // absolute or from working directory
		// Tried second, relative to the simulation's directory, and wins when both exist; e.g.
		// refApp "app.sbapp" with the simulation in /x checks ./app.sbapp, then /x/app.sbapp.
		tryFile = new File(inputFile.getParentFile(), refApp);
		if (tryFile.exists() && tryFile.isFile())
			refAppFile = tryFile; // from simulation file directory
		if (refAppFile == null) {
			Msg.warn(Msg.format("Cannot find referenced application file \"{0}\"; conversion may fail if data type information is required by Simulation", new Object[]{refApp}));
			return ret;
		}
		
		// Only the name is checked, case-insensitively, so ".SSQL" also matches; such files are
		// not parsed.
		if (refApp.toLowerCase().endsWith(".ssql")) {
			Msg.warn("Legacy Feed Simulation is referencing a StreamSQL application as a dependency; conversion may be incomplete. Try again in StreamBase Studio for better results.");
			return ret;
		}
		
		try {
			Document doc = Xml.parseFile(refAppFile);
			Element root = doc.getDocumentElement();
	        // The root must be a modify element; parsing then continues from its add child.
	        Xml.expectTag(root, "modify");
	        root = Xml.onlyTag(root, "add");
	        ret = new HashMap<String, Schema>();
	        Map<String, Schema> collectedSchemas = new HashMap<String, Schema>();
	        
	        // Single pass over direct children in document order, so a schema must appear before
	        // any stream that names it.
	        for(Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
	        	if(n instanceof Element) {
	        		Element elt = (Element)n;
	        		if(elt.getTagName().equals("schema")) {
	        			Schema schema = new Schema(elt);
	        			collectedSchemas.put(schema.getName(), schema);
	        		}
	        		else if(elt.getTagName().equals("stream")) {
	        			String streamName = Xml.attribute(elt, "name", Xml.NON_EMPTY);
	        			String schemaName = Xml.attribute(elt, "schema");
	        			Schema schema = null;
	        			// An empty schema attribute or an unknown name gives a field-less
	        			// placeholder named after the stream, e.g. stream "Trades" gets
	        			// "schema:Trades".
	        			if(schemaName.length() != 0)
	        				schema = collectedSchemas.get(schemaName);
	        			if(schema == null) // name the empty schema after the stream
	        				schema = new Schema("schema:" + streamName, Collections.emptyList());
	        			// System streams are never offered as simulation inputs.
	        			if(!Util.isSystemEntity(streamName)) {
	        				ret.put(streamName, schema);
	        			}
	        		}
	        		else if(elt.getTagName().equals("box") ||
	        				elt.getTagName().equals("module-reference")) {
	        			// getElementsByTagName searches all descendants, not just direct children.
	        			NodeList outputs = elt.getElementsByTagName("output");
	        			for(int i = 0; i < outputs.getLength(); i++) {
	        				Element output = (Element) outputs.item(i);
	        				String streamName = Xml.attribute(output, "stream", Xml.NON_EMPTY);
	        				// Streams fed by a box or module output are removed, leaving input
	        				// streams; removal has no effect if the stream has not yet been added
	        				// in this pass.
	        				ret.remove(streamName);
	        			}
	        		}
	        	}
	        }
		}
			
		catch (StreamBaseException | IOException e) {
			// Any parse failure is wrapped with a message saying the application file was found
			// but could not be parsed.
			throw new StreamBaseException("Found legacy Feed Simulation referenced application file, but encountered an error while parsing it", e);
		}
		
		return ret;
    }
	
	/**
	 * Long.decode accepts decimal, hex ("0x"/"#") and leading-zero octal, e.g. "010" gives 8.
	 */
	private Long getLongArgOrExit(String argName, String valString) {
		try {
			return Long.decode(valString);
		}
		catch (NumberFormatException e) {
			System.err.println(Msg.format("Invalid {0} argument: {1}", argName, valString));
			exit(sbfeedsim.EXIT_CODE_ERROR);
			// Never reached at runtime, since exit either ends the JVM or throws; it only
			// satisfies the compiler's need for a return value.
			return Long.MIN_VALUE;
		}
	}

    /**
     * Creates the runner, attaches the stdout listener unless quiet mode is set, and registers the
     * runner on the platform MBean server under the name run's invoke calls use.
     */
    @SuppressWarnings("boxing")
    public void init() throws Exception {
        Set<ObjectInstance> mbeans = getMBeanServer().queryMBeans(null, null);
        for(ObjectInstance element : mbeans)
            element.toString();

        // Stored in a static field, which run later uses to add the notification listener and
        // reach the input dispatcher.
        fFeedSimCmdLineRunner = new FeedSimCmdLineRunner(true);
        // fQuietMode is read once here, so -q must already be parsed when getDefault first runs.
        if (!fQuietMode)
            fFeedSimCmdLineRunner.setInputListener(new StdOutInputListener());
        // Registering the same ObjectName twice fails in JMX, so init is only reached through
        // getDefault's single creation.
        getMBeanServer().registerMBean(fFeedSimCmdLineRunner,
                                       new ObjectName("StreamBase:type=Feed Simulations, name=simname"));
    }

    /**
     * Synchronized lazy creation: init runs for the first caller only, and later callers get the
     * same instance.
     */
    public static synchronized sbfeedsim getDefault() throws Exception {
        if (singleton == null) {
            singleton = new sbfeedsim();
            singleton.init();
        }
        return singleton;
    }

    /**
     * The platform MBean server, shared by every instance in the JVM.
     */
    public MBeanServer getMBeanServer() {
        return mbs;
    }

    public FeedSimCmdLineRunner getCmdLineRunner() {
        return fFeedSimCmdLineRunner;
    }

    /**
     * Applies only to this instance; it must be set before run for run's exits to throw.
     */
    public void setThrowExceptionInsteadOfCallingSystemExit(boolean throwException) {
        fThrowExceptionInsteadOfCallingSystemExit = throwException;
    }

    /**
     * Every exit path in this class goes through here, including the CLI's, so throw mode replaces
     * all JVM termination with FeedsimExitedException.
     */
    protected void exit(int code) {
        if (fThrowExceptionInsteadOfCallingSystemExit)
            throw new FeedsimExitedException();
        else
            System.exit(code);
    }

    /**
     * Obtained once per instance; ManagementFactory returns the same platform server each time.
     */
    private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    /**
     * Set by getDefault; separate from the instance that main creates to call run.
     */
    private static sbfeedsim singleton;

    /**
     * Static, and set only when a positional file argument is present.
     */
    private static String fSimulationFile;
    private static boolean fQuietMode = false;

    /**
     * Null until init runs; run relies on getDefault having set it before adding its notification
     * listener.
     */
    private static FeedSimCmdLineRunner fFeedSimCmdLineRunner;
    /**
     * Set by -l; allows legacy files to be converted on the fly and run.
     */
    private static boolean flegacyMode = false;
    /**
     * Set by -f; lets a simulation with validation warnings run instead of exiting.
     */
    private static boolean fignoreWarnings = false;
    /**
     * Set by -c; print the converted legacy simulation and exit instead of running it.
     */
    private static boolean fConvertToScreen = false;
}
