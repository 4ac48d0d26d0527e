/*
 * Loads ExternalProcess.sbapp once into a shared embedded server; each test feeds its own input
 * stream and reads the matching output stream, so the tests do not see each other's tuples. The
 * operators start real processes on this machine (echo, sh, pwd), and the tests check stdout,
 * stderr, exit code and the reported command line, arguments and environment. Failures such as a
 * missing working directory come out on the Errors stream. Typecheck cases load a one-operator
 * application with contradictory or incomplete settings.
 */
package com.melnodor.sb.operator.externalprocess;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.TestApps;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The External Process operators in ExternalProcess.sbapp, running processes of this machine: a command line from
 * an expression, arguments and environment with what was run, a working directory on a worker thread, a missing
 * command and directory, the command-line form with blob output; typecheck errors.
 */
public class ExternalProcessTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static SBServerManager server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // Loaded once with default settings; containers are started right after so every stream is
        // ready for the tests.
        TestApps.load(server, "ExternalProcess.sbapp", dir.getRoot(), "default");
        server.startContainers();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdownServer();
    }

    @Test
    public void aCommandLineRunsPerTuple() throws Exception {
        // The second tuple starts with ";" to show whether a shell reads the line.
        server.getEnqueuer("Words").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "hello world" },
                new Object[] { "; no-such-command-t11" });
        Tuple t = server.getDequeuer("Echoed").dequeue(1).get(0);
        // "hello world" is run as echo with two arguments: stdout ends with a newline, the exit
        // code is 0, and the command line run is reported.
        assertEquals("hello world\n|0|echo hello world", t.getString("stdout") + "|" + t.getInt("exitcode") + "|"
                + t.getString("cmdline"));
        // no shell: ";" is an argument of echo
        assertEquals("; no-such-command-t11\n", server.getDequeuer("Echoed").dequeue(1).get(0).getString("stdout"));
    }

    @Test
    public void argumentsAndEnvironmentAreUsedAndReported() throws Exception {
        // The script writes to stdout and stderr and ends with status 3, so all three outputs can
        // be told apart.
        server.getEnqueuer("Scripts").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { "echo $GREETING; echo oops >&2; exit 3" });
        Tuple t = server.getDequeuer("Scripted").dequeue(1).get(0);
        // "hi" comes from the GREETING variable that the operator sets in the process environment.
        assertEquals("hi\n|oops\n|3", t.getString("stdout") + "|" + t.getString("stderr") + "|" + t.getInt("exitcode"));
        // The program, its two arguments and the environment value are reported in fields of their
        // own: sh, -c, the script, and hi.
        assertEquals("sh -c echo $GREETING; echo oops >&2; exit 3 hi", t.getString("command") + " "
                + t.getString("arg_1") + " " + t.getString("arg_2") + " " + t.getString("env_GREETING"));
        // The input field is passed through next to the results.
        assertEquals("echo $GREETING; echo oops >&2; exit 3", t.getString("input_script"));
    }

    @Test
    public void workingDirectoryIsUsedOnAWorkerThread() throws Exception {
        File work = dir.newFolder("work");
        // One directory that exists and one that does not: the first gives pwd output, the second
        // an error.
        server.getEnqueuer("Dirs").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { work.getPath() },
                new Object[] { new File(dir.getRoot(), "missing").getPath() });
        // Compared as a canonical path, so a temporary folder reached through a symbolic link
        // still matches; the 10-second wait allows for the worker thread.
        assertEquals(work.getCanonicalPath() + "\n", server.getDequeuer("Pwd").dequeue(1, 10, TimeUnit.SECONDS).get(0)
                .getString("stdout"));
        assertThat(server.getDequeuer("Errors").dequeue(1, 10, TimeUnit.SECONDS).get(0).toString(),
                containsString("Working directory is not a directory"));
    }

    @Test
    public void theCommandLineFormEmitsBlobs() throws Exception {
        server.getEnqueuer("LegacyWords").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "echo x" },
                new Object[] { "no-such-command-t11 a" });
        Tuple t = server.getDequeuer("LegacyOut").dequeue(1).get(0);
        // In this form stdout comes back as a blob, so its bytes are turned into text to compare.
        assertEquals("x\n", new String(t.getBlobBuffer("stdout").copyBytes()));
        t = server.getDequeuer("LegacyOut").dequeue(1).get(0);
        // 127 is the shell's status for a command that could not be found.
        assertEquals(127, t.getInt("exitcode"));
        // The stderr blob holds the shell's complaint, which names the missing command.
        assertThat(new String(t.getBlobBuffer("stderr").copyBytes()), containsString("no-such-command-t11"));
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        // The CommandLine type takes no argument list, so setting Arguments.0 is refused.
        assertThat(TestApps.loadFails(server, "ExternalProcessOne.sbapp", dir.getRoot(), "args", "PARAMS",
                "<param name=\"OperatorType\" value=\"CommandLine\"/><param name=\"Arguments.0\" value=\"ls\"/>"),
                containsString("Operator Type set to: CommandLine but argument list is present"));
        // The Arguments type with no Arguments.N entries is refused.
        assertThat(TestApps.loadFails(server, "ExternalProcessOne.sbapp", dir.getRoot(), "noargs", "PARAMS",
                "<param name=\"OperatorType\" value=\"Arguments\"/>"), containsString("Argument list is empty"));
        // Environment entries must contain '=', so NOVALUE is refused.
        assertThat(TestApps.loadFails(server, "ExternalProcessOne.sbapp", dir.getRoot(), "env", "PARAMS",
                "<param name=\"Arguments.0\" value=\"ls\"/><param name=\"ArgumentsIncluded\" value=\"true\"/>"
                        + "<param name=\"Environment.0\" value=\"NOVALUE\"/>"),
                containsString("Environment variable NOVALUE must have the form 'KEY=VALUE'"));
    }
}
