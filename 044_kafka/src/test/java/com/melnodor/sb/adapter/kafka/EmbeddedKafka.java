/*
 * Starts a ZooKeeper server and then one Kafka broker registered with it, both on system-chosen
 * loopback ports, and records their addresses in host:port form for clients. Data goes to a new
 * temporary folder in the working directory, which close leaves in place. close stops the broker,
 * waits for it to finish, and only then stops ZooKeeper.
 */
package com.melnodor.sb.adapter.kafka;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import kafka.metrics.KafkaMetricsReporter;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;

import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import scala.Option;
import scala.collection.JavaConverters;

/**
 * A ZooKeeper server and one Kafka broker on loopback ports of this machine, their data in a fresh folder under
 * target/.
 */
final class EmbeddedKafka implements AutoCloseable {
    final String zookeepers;
    final String brokers;
    final int brokerPort;
    private final ServerCnxnFactory zkFactory;
    private final KafkaServer broker;

    EmbeddedKafka() throws Exception {
        File dir = Files.createTempDirectory(new File(".").toPath(), "kafka").toFile();
        File zkDir = new File(dir, "zookeeper");
        // Port 0 lets the system pick the ZooKeeper port; 100 is the connection limit per client.
        zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        zkFactory.startup(new ZooKeeperServer(zkDir, zkDir, 500));
        zookeepers = "127.0.0.1:" + zkFactory.getLocalPort();

        Properties p = new Properties();
        p.put("zookeeper.connect", zookeepers);
        p.put("broker.id", "0");
        p.put("listeners", "PLAINTEXT://127.0.0.1:0");
        p.put("log.dirs", new File(dir, "logs").getPath());
        // With a single broker, the internal topics must use replication factor 1, or creating
        // them would fail for lack of replicas.
        p.put("offsets.topic.replication.factor", "1");
        p.put("offsets.topic.num.partitions", "1");
        p.put("transaction.state.log.replication.factor", "1");
        p.put("group.initial.rebalance.delay.ms", "0");
        // Lets topics be deleted, which the admin tests rely on.
        p.put("delete.topic.enable", "true");
        broker = new KafkaServer(new KafkaConfig(p), Time.SYSTEM, Option.apply("test"),
                JavaConverters.asScalaBuffer(Collections.<KafkaMetricsReporter>emptyList()));
        broker.startup();
        // The listener asked for port 0, so the real port is only known after startup.
        brokerPort = broker.boundPort(ListenerName.normalised("PLAINTEXT"));
        brokers = "127.0.0.1:" + brokerPort;
    }

    @Override
    public void close() {
        broker.shutdown();
        broker.awaitShutdown();
        zkFactory.shutdown();
    }
}
