/*
 * Tests the FTP operator of FTP.sbapp in one embedded server against an Apache FtpServer. Both
 * servers are started once per class, with one user sb/secret whose home is a folder in the
 * class's temporary folder. Containers are started before each test and stopped after it, so tests
 * share the loaded application but not running state. Most tests enqueue a request on Requests and
 * take exactly one status tuple through request(), then check the files in home or the local
 * temporary folder. The resource, refused-connection and typecheck tests use their own streams or
 * applications.
 */
package com.melnodor.sb.operator.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FTP operator of FTP.sbapp against an Apache FtpServer on loopback: PUT and APPEND uploads with progress,
 * GET, raw commands (FREE_FORM or an empty command), the errors found before a transfer and those the server
 * gives, retries on a refused connection, typecheck errors.
 */
public class FTPTransferOperatorTest {
    /**
     * A class rule, so one folder serves all tests: it holds the local files, the FTP home and the
     * rewritten application files, and is removed after the class.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static File home;
    private static FtpServer ftpServer;
    private static SBServerManager server;

    @BeforeClass
    public static void startServers() throws Exception {
        // The FTP user's home; files checked here are what the server stored.
        home = dir.newFolder("home");
        // The port is both given to the FTP listener and written into the application as @PORT@.
        int port = TestApps.freePort();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("sb");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // The WritePermission authority lets this user store, append and make or remove
        // directories, which the PUT, APPEND, mkd and RMD tests need.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        ftpServer = factory.createServer();
        ftpServer.start();

        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // PORT and NOPORT are replaced in the application text; NOPORT gets a second free port on
        // which nothing listens.
        TestApps.load(server, "FTP.sbapp", dir.getRoot(), "default", "PORT", port, "NOPORT", TestApps.freePort());
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // The null checks keep cleanup from throwing when startServers failed partway, which would
        // hide the first error.
        if (server != null) {
            server.shutdownServer();
        }
        if (ftpServer != null) {
            ftpServer.stop();
        }
    }

    @Before
    public void startContainers() throws Exception {
        server.startContainers();
    }

    @After
    public void stopContainers() throws Exception {
        server.stopContainers();
    }

    /**
     * With null text the file is not created, which gives a download target or a path that does
     * not exist.
     */
    private static File local(String name, String text) throws Exception {
        File f = new File(dir.getRoot(), name);
        if (text != null) {
            Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs one request and returns its status tuple. */
    private static Tuple request(String command, File localFile, String remoteFile, String ftpCommand, String ftpParams,
            String password) throws Exception {
        // The array order must match the fields of the Requests schema; a null localFile becomes a
        // null path.
        server.getEnqueuer("Requests").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { command,
                localFile == null ? null : localFile.getPath(), remoteFile, ftpCommand, ftpParams, password });
        // Waits up to 10 seconds; asserting a size of exactly one also catches a missing status.
        List<Tuple> status = server.getDequeuer("Status").dequeue(1, 10, TimeUnit.SECONDS);
        assertEquals(1, status.size());
        return status.get(0);
    }

    @Test
    public void putAndAppendUploadWithProgress() throws Exception {
        Tuple put = request("PUT", local("a.txt", "hello "), "r.txt", null, null, "secret");
        assertEquals("SUCCESS", put.getString("action"));
        assertEquals("The PUT command completed successfully.", put.getString("message"));
        // The object holds the server's reply, which starts with FTP code 226 after a completed
        // transfer.
        assertTrue(put.getString("object"), put.getString("object").startsWith("226"));
        assertEquals("r.txt", put.getTuple("inputTuple").getString("RemoteFile"));
        Tuple progress = server.getDequeuer("Progress").dequeue(1).get(0);
        // 6 is the byte length of "hello ", the text of a.txt.
        assertEquals(6L, progress.getLong("totalBytesTransferred"));

        // A lowercase "append" is accepted, and the remote file now being "hello world" shows that
        // b.txt was added onto r.txt rather than replacing it.
        assertEquals("SUCCESS", request("append", local("b.txt", "world"), "r.txt", null, null, "secret")
                .getString("action"));
        assertEquals("hello world", read(new File(home, "r.txt")));
    }

    @Test
    public void resourceIsUploaded() throws Exception {
        // a resource relative to the temporary folder, one of the server's resource search folders
        local("res-src.txt", "resource text");
        // The path is relative: the temporary folder's name plus the file name, which the server
        // resolves against its resource search folders.
        server.getEnqueuer("Resource").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { dir.getRoot().getName() + "/res-src.txt" });
        Tuple t = server.getDequeuer("ResourceStatus").dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals(t.getString("message"), "SUCCESS", t.getString("action"));
        // The remote name res.txt comes from the application, not from the tuple.
        assertEquals("resource text", read(new File(home, "res.txt")));
    }

    @Test
    public void getDownloads() throws Exception {
        Files.write(new File(home, "g.txt").toPath(), "remote text".getBytes(StandardCharsets.UTF_8));
        // The target is not created beforehand, so its text after GET can only come from the
        // download.
        File target = local("g.txt", null);
        assertEquals("SUCCESS", request("GET", target, "g.txt", null, null, "secret").getString("action"));
        assertEquals("remote text", read(target));
    }

    @Test
    public void rawCommandsRunFreeFormOrWithAnEmptyCommand() throws Exception {
        // FREE_FORM sends the raw command "mkd made"; reply code 257 and the new directory confirm
        // it ran.
        Tuple mkd = request("FREE_FORM", null, null, "mkd", "made", "secret");
        assertEquals("SUCCESS", mkd.getString("action"));
        assertTrue(mkd.getString("object"), mkd.getString("object").startsWith("257"));
        assertTrue(new File(home, "made").isDirectory());
        // An empty command with a protocol command runs it raw, as FREE_FORM does.
        assertEquals("SUCCESS", request("", null, null, "RMD", "made", "secret").getString("action"));
        assertFalse(new File(home, "made").exists());
    }

    @Test
    public void requestsFailingChecksAreErrors() throws Exception {
        Tuple unknown = request("MOVE", null, "r.txt", null, null, "secret");
        assertEquals("ERROR", unknown.getString("action"));
        assertEquals("The provided command, MOVE,  is invalid. The following is a list of valid commands: "
                + "APPEND, PUT, GET, FREE_FORM", unknown.getString("message"));
        // FREE_FORM without a protocol command fails the check before any transfer.
        assertTrue(request("FREE_FORM", null, null, null, null, "secret").getString("message")
                .startsWith("If Command is FREE_FORM or empty, then the Protocol Command Field"));
        assertEquals("The command PUT needs a remote file to be specified.",
                request("PUT", local("n.txt", "x"), null, null, null, "secret").getString("message"));
        // none.txt was never written, so the read check refuses it and names its path.
        assertEquals("This application does not have READ access to the file: " + local("none.txt", null).getPath(),
                request("PUT", local("none.txt", null), "r.txt", null, null, "secret").getString("message"));
    }

    @Test
    public void serverRefusalsFail() throws Exception {
        // Errors the server gives come back as FAILED with its reply (550 here), unlike the ERROR
        // action of failed local checks.
        Tuple missing = request("GET", local("m.txt", null), "missing.txt", null, null, "secret");
        assertEquals("FAILED", missing.getString("action"));
        assertTrue(missing.getString("object"), missing.getString("object").startsWith("GET failed. Server replied: 550"));
        // A wrong password fails at login, so nothing reaches home.
        Tuple login = request("PUT", local("p.txt", "x"), "p.txt", null, null, "wrong");
        assertEquals("FAILED", login.getString("action"));
        assertEquals("Password is not accepted for username sb", login.getString("object"));
        assertFalse(new File(home, "p.txt").exists());
    }

    @Test
    public void refusedConnectionIsRetriedThenFails() throws Exception {
        File f = local("refused.txt", "x");
        // At least 1000 ms between enqueue and status shows that the operator waited before
        // reporting that the connection to NOPORT was refused.
        long start = System.currentTimeMillis();
        server.getEnqueuer("Refused").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { f.getPath() });
        Dequeuer status = server.getDequeuer("RefusedStatus");
        Tuple t = status.dequeue(1, 10, TimeUnit.SECONDS).get(0);
        assertEquals("FAILED", t.getString("action"));
        assertEquals("Failed to execute PUT on the local file: " + f.getPath() + " and the remote file: r.txt",
                t.getString("message"));
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void badPropertiesFailTypecheck() throws Exception {
        // Separate container names let each bad variant of FTPOne.sbapp load beside FTP.sbapp;
        // PARAMS injects the property under test.
        assertTrue(TestApps.loadFails(server, "FTPOne.sbapp", dir.getRoot(), "poll", "PARAMS",
                "<param name=\"pollPeriod\" value=\"0\"/>").contains("The poll period must be a positive integer."));
        assertTrue(TestApps.loadFails(server, "FTPOne.sbapp", dir.getRoot(), "timeout", "PARAMS",
                "<param name=\"transferTimeout\" value=\"-1\"/>").contains("The Transfer Timeout must be 0 or greater."));
    }
}
