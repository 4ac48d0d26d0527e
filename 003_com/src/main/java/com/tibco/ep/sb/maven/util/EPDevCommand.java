/*
 * Implements the epdev command-line tool. It reads options and a verb and target pair, runs one
 * Maven-related action, and ends the process with that action's status. Options are parsed once
 * into instance fields, such as the flags, the -D properties in dMap, and the settings and Maven
 * home paths, and every later method reads those fields. dispatchToCommand turns the verb and
 * target into an Action, and performCommand hands the result of perform to System.exit. Every
 * Maven process is assembled by newMavenProgramUse, which adds the shared flags, the settings file
 * and JAVA_HOME. The offline command chains install, isolated-support seeding, archetype runs,
 * per-project Maven runs and optional archiving of the local repository.
 */
package com.tibco.ep.sb.maven.util;

import com.melnodor.org.apache.commons.cli.CommandLine;
import com.melnodor.org.apache.commons.cli.Option;
import com.melnodor.sb.util.CLI;
import com.melnodor.sb.util.ProgramUse;
import com.melnodor.sb.util.Util;
import com.tibco.ep.sb.product.util.PathUtil;
import com.tibco.ep.sb.product.util.SDKManager;
import com.tibco.ep.sb.product.util.TemporaryDirectory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.maven.settings.Settings;
import org.apache.maven.settings.building.SettingsBuildingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the option state for one run. The private constructor means instances come only from main,
 * and each instance is used for one command.
 */
public class EPDevCommand {
    /**
     * Any exception that escapes the command is printed with its stack trace and ends the process
     * with status 1. A normal run ends through System.exit inside performCommand, so this method
     * does not return in that case.
     */
    public static void main(String[] args) {
        try {
            new EPDevCommand().performCommand(args);        
        } catch (Exception e) {
            System.err.println("Unexpected exception: " + e.getLocalizedMessage());
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }
    
    /**
     * Option and help definitions built in the constructor. performCommand parses the arguments
     * with it and uses it for usage diagnostics.
     */
    private final CLI cli;
    
    /**
     * options 
     */
    private static final String CLI_OPTION_ISOLATED_SUPPORT_FILE = "isolated-support-file";
    /**
     * Long option names. They are also the case labels in performCommand's switch over options
     * that have no short name, so renaming one changes both the accepted flag and where it is
     * handled.
     */
    private static final String CLI_OPTION_ARCHIVED_LOCAL_REPOSITORY = "archived-local-repository";
    private static final String CLI_OPTION_PRODUCTS = "products";
    private static final String CLI_OPTION_BUILDING_ISOLATED = "building-isolated";
    private static final String CLI_OPTION_OFFLINE_RUNS_DEPLOY = "offline-runs-deploy";
    private static final String CLI_OPTION_DEBUG = "debug";
    private static final String CLI_OPTION_FOR_STUDIO = "for-studio";
    private static final String CLI_OPTION_VERBOSE = "verbose";
    private static final String CLI_OPTION_MAVEN_HOME = "maven-home";
    private static final String CLI_OPTION_SETTINGS = "settings";
    private static final String CLI_OPTION_FORCE = "force";
    

    /**
     * Empty until performCommand fills it. mavenSettingsPath holds the explicit -s file, or
     * whatever the default user-settings lookup returned, and it is passed both to settings
     * loading and to every mvn launch as --settings.
     */
    Optional<Path> mavenSettingsPath = Optional.empty();
    Optional<Path> mavenHomeOption = Optional.empty();
    /**
     * Left empty when --products is absent. It is handed unchanged to every installation lookup
     * and to ProductRepositorySync.
     */
    Optional<List<String>> productsOption = Optional.empty();
    /**
     * Set by --archived-local-repository. Only the offline command reads it, and it archives the
     * local repository to this zip file at the very end.
     */
    Optional<Path> archivedLocalRepositoryOption = Optional.empty();

    /**
     * Installation rooted at the streambase.home system property. It supplies the artifact zips,
     * the JDK used as JAVA_HOME and the default Maven home.
     */
    private final SDKManager.Installation installation;
    
    private EPDevCommand() {
        // -D takes two values split at '=' by the value separator, so -Dfoo=bar yields foo and
        // bar, which performCommand pairs into dMap. offline-runs-deploy, building-isolated,
        // archived-local-repository and isolated-support-file are declared with no description.
        // isolated-support-file accepts several values.
        cli = new CLI("epdev",
                CLI.newLongOption(kForceOption, CLI_OPTION_FORCE, "Update targets even when apparently ready"),
                CLI.newArgOption("s", CLI_OPTION_SETTINGS, "Alternate Maven settings file"),
                CLI.newArgOption("D", null, "property for Maven").argName("property=value").numberOfArgs(2).valueSeparator(),
                CLI.newArgOption(null, CLI_OPTION_MAVEN_HOME, "Alternate Maven installation"),
                CLI.newLongOption(kVerboseOption, CLI_OPTION_VERBOSE, "Show details during the command"),
                CLI.newLongOption(kForStudioOption, CLI_OPTION_FOR_STUDIO, "For Studio, get sources and javadoc, which can take twenty minutes or more if run the first time."),
                CLI.newArgOption(null, CLI_OPTION_PRODUCTS, "Operate on specific products (in a comma-separated list) instead of all installed products"),
                CLI.newOption('X', CLI_OPTION_DEBUG, "Produce execution debug output"),
                CLI.newLongOption(kOfflineToDeployPhase, CLI_OPTION_OFFLINE_RUNS_DEPLOY, null),
                CLI.newLongOption(kBuildingIsolated, CLI_OPTION_BUILDING_ISOLATED, null),
                CLI.newArgOption(null, CLI_OPTION_ARCHIVED_LOCAL_REPOSITORY, null),
                Option.builder().longOpt(CLI_OPTION_ISOLATED_SUPPORT_FILE).hasArgs().argName("file").build()
                );

        // One help line per verb and target pair. dispatchToCommand alone decides which pairs are
        // accepted, so a new command needs a branch there as well as a line here.
        String[] help = { 
                "deploy maven <destination>: copy product artifacts to a destination directory or URI",
                "install maven:   install product artifacts to the local Maven repository",
                "offline maven:   grab all relevant Maven artifacts for later offline operation",
                "clean maven:     remove TIBCO EP artifacts from the local repository",
                "clean-tibco maven: remove TIBCO artifacts from the local repository",
                "clean-all maven: remove all artifacts from the local repository",
                "display product: list groups of available product artifacts",
        };
        cli.newHelpOptions().commandLineSyntax("verb target").header(new CLI.MultiCaseHelp("epdev", help));

        // Requires the streambase.home system property. If it is unset, Paths.get receives null
        // and throws NullPointerException, which main reports as an unexpected exception with
        // status 1.
        Path installRoot = Paths.get(System.getProperty("streambase.home"));
        installation = new SDKManager.Installation(installRoot);
    }

    /**
     * Without -s, this defers to the default user-settings lookup, whose result may be empty. An
     * explicit path is made absolute against the working directory and must exist, otherwise the
     * process exits with status 1 before any command runs.
     */
    private Optional<Path> resolveMavenUserSettings(String mavenSettingsOption) {
        // Note that we resolve the settings here, whether or not they are used, 
        // so that a bad settings path generates an error right away.
        // It isn't necessary to read them here.
        if (null == mavenSettingsOption) {
            return MavenUtil.getExistingDefaultUserSettingsPath();
        } else {
            Path resolvedMavenUserSettings = Paths.get(mavenSettingsOption).toAbsolutePath();
            if (!Files.exists(resolvedMavenUserSettings)) {
                System.err.println("No Maven user settings at " + resolvedMavenUserSettings);
                System.exit(1);
            }
            return Optional.of(resolvedMavenUserSettings);
        }
    }

    /**
     * Deferred command returned by dispatchToCommand. Because it is an inner class, each anonymous
     * subclass calls the enclosing instance's command methods, which read the options already
     * parsed into fields.
     */
    private abstract class Action {
        /** returns exit status value */
        abstract int perform() throws Exception;
    }
    
    /**
     * Signals a bad verb, target or argument count. performCommand catches it, prints the message
     * and shows usage, while any other exception propagates to main.
     */
    static class UsageProblem extends Exception {
        UsageProblem(String message) {
            super(message);
        }
    }

    static class NoParametersExpected extends UsageProblem {
        NoParametersExpected(String command) {
            super("No parameters expected for " + command);
        }
    }
    
    /**
     * args here holds the positional arguments with the verb and target already removed, so any
     * element at all is an error.
     */
    void expectNoParameters(String command, String[] args) throws UsageProblem {
        if (0 != args.length) {
            throw new NoParametersExpected(command);
        }
    }
    
    /**
     * Maven properties from -D options, keyed by name, so a repeated key keeps the value put last.
     * They become user properties for settings loading, go to the sync launch parameters, and are
     * appended as -D arguments to each offline project run.
     */
    private final HashMap<String, String> dMap= new HashMap<>(); 
    private final Logger logger = LoggerFactory.getLogger(EPDevCommand.class);

    /**
     * Flags set once while options are parsed and only read by the command methods afterwards.
     */
    boolean verbose = false;
    boolean force = false;
    boolean debug = false;
    boolean forStudio = false;
    /**
     * Main Maven phase for the first build of each offline project set. --offline-runs-deploy
     * switches it to deploy.
     */
    String offlineMainGoal = "install";
    boolean offlineRunsDeploy = false;
    boolean buildIsolated = false;
    /**
     * Runtime state rather than an option. It becomes true once isolated support zips have been
     * copied into the local repository, which stops a second copy and tells commandOfflineMaven to
     * skip its per-project runs.
     */
    boolean usedIsolated = false;
    /**
     * Explicit isolated support zips. When this list is non-empty it replaces the zips that would
     * otherwise be found in the installation.
     */
    private List<String> isolatedSupportFilesOption = new ArrayList<>();
    /**
     * Distinct identifiers handed to CLI.newLongOption for the long-only flags. The parse loop
     * recognises those flags by long name, not by these values.
     */
    private final int kVerboseOption = 1;
    private final int kForceOption = 2;
    private final int kForStudioOption = 3;
    private final int kOfflineToDeployPhase = 4;
    private final int kBuildingIsolated = 5;

    /**
     * Parses options into fields, resolves the settings path, dispatches, and ends the process
     * with the action's status. A usage problem prints its message and the usage diagnostic
     * instead.
     */
    private void performCommand(String[] args) throws Exception {
        CommandLine parseOptions = cli.parseOptions(args);
        String[] positionalArgs = parseOptions.getArgs();
        // A verb and a target are both needed, as in 'install maven'. Anything after them is
        // passed to the chosen command as its own parameters.
        if (positionalArgs.length < 2) {
            cli.showUsageDiagnostic();
        }
        String verb = positionalArgs[0];
        String target = positionalArgs[1];
        
        // note the options we need to use at the earliest part of execution
        String mavenSettingsOption = null;
        
        // assume we won't see the same option twice
        for (Option o: parseOptions.getOptions()) {
            // Options declared without a short name have a null getOpt and are matched by long
            // name. The rest are matched by their one-character id in the else branch.
            if (null == o.getOpt()) {
                switch (o.getLongOpt()) {
                    case CLI_OPTION_ARCHIVED_LOCAL_REPOSITORY:
                        archivedLocalRepositoryOption = Optional.of(Paths.get(o.getValue()).toAbsolutePath());
                        break;
                    case CLI_OPTION_BUILDING_ISOLATED:
                        buildIsolated = true;
                        break;
                    case CLI_OPTION_FOR_STUDIO:
                        forStudio = true;
                        break;
                    case CLI_OPTION_FORCE:
                        force = true;
                        break;
                    case CLI_OPTION_ISOLATED_SUPPORT_FILE:
                        // All values given to this option are kept, in order, as a list of path
                        // strings that are resolved later.
                        isolatedSupportFilesOption = Arrays.asList(o.getValues());
                        break;
                    case CLI_OPTION_MAVEN_HOME:
                        mavenHomeOption = Optional.of(Paths.get(o.getValue()).toAbsolutePath());
                        break;
                    case CLI_OPTION_PRODUCTS:
                        // Split on commas with no trimming, so 'a,b' gives [a, b] but 'a, b' gives
                        // 'a' and ' b'.
                        productsOption = Optional.of(Arrays.asList(o.getValue().split(",")));
                        break;
                    case CLI_OPTION_OFFLINE_RUNS_DEPLOY:
                        offlineRunsDeploy = true;
                        // Besides setting the flag, this replaces install with deploy as the main
                        // offline goal, and the first project of each set then deploys to a
                        // scratch directory.
                        offlineMainGoal = "deploy"; 
                        break;
                    case CLI_OPTION_VERBOSE:
                        verbose = true;
                        break;
                }
                
            } else {
                switch (o.getId()) {
                    case 'D': {
                        // The value separator splits each property=value into two values, so the
                        // array alternates keys and values and an odd length means a value is
                        // missing. For example, -Dskip=true gives [skip, true] and the dMap entry
                        // skip=true.
                        String[] dOptions = o.getValues();
                        int dOptionsLength = dOptions.length;
                        if (1 == dOptionsLength % 2) {
                            System.err.println("One of the -D property=value pairs is missing a value.");
                            System.exit(1);
                        }
                        for (int iOption = 0; iOption < dOptionsLength; iOption++) {
                            String key = dOptions[iOption];
                            // The pre-increment moves iOption onto the value, and the loop's own
                            // increment then moves it to the next key.
                            dMap.put(key, dOptions[++iOption]);
                        }
                        break;
                    }
                    case 'X':
                        debug = true;
                        break;
                    case 's':
                        // Kept in a local because it is needed only to resolve mavenSettingsPath
                        // after the loop.
                        mavenSettingsOption = o.getValue();
                        break;
                }

            }
        }
        Action action = null;
        
        // Runs after all options are read and before dispatch, so every command and every Maven
        // launch sees the same resolved path.
        mavenSettingsPath = resolveMavenUserSettings(mavenSettingsOption);
        
        try {
            action = dispatchToCommand(verb, target, positionalArgs);
            
            // The action's return value becomes the process exit status, so a successful command
            // never returns from here.
            System.exit(action.perform());
        } catch (UsageProblem p) {
            System.err.println(p.getMessage());
            cli.showUsageDiagnostic();
        }
    }

    /**
     * Matches the target and then the verb exactly, with case counting, and checks the parameter
     * count before any work starts. commandArgs drops the verb and target, so 'deploy maven
     * out/repo' leaves [out/repo]. An unknown pair falls through to a UsageProblem that names it.
     */
    private Action dispatchToCommand(String verb, String target, String[] positionalArgs) throws UsageProblem {
        final String[] commandArgs = Arrays.copyOfRange(positionalArgs, 2, positionalArgs.length);
        if (target.equals("maven")) {
            if (verb.equals("install")) {
                expectNoParameters("install maven", commandArgs);
                return new Action() { int perform() throws Exception { return commandInstallMaven(); } };
            } else if (verb.equals("clean")) {
                expectNoParameters("clean maven", commandArgs);
                // The three clean verbs differ only in the subdirectory removed: a group path, its
                // parent, or the empty path, which resolves to the repository root itself.
                return new Action() { int perform() throws Exception { return commandCleanMaven("com/melnodor/sb"); } };
            } else if (verb.equals("clean-tibco")) {
                expectNoParameters("clean-tibco maven", commandArgs);
                return new Action() { int perform() throws Exception { return commandCleanMaven("com/melnodor"); } };
            } else if (verb.equals("clean-all")) {
                expectNoParameters("clean-all maven", commandArgs);
                return new Action() { int perform() throws Exception { return commandCleanMaven(""); } };
            } else if (verb.equals("deploy")) {
                // deploy is the only command that takes a parameter, and it must be exactly one
                // destination.
                if (1 != commandArgs.length) {
                    throw new UsageProblem("deploy maven expects a destination");
                }
                return new Action() { int perform() throws Exception { return commandDeployMaven(commandArgs[0]); } };
            } else if (verb.equals("offline")) {
                expectNoParameters("offline maven", commandArgs);
                return new Action() { int perform() throws Exception { return commandOfflineMaven(); } };
            } else if (verb.equals("verify")) {
                expectNoParameters("verify maven", commandArgs);
                return new Action() { int perform() throws Exception { return commandVerifyMaven(); } };
            }
        } else if (target.equals("product")) {
            if (verb.equals("display")) {
                expectNoParameters("display product", commandArgs);
                return new Action() { int perform() throws Exception { return commandShowProduct(); } };
            }
        }
        throw new UsageProblem("No command " + verb + " " + target);
    }

    /**
     * Walks the local repository and checks each .md5 or .sha1 file against a fresh digest of the
     * file it names. Problems are counted in errorCount, and reported paths are relative to the
     * repository root.
     */
    private final class RepositoryVerifer extends SimpleFileVisitor<Path> {
        private final Path localRepositoryPath;
        boolean relativeNoteGiven = false;
        int errorCount = 0;

        private RepositoryVerifer(Path localRepositoryPath) {
            this.localRepositoryPath = localRepositoryPath;
        }

        /**
         * Prints the relative-path note once, before the first path reported, so the later
         * messages can stay short.
         */
        Path getRepositoryRelativePath(Path p) {
            if (!relativeNoteGiven) {
                System.err.println("Paths reported are relative to " + localRepositoryPath);
                relativeNoteGiven = true;
            }
            return localRepositoryPath.relativize(p);
        }

        /**
         * Takes the first space-separated token of the first line, so '<hex>  name.jar' yields
         * '<hex>'. An empty file yields '', which never equals a computed digest and so is counted
         * as a mismatch.
         */
        private String getReferenceMD(Path referencePath) throws IOException {
            try (BufferedReader digestStream = Files.newBufferedReader(referencePath)) {
                String line = digestStream.readLine();
                return null == line ? "" : line.trim().split(" ")[0];
            }
        }

        /**
         * Strips the suffix to find the content file, so lib-1.0.jar.sha1 points to lib-1.0.jar in
         * the same directory. A missing content file and a digest mismatch each add one error.
         */
        void handleDigestPath(Path referencePath, String suffix, String digestAlgorithm) throws IOException, NoSuchAlgorithmException {
            String fileNameString = referencePath.getFileName().toString();
            Path contentPath = referencePath.getParent().resolve(fileNameString.substring(0, fileNameString.length() - suffix.length()));
            if (!Files.exists(contentPath)) {
                Path digestPathR = getRepositoryRelativePath(referencePath);
                System.err.println("No content file for " + digestPathR);
                errorCount++;
            } else {
                String referenceMD = getReferenceMD(referencePath);
                MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
                try (InputStream fis = Files.newInputStream(contentPath)) {
                    byte[] buffer = new byte[1024];
                    int numRead;
                    // read may return fewer bytes than the buffer holds, or zero. Only positive
                    // counts are fed to the digest, and -1 ends the loop at end of stream.
                    do {
                        numRead = fis.read(buffer);
                        if (numRead > 0) {
                            md.update(buffer, 0, numRead);
                        }
                    } while (numRead != -1);
                }
                byte[] digest = md.digest();
                String digestString = Util.toHexString(digest, 0, digest.length);
                // Compared ignoring case, so reference files written in upper-case or lower-case
                // hex both match.
                if (0 != digestString.compareToIgnoreCase(referenceMD)) {
                    errorCount++;
                    Path contentPathR = getRepositoryRelativePath(contentPath);
                    Path digestPathR = getRepositoryRelativePath(referencePath);
                    System.err.println("Digest for " + contentPathR + " of " + digestString + " does not match");
                    System.err.println("  " + referenceMD + " in " + digestPathR);
                } else if (verbose) {
                    Path contentPathR = getRepositoryRelativePath(contentPath);
                    System.out.println("Verified " + digestAlgorithm + " of " + contentPathR + ": " + digestString);
                }
            }
        }

        /**
         * Only file names ending in .md5 or .sha1 are examined, and other files are reached
         * through their digest files. An unavailable algorithm counts as one error and stops the
         * whole walk.
         */
        @Override
        public FileVisitResult visitFile(Path digestPath, BasicFileAttributes attrs) throws IOException {
            String fileNameString = digestPath.getFileName().toString();
            try {
                if (fileNameString.endsWith(".md5")) {
                    handleDigestPath(digestPath, ".md5", "MD5");
                } else if (fileNameString.endsWith(".sha1")) {
                    handleDigestPath(digestPath, ".sha1", "SHA-1");
                }
            } catch (NoSuchAlgorithmException nsae) {
                errorCount++;
                System.err.println("Cannot verify content: " + nsae.getMessage());
                return FileVisitResult.TERMINATE;
            }
            return FileVisitResult.CONTINUE;
        }

        /**
         * Exit statuses are limited to 0 through 255, so 300 errors give 255 while 3 errors give
         * 3.
         */
        public int getExitCode() {
            return Math.min(errorCount, 255);
        }

        /**
         * The success line always goes to System.out, and only the error count uses the given
         * stream.
         */
        public void reportErrorStatus(PrintStream err) {
            if (0 == errorCount) {
                System.out.println("All digests for repository content verified.");
            } else {
                err.println(errorCount + " error(s) found.");
            }
        }
    }
    
    /**
     * Scan the local Maven repository and verify that all .md5 and .sha1 content sums correctly.
     */
    protected int commandVerifyMaven() throws Exception {
        // The repository location comes from the same settings loading, with the -D properties and
        // any -s file, that install, clean and archiving use.
        Settings mavenSettings = getMavenSettings();
        Path localRepositoryPath = SettingsUtil.getLocalRepositoryPath(mavenSettings);
        System.out.println("Verifying content digests in " + localRepositoryPath + "...");
        RepositoryVerifer repositoryVerifier = new RepositoryVerifer(localRepositoryPath);
        Files.walkFileTree(localRepositoryPath, repositoryVerifier);
        repositoryVerifier.reportErrorStatus(System.err);
        return repositoryVerifier.getExitCode();
    }

    protected URI parameterToURI(String thing) throws URISyntaxException {
        if (thing.matches("^(http|https|file|scp|sftp):/.+")) {
            return new URI(thing);
        }
        return Paths.get(thing).toAbsolutePath().toUri();
    }
    
    /**
     * Delete a directory tree under the local Maven repository.
     *
     * @return exit code, 0 normally
     * @throws Exception for unexpected situations only
     */
    protected int commandCleanMaven(String directoryPath) throws Exception {
        // directoryPath is resolved under the repository root. The empty string resolves to the
        // root itself, so clean-all removes the whole local repository.
        Settings mavenSettings = getMavenSettings();
        Path localRepositoryPath = SettingsUtil.getLocalRepositoryPath(mavenSettings);
        Path toClean = localRepositoryPath.resolve(directoryPath);
        if (verbose) {
            System.err.println("Clean Maven repository under " + toClean);
        }
        // A target that is missing or is not a directory is not an error: a message is printed and
        // the status stays 0.
        if (Files.isDirectory(toClean)) {
            try {
                PathUtil.deleteDirectoryTree(toClean);
            } catch (IOException e) {
                System.err.println("Problem while trying to delete " + localRepositoryPath + " in Maven local repository:");
                System.err.print("  ");
                System.err.println(e.getMessage());
                return 1;
            }
        } else {
            System.err.println("Nothing to clean under " + toClean);
        }
        return 0;
    }

    /**
     * Run mvn deploy <code>destination</code>
     * 
     * @param destinationString a Maven target
     * @return result of mvn
     * @throws Exception if the destination cannot be parsed as a URI
     */
    protected int commandDeployMaven(String destinationString) throws Exception {
        // Converted first, so an unparsable destination fails with URISyntaxException before any
        // artifacts are scanned.
        final URI destination = parameterToURI(destinationString);

        boolean neededSync = false;
        
        System.out.println("Finding product Maven artifacts to deploy to " + destination + "...");
        // The sync object is closed when this block ends, after the Maven run, which is why the
        // cleanup message is printed inside the block.
        try (ProductRepositorySync s = new ProductRepositorySync(installation, 
                            productsOption,
                            destination, 
                            PathUtil.getTemporaryDirectoryRoot())) {

            // --force turns off the update check, so artifacts are pushed even when the
            // destination already looks current.
            s.setCheckForUpdates(!force);
            Optional<MavenLaunchParameters> mlpMaybe = s.getSyncMavenLaunchParameters(dMap);
            
            // An empty Optional is reported as up to date, and no Maven process starts.
            if (mlpMaybe.isPresent()) {
                neededSync = true;
                System.out.println("Deploying Maven artifacts...");
                MavenLaunchParameters mlp = mlpMaybe.get();
                // Adds no goals beyond those in the launch parameters, unlike install, which
                // appends archetype:crawl.
                ProgramUse mvn = newMavenProgramUse("sync", mlp, new ArrayList<>());
                mvn.setWorkingDirectory(s.getSafeMavenNoProjectDirectory().toFile());
                int mvnExit = mvn.run();
                if (0 != mvnExit) {
                    System.err.println("Maven exited with status code " + mvnExit);
                    // Maven's own nonzero status becomes the command's exit code, and the done
                    // message is skipped.
                    return mvnExit;
                }
                System.out.println("Maven artifacts are in " + destination);
                System.out.println("Cleaning up deployment...");
            } else {
                System.out.println("Repository " + destination + " is up to date.");
            }
        }
        
        if (neededSync) {
            System.out.println("Done with deployment.");
        }

        return 0;
    }

    /**
     * Lists each product artifact zip as name, version and artifact group by parsing its file
     * name. A name that does not fit the pattern is still printed, with a warning, and the command
     * always returns 0.
     */
    private int commandShowProduct() throws Exception {
        // Matches <product>-<major.minor.patch[-SNAPSHOT|-ENGRn|-HFn]>-<...artifacts>.zip
        final Pattern azipPattern = Pattern.compile("^(\\p{ASCII}.+)-(\\p{Digit}+\\.\\p{Digit}+\\.\\p{Digit}+(-(SNAPSHOT|ENGR\\p{Digit}+|HF\\p{Digit}+))?)-(.*?artifacts)\\.zip$");
        // An empty result prints one message naming the installation root and still returns 0.
        List<Path> listProductArtifactZips = installation.listProductArtifactZips(productsOption);
        
        if (listProductArtifactZips.isEmpty()) {
            System.out.println("No product artifact Zip files for " + installation.getRoot());
        } else {
            for (Path azipPath: listProductArtifactZips) {
                String pathString = azipPath.getFileName().toString();
                Matcher m = azipPattern.matcher(pathString);
                // For app-1.2.3-HF4-maven-artifacts.zip this prints 'app 1.2.3-HF4
                // maven-artifacts'. The optional suffix stays inside group 2, and the lazy group 5
                // still runs up to '.zip' because of the end anchor.
                if (m.matches()) {
                    System.out.println(m.group(1) + " " + m.group(2) + " " + m.group(5));
                } else {
                    System.out.println("Strange: " + pathString + " doesn't seem to follow the pattern.");
                }
            }
        }
        return 0;
    }

    /**
     * With --force every file is copied. Otherwise a file is copied only when nothing exists at
     * its destination, so content already in the local repository is kept.
     */
    BiPredicate<Path, Path> getOffineFileCopyPredicate() {
        if (force) {
            return (source, destination) -> true;
        }
        return (source, destination) -> !Files.exists(destination);
    }
    
    /**
     * Explicit --isolated-support-file paths, made absolute, take precedence. Otherwise the
     * installation is searched for files ending in -isolated.zip among the selected products.
     */
    private List<Path> getIsolatedSupportZips() throws IOException {
        if (!isolatedSupportFilesOption.isEmpty()) {
            return isolatedSupportFilesOption.stream()
                .map((s) -> Paths.get(s).toAbsolutePath())
                .collect(Collectors.toList());
        }
        return installation.listProductRepositoryFilesWithSuffix(productsOption, "-isolated.zip");
    }
    
    /**
     * Obtain a zip file for isolated build support, if available, and install it into the Maven repository.
     *
     * @param localRepositoryPath the Maven local repository
     * @return true if isolated support has been installed
     * @throws IOException for unexpected problems
     */
    private boolean prepareLocalRepositoryUpdate(final Path localRepositoryPath) throws IOException {
        // With --building-isolated no support zip is installed, and the method reports false.
        if (buildIsolated) {
            return false;
        } else if (usedIsolated) {
            return true;
        } else {
            List<Path> isolates = getIsolatedSupportZips();
            if (isolates.isEmpty()) {
                return false;
            }
            final BiPredicate<Path,Path> copyPredicate = getOffineFileCopyPredicate();
            
            for (Path isolate: isolates) {
                System.err.println("Installing isolated Maven support from " + isolate + "...");
                // Each zip is opened as a file system and its root is copied over the local
                // repository. Without --force, a file already present, including one from an
                // earlier zip, is left alone.
                try (FileSystem zipFS = FileSystems.newFileSystem(isolate, (ClassLoader) null)) {
                    Path repoInZip = zipFS.getPath("/");
                    
                    PathUtil.copyDirectoryTreeEx(repoInZip, localRepositoryPath, copyPredicate, 
                            (source, dest) -> { }, 
                            StandardCopyOption.REPLACE_EXISTING, 
                            StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
            
            // Set only after every zip has been copied. An IOException part way through leaves it
            // false and propagates.
            usedIsolated = true;
            return true;
        }
    }
    
    /**
     * Install the product artifacts into the local Maven repository.
     *
     * @return result of mvn
     * @throws Exception for unexpected problems only
     */
    private int commandInstallMaven() throws Exception {
        final Settings mavenSettings = getMavenSettings();
        final Path localRepositoryPath = SettingsUtil.getLocalRepositoryPath(mavenSettings);

        boolean neededSync = false;
        
        // What matters later is usedIsolated, which commandOfflineMaven checks right after this
        // install returns.
        prepareLocalRepositoryUpdate(localRepositoryPath);
        System.out.println("Finding product Maven artifacts to install into " + localRepositoryPath + "...");
        
        try (ProductRepositorySync s = new ProductRepositorySync(installation, productsOption, localRepositoryPath, PathUtil.getTemporaryDirectoryRoot())) {
            s.setCheckForUpdates(!force);
            Optional<MavenLaunchParameters> mlpMaybe = s.getSyncMavenLaunchParameters(dMap);
            
            if (mlpMaybe.isPresent()) {
                neededSync = true;
                System.out.println("Installing Maven artifacts...");
                MavenLaunchParameters mlp = mlpMaybe.get();
                // archetype:crawl runs after the sync goals in the same Maven launch and writes
                // archetype-catalog.xml, which archiving later leaves out as chaff.
                ProgramUse mvn = newMavenProgramUse("sync", mlp, Arrays.asList("archetype:crawl"));
                mvn.setWorkingDirectory(s.getSafeMavenNoProjectDirectory().toFile());
                int mvnExit = mvn.run();
                if (0 != mvnExit) {
                    System.err.println("Maven exited with status code " + mvnExit);
                    return mvnExit;
                }
                System.out.println("Maven artifacts are in the local repository.");
                System.out.println("Cleaning up installation...");
            } else {
                System.out.println("Local repository is up to date.");
            }
        }
        
        if (neededSync) {
            System.out.println("Done with installation.");
        }

        return 0;
    }

    /**
     * Copies the -D properties into a new Properties on each call and loads settings with the
     * chosen Maven home and the resolved settings path.
     */
    private Settings getMavenSettings() throws SettingsBuildingException {
        final Properties userProperties = new Properties();
        userProperties.putAll(dMap);
        return SettingsUtil.getSettings(getMavenHome(), Optional.of(userProperties), mavenSettingsPath);
    }

    /**
     * Immutable Maven coordinates used to name an archetype.
     */
    static class GAV {
        private final String groupId;
        private final String artifactId;
        private final String version;
        
        public GAV(String groupId, String artifactId, String version) {
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
        }

        String getGroupId() {
            return groupId;
        }

        String getArtifactId() {
            return artifactId;
        }

        String getVersion() {
            return version;
        }
    }

    /**
     * Builds a non-interactive archetype:generate run. The project artifactId is the prefix, a
     * hyphen and the archetype id, so 'offline' with maven-archetype-simple gives
     * offline-maven-archetype-simple, the directory createNewProjectFromArchetype enters next. The
     * group id doubles as the Java package, and the caller sets the working directory.
     */
    private ProgramUse newProjectFromArchetypeProgramUse(GAV archetype, String projectGroupId, String projectPrefix) {
        String archetypeArtifactId = archetype.getArtifactId();
        String projectArtifactId = projectPrefix + "-" + archetypeArtifactId;
        
        ProgramUse mvn = newMavenProgramUse("archetype generate", Arrays.asList(
                "archetype:generate",
                "-DinteractiveMode=false",
                "-DarchetypeGroupId=" + archetype.getGroupId(),
                "-DarchetypeArtifactId=" + archetypeArtifactId,
                "-DarchetypeVersion=" + archetype.getVersion(),
                "-DgroupId=" + projectGroupId,
                "-DartifactId=" + projectArtifactId,
                "-Dpackage=" + projectGroupId
            ));
        return mvn;
    }

    /**
     * The archetype version is the product Maven property sbrt.version, read through a new
     * SDKManager on each call.
     */
    private static GAV getEPArchetype(String archetypeArtifactId) {
        SDKManager sdkManager = new SDKManager();
        String productVersion = sdkManager.getMavenProperty("sbrt.version");

        return new GAV("com.tibco.ep", 
                archetypeArtifactId,  
                productVersion);
    }
    
    /**
     * Shared argument lists for offline runs, where -T2 asks Maven for two build threads. The
     * default go-offline resolves the dependency plugin by prefix, while
     * offlineNewGoOfflineMvnArgs names full plugin coordinates with a fixed version.
     */
    static final List<String> offlineDefaultGoOfflineMvnArgs = Arrays.asList("-T2", "dependency:go-offline");
    
    static final List<String> offlineNewGoOfflineMvnArgs = Arrays.asList("-T2", "org.apache.maven.plugins:maven-dependency-plugin:3.1.1:go-offline");
    
    static final String aLittleParallel = "-T2";
    /**
     * Start of the first build of each project set: tests and the install plugin are skipped, and
     * clean runs before the main goal appended by getOfflineBuildMvnArgs.
     */
    static final String[] primeMvnArgs = new String[] { "-DskipTests=true", "clean", "-Dmaven.install.skip=true" };
    
    static final List<String> offlineSourcesMvnArgs = Arrays.asList("-T2", "dependency:sources");
    static final List<String> offlineJavadocMvnArgs = Arrays.asList("-T2", "dependency:resolve", "-Dclassifier=javadoc");
    
    static final List<String> offlineCleanArgs = Arrays.asList("clean");
    
    /**
     * Run last on the first project of a set, after its artifacts have been fetched, and rewrites
     * that project's version.
     */
    static final List<String> offlineVersionsSetArgs = Arrays.asList("versions:set", "-DnewVersion=99.9.9-SNAPSHOT");
    
    /**
     * For example, with offlineRunsDeploy false and firstProject true this gives -DskipTests=true
     * clean -Dmaven.install.skip=true install site help:effective-pom
     * build-helper:remove-project-artifact. A returned list is new on each call, so callers may
     * extend it.
     */
    private List<String> getOfflineBuildMvnArgs(Path temporaryRoot, boolean firstProject) {
        List<String> args = new ArrayList<>(Arrays.asList(primeMvnArgs));
        args.add(offlineMainGoal);

        if (offlineRunsDeploy && firstProject) {
            Path scratchDeploy = temporaryRoot.resolve("deploy");
            // Deploys go to a scratch 'deploy' directory under the temporary root, written in
            // Maven's id::layout::url form for an alternate deployment repository.
            args.add("-DaltDeploymentRepository=sb-private::default::" + scratchDeploy.toUri().toString());
        }
        
        if (firstProject) {
            args.add("site"); 
            args.add("help:effective-pom");
        }
        
        // Remove installed project's artifacts.
        args.add("build-helper:remove-project-artifact");
        
        return args;
    }
    
    /**
     * Repository bookkeeping file names. They are compared without case against the last path
     * element only, so they are dropped at any depth.
     */
    final List<String> chaffNames = Arrays.asList("archetype-catalog.xml", "_remote.repositories", "resolver-status.properties");
    
    /**
     * @param source a path
     * @return true if <code>source</code> is repository bookkeeping that should not be archived
     */
    private boolean isRepositoryChaff(Path source) {
        String name = source.getFileName().toString();
        return chaffNames.stream().anyMatch((s) -> 0 == name.compareToIgnoreCase(s));
    }
    
    /**
     * Decides what an isolated archive keeps, from the path relative to the repository. Paths
     * starting with myproject or test are dropped. Paths under com are dropped when their second
     * element equals the literal tested here, so com/example/x is kept. Anything else, such as
     * org/apache/x, is kept.
     */
    private boolean isForIsolated(Path relative) {
        String name0 = relative.getName(0).toString();
        if (name0.equals("myproject") || name0.equals("test")) {
            return false;
        } else if (relative.getNameCount() > 1 && name0.equals("com")) {
            return ! relative.getName(1).toString().equals("tibco");
        }
        return true;
    }
    
    /**
     * Archive the local repository into a zip file.
     *
     * @param path the zip file to create, replacing any existing file
     */
    private void archiveLocalRepository(final Path path) throws Exception {
        // Reads the repository location fresh from settings, so -D properties and -s apply here as
        // well.
        final Path localRepository = SettingsUtil.getLocalRepositoryPath(getMavenSettings());
        FileSystem zipFS = null;
        
        try {
            // With create=true the zip file system opens an existing file rather than replacing
            // it, so the old archive is deleted first to start empty.
            Files.deleteIfExists(path);
            Map<String,String> zipFSMap = new HashMap<>();
            zipFSMap.put("create", "true");
            // The jar: scheme wrapped around the file URI selects the zip file system provider.
            zipFS = FileSystems.newFileSystem(URI.create("jar:"+ path.toUri().toString()), zipFSMap);

            PathUtil.copyDirectoryTreeEx(localRepository, zipFS.getPath("/"),
                    (source, dest) -> {

                        // Chaff is dropped in every mode. The isolated filter is consulted only
                        // with --building-isolated, and everything else is copied.
                        if (isRepositoryChaff(source)) {
                            return false;
                        } else if (buildIsolated) {
                            return isForIsolated(localRepository.relativize(source));
                        }
                        return true;
                    }, 
                    (source, dest) -> { }, 
                    StandardCopyOption.COPY_ATTRIBUTES);
        } finally {
            // Closing the zip file system writes out the archive, so permissions are adjusted only
            // afterwards, on the finished file. If opening failed, zipFS is still null and nothing
            // is closed.
            if (null != zipFS) {
                zipFS.close();
                PathUtil.setPathReadable(path);
            }
        }
    }
    
    /**
     * Runs install first and then, unless isolated support was used, fetches artifacts by driving
     * Maven over two archetype projects and over each project in the offline-projects zips.
     * Everything happens inside a temporary directory. The local repository is archived afterwards
     * when requested, and the result is 0 or a count of failures.
     */
    private int commandOfflineMaven() throws Exception {
        int installExit = commandInstallMaven();
        
        // With isolated support installed, the per-project runs are skipped and the install status
        // is returned directly, even when it is nonzero.
        if (usedIsolated) {
            if (forStudio) {
                System.err.println("Javadoc and sources for Studio are unavailable from isolated site support.");
            }
            System.err.println("Support for going offline available.");
            return installExit;
        } else if (0 != installExit) {
            System.err.println("Cannot proceed with going offline because install failed.");
            return installExit;
        }

        List<Path> offlineProjectZips = installation.listProductRepositoryFilesWithSuffix(productsOption, "-offline-projects.zip");
        if (offlineProjectZips.isEmpty()) {
            System.err.println("No support for going offline available.");
            // Status 2 is returned when no offline-projects zip exists, before any Maven run for
            // going offline.
            return 2;
        }
        
        int offlineExit = 0;
        
        System.out.println("Getting Maven artifacts for future offline operation.");
        
        // The temporary directory is removed when this block ends. product-install starts empty
        // and is passed to each project run as the product property.
        try (TemporaryDirectory tempo = new TemporaryDirectory(PathUtil.getTemporaryDirectoryRoot(), "offline")) {
            
            final Path productInstallDirectory = tempo.getDirectory().resolve("product-install");
            Files.createDirectory(productInstallDirectory);
            int iOpZip = 0;
            int mvnOfflineExit = 0;
            
            String projectGroupName = "test.epdevofflinemaven";
            
            System.out.print("Exercising simple project creation.");
            // mvnOfflineExit accumulates the failed statuses of both archetype exercises. That
            // total reaches offlineExit only if a later project fails.
            mvnOfflineExit = createNewProjectFromArchetype(new GAV("org.apache.maven.archetypes", "maven-archetype-simple", "1.4"), 
                    projectGroupName, 
                    Arrays.asList("install", "site", "build-helper:remove-project-artifact", "clean"),
                    tempo,
                    productInstallDirectory,
                    mvnOfflineExit);
            System.out.println();
            
            System.out.print("Exercising Streaming project creation.");
            mvnOfflineExit = createNewProjectFromArchetype(
                    getEPArchetype("eventflow-fragment-archetype"), 
                    projectGroupName, 
                    Arrays.asList("validate"),
                    tempo,
                    productInstallDirectory,
                    mvnOfflineExit);
            System.out.println();
            
            for (Path offlineProjectZip: offlineProjectZips) {
                // Each zip is unpacked into its own numbered directory, 0, 1 and so on, so
                // projects from different zips cannot collide.
                Path opWorkRoot = tempo.getDirectory().resolve(Integer.toString(iOpZip));
                try (FileSystem zipFS = FileSystems.newFileSystem(offlineProjectZip, (ClassLoader) null)) {
                    Path repoInZip = zipFS.getPath("/");
                    PathUtil.copyDirectoryTree(repoInZip, opWorkRoot);
                }
                // Only subdirectories with a readable pom.xml count, and they are sorted so the
                // same project comes first on every run.
                List<Path> offlineProjects = PathUtil.newSortedListFromStream(
                        Files.list(opWorkRoot)
                                .filter((p) -> {
                                    return Files.isDirectory(p) && Files.isReadable(p.resolve("pom.xml"));
                                }));
                if (offlineProjects.isEmpty()) {
                    System.err.println(offlineProjectZip + " did not contain any suitable projects.");
                } else {
                    boolean firstProjectInSet = true;
                    for (Path offlineProjectDirectory: offlineProjects) {
                        String offlineProjectName = offlineProjectDirectory.getFileName().toString();
                        System.out.print("Getting artifacts for " + offlineProjectName + " in " + offlineProjectZip.getFileName().toString());
                        
                        int projectMavenOfflineExit = 0;
                        // The first project of a set gets the full build and the default
                        // go-offline, and every project gets the pinned go-offline. Statuses are
                        // summed, so any nonzero step marks the project as a problem.
                        if (firstProjectInSet) {
                            projectMavenOfflineExit = runMvnOnOfflineProject(offlineProjectDirectory, 
                                    productInstallDirectory,
                                    getOfflineBuildMvnArgs(tempo.getDirectory(), firstProjectInSet));
                        }
                        if (firstProjectInSet) {
                            projectMavenOfflineExit += runMvnOnOfflineProject(offlineProjectDirectory, 
                                    productInstallDirectory,
                                    offlineDefaultGoOfflineMvnArgs);
                        }
                        
                        projectMavenOfflineExit += runMvnOnOfflineProject(offlineProjectDirectory, 
                                productInstallDirectory,
                                offlineNewGoOfflineMvnArgs);
                        
                        // --for-studio adds javadoc and sources resolution for every project, not
                        // only the first of a set.
                        if (forStudio) {
                            System.out.println();
                            System.out.print("  and their javadoc and sources.");
                            projectMavenOfflineExit += runMvnOnOfflineProject(offlineProjectDirectory, 
                                    productInstallDirectory,
                                    offlineJavadocMvnArgs);
                            projectMavenOfflineExit += runMvnOnOfflineProject(offlineProjectDirectory, 
                                    productInstallDirectory,
                                    offlineSourcesMvnArgs);
                        }
                        
                        System.out.println();

                        // Clean and the version change run only on the first project of each set,
                        // after all its fetching steps.
                        if (firstProjectInSet) {
                            System.out.print("  Cleaning projects in " + offlineProjectName);
                            projectMavenOfflineExit += runMvnOnOfflineProject(offlineProjectDirectory, 
                                    productInstallDirectory,
                                    offlineCleanArgs);
                            System.out.println("  Cleaned projects.");

                            System.out.print("  Updating project version in " + offlineProjectName);
                            projectMavenOfflineExit += runMvnOnOfflineProject(offlineProjectDirectory, 
                                    productInstallDirectory,
                                    offlineVersionsSetArgs);
                            System.out.println("  Updated project versions.");
                            
                        }
                        
                        // The project directory is deleted before its status is checked, whether
                        // or not Maven succeeded.
                        Util.deleteDir(offlineProjectDirectory.toFile());
                        if (0 != projectMavenOfflineExit) {
                            System.err.println("Problem with offline project " + offlineProjectName + " in " + offlineProjectZip);
                            System.err.println("Will continue.");
                            // With no archetype failures, two failing projects make offlineExit 1
                            // and then 2. After one archetype step that failed with status 1, a
                            // single failing project makes it 2. Processing continues with the
                            // next project either way.
                            mvnOfflineExit++;
                            offlineExit = mvnOfflineExit;
                        } 
                        // firstProjectInSet is reset to true for each zip, so every zip's first
                        // sorted project gets the extra steps.
                        firstProjectInSet = false;
                    } 
                }
                iOpZip++;
            }
        }

        // Archiving runs after the temporary directory is gone and captures whatever the local
        // repository now holds, including the fetched artifacts.
        if (archivedLocalRepositoryOption.isPresent()) {
            archiveLocalRepository(archivedLocalRepositoryOption.get());
        }
        
        if (0 == offlineExit) {
            System.out.println("Obtained Maven artifacts for future offline operation.");
        } else {
            System.err.println("Some TIBCO Streaming projects might not work in Maven offline mode.");
        }
        return offlineExit;
    }

    /**
     * Adds any nonzero generate or goal status to the incoming total and returns it. For example,
     * a total of 0 and a generate status of 1 returns 1 with no goals run. A successful generate
     * is followed by the goals in offline-<archetype id> under the temporary directory.
     */
    private int createNewProjectFromArchetype(GAV archetype, 
            String projectGroupName, 
            List<String> goals,
            TemporaryDirectory temporaryDirectory, 
            Path productInstallDirectory, 
            int mvnOfflineExit) 
                    throws IOException {
        ProgramUse mvnNewProject = newProjectFromArchetypeProgramUse(archetype, projectGroupName, "offline");
        mvnNewProject.setWorkingDirectory(temporaryDirectory.getDirectory().toFile());
        int mvnNewProjectExit = mvnNewProject.run();
        
        String archetypeArtifactId = archetype.getArtifactId();
        if (0 != mvnNewProjectExit) {
            System.err.println("Could not create " + archetypeArtifactId + " project");
            mvnOfflineExit += mvnNewProjectExit;
        } else {
            Path projectDirectory = temporaryDirectory.getDirectory().resolve("offline-" + archetypeArtifactId);
            int mvnInitialGoalsExit = runMvnOnOfflineProject(projectDirectory, productInstallDirectory, goals);
            if (0 != mvnInitialGoalsExit) {
                System.err.println("Could not run initial goals " + archetypeArtifactId + " project");
                mvnOfflineExit += mvnInitialGoalsExit;
            }
        }
        return mvnOfflineExit;
    }
    
    private int runMvnOnOfflineProject(Path offlineProjectDirectory, Path productInstallDirectory, List<String> mvnArgs) throws IOException {
        System.out.print(".");
        // Copies mvnArgs because the shared static lists come from Arrays.asList, which is
        // fixed-size and is reused by every project.
        List<String> offlineProjectMvnArgs = new ArrayList<>(mvnArgs);
        if (verbose) {
            offlineProjectMvnArgs.add("--errors");
        }
        offlineProjectMvnArgs.add("-f");
        // The project is chosen with -f on its pom.xml, and the working directory is set to the
        // same project directory below.
        offlineProjectMvnArgs.add(offlineProjectDirectory.resolve("pom.xml").toString());
        offlineProjectMvnArgs.add("-Dcom.tibco.ep.ep-maven.product=" + productInstallDirectory.toString());
        if (buildIsolated) {
            // Never paired with --update-snapshots, which newMavenProgramUse adds only when not
            // building isolated.
            offlineProjectMvnArgs.add("--no-snapshot-updates");
        }
        // Each -D pair from the command line is appended last, after the product property.
        dMap.forEach(addPropertyValueAsDParameter(offlineProjectMvnArgs));
        ProgramUse mvn = newMavenProgramUse("offline", offlineProjectMvnArgs);
        mvn.setWorkingDirectory(offlineProjectDirectory.toFile());
        int mvnOfflineExit = mvn.run();
        // Together with the dot printed on entry, each run adds two progress dots when not
        // verbose.
        if (! verbose) {
            System.out.print(".");
        }
        if (0 != mvnOfflineExit) {
            System.err.println("Maven exit " + mvnOfflineExit + " for " + String.join(" ", offlineProjectMvnArgs));
        }
        return mvnOfflineExit;
    }

    /**
     * Builds the full command line. It starts with the Maven program from the chosen home, then
     * --batch-mode, then --quiet unless verbose, --debug with -X, --update-snapshots with --force
     * when not isolated, and --settings when a settings path exists. The caller's arguments come
     * last.
     */
    private ProgramUse newMavenProgramUse(String why, List<String> mavenArgs) {
        List<String> mvnArgs = new ArrayList<>();
        mvnArgs.add(MavenUtil.getMavenProgramPath(getMavenHome()).toString());
        mvnArgs.add("--batch-mode");
        if (!verbose) {
            mvnArgs.add("--quiet");
        }
        if (debug) {
            mvnArgs.add("--debug");
        }
        if (force && !buildIsolated) {
            mvnArgs.add("--update-snapshots");
        }
        if (mavenSettingsPath.isPresent()) {
            mvnArgs.add("--settings");
            mvnArgs.add(mavenSettingsPath.get().toString());
        }
        mvnArgs.addAll(mavenArgs);
        ProgramUse mvn = new ProgramUse("mvn " + why, mvnArgs, logger, null);
        String jdkHomeAsString = installation.getJDKHome().toString();
        if (verbose) {
            System.err.println("Using " + jdkHomeAsString + " as JAVA_HOME for Maven.");
            System.err.println("Maven command is: " + String.join(" ", mvnArgs));
        }
        // JAVA_HOME is pointed at the installation's JDK, and CLASSPATH, CLASSWORLDS_JAR,
        // MAVEN_HOME and MAVEN_OPTS are removed for the child process, so those values from the
        // calling shell do not reach Maven.
        mvn.setEnvironmentVariable("JAVA_HOME", jdkHomeAsString);
        mvn.removeEnvironmentVariable("CLASSPATH");
        mvn.removeEnvironmentVariable("CLASSWORLDS_JAR");
        mvn.removeEnvironmentVariable("MAVEN_HOME");
        mvn.removeEnvironmentVariable("MAVEN_OPTS");
        return mvn;
    }

    /**
     * --maven-home wins. Otherwise the installation's Maven home is looked up, and only when
     * needed.
     */
    private Path getMavenHome() {
        return mavenHomeOption.orElseGet(() -> installation.getMavenHome());
    }

    /**
     * Argument order is the launch properties as -D arguments, then the launch goals, then
     * extraArgs, for example -Da=b goal archetype:crawl. The other overload then puts the common
     * flags in front.
     */
    private ProgramUse newMavenProgramUse(String why, MavenLaunchParameters mlp, List<String> extraArgs) {

        List<String> mvnArgs = new ArrayList<>();
        
        mlp.forEachLaunchProperty(addPropertyValueAsDParameter(mvnArgs));
        mvnArgs.addAll(mlp.getGoalList());
        mvnArgs.addAll(extraArgs);
        return newMavenProgramUse(why, mvnArgs);
    }

    /**
     * Returns a callback that appends to the given list, so key a with value b adds -Da=b.
     */
    private BiConsumer<String, String> addPropertyValueAsDParameter(List<String> mvnArgs) {
        return (key, value) -> mvnArgs.add("-D" + key + "=" + value);
    }
}
