// Stand-in for the RFA Java client: a session named "namespace::session" from the RFA configuration in Java
// Preferences (user root, then system root: com/reuters/rfa/<namespace>/Sessions/<session> with its connectionList;
// com/reuters/rfa/<namespace>/Connections/<connection> with connectionType, serverList and portNumber). Its event
// sources are an OMMProvider listening on the connection's port or an OMMConsumer connecting to it, in this process.
package com.reuters.rfa.session;

import com.reuters.rfa.session.omm.OMMConsumer;
import com.reuters.rfa.session.omm.OMMProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class Session {
    private final String name;
    private final String connectionName;
    private final int port;
    private final String serverList;
    private final List<Object> sources = new ArrayList<>();

    private Session(String name, String connectionName, int port, String serverList) {
        this.name = name;
        this.connectionName = connectionName;
        this.port = port;
        this.serverList = serverList;
    }

    private static Preferences node(String namespace, String kind, String entity) throws BackingStoreException {
        for (Preferences root : new Preferences[] { Preferences.userRoot(), Preferences.systemRoot() }) {
            String path = "com/reuters/rfa/" + namespace + "/" + kind + "/" + entity;
            if (root.nodeExists(path)) {
                return root.node(path);
            }
        }
        return null;
    }

    /** The session of that name, or null when the configuration has no such session or its connection. */
    public static Session acquire(String sessionName) {
        String[] p = sessionName == null ? new String[0] : sessionName.split("::");
        if (p.length != 2) {
            return null;
        }
        try {
            Preferences session = node(p[0], "Sessions", p[1]);
            if (session == null) {
                return null;
            }
            String connection = session.get("connectionList", "").split(",")[0].trim();
            String ns = p[0];
            if (connection.contains("::")) {
                ns = connection.split("::")[0];
                connection = connection.split("::")[1];
            }
            Preferences c = connection.isEmpty() ? null : node(ns, "Connections", connection);
            if (c == null) {
                return null;
            }
            return new Session(sessionName, connection, Integer.parseInt(c.get("portNumber", "14002").trim()),
                c.get("serverList", c.get("hostName", "localhost")));
        } catch (BackingStoreException | NumberFormatException e) {
            return null;
        }
    }

    /** Event source type 107: an OMM provider; 108: an OMM consumer. */
    public synchronized Object createEventSource(int type, String sourceName, boolean completionEvents) {
        Object source;
        if (type == 107) {
            source = new OMMProvider(this, sourceName);
        } else if (type == 108) {
            source = new OMMConsumer(this, sourceName);
        } else {
            throw new IllegalArgumentException("Unsupported event source type " + type);
        }
        sources.add(source);
        return source;
    }

    public Object createEventSource(int type, String sourceName) {
        return createEventSource(type, sourceName, false);
    }

    /** Ends the session: its consumers disconnect, its providers stop listening. */
    public synchronized void release() {
        for (Object s : sources) {
            if (s instanceof OMMConsumer) {
                ((OMMConsumer) s).destroy();
            } else {
                ((OMMProvider) s).destroy();
            }
        }
        sources.clear();
    }

    public String getName() {
        return name;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public int getPort() {
        return port;
    }

    public String getServerList() {
        return serverList;
    }
}
