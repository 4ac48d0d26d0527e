package com.melnodor.sb.util;

import com.melnodor.org.apache.commons.cli.CommandLine;
import com.melnodor.org.apache.commons.cli.DefaultParser;
import com.melnodor.org.apache.commons.cli.HelpFormatter;
import com.melnodor.org.apache.commons.cli.Option;
import com.melnodor.org.apache.commons.cli.Options;
import com.melnodor.org.apache.commons.cli.ParseException;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

/**
 * Command-line parsing for the programs: a list of options (commons-cli), with usage and help output. A parse
 * error or {@link #showUsageDiagnostic()} prints the usage to standard error and exits with status 1; the help
 * option, when enabled with {@link #newHelpOptions()}, prints the help to standard output and exits with status 0.
 * Exits go through {@link #onHandleExit(int)}.
 */
public class CLI {

    private final String progName;
    private final Options options = new Options();
    private HelpOptions helpOptions;

    /**
     * @param progName the name of the program, for usage output
     * @param opts the options: each an {@link Option} or an {@link Option.Builder}
     */
    public CLI(String progName, Object... opts) {
        this.progName = progName;
        for (Object o : opts) {
            options.addOption(o instanceof Option.Builder ? ((Option.Builder) o).build() : (Option) o);
        }
    }

    /**
     * @return the builder of an option with an argument; opt or longOpt may be null
     */
    public static Option.Builder newArgOption(String opt, String longOpt, String description) {
        return Option.builder(opt).longOpt(longOpt).desc(description).hasArg();
    }

    /**
     * @return an option without argument and with only a long name
     * @param id number the program knows the option by; the option itself is known by its long name
     */
    public static Option newLongOption(int id, String longOpt, String description) {
        return new Option(null, longOpt, false, description);
    }

    /**
     * @return an option without argument
     */
    public static Option newOption(char opt, String longOpt, String description) {
        return new Option(String.valueOf(opt), longOpt, false, description);
    }

    /**
     * @return the option -J, whose argument is passed to the Java virtual machine
     */
    public static Option newJVMJOption(String description, String argName) {
        return Option.builder("J").desc(description).hasArg().argName(argName).build();
    }

    /**
     * Adds the values of the option to the list.
     */
    public static void addOptionValues(List<String> values, Option option) {
        if (option.getValues() != null) {
            values.addAll(Arrays.asList(option.getValues()));
        }
    }

    /**
     * Help for a program that is run in several ways: one usage line per way.
     */
    public static class MultiCaseHelp implements CharSequence {
        private final String text;

        public MultiCaseHelp(String progName, CharSequence[] useCases) {
            StringBuilder buf = new StringBuilder("Usage:");
            for (CharSequence useCase : useCases) {
                buf.append(System.lineSeparator()).append("  ").append(progName).append(' ').append(useCase);
            }
            text = buf.toString();
        }

        @Override
        public int length() {
            return text.length();
        }

        @Override
        public char charAt(int index) {
            return text.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return text.subSequence(start, end);
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * What the help shows beside the options; the setters return this for chaining.
     */
    public class HelpOptions {
        private String syntax = "";
        private String header = "";
        private String footer = "";

        public HelpOptions commandLineSyntax(String syntax) {
            this.syntax = syntax;
            return this;
        }

        public HelpOptions header(CharSequence header) {
            this.header = header.toString();
            return this;
        }

        public HelpOptions footer(String footer) {
            this.footer = footer;
            return this;
        }
    }

    /**
     * Adds the options -h and --help, which print the help, and returns what the help shows.
     */
    public HelpOptions newHelpOptions() {
        options.addOption(new Option("h", "help", false, "Display this help and exit"));
        helpOptions = new HelpOptions();
        return helpOptions;
    }

    private void printHelp(PrintWriter out) {
        HelpOptions h = helpOptions != null ? helpOptions : new HelpOptions();
        String syntax = progName + " [OPTIONS]" + (h.syntax.isEmpty() ? "" : " " + h.syntax);
        new HelpFormatter().printHelp(out, HelpFormatter.DEFAULT_WIDTH, syntax, h.header, options,
                HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, h.footer);
        out.flush();
    }

    /**
     * Parses the command line. On a parse error the usage is shown and the program exits; with the help option
     * the help is shown and the program exits.
     *
     * @return the options and positional arguments given
     */
    public CommandLine parseOptions(String[] args) {
        CommandLine cline;
        try {
            cline = new DefaultParser().parse(options, args);
        } catch (ParseException e) {
            System.err.println(progName + ": " + e.getMessage());
            showUsageDiagnostic();
            throw new IllegalStateException("exit handler returned");
        }
        if (helpOptions != null && cline.hasOption("h")) {
            printHelp(new PrintWriter(System.out));
            onHandleExit(0);
            throw new IllegalStateException("exit handler returned");
        }
        return cline;
    }

    /**
     * Prints the usage to standard error and exits with status 1.
     */
    public void showUsageDiagnostic() {
        printHelp(new PrintWriter(System.err));
        onHandleExit(1);
    }

    /**
     * Ends the program with the given status; a program that must not call System.exit overrides it (and does
     * not return from it).
     */
    protected void onHandleExit(int exitCode) {
        System.exit(exitCode);
    }
}
