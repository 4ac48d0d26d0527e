/*
 * Loads node configuration files through the testing framework's Configuration and checks that the
 * embedded server follows them. An sbengine configuration adds a container named "other" running
 * FilterMap. A javaengine configuration sets a system property that is present once the server is
 * obtained and gone after shutdown. A javaengine jvmArgs setting instead makes getEmbeddedServer
 * throw. Each test records its loaded versions in a shared list, and those versions are removed
 * after the test.
 */
package com.melnodor.sb.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.kabira.platform.switchconfig.Version;
import com.melnodor.sb.StreamBaseException;
import com.tibco.ep.testing.framework.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * With node configurations loaded, the embedded server runs what they configure.
 */
public class LoadedConfigurationTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the files load() writes
     * never outlive their test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Versions returned by Configuration.load during the current test, in load order.
     * removeConfigurations undoes them.
     */
    private final List<Version> loaded = new ArrayList<>();

    @After
    public void removeConfigurations() {
        // Runs after every test, including failing ones, so one test's configurations cannot reach
        // the next test's embedded server.
        for (Version v : loaded) {
            Configuration.remove(v);
        }
    }

    private void load(String type, String configuration) throws Exception {
        File f = tmp.newFile();
        // The file gets a name equal to the temp file's own name (unique per file), a fixed
        // version 1.0.0, the given type, and the configuration text wrapped in braces. For
        // example, load("T", "A = {}") ends with the line configuration = { A = {} }.
        Files.write(f.toPath(), ("name = \"" + f.getName() + "\"\nversion = \"1.0.0\"\ntype = \"" + type + "\"\n"
                + "configuration = { " + configuration + " }\n").getBytes(StandardCharsets.UTF_8));
        // Only recorded if load returns, so a load that throws leaves nothing for
        // removeConfigurations to remove.
        loaded.add(Configuration.load(f.getPath()));
    }

    @Test
    public void serverRunsTheConfiguredContainersAndEngineProperties() throws Exception {
        load("com.tibco.ep.streambase.configuration.sbengine",
                "EventFlowDeployment = { containers = { other = { moduleName = \"FilterMap\" } } }");
        load("com.tibco.ep.dtm.configuration.javaengine",
                "JavaEngine = { systemProperties = { \"unittest.flag\" = \"on\" } }");

        SBServerManager server = ServerManagerFactory.getEmbeddedServer();
        // Checked before startServer: obtaining the embedded server is enough for the javaengine
        // systemProperties to be in effect.
        assertEquals("on", System.getProperty("unittest.flag"));
        server.startServer();
        try {
            server.loadApp("FilterMap.sbapp");
            server.startContainers();
            // The two inputs differ only in the last field (2 here, 1 below), and the expected
            // totals differ (40 and 20). So each Expecter can only match the tuple from its own
            // container.
            server.getEnqueuer("other.In").enqueue(CSVTupleMaker.MAKER, "IBM,20,2");
            server.getEnqueuer("In").enqueue(CSVTupleMaker.MAKER, "IBM,20,1");
            // Only symbol and total are compared, so any other output fields do not affect either
            // match.
            FieldBasedTupleComparator totals = new FieldBasedTupleComparator(FieldBasedTupleComparator.DEFAULT_COMPARATOR,
                    "symbol", "total");
            new Expecter(server.getDequeuer("other.Out"), totals).expect(JSONTupleMaker.MAKER, "{\"symbol\":\"IBM\",\"total\":40}");
            new Expecter(server.getDequeuer("Out"), totals).expect(JSONTupleMaker.MAKER, "{\"symbol\":\"IBM\",\"total\":20}");
            server.stopContainers();
        } finally {
            // In finally, so a failed expectation still shuts the server down before the
            // configurations are removed.
            server.shutdownServer();
        }
        // After shutdown the property that came from the configuration is no longer set.
        assertNull(System.getProperty("unittest.flag"));
    }

    @Test
    public void engineJvmArgumentsPreventTheEmbeddedServer() throws Exception {
        load("com.tibco.ep.dtm.configuration.javaengine", "JavaEngine = { jvmArgs = [ \"-Xmx1g\" ] }");
        try {
            ServerManagerFactory.getEmbeddedServer();
            // fail() throws an AssertionError, not a StreamBaseException, so if no exception is
            // thrown the test fails instead of passing through the catch.
            fail();
        } catch (StreamBaseException e) {
            // The actual message is the assertion text, so a mismatch shows what was thrown.
            assertTrue(e.getMessage(), e.getMessage().contains("JVM argument settings"));
        }
    }
}
