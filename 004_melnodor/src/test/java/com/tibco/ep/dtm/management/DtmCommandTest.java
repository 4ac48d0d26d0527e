/*
 * Tests the administration command classes by running a shell script in place of the epadmin
 * executable. context writes that script into a fresh temporary directory and wraps it in a
 * DtmContext, so each test controls the checked arguments, the output, the error output and the
 * exit code. Progress records status lines as they are, error lines with an error prefix, and a
 * complete marker. The expected lists therefore check both the content and the order of the
 * callbacks.
 */
package com.tibco.ep.dtm.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Administration commands run through an administration executable: here a shell script that
 * answers like one.
 */
public class DtmCommandTest {

    /**
     * Prepends a shebang and marks the file executable, since the process start would fail on a
     * plain file.
     */
    private static DtmContext context(String script) throws Exception {
        Path dir = Files.createTempDirectory("dtm");
        Path executable = dir.resolve("epadmin");
        Files.write(executable, ("#!/bin/sh\n" + script).getBytes(StandardCharsets.UTF_8));
        executable.toFile().setExecutable(true);
        return new DtmContext(dir, executable);
    }

    /**
     * Uses a synchronized list, so callbacks from any thread append safely.
     */
    private static class Progress implements IDtmProgress {
        final List<String> messages = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void start() {
        }

        @Override
        public void results(DtmResults results) {
        }

        @Override
        public void status(String source, String message) {
            messages.add(message);
        }

        @Override
        public void error(String source, String message) {
            messages.add("error: " + message);
        }

        @Override
        public void cancel() {
        }

        @Override
        public void complete() {
            messages.add("complete");
        }
    }

    @Test
    public void nodeStateIsReadFromTheDisplayNodeTable() throws Exception {
        // The script exits 9 unless the whole argument list equals --servicename=A.cluster display
        // node, so the command line is checked too. It then prints a tab-separated header and one
        // row whose Started value must map to STARTED.
        DtmContext context = context(
            "[ \"$*\" = \"--servicename=A.cluster display node\" ] || exit 9\n"
            + "printf 'Node Name\\tNode State\\n'\nprintf 'A.cluster\\tStarted\\n'\n");
        assertEquals(DtmNode.State.STARTED, new DtmNode("A.cluster", context).getState());
    }

    @Test
    public void failedCommandReportsItsErrorOutputAndReturnCode() throws Exception {
        // The arguments arrive as display, nothing, name=x, so $3 is the parameter and the error
        // text ends in name=x. Exit code 3 makes the command add its own failure line, and no
        // complete marker follows.
        DtmContext context = context("echo \"no such target $3\" >&2\nexit 3\n");
        DtmCommand command = new DtmCommand("display", "nothing", new DtmDestination(context));
        Progress progress = new Progress();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("name", "x");
        command.execute(parameters, progress);
        assertEquals(3, command.waitForCompletion());
        assertTrue(command.isIdle());
        assertEquals(Arrays.asList("error: no such target name=x", "error: command failed with exit code 3"),
                progress.messages);
    }

    @Test(timeout = 30000)
    public void muchErrorOutputDoesNotHangTheCommand() throws Exception {
        // 4000 error lines of over 30 bytes each make more than 120 KB on stderr, beyond a usual
        // pipe buffer. If the stream were left unread, the script would block and the 30-second
        // timeout would fail the test.
        DtmContext context = context("i=0\nwhile [ $i -lt 4000 ]; do echo \"error line $i of a failed command\" >&2; i=$((i+1)); done\n"
            + "echo done\nexit 3\n");
        DtmCommand command = new DtmCommand("display", "nothing", new DtmDestination(context));
        command.execute(null, new Progress());
        assertEquals(3, command.waitForCompletion());
    }

    @Test
    public void deployPassesParametersOptionsTargetAndFragmentArgumentsInOrder() throws Exception {
        // Echoing all arguments makes the one status message show the full command line. That line
        // holds the command, then the node's service name, user and password, the execution
        // options, the target file, and each fragment argument as key=value. A value that contains
        // = is quoted.
        DtmContext context = context("echo \"$*\"\n");
        DtmNode node = new DtmNode("A.cluster", context, "admin", "secret");
        DtmDeployFragmentCommand deploy =
            new DtmDeployFragmentCommand(DtmDeployFragmentCommand.FragmentType.JAVA, "app.zip", node);
        deploy.setExecutionOptions(Arrays.asList("--trace=true"));
        Map<String, List<String>> arguments = new HashMap<>();
        arguments.put("-v", Arrays.asList("abc", "a=b"));
        deploy.setFragmentArguments(arguments);
        Progress progress = new Progress();
        deploy.execute(null, progress);
        assertEquals(0, deploy.waitForCompletion());
        assertEquals(Arrays.asList(
                "deploy servicename=A.cluster username=admin password=secret --trace=true app.zip -v=abc -v=\"a=b\"",
                "complete"), progress.messages);

        try {
            // A LIVEVIEW fragment accepts only the target liveview, so app.zip is refused when the
            // command is constructed.
            new DtmDeployFragmentCommand(DtmDeployFragmentCommand.FragmentType.LIVEVIEW, "app.zip", node);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid target (app.zip) for fragment type LIVEVIEW.  Target must be liveview.", e.getMessage());
        }
    }
}
