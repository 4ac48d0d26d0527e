/*
 * Starts one Cassandra node inside the test JVM. The constructor makes a new folder, takes two
 * ports by briefly binding to port 0, and writes a cassandra.yaml that names those ports and
 * subfolders of the new folder. It then points Cassandra at that file through system properties
 * and activates the daemon. Only the CQL port is kept, for clients to connect to on 127.0.0.1.
 */
package com.melnodor.sb.operator.cassandra;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cassandra.service.CassandraDaemon;

/**
 * One Cassandra node in this process (cassandra-all from Maven Central), its CQL port and its storage port free
 * loopback ports, its data in a fresh folder under target/. The surefire configuration gives the JVM the module
 * openings Cassandra needs on Java 17.
 */
final class EmbeddedCassandra {
    /**
     * The native transport (CQL) port written into the yaml; the storage port is used only inside
     * the yaml and is not kept.
     */
    final int port;

    EmbeddedCassandra() throws IOException {
        // A folder with a "cassandra" prefix and a random suffix under the working directory, so
        // each instance gets its own storage; nothing here deletes it.
        File dir = Files.createTempDirectory(new File(".").toPath(), "cassandra").toFile().getAbsoluteFile();
        port = freePort();
        // With num_tokens 1 and loopback as the only seed, the node forms a one-member cluster,
        // and every directory option points inside dir.
        String yaml = "cluster_name: test\n"
                + "num_tokens: 1\n"
                + "partitioner: org.apache.cassandra.dht.Murmur3Partitioner\n"
                + "listen_address: 127.0.0.1\n"
                + "rpc_address: 127.0.0.1\n"
                + "storage_port: " + freePort() + "\n"
                + "native_transport_port: " + port + "\n"
                + "start_native_transport: true\n"
                + "endpoint_snitch: SimpleSnitch\n"
                + "commitlog_sync: periodic\n"
                + "commitlog_sync_period: 10000ms\n"
                + "data_file_directories: [" + new File(dir, "data") + "]\n"
                + "commitlog_directory: " + new File(dir, "commitlog") + "\n"
                + "saved_caches_directory: " + new File(dir, "caches") + "\n"
                + "hints_directory: " + new File(dir, "hints") + "\n"
                + "cdc_raw_directory: " + new File(dir, "cdc") + "\n"
                + "seed_provider:\n"
                + "  - class_name: org.apache.cassandra.locator.SimpleSeedProvider\n"
                + "    parameters:\n"
                + "      - seeds: \"127.0.0.1\"\n";
        File conf = new File(dir, "cassandra.yaml");
        Files.write(conf.toPath(), yaml.getBytes(StandardCharsets.UTF_8));
        // These properties are set before activate() so that the daemon finds them when it loads
        // its configuration; cassandra.config takes a URL, hence toURI().
        System.setProperty("cassandra.config", conf.toURI().toString());
        System.setProperty("cassandra.storagedir", dir.getPath());
        System.setProperty("cassandra-foreground", "true");
        System.setProperty("cassandra.skip_wait_for_gossip_to_settle", "0");
        // The node then runs inside this JVM; nothing in this class stops it.
        CassandraDaemon.getInstanceForTesting().activate();
    }

    /**
     * Binding port 0 lets the OS pick an unused port, and leaving the try closes the socket so
     * that Cassandra can bind the port.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
