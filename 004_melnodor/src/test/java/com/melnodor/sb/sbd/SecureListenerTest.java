package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A server whose security section enables ssl-authentication serves its clients over TLS: sbs://
 * clients reach it, plain sb:// ones do not. The key store (also the client's) and the client's
 * trust store are made with keytool.
 */
public class SecureListenerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every call uses store password secret and type JKS and runs in the temporary root, so store
     * and certificate names are relative to it.
     */
    private void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-storepass", "secret", "-storetype", "JKS"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
        // Output is read before waitFor, so a full pipe cannot block keytool; it is the assertion
        // message if keytool fails.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
    }

    /**
     * The whole test is bounded at 180 s, so a stalled handshake fails instead of hanging.
     */
    @Test(timeout = 180000)
    public void sbsClientsReachTheServerOverTLS() throws Exception {
        // CN and SAN both name localhost, the host the clients connect to; validity is 2 days.
        keytool("-genkeypair", "-alias", "sbd", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-keypass", "secret", "-keystore", "sbd.jks");
        // The certificate is exported and imported into a separate trust store, which the client
        // uses to trust the server.
        keytool("-exportcert", "-alias", "sbd", "-keystore", "sbd.jks", "-file", "sbd.cer");
        keytool("-importcert", "-noprompt", "-alias", "sbd", "-file", "sbd.cer", "-keystore", "trust.jks");
        String keys = new File(tmp.getRoot(), "sbd.jks").getPath();
        File app = tmp.newFile("filter.ssql");
        Files.write(app.toPath(), ("CREATE INPUT STREAM In (symbol string, price double);\n"
            + "CREATE OUTPUT STREAM Out;\nSELECT * FROM In WHERE price > 10 INTO Out;\n").getBytes(StandardCharsets.UTF_8));
        SBDConf conf = new SBDConf("<streambase-configuration><security><ssl-authentication>"
            + "<param name=\"enabled\" value=\"true\"/><param name=\"keystore\" value=\"" + keys + "\"/>"
            + "<param name=\"keystore-password\" value=\"secret\"/></ssl-authentication></security>"
            + "</streambase-configuration>");
        // These properties apply to the whole test JVM, hence the finally block that clears them.
        System.setProperty("javax.net.ssl.trustStore", new File(tmp.getRoot(), "trust.jks").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        try {
            ServerRunner server = new ServerRunner(conf, app.getPath(), tmp.newFolder().getPath());
            int port = server.startAndWait();
            // The sbs scheme selects TLS, and the client presents the server's key store with its
            // password.
            String uri = "sbs://localhost:" + port + ";keystore=" + keys + ";keypass=secret";

            StreamBaseClient client = new StreamBaseClient(uri);
            client.subscribe("Out");
            Tuple t = client.getStreamProperties("In").getSchema().createTuple();
            t.setString("symbol", "IBM");
            t.setDouble("price", 20);
            // Price 20 passes the price > 10 filter, so the tuple must reach Out.
            client.enqueue("In", t);
            DequeueResult r = client.dequeue(30000);
            assertEquals(DequeueResult.GOOD, r.getStatus());
            assertEquals("IBM", r.getTuple(0).getString("symbol"));
            client.close();

            try {
                // getStreamProperties forces a request, which fails because the server expects
                // TLS.
                new StreamBaseClient("sb://localhost:" + port).getStreamProperties("In");
                fail();
            } catch (StreamBaseException e) {
                // the server takes the plain request for a broken TLS record and closes
            }
            // Shutdown goes over the TLS uri, since plain connections are not served.
            server.shutdown(uri);
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
