/*
 * Starts an in-memory Qpid Broker-J from a JSON configuration with one plain-authentication user,
 * guest/guest, and one AMQP 0-9-1 port on loopback, then opens a RabbitMQ client connection to it.
 * The port is picked first because the configuration text embeds it. close aborts the client
 * before shutting the broker down.
 */
package com.melnodor.sb.adapter.rabbitmq;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.qpid.server.SystemLauncher;

/**
 * An AMQP 0-9-1 broker (Apache Qpid Broker-J, in memory) on a free port of this machine, user guest/guest, and
 * a client connection of the test to it.
 */
final class Broker implements Closeable {
    final int port;
    final Connection client;
    private final SystemLauncher launcher = new SystemLauncher();

    Broker() throws Exception {
        port = freePort();
        Path config = Files.createTempFile("qpid", ".json");
        config.toFile().deleteOnExit();
        // virtualHostInitialConfiguration is itself a JSON string nested in the JSON, hence its
        // escaped quotes.
        Files.writeString(config, "{\"name\":\"test\",\"modelVersion\":\"9.0\","
                + "\"authenticationproviders\":[{\"name\":\"plain\",\"type\":\"Plain\",\"secureOnlyMechanisms\":[],"
                + "\"users\":[{\"name\":\"guest\",\"type\":\"managed\",\"password\":\"guest\"}]}],"
                + "\"ports\":[{\"name\":\"AMQP\",\"port\":" + port + ",\"bindingAddress\":\"127.0.0.1\","
                + "\"authenticationProvider\":\"plain\",\"protocols\":[\"AMQP_0_9_1\"],\"virtualhostaliases\":["
                + "{\"name\":\"nameAlias\",\"type\":\"nameAlias\"},{\"name\":\"defaultAlias\",\"type\":\"defaultAlias\"}]}],"
                + "\"virtualhostnodes\":[{\"name\":\"default\",\"type\":\"Memory\",\"defaultVirtualHostNode\":\"true\","
                + "\"virtualHostInitialConfiguration\":\"{\\\"type\\\":\\\"Memory\\\"}\"}]}");
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("type", "Memory");
        attributes.put("initialConfigurationLocation", config.toUri().toString());
        attributes.put("startupLoggedToSystemOut", false);
        // Each broker gets a fresh temporary work directory.
        attributes.put("qpid.work_dir", Files.createTempDirectory("qpid").toString());
        launcher.startup(attributes);
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setPort(port);
        // The client's default credentials, guest/guest, match the configured user.
        client = factory.newConnection();
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose; the socket closes on return, so the port can be bound
        // again.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Override
    public void close() throws IOException {
        // abort closes the client without throwing on errors, and it runs before the broker goes
        // away.
        client.abort();
        launcher.shutdown();
    }
}
