/*
 * Starts a StreamBase server from the command line, or answers a one-shot request (print the
 * skeleton configuration, print the license, evaluate expressions) and exits. mainImpl turns the
 * parsed options into local settings and may turn HOCON node configurations into a generated
 * sbconf and deploy file. It then builds a runtime environment from the chosen configuration and
 * either evaluates the -e expressions or checks an extracted startup bundle, writes a pidfile and
 * runs the server. Cleanup of the bundle directory, the generated engine folder and the pidfile is
 * left to shutdown hooks registered along the way, and mainImpl ends the JVM through System.exit.
 */
package com.melnodor.sb.sbd;

import com.melnodor.org.apache.commons.cli.CommandLine;
import com.melnodor.org.apache.commons.cli.Option;
import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.Shutdown;
import com.melnodor.sb.util.CLI;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.SBLicenseFile;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.streambase.configuration.sbengine.SBDConfigGenerator;
import com.tibco.ep.testing.framework.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SBD {
    /**
     * The anonymous object's enclosing class is SBD itself, so the logger is named after this
     * class without writing its class literal.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() { }.getClass().getEnclosingClass());
    /**
     * Relative path with no leading slash, as ClassLoader.getResourceAsStream expects;
     * getConfFileSkelton reads it from the classpath.
     */
    static final String SKELETON_CONF_FILE_JARPATH = "com/melnodor/sb/sbd/sbd.sbconf";
    /** Name ending of a HOCON node configuration file given with -f. */
    static final String NODE_CONF_SUFFIX = ".conf";

    /**
     * Main entry point of the program.  For the actual implementation,
     * see mainImpl().
     * 
     * @param args the command-line arguments
     */
    public static void main(String[] args) {
        mainImpl(args);
    }
    
    /*
     * Ordinarily, mainImpl() exits by calling System.exit().
     */
    public static void mainImpl(String[] args) {
        // Registered before any option is handled, so the hook is already in place when one of the
        // early System.exit calls below ends the process.
        attachBundleDirCleanupShutdownHook();

        // Each id is the short option letter; the switch below compares (char) option.getId()
        // against these, so they must match the letters given to the Option objects, and short
        // options without a case here (such as -b, -w and -d) fall to the default branch.
        final int OPT_EVAL = 'e';
        final int OPT_DATADIR = 'D';
        final int OPT_DAEMON = 'b';
        final int OPT_CWD = 'w';
        final int OPT_PORT = 'p';
        final int OPT_SKELETON = 's';
        final int OPT_CONF = 'f';

        CLI cliParser = new CLI("sbd", new Object[] { 
                new Option("b", "daemon", false,
                        "Go into background mode. " + "Debug output goes to syslog (Unix) or the Windows Event Log."), 
                CLI.newArgOption("w", "working-directory",
                        "Start the server process in <working-directory>."), 
                new Option(null, "use-custom-logging", false,
                        "Same as having STREAMBASE_USE_CUSTOM_LOGGING environment variable set. You must configure logging JARs manually."), 
                new Option(null, "override-version-check", false, "Use the given bundle, even if the StreamBase versions don't match."),
                CLI.newArgOption("p", "port",
                        "<TCP port> API port as in sbd:// URI, default 10000"),
                CLI.newArgOption("e", "eval", "Evaluate an expression.").argName("expression"), 
                CLI.newArgOption("d", "debug", "Enable remote debugging of the server.").optionalArg(true),
                new Option(null, "intermediate-stream-dequeue", false, "Enable intermediate stream dequeue."),
                CLI.newArgOption("f", "conf", "Configuration file for server; a HOCON node configuration (.conf), "
                        + "which may be given more than once, is applied to this engine."), 
                CLI.newJVMJOption("Pass <jvm-option> directly to the JVM", "jvm-option"),
                new Option("s", "skeleton", false, "Print skeleton config file and exit."),
                CLI.newArgOption("D", "datadir",
                        "Set directory for persistent data; a temporary directory is the default."),
                new Option(null, "install-service", false,
                        "Creates a new StreamBase Windows service with the name given in the --service-name option."),
                new Option(null, "remove-service", false,
                        "Removes the StreamBase Windows service with the name given in the --service-name option."),
                CLI.newArgOption(null, "service-name",
                        "<\"servicename,Service Display Name\">: Specifies the Windows service name "
                                + "and display name to be installed or removed."),
                CLI.newArgOption(null, "name", null),
                CLI.newArgOption(null, "studio", null),
                new Option(null, "license", false, null),
                new Option(null, "suspend", false, "Suspend all apps on startup"),
                CLI.newArgOption(null, "pidfile", null), 
                new Option(null, "isolate-native-libraries", false, null), 
        });

        // Defaults used when no option sets them; port 10000 can still be replaced by the
        // configuration's TCP port unless -p is given.
        List<String> expressions = new ArrayList<String>();
        String dataDir = "";
        int port = 10000;
        // Records an explicit -p so that a port from the configuration file cannot override it
        // later.
        boolean portGiven = false;
        List<File> nodeConfFiles = new ArrayList<File>();
        boolean intermediateStreamDequeue = false;
        File confFile = null;
        String studioTime = "";
        String appPath = "";
        boolean suspendAppsOnStartup = false;
        boolean overrideVersionChecking = false;
        String pidfile = null;

        CommandLine cline = cliParser.parseOptions(args);

        // Options are acted on in command-line order, so for single-value settings (data
        // directory, sbconf file, port) the last occurrence wins, and --license or -s exit at
        // their position without acting on options that follow.
        for (Option option: cline.getOptions()) {
            // Options with no short name are matched by their long name; all others go through the
            // switch on the short letter.
            if (null == option.getOpt()) {
                String longOpt = option.getLongOpt();
                
                // Options that only have a long form
                if (longOpt.equals("intermediate-stream-dequeue")) {
                    intermediateStreamDequeue = true;
                } else if (longOpt.equals("install-service") || longOpt.equals("remove-service")
                        || longOpt.equals("service-name")) {
                    // The Windows service options are rejected with a message and exit code 1.
                    optionNotSupported(option);
                    System.exit(1);
                } else if (longOpt.equals("name") || longOpt.equals("isolate-native-libraries") 
                        || longOpt.equals("use-custom-logging")) {
                    // ignore
                } else if (longOpt.equals("studio")) {
                    studioTime = option.getValue();
                } else if (longOpt.equals("license")) {
                    System.exit(printLicense());
                } else if (longOpt.equals("suspend")) {
                    suspendAppsOnStartup = true;
                } else if (longOpt.equals("override-version-check")) {
                    overrideVersionChecking = true;
                } else if (longOpt.equals("pidfile")) {
                    pidfile = option.getValue();
                }
            } else {
                switch ((char) option.getId()) {
                    case OPT_DATADIR:
                        dataDir = option.getValue();
                        break;
                    case OPT_EVAL:
                        // -e may be repeated; any collected expression later switches the run to
                        // evaluation mode instead of starting the server.
                        CLI.addOptionValues(expressions, option);
                        break;
                    case OPT_CONF: {
                        // The file must exist before it is classified. Names ending in .conf
                        // accumulate as node configurations, while any other name replaces
                        // confFile. For example, "-f a.sbconf -f n1.conf -f n2.conf" keeps
                        // a.sbconf and two node files, but the generated sbconf then takes the
                        // place of a.sbconf.
                        File file = new File(option.getValue());
                        if (!file.exists()) {
                            System.err.println(Msg.format("Configuration file: {0} does not exist", file));
                            System.exit(1);
                        }
                        if (file.getName().endsWith(NODE_CONF_SUFFIX)) {
                            nodeConfFiles.add(file);
                        } else {
                            confFile = file;
                        }
                        break; }
                    case OPT_PORT: {
                        String portAsString = option.getValue();
                        try {
                            // Only the number format is checked here; the parsed value is passed
                            // on as given.
                            port = Integer.parseInt(portAsString);
                            portGiven = true;
                        } catch (NumberFormatException e) {
                            System.err.println("Unable to parse port#: " + portAsString);
                            System.exit(1);
                         }
                        break; }
                    case OPT_SKELETON:
                        // printSkeleton returns the exit code, and System.exit does not return, so
                        // no break is needed before default.
                        System.exit(printSkeleton());
                    default:
                       break;
               }
            }
        }

        String[] positionalArgs = cline.getArgs();
        // Only the first positional argument is used as the application path; any further ones are
        // ignored.
        if (positionalArgs.length >=1) {
            appPath = positionalArgs[0];
        }

        logger.debug("java.library.path={}", System.getProperty("java.library.path"));
        
        int exitCode = 0;
        try {
            // Node configurations take precedence: the generated sbconf and deploy file replace
            // any -f sbconf and the positional application path, which is handed to the generator
            // instead.
            if (!nodeConfFiles.isEmpty()) {
                // the server runs with the configuration and deploy files made from the engine
                // configuration
                SBDConfigGenerator.GenerateResult generated = applyNodeConfigurations(nodeConfFiles, appPath);
                // Null means a configuration was refused and the reason has already been printed.
                if (generated == null) {
                    System.exit(1);
                }
                confFile = generated.getSBConfFile().toFile();
                appPath = generated.getSBDeployFile().toString();
            }
            SBDConf finalConfFile;
            if (confFile != null) {
                finalConfFile = new SBDConf(confFile);
                // Only when --studio is given and the file is named exactly sbd.sbconf are the
                // fragment options stripped from the parsed document.
                if (!Util.isEmpty(studioTime) && confFile.getName().equals("sbd.sbconf")) {
                    SBDConf.stripFragmentOptions(finalConfFile.getOwnerDocument(), logger);
                }
            } else {
                finalConfFile = SBDConf.EMPTY_CONF;
            }    
            // Without -p, the configuration's TCP port parameter is read with the current value as
            // its default. For example, a configured port of 9900 gives 9900, and a configuration
            // without one keeps 10000.
            if (!portGiven) {
                port = finalConfFile.getIntParameter(port, SBDConf.Server.TAG, SBDConf.Server.Params.ParamNames.TCP_PORT);
            }

            RuntimeEnv env = RuntimeEnv.createEnv(finalConfFile, intermediateStreamDequeue, dataDir);
            if (expressions.size() > 0) {
                logger.debug("Evaluating {} expressions: {}", expressions.size(), expressions);
                // Evaluation uses the system clock for the current time; results are printed one
                // per line in the order the -e options were given.
                env.getTypecheckEnv().setNowImpl(NowImplementation.IMPL_SYSTEM);
                String[] results = Evaluator.evalAsStrings(expressions.toArray(new String[expressions.size()]), env);
                for (String result: results) {
                    System.out.println(result);
                }
            } else {
                // A packaged bundle is refused with exit code 1; only already-extracted bundle
                // files are run.
                if (StreamBaseServer.isBundle(appPath)) {
                    // The bundle files must already have been extracted before this program is launched.
                    logger.info("StreamBase bundle files must have been unbundled before this program is launched");
                    System.exit(1);
                }
                
                // When an extracted bundle root is found, its manifest is validated (honouring
                // --override-version-check); any exception reaches the outer catch and gives exit
                // code 1.
                File bundleRootDir = getRootOfExtractedStartupBundle();
                if (bundleRootDir != null) {
                    FileInputStream manifestInputStream = null;
                    try {
                        manifestInputStream = new FileInputStream(new File(bundleRootDir, "META-INF/MANIFEST.MF"));
                        Manifest bundleManifest = new Manifest(manifestInputStream);
                        SBBundle.validateBundle(bundleManifest, overrideVersionChecking);
                    } finally {
                        // Closed in finally so the manifest stream is released even when
                        // validation throws.
                        Util.close(manifestInputStream);
                    }
                }
                
                StreamBaseServer server = new StreamBaseServer(env, appPath, studioTime, port, suspendAppsOnStartup, null, null, false);
                // Written after the server is constructed but before it runs, so a failure to
                // write the pidfile ends the process with exit code 1 without running the server.
                if (null != pidfile) {
                   writePidfile(pidfile);
                }
                // The server's return value becomes the process exit code.
                exitCode = server.runServer();

                logger.info("{} StreamBaseServer shut down", server.getBaseMessage());

                Shutdown.shutdownLog4JManager();          }
        } catch (Throwable t) {
            // The throwable chosen by checkForTransactionException is reported: its full stack
            // trace at debug level and a formatted message at error level.
            Throwable cause = DtmUtils.checkForTransactionException(t);
            logger.debug(cause.getMessage(), cause);
            logger.error(ErrorFormatter.format(cause));
            exitCode = 1;
        }

        // Reached after evaluation, after the server returns, or after a failure caught above.
        System.exit(exitCode);
    }

    /**
     * Loads the HOCON node configurations, which are validated and put into effect, and generates
     * from them the files this engine runs with, in a folder removed when the server exits; the
     * engine's system properties are set.
     *
     * @param appPath application to deploy in the default container besides the configured ones,
     *        or empty
     * @return the generated files, or null if a configuration was refused (the reason is printed)
     */
    private static SBDConfigGenerator.GenerateResult applyNodeConfigurations(List<File> files, String appPath)
            throws IOException {
        try {
            for (File file : files) {
                // Files are loaded in the order their -f options appeared; a ValidationException
                // from any of them stops the work before a folder is created.
                Configuration.load(file.getPath());
            }
            // The generated files go into a fresh temporary folder that a shutdown hook removes
            // when the process exits.
            File engineFolder = Files.createTempDirectory("sbd-engine").toFile();
            Shutdown.addRemoveDirectoryShutdownHook(engineFolder);
            SBDConfigGenerator.ConfigOptions options = new SBDConfigGenerator.ConfigOptions();
            options.setEngineName(System.getProperty("com.kabira.platform.engine.name"));
            options.setEngineInstanceFolder(engineFolder.toPath());
            if (!Util.isEmpty(appPath)) {
                options.setDeployModuleName(appPath);
                options.setDeployContainerName(StreamBaseServer.DEFAULT_CONTAINER);
            }
            SBDConfigGenerator.GenerateResult result = new SBDConfigGenerator(options).generate();
            // The engine system properties are copied into this JVM, replacing any existing values
            // with the same keys, so later code in this process sees them.
            for (Map.Entry<String, String> property : result.getEngineSystemProperties().entrySet()) {
                System.setProperty(property.getKey(), property.getValue());
            }
            return result;
        } catch (ValidationException e) {
            logger.debug(e.getMessage(), e);
            System.err.println(Msg.format("Configuration refused: {0}", e.getMessage()));
            return null;
        }
    }

    /**
     * If the streambase.bundle.home system property names a directory and the
     * compiler properties ask for the bundle working directory to be deleted,
     * adds a shutdown hook that removes that directory.
     */
    private static void attachBundleDirCleanupShutdownHook() {
        String bundleHomeDir = Util.getSystemProperty("streambase.bundle.home");
        // Both conditions must hold: the property must be non-empty and the compiler properties
        // must ask for deletion.
        if (!Util.isEmpty(bundleHomeDir) && CompilerProperties.getInstance().SBD.DELETE_BUNDLE_WORKING_DIR) {
            File bundleHomeDirFile = new File(bundleHomeDir);
            // Only an existing directory gets a removal hook.
            if (bundleHomeDirFile.isDirectory()) {
                Shutdown.addRemoveDirectoryShutdownHook(bundleHomeDirFile);
            }
        }
    }
    
    /**
     * Write out the pidfile for an sbd server.  Once the file has been opened, a
     * shutdown hook is added to remove the pidfile.
     * @param pidfile path to the file to write to.
     * @throws IOException
     */
    private static void writePidfile(String pidfile) throws IOException {
        FileWriter pidfileWriter = null;
        try { 
            pidfileWriter = new FileWriter(pidfile);
            // The process id is written in decimal followed by a newline.
            pidfileWriter.write(Integer.toString(Util.getpid()));
            pidfileWriter.write('\n');
        } finally {
            // The removal hook is added only once the file was opened, and it is added in finally,
            // so the pidfile is removed at exit even if writing to it failed.
            if (null != pidfileWriter) {
                Util.close(pidfileWriter);
                // The path is resolved to an absolute path at registration time.
                File pidfileToRemove = new File(pidfile).getAbsoluteFile();
                Shutdown.addRemoveDirectoryShutdownHook(pidfileToRemove);
            }
        }
        
    }
    
    /**
     * Prints the contents of the StreamBase license file, if one is found.
     * 
     * @return exit code of the JVM, {@code 0} if success, {@code 1} if failure
     */
    private static int printLicense() {
        try {
            File foundLicense = SBLicenseFile.findLicense();
            // No license file found is not an error here; the method returns 0 either way unless
            // finding or reading fails.
            if (null == foundLicense) {
               System.out.println("No license file neeed for normal server operation."); 
            } else {
                System.out.println(Util.readAll(foundLicense));
            }
            return 0;
        } catch (StreamBaseException e) {
            logger.debug(e.getMessage(), e);
            System.err.println(Msg.format("Unable to find license file: {0}", e));
            return 1;
        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
            System.err.println(Msg.format("Unable to read license file: {0}", e));
            return 1;
        }
    }    

    private static void optionNotSupported(Option option) {
        // The long name is preferred in the message; the short name is used only when there is no
        // long one.
        if (null != option.getLongOpt()) {
            System.err.println(Msg.format("option --{0}: is not supported", option.getLongOpt()));
        } else {
            System.err.println(Msg.format("option -{0}: is not supported", option.getOpt()));
        }
    }

    /**
     * @return contents of the sbd skelton configuration xml file out of the jar
     * @throws StreamBaseException if there is a problem reading the skeleton sbconf file
     */
    public static String getConfFileSkelton() throws StreamBaseException {
        // Uses the class loader of an anonymous class defined in SBD, which is SBD's own loader.
        InputStream confFileStream = new Object() { } .getClass().getClassLoader().getResourceAsStream(SKELETON_CONF_FILE_JARPATH);
        try {
            // A missing resource raises StreamBaseException directly; that exception is not caught
            // by the IOException handler below.
            if (confFileStream == null) {
                throw new StreamBaseException(Msg.format(
                        "Unable to find skeleton config file in jar at: {0}", SKELETON_CONF_FILE_JARPATH));
            }
            // The whole resource is read as text and returned as one string.
            return Util.readStream(new InputStreamReader(confFileStream)).toString();
        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
            throw new StreamBaseException(Msg.format("Unable to read skeleton config file: {0}", e));
        } finally {
            Util.close(confFileStream);
        }
    }

    /**
     * Read the SBD skeleton config file and print it to stdout.
     * 
     * @return exit code of the JVM, {@code 0} if success, {@code 1} if failure
     */
    private static int printSkeleton() {
        try {
            // On success the skeleton is printed to standard output; on failure only the
            // exception's message goes to standard error and 1 is returned.
            System.out.println(getConfFileSkelton());
            return 0;
        } catch (StreamBaseException e) {
            logger.debug(e.getMessage(), e);
            System.err.println(Msg.format("Unable to read skeleton config file: {0}", e.getMessage()));            
            return 1;
        }
    }    

    /**
     * Looks up the directory named by the streambase.bundle.home system property.
     * 
     * @return root of the extracted bundle, or {@code null} if the property is not set,
     *         does not name a directory, or the directory has no META-INF/MANIFEST.MF
     */
    public static File getRootOfExtractedStartupBundle() {
        String bundleHomeDirProperty = Util.getSystemProperty("streambase.bundle.home");
        // Only null is rejected here; every other value must pass the directory and manifest
        // checks below.
        if (bundleHomeDirProperty != null) {
            File root = new File(bundleHomeDirProperty);
            // The directory counts as an extracted bundle only if it also contains
            // META-INF/MANIFEST.MF, which mainImpl then opens and validates.
            if (root.isDirectory() && new File(bundleHomeDirProperty, "META-INF/MANIFEST.MF").exists()) { 
                return root;
            }
        }
        return null;
    }
}
