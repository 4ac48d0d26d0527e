package com.melnodor.sb.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Runs beside a started process and collects all it writes to its standard output and standard error, each
 * drained by a thread of its own so the process never blocks on a full pipe.
 */
public class ProcessReader {
    private final Process process;
    private final StringBuffer stdOut = new StringBuffer();
    private final StringBuffer stdErr = new StringBuffer();
    private final Thread outReader;
    private final Thread errReader;

    public ProcessReader(Process process) {
        this.process = process;
        outReader = drain(process.getInputStream(), stdOut, "stdout");
        errReader = drain(process.getErrorStream(), stdErr, "stderr");
    }

    private static Thread drain(final InputStream in, final StringBuffer into, String name) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                char[] buf = new char[4096];
                try (Reader r = new InputStreamReader(in)) {
                    for (int n; (n = r.read(buf)) >= 0;) {
                        into.append(buf, 0, n);
                    }
                } catch (IOException e) {
                    // The stream ends when the process is destroyed; what was read is kept.
                    Msg.debug(e);
                }
            }
        }, "ProcessReader-" + name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Waits for the process to exit and for all its output to be read.
     */
    public void waitFor() throws InterruptedException {
        process.waitFor();
        outReader.join();
        errReader.join();
    }

    /** @return the exit value of the process; call after {@link #waitFor()} */
    public int exitValue() {
        return process.exitValue();
    }

    /** @return what the process wrote to its standard output so far */
    public StringBuffer getStdOut() {
        return stdOut;
    }

    /** @return what the process wrote to its standard error so far */
    public StringBuffer getStdErr() {
        return stdErr;
    }

    /** Kills the process, if it still runs. */
    public void destroy() {
        process.destroy();
    }
}
