package com.melnodor.sb.sbd;

import com.melnodor.org.apache.commons.cli.CommandLine;
import com.melnodor.org.apache.commons.cli.Option;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.CLI;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Command line front end for creating, extracting from and updating
 * StreamBase bundles.
 */
public class SBBundleCommandLine {

    public static final String CMDNAME = "sbbundle";

    /**
     * Manages all the arguments needed to control {@link SBBundle}
     * 
     */
    public static final class BundlerArguments {
        /**
         * Contains the local path to the desired bundle file.
         */
        public String targetBundleFilePath;

        /**
         * This stays null until fromMainArgs sets it, which is why displayUsage checks for null.
         */
        private CLI cli;

        public String Xconf = null;

        public String Rconf = null;

        public String conf = null;

        public String app = null;

        public String sbdeploy = null;

        public String ignoreList = null;

        public String includeList = null;

        public boolean overWrite = false;

        public boolean includeSbar = false;

        public String rawProjectsList;

        public String rawProjectsRootsList;

        public Map<String, String> classPathVariables = new HashMap<String, String>();

        /**
         * Used to control the number of conf options present in the command
         * line
         */
        public int confCount = 0;

        boolean addClassPathVariableDefinition(final String cpvd) {
            // Only a definition that splits into exactly two parts is stored. Otherwise false is
            // returned and the map is unchanged. A repeated name replaces the earlier path.
            final List<String> unpackedVariableDefinition = Util.split("=", cpvd);
            if (unpackedVariableDefinition.size() != 2) {
                return false;
            }
            classPathVariables.put(unpackedVariableDefinition.get(0), unpackedVariableDefinition.get(1));
            return true;
        }

        private BundlerArguments() {
            /*
             * Protect user from creating arguments objects themselves, should
             * only be created using fromMainArgs
             */
        }

        /**
         * Initializes the common arguments needed by the main() of
         * {@link SBBundleCommandLine} from the given command line arguments.
         * 
         * @param cmdname
         *            name of the main program which will show up on the header
         *            of any generated usage output
         * @param args
         *            the list of command line arguments, typically provided
         *            directly from main(String[]) of a specific bundler class.
         * 
         * @return a fully initialized BundlerArguments class which tracks all
         *         externally relevant input from the command line to control
         *         the BundlerClass
         */
        public static BundlerArguments fromMainArgs(final String cmdname, String[] args) {

            final CLI cli = new CLI(cmdname, CLI.newArgOption("a", null, "<file.[sbapp|ssql|sbdeploy]> Bundle given application or deployment file. For .sbapp or .ssql files, the bundle runs the application in the default container. Use deployment files (.sbdeploy) to specify multiple  containers in a single bundle."), CLI.newArgOption("f", null, "<sbd.sbconf> Include sbd.sbconf as the server configuration file in the bundle. Defining applications to bundle in this file is supported, but deprecated and should be migrated to a deployment file. Not compatible with -p or -P."), CLI.newArgOption("x", null, "<sbd.sbconf> Extract server configuration file from an existing bundle, writing its contents out to sbd.sbconf"), CLI.newArgOption("r", null, "<sbd.sbconf> Replace server configuration file in an existing bundle with the contents of sbd.sbconf"), CLI.newArgOption("p", null, "<projectdir1:projectdir2(:...)> when bundling an application specified by -a, use the given Studio project directories. sbbundle will use the same information available from within StreamBase Studio in order to successfully create a bundle with all dependencies resolved (including, but not limited to, compiling any Java sources.) The project containing the application is used to generate the server configuration file included in the bundle (that is, -f is implied)."), CLI.newArgOption("P", null, "as -p, but each directory is recursively scanned for Studio projects"), CLI.newArgOption("V", "classpath-variable", "Defines an Eclipse Java Classpath Variable. Repeat this option for additional variables to define."), new Option("o", null, false, "overwrite any existing bundle file when creating one"), new Option("c", null, false, "generate and include pre-compiled application in the bundle"), CLI.newArgOption("i", "ignore", "<ignorename,ignorename2,...> comma-separated list of file or directory names to not include in the bundle even if found using -I or during class folder copying"), CLI.newArgOption("I", "include", "<file1[@path1],file2[@path2],...> comma-separated list of file or directories to copy into the bundle. Files are copied to the bundle to /resources when no path is specified, or to the provided path (a directory, not a file path) resolved relative to the bundle root. Specifying a directory for \"file\" is equivalent to specifying every file immediately contained within that directory."));
            final CharSequence[] help = { "-a < file> [-f <conf>] [OPTIONS] <file.sbbundle>", "-a < file> [-p|-P <dir>] [OPTIONS] <file.sbbundle>", "-x <conf-out> [OPTIONS] <file.sbbundle>", "-r <conf> [OPTIONS] <file.sbbundle>" };
            cli.newHelpOptions().header(new CLI.MultiCaseHelp(cmdname, help)).footer("If you are attempting to create a bundle just as you would from within StreamBase Studio, you must use the -p or -P options, ensuring all required projects are available for sbbundle to read.");

            final CommandLine cl = cli.parseOptions(args);

            final BundlerArguments result = new BundlerArguments();

            // give back any usage diagnostics needed
            result.setCLIHandler(cli);

            // Every option occurrence is visited. Single-valued fields keep the last value given,
            // and confCount grows once per -x, -r or -f occurrence.
            for (final Option opt : cl.getOptions()) {
                switch (opt.getId()) {
                case 'i':
                    result.ignoreList = opt.getValue();
                    break;
                case 'P':
                    result.rawProjectsRootsList = opt.getValue();
                    break;
                case 'p':
                    result.rawProjectsList = opt.getValue();
                    break;
                case 'x':
                    result.Xconf = opt.getValue();
                    result.confCount++;
                    break;
                case 'r':
                    result.Rconf = opt.getValue();
                    result.confCount++;
                    break;
                case 'f':
                    result.conf = opt.getValue();
                    result.confCount++;
                    break;
                case 'a': {
                    final String argString = opt.getValue();
                    // The suffix test is case-sensitive. Any value that does not end in
                    // ".sbdeploy" is treated as an application file.
                    if (argString.endsWith(".sbdeploy")) {
                        result.sbdeploy = argString;
                    } else {
                        result.app = argString;
                    }
                    break;
                }

                case 'V':
                    // The first malformed definition exits with status 1. Any definitions before
                    // it have already been stored.
                    for (final String classPathString : opt.getValues()) {
                        if (!result.addClassPathVariableDefinition(classPathString)) {
                            System.out.println(MessageFormat.format("{0}: Invalid classpath variable, must be of the form name=path (got {1})", CMDNAME, classPathString));
                            System.exit(1);
                        }
                    }
                    break;
                case 'c':
                    result.includeSbar = true;
                    break;
                case 'o':
                    result.overWrite = true;
                    break;
                case 'I':
                    result.includeList = opt.getValue();
                    break;
                // Any other option id, such as the help options, is left to the CLI handler.
                default:
                }
            }

            // Exactly one positional argument is expected, and it is the output bundle path.
            String[] oneExpectedArgs = cl.getArgs();

            if (1 != oneExpectedArgs.length) {
                System.out.println(Msg.format("{0}: You must supply an output bundle file", cmdname));
                cli.showUsageDiagnostic();
            }

            result.targetBundleFilePath = oneExpectedArgs[0];
            return result;
        }

        private void setCLIHandler(final CLI handler) {
            this.cli = handler;
        }

        /**
         * Gives a chance for the starting point of the program to give some
         * diagnostic information to the user about the correct way to use this
         * bundler
         * 
         * @param cmdname
         *            the commandname to be associated with this usage output
         */
        public void displayUsage(final String cmdname) {
            if (null != cli) {
                cli.showUsageDiagnostic();
            }
        }

    }

    /**
     * Core entrypoint for the application running one of the streambase
     * bundlers from the command line.
     * 
     * @param args
     *            command line arguments for any bundler.
     */
    public static void main(String[] args) {

        final BundlerArguments bargs = BundlerArguments.fromMainArgs(CMDNAME, args);
        // confCount also counts -x and -r, so extract or replace alone satisfies this check
        // without -a.
        if (bargs.confCount == 0 && bargs.app == null && bargs.sbdeploy == null) {
            System.out.println(Msg.format("{0}: You must supply an application file, a deployment file, or a server configuration file (deprecated) with applications to bundle", CMDNAME));
            bargs.displayUsage(CMDNAME);
        }

        // If there are multiple configuration files being included just bail
        // out.
        if (bargs.confCount > 1) {
            System.out.println(Msg.format("{0}: You can only supply one configuration file option", CMDNAME));
            bargs.displayUsage(CMDNAME);
        }

        // The parser accepts -p and -P, but this entry point refuses them and points the user to
        // sbbundle-projects.
        if (!Util.isEmpty(bargs.rawProjectsList) || !Util.isEmpty(bargs.rawProjectsRootsList)) {
            System.err.println(Msg.format("{0}: this bundler cannot bundle applications using -p and -P options, please use {1} instead", CMDNAME, "sbbundle-projects"));
            System.exit(1);
        }

        final File targetBundleFile = new File(bargs.targetBundleFilePath);
        // getting stuff together for entry in the bundle
        SBBundle bund = null;
        // Both fields can be set only when -a is given more than once, e.g. "-a x.sbapp -a
        // y.sbdeploy", because each -a fills one field.
        if (bargs.app != null && bargs.sbdeploy != null) {
            System.err.println(Msg.format("{0}: You may specify an application file, or a deploy file, but not both.", CMDNAME));
            System.exit(1);
        }
        try {
            // The bundle object is built before the -x and -r handling because those options read
            // or rewrite the existing bundle at the target path. The ignore list is split on
            // commas, so "a,b" becomes ["a", "b"].
            bund = new SBBundle(bargs.sbdeploy == null ? null : new File(bargs.sbdeploy), bargs.conf == null ? null : new File(bargs.conf), targetBundleFile, bargs.ignoreList == null ? null : bargs.ignoreList.split(","), bargs.overWrite);
            if (bargs.includeList != null) {
                try {
                    // Bad include strings exit with status 1 here, not the -1 used by the outer
                    // catch for bundle errors.
                    processIncludeArgument(bund, bargs.includeList);
                } catch (final StreamBaseException e) {
                    System.err.println(e.getMessage());
                    System.exit(1);
                }
            }
            // Extract is tested before replace, and each exits with status 0, so neither path goes
            // on to build a bundle.
            if (bargs.Xconf != null) {
                final String confOut = bund.getConf();
                Util.writeFile(confOut, new File(bargs.Xconf));
                System.exit(0);
            }
            if (bargs.Rconf != null) {
                bund.replaceConf(bargs.Rconf);
                System.exit(0);
            }
            // This check comes after -x and -r, which exit earlier and act on an existing file, so
            // they never need -o.
            if (targetBundleFile.exists() && !bargs.overWrite) {
                System.out.println(Msg.format("{0}: bundle file \"{1}\" already exists, use -o to force overwriting existing file", CMDNAME, bargs.targetBundleFilePath));
                bargs.displayUsage(CMDNAME);
            }
            // The flag comes from -c and asks for the pre-compiled application to be included.
            bund.setIncludeCompiledCode(bargs.includeSbar);
        } catch (StreamBaseException e) {
            Msg.error(e);
            System.exit(-1);
        } catch (IOException e) {
            Msg.error(e);
            System.exit(-1);
        }
        // create bundle
        try {
            // An empty application string is treated the same as none given.
            if (!Util.isEmpty(bargs.app)) {
                bund.setApp(bargs.app);
            }
            bund.makeBundle(ProgressMonitorWithWarnings.nullMonitorButWantsOne());
        } catch (StreamBaseException e) {
            Msg.error(e);
            // attempt to delete the file
            File deleteMe = new File(bargs.targetBundleFilePath);
            deleteMe.delete();
            System.exit(-1);
        } catch (InterruptedException e) {
            Msg.error(e);
            // attempt to delete the file
            File deleteMe = new File(bargs.targetBundleFilePath);
            deleteMe.delete();
            System.exit(-1);
        }
        System.exit(0);
    }

    /**
     * Manages the entry of extra include arguments from the command line into a
     * given bundle.
     * 
     * @param target
     *            the bundle to add the specified includes to.
     * @param includeListArgument
     *            assumed to be a comma separate list of include strings of the
     *            form "file@path"
     * @throws StreamBaseException
     *             if there is any error in reading the file(s) indicated by
     *             any include string.
     */
    public static void processIncludeArgument(final SBBundle target, final String includeListArgument) throws StreamBaseException {
        final List<Pair<File, IPath>> includeResources = new ArrayList<Pair<File, IPath>>();
        // For example, "a.txt,lib@jars" gives two entries: a.txt goes to /resources/ and lib goes
        // to jars/.
        final String[] includeEntries = includeListArgument.split(",");
        for (final String includeEntry : includeEntries) {
            // split the entry into its file and path components.
            final String[] fileAndPath;
            if (includeEntry.contains("@")) {
                // String.split drops trailing empty strings and splits on every "@", so "lib@"
                // yields one part and "a@b@c" yields three; both fail the length check below.
                fileAndPath = includeEntry.split("@");
            } else {
                // With no "@", the entry goes to /resources. That path has no device and no
                // extension, so it passes the path check below.
                fileAndPath = new String[] { includeEntry, "/resources" };
            }

            if (fileAndPath.length != 2) {
                throw new StreamBaseException(Msg.format("{0}: Invalid include string \"{1}\", is not of the form file@path", CMDNAME, includeEntry));
            }

            final File file = new File(fileAndPath[0]);
            final Path path = new Path(fileAndPath[1]);
            // Readability is checked before the destination path, so a missing source is reported
            // even if its path is also invalid.
            if (!file.canRead()) {
                throw new StreamBaseException(Msg.format("{0}: Invalid include string \"{1}\", file or directory \"{2}\" cannot be read", CMDNAME, includeEntry, file.getAbsolutePath()));
            }
            // The destination must name a directory. "conf/dir" is accepted, while "conf/x.txt"
            // (has an extension) or a path with a device such as "C:" is rejected.
            if (null != path.getDevice() || null != path.getFileExtension()) {
                throw new StreamBaseException(Msg.format("{0}: Invalid include string \"{1}\", path \"{2}\" must be a relative directory path only", CMDNAME, includeEntry, fileAndPath[1]));
            }
            // The trailing separator marks the destination as a directory. For example, "lib@jars"
            // becomes (lib, "jars/").
            includeResources.add(Pair.create(file, path.addTrailingSeparator()));
        }
        // Every entry is validated before any is handed to the bundle, so one bad entry means
        // nothing from the list is added.
        target.includeRequiredResources(includeResources);
    }

}
