package com.melnodor.sb.adapter.jms;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * The JMS broker of the tests: an embedded ActiveMQ broker, in memory, on a free port of the loopback
 * interface. Its URL is the system property jms.test.url, which the test configuration files name as
 * ${jms.test.url}.
 */
public final class Broker implements AutoCloseable {
    public static final String URL_PROPERTY = "jms.test.url";

    private final BrokerService broker = new BrokerService();
    public final String url;

    public Broker() throws Exception {
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setBrokerName("test" + System.nanoTime());
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        broker.waitUntilStarted();
        url = broker.getTransportConnectors().get(0).getPublishableConnectString();
        System.setProperty(URL_PROPERTY, url);
    }

    /**
     * A started connection of the test to the broker.
     */
    public Connection connect() throws JMSException {
        Connection c = new ActiveMQConnectionFactory(url).createConnection();
        c.start();
        return c;
    }

    public Session session(Connection c) throws JMSException {
        return c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    /**
     * @return the number of messages the queue holds (neither consumed and acknowledged nor expired)
     */
    public long queueSize(String queue) throws Exception {
        return broker.getDestination(new org.apache.activemq.command.ActiveMQQueue(queue)).getDestinationStatistics()
                .getMessages().getCount();
    }

    @Override
    public void close() throws Exception {
        broker.stop();
        broker.waitUntilStopped();
        System.clearProperty(URL_PROPERTY);
    }

    /**
     * A resource beside the class near, as text, with ${jms.test.url} replaced by the broker's URL.
     */
    public String text(Class<?> near, String resource) throws IOException {
        try (InputStream in = near.getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${" + URL_PROPERTY + "}", url);
        }
    }
}
