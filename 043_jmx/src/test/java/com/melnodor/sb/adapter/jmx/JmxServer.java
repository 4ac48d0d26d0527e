/*
 * Runs a JMX connector server for tests on a free loopback port, exposing this JVM's platform
 * MBean server with two sample MBeans in the test domain. The constructor first finds a free port
 * and registers the beans. When a user is given, it installs an authenticator for that one user
 * and password. It then creates an RMI registry on the port before starting the connector, which
 * binds itself there under jmxrmi. close undoes this in reverse order.
 */
package com.melnodor.sb.adapter.jmx;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

/**
 * The remote JVM the JMX operators monitor: this JVM's platform MBean server behind an RMI
 * connector on a loopback port (the URL the control builds), optionally asking for a user name and
 * password, with the test's own MBeans registered in the "test" domain.
 */
final class JmxServer implements AutoCloseable {
    /**
     * Through StandardMBean the getters become read-only attributes, Count (always 7) and Names (a
     * and b).
     */
    public interface SampleMBean {
        int getCount();

        List<String> getNames();
    }

    public interface HolderMBean {
        String getValue();
    }

    /**
     * Both the RMI registry and the JNDI part of the service URL use this port, so clients can
     * build the URL from it alone.
     */
    final int port;
    private final Registry registry;
    private final JMXConnectorServer connector;

    JmxServer(String user, String password) throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // registry below can bind the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // The platform MBean server is shared by the whole JVM, so register skips names already
        // present; a second instance keeps the first instance's beans.
        register(mbs, "test:type=Sample", new StandardMBean(new SampleMBean() {
            public int getCount() {
                return 7;
            }

            public List<String> getNames() {
                return new java.util.ArrayList<>(Arrays.asList("a", "b"));
            }
        }, SampleMBean.class));
        register(mbs, "test:type=Holder", new StandardMBean((HolderMBean) () -> null, HolderMBean.class));

        Map<String, Object> env = new HashMap<>();
        if (user != null) {
            env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
                // Credentials must be a String array equal element by element to {user, password};
                // a null password matches only a null second element.
                if (!(credentials instanceof String[]) || !Arrays.equals((String[]) credentials, new String[] { user, password })) {
                    throw new SecurityException("Authentication failed");
                }
                return new Subject(true, Collections.singleton(new JMXPrincipal(user)), Collections.emptySet(),
                        Collections.emptySet());
            });
        }
        registry = LocateRegistry.createRegistry(port);
        connector = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), env, mbs);
        connector.start();
    }

    private static void register(MBeanServer mbs, String name, Object bean) throws Exception {
        ObjectName on = new ObjectName(name);
        if (!mbs.isRegistered(on)) {
            mbs.registerMBean(bean, on);
        }
    }

    @Override
    public void close() throws Exception {
        // The connector stops first, while the registry it is bound in still exists; unexporting
        // with force true then removes the registry even if calls are still in progress.
        connector.stop();
        UnicastRemoteObject.unexportObject(registry, true);
    }
}
