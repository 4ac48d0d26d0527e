/*
 * Writes HOCON node configuration files into a temporary folder, adds each one to the argument
 * list as -f, then launches SBD in a child JVM with the test's own classpath, capturing its
 * combined output in log.txt. One test applies a local realm, a client API listener on a free
 * port, an H2 data source and a container running a module that doubles x through that source. It
 * then checks data flow and who may shut the node down. The other test gives the data source
 * conflicting settings and expects sbd to exit with 1, naming the file and the reason.
 */
package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * sbd (in a JVM of its own) started with HOCON node configurations: they are validated and applied
 * (a local realm guarding the client API listener on the configured port, a JDBC data source, a
 * container running a module that queries it), or refused with the reason.
 */
public class NodeConfigurationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a fresh instance for each test, so every test starts with an empty argument
     * list.
     */
    private final List<String> args = new ArrayList<String>();

    /**
     * The file name is also the configuration name, so refusal messages can be matched against the
     * file path.
     */
    private void conf(String name, String type, String configuration) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), ("name = \"" + name + "\"\nversion = \"1.0.0\"\ntype = \"" + type + "\"\n"
            + "configuration = { " + configuration + " }\n").getBytes(StandardCharsets.UTF_8));
        args.add("-f");
        args.add(f.getPath());
    }

    private void dataSource(String settings) throws Exception {
        // One data source, db, on an in-memory H2 database; settings goes inside the db block, so
        // it must be empty or start with a comma.
        conf("datasource.conf", "com.tibco.ep.streambase.configuration.jdbcdatasource", "JDBCDataSourceGroup = { jdbcDataSources = {"
            + " db = { serverURL = \"jdbc:h2:mem:hocon\", driverClassName = \"org.h2.Driver\" " + settings + " } } }");
    }

    private Process sbd() throws Exception {
        // Uses the running JRE's java and classpath, so sbd runs the code under test.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), SBD.class.getName()));
        cmd.addAll(args);
        // stderr is merged into stdout and both go to log.txt, which log() reads back for failure
        // messages.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "log.txt")).start();
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "log.txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theConfigurationIsApplied() throws Exception {
        int port;
        // The port comes from a briefly bound ephemeral socket and is released before sbd binds
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        conf("security.conf", "com.tibco.ep.dtm.configuration.security", "LocalAuthenticationRealm = { name = users,"
            + " initialPrincipals = [ { userName = admin, password = secret, roles = [ operator ] } ] },"
            + " RoleToPrivilegeMappings = { privileges = { operator = [ { privilege = ADMIN_RUN_COMMAND } ] } }");
        conf("listener.conf", "com.tibco.ep.streambase.configuration.sbclientapilistener",
            "ClientAPIListener = { apiListenerAddress = { portNumber = " + port + " }, authenticationRealmName = users }");
        dataSource("");
        conf("engine.conf", "com.tibco.ep.streambase.configuration.sbengine",
            "EventFlowDeployment = { containers = { hocon = { moduleName = \"com.melnodor.sb.sbd.doubled\" } } }");
        Process sbd = sbd();
        try {
            String uri = "sb://localhost:" + port + ";user=admin;password=secret";
            StreamBaseClient client = null;
            // Retries every 250 ms; after 120 s, or as soon as sbd has exited, the test fails
            // showing sbd's log.
            for (long end = System.currentTimeMillis() + 120000; client == null; Thread.sleep(250)) {
                try {
                    client = new StreamBaseClient(uri);
                } catch (StreamBaseException e) {
                    if (System.currentTimeMillis() > end || !sbd.isAlive()) {
                        fail(log());
                    }
                }
            }
            // Stream names are qualified by the container name hocon from engine.conf.
            client.subscribe("hocon.Out");
            Tuple t = client.getStreamProperties("hocon.In").getSchema().createTuple();
            t.setInt("x", 21);
            client.enqueue("hocon.In", t);
            // The module doubles x through the data source, so 21 should come back as 42.
            DequeueResult r = client.dequeue(30000);
            assertEquals(DequeueResult.GOOD, r.getStatus());
            // H2 gives the column name in upper case
            assertEquals(42, r.getTuple(0).getInt("Y"));
            client.close();
            // A wrong password and a uri with no credentials are both refused shutdown; the
            // message names user admin or null, as the regex allows.
            for (String refused : new String[] { uri.replace("secret", "wrong"), "sb://localhost:" + port }) {
                try {
                    new StreamBaseAdminClient(refused).shutdown();
                    fail(refused);
                } catch (StreamBaseException e) {
                    assertTrue(e.getMessage(), e.getMessage().matches("(?s).*User (admin|null) is not permitted to run.*"));
                }
            }
            new StreamBaseAdminClient(uri).shutdown();
            assertTrue(sbd.waitFor(60, TimeUnit.SECONDS));
            // The log is the assertion message, so a nonzero exit shows why.
            assertEquals(log(), 0, sbd.exitValue());
        } finally {
            // Runs even when sbd already exited normally, so no child JVM outlives a failed
            // assertion.
            sbd.destroyForcibly();
        }
    }

    @Test
    public void aConfigurationThatCannotBeAppliedIsRefused() throws Exception {
        // Turning on both shareConnection and useConnectionPool is the combination sbd must
        // refuse.
        dataSource(", shareConnection = true, useConnectionPool = true");
        Process sbd = sbd();
        assertTrue(sbd.waitFor(120, TimeUnit.SECONDS));
        // Exit code 1 marks a refused configuration, after which the log must name the file and
        // the reason.
        assertEquals(1, sbd.exitValue());
        assertTrue(log(), log().contains("Configuration refused: " + new File(tmp.getRoot(), "datasource.conf")
            + ": JDBC data source set both shareConnection and useConnectionPool to true"));
    }
}
