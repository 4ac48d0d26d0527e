package com.melnodor.sb.util;

import org.slf4j.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One run of an external program: its command line, environment changes and working directory.
 * The program's output (standard error merged into standard output) is logged line by line and,
 * if an echo stream is given, printed there too.
 */
public class ProgramUse {

    private final String description;
    private final List<String> command;
    private final Logger logger;
    private final PrintStream echo;
    private final ProcessBuilder builder;

    /**
     * @param description what the run is for, used in log messages
     * @param command the program and its arguments
     * @param logger where the output lines are logged
     * @param echo where the output lines are also printed, or null
     */
    public ProgramUse(String description, List<String> command, Logger logger, PrintStream echo) {
        this.description = description;
        this.command = new ArrayList<String>(command);
        this.logger = logger;
        this.echo = echo;
        this.builder = new ProcessBuilder(this.command).redirectErrorStream(true);
    }

    public void setEnvironmentVariable(String name, String value) {
        builder.environment().put(name, value);
    }

    public void removeEnvironmentVariable(String name) {
        builder.environment().remove(name);
    }

    public void setWorkingDirectory(File directory) {
        builder.directory(directory);
    }

    /**
     * Runs the program and waits for it to end.
     *
     * @return its exit code
     * @throws IOException if it cannot be started, or if waiting is interrupted
     */
    public int run() throws IOException {
        logger.debug("{}: running {} in {}", description, command, builder.directory());
        Process process = builder.start();
        process.getOutputStream().close();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                logger.info("{}: {}", description, line);
                if (echo != null) {
                    echo.println(line);
                }
            }
        }
        try {
            int exit = process.waitFor();
            logger.debug("{}: exit code {}", description, exit);
            return exit;
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException(description + " interrupted", e);
        }
    }
}
