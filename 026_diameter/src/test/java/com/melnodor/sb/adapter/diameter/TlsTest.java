/*
 * Makes PKCS12 key and trust stores with keytool in a temporary folder and registers secure
 * communication profiles for them before the embedded server starts, so that the application can
 * find the profiles by name. Profile supplies the getters, and the server and client subclasses
 * only add the interface that the registry takes for each side. Each test waits for the status of
 * one connection that the application sets up, and the folder is deleted after the server shuts
 * down.
 */
package com.melnodor.sb.adapter.diameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;
import com.tibco.ep.security.comm.SecureCommunicationClientConfig;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Diameter client and server over TLS on this machine, with key stores the test makes (keytool): a server that
 * asks its client for a certificate, a server with a certificate of its own making, and a profile that is missing.
 */
public class TlsTest {
    /**
     * Used as the store password by keytool when it makes the stores, and returned by every
     * profile for both stores.
     */
    private static final String PASSWORD = "s3cret";
    private static File stores;
    private static SBServerManager server;

    /** A secure communication profile as the node's configuration would register it. */
    private static class Profile {
        final String name;
        String keyStore;
        String trustStore;
        boolean clientAuthentication;

        Profile(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getKeyStore() {
            return keyStore;
        }

        public String getKeyStoreType() {
            return "PKCS12";
        }

        public String getKeyStorePassword() {
            return PASSWORD;
        }

        public String getKeyPassword() {
            return null;
        }

        public String getTrustStore() {
            return trustStore;
        }

        public String getTrustStoreType() {
            return "PKCS12";
        }

        public String getTrustStorePassword() {
            return PASSWORD;
        }

        public String[] getIncludedCipherSuites() {
            return new String[0];
        }

        public String[] getExcludedCipherSuitePatterns() {
            return new String[0];
        }

        public String[] getIncludedProtocols() {
            return new String[] { "TLSv1.2", "TLSv1.3" };
        }

        public boolean isRequireClientAuthentication() {
            return clientAuthentication;
        }
    }

    private static class ServerProfile extends Profile implements SecureCommunicationServerConfig {
        ServerProfile(String name) {
            super(name);
        }
    }

    private static class ClientProfile extends Profile implements SecureCommunicationClientConfig {
        ClientProfile(String name) {
            super(name);
        }
    }

    /**
     * Runs in the stores folder so that the relative file names land there. The output, with
     * stderr merged in, is the assertion message if keytool exits with a nonzero code.
     */
    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).directory(stores).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        assertEquals(output, 0, p.waitFor());
    }

    /** A key store with a key pair for the host, and a trust store of the certificate for its peers. */
    private static void keyAndTrustStore(String host) throws Exception {
        // An RSA 2048 key pair valid for 2 days, with CN set to the host, in host.p12. Its
        // certificate is exported to host.cer and imported into trust-host.p12.
        keytool("-genkeypair", "-alias", host, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + host,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", host + ".p12", "-storepass", PASSWORD);
        keytool("-exportcert", "-alias", host, "-keystore", host + ".p12", "-storepass", PASSWORD, "-file",
                host + ".cer");
        keytool("-importcert", "-noprompt", "-alias", host, "-file", host + ".cer", "-storetype", "PKCS12",
                "-keystore", "trust-" + host + ".p12", "-storepass", PASSWORD);
    }

    @BeforeClass
    public static void start() throws Exception {
        stores = Files.createTempDirectory("diameter-tls").toFile();
        keyAndTrustStore("pcrf.test");
        keyAndTrustStore("pcef.test");
        ServerProfile serverProfile = new ServerProfile("serverProfile");
        serverProfile.keyStore = new File(stores, "pcrf.test.p12").getPath();
        // Each side trusts only the other's certificate: the server uses the pcrf.test key and
        // trusts pcef.test, and the client does the reverse.
        serverProfile.trustStore = new File(stores, "trust-pcef.test.p12").getPath();
        serverProfile.clientAuthentication = true;
        ClientProfile clientProfile = new ClientProfile("clientProfile");
        clientProfile.keyStore = new File(stores, "pcef.test.p12").getPath();
        clientProfile.trustStore = new File(stores, "trust-pcrf.test.p12").getPath();
        clientProfile.clientAuthentication = true;
        SecureCommunicationConfigRegistry registry = SecureCommunicationConfigRegistry.getInstance();
        registry.register(serverProfile);
        registry.register(clientProfile);
        // These two profiles have no key store or trust store set.
        registry.register(new ServerProfile("selfProfile"));
        registry.register(new ClientProfile("anyServerProfile"));
        // Two free ports take the place of @TLS@ and @SELF@ in the configuration.
        server = TestServer.start(TestServer.text("tls.sbconf", "TLS", TestServer.freePort(), "SELF",
                TestServer.freePort()), TestServer.text("Tls.sbapp"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        // File.delete removes a directory only when it is empty, so the files go first.
        for (File f : stores.listFiles()) {
            f.delete();
        }
        stores.delete();
    }

    @Test
    public void clientAndServerWithKeyStoresExchangeCapabilities() throws Exception {
        Tuple s = TestServer.awaitStatus(server, "TlsClientStatus", "Capabilities-Exchange Complete");
        // The status reports Result-Code 2001 for the capabilities exchange.
        assertEquals("2001", TestServer.info(s, "ResultCode"));
        TestServer.awaitStatus(server, "TlsServerStatus", "Client Connected");
    }

    @Test
    public void aSelfSignedServerServesAClientThatTrustsAnyCertificate() throws Exception {
        TestServer.awaitStatus(server, "InsecureStatus", "Capabilities-Exchange Complete");
    }

    @Test
    public void aMissingProfileIsReported() throws Exception {
        Tuple s = TestServer.awaitStatus(server, "NoProfileStatus", "Client Connect Error");
        // 'nosuch' names a profile that start() never registered.
        assertTrue(s.toString(), s.toString().contains("Missing secure communication config 'nosuch'"));
    }
}
