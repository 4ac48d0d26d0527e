// Stand-in for an FTL realm server and its persistence store. Realm servers at URLs on this machine run in this
// process, one per port, and are reached by every client of the process; one on another host cannot be reached. It
// carries messages from publishers to the subscribers of the same endpoint, keeps durables (a standard durable per
// endpoint and durable name: messages kept while its subscriber is away, unacknowledged ones delivered again), maps
// and their locks, and groups (members numbered in join order, each told its ordinal by an ORDINAL_UPDATE advisory
// on its realm's advisory endpoint).
package com.tibco.ftl;

import com.tibco.ftl.group.Group;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class RealmServer {
    static final String ADVISORY_ENDPOINT = "_advisoryEndpoint";
    private static final Map<Integer, RealmServer> SERVERS = new ConcurrentHashMap<>();

    /** A standard durable: its messages by sequence number, the ones delivered but not yet acknowledged apart. */
    final class Durable {
        private final ContentMatcher matcher;
        private final TreeMap<Long, Message> waiting = new TreeMap<>();
        private final TreeMap<Long, Message> unacknowledged = new TreeMap<>();
        private Subscriber subscriber;

        Durable(ContentMatcher matcher) {
            this.matcher = matcher;
        }

        private void store(Message message) {
            Message m = message.copy();
            m.durable = this;
            m.storeId = ++storeIds;
            waiting.put(m.storeId, m);
            flush();
        }

        private void flush() {
            if (subscriber != null && subscriber.queue != null) {
                for (Message m : waiting.values()) {
                    unacknowledged.put(m.storeId, m);
                    subscriber.deliver(m.copy());
                }
                waiting.clear();
            }
        }

        private void detach() {
            waiting.putAll(unacknowledged);
            unacknowledged.clear();
            subscriber = null;
        }

        void acknowledge(long storeId) {
            synchronized (RealmServer.this) {
                unacknowledged.remove(storeId);
            }
        }
    }

    private final class Member implements Group {
        private final Realm realm;
        private final String group;
        private final boolean observer;
        private long ordinal;

        Member(Realm realm, String group, boolean observer) {
            this.realm = realm;
            this.group = group;
            this.observer = observer;
        }

        @Override
        public void leave() throws FTLException {
            RealmServer.this.leave(this);
        }
    }

    private final List<Subscriber> subscribers = new ArrayList<>();
    private final Map<String, Durable> durables = new HashMap<>();
    private final Map<String, TreeMap<String, Message>> maps = new HashMap<>();
    private final Map<String, TibLock> lockHolders = new HashMap<>();
    private final Map<String, List<Member>> groups = new LinkedHashMap<>();
    private long storeIds;

    private RealmServer() {
    }

    /**
     * The realm server at the URL.
     *
     * @throws FTLException if the URL names no realm server this process can reach
     */
    static RealmServer at(String url) throws FTLException {
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (Exception e) {
            throw new FTLException("Invalid realm server URL: " + url, e);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (!scheme.matches("https?") || uri.getHost() == null) {
            throw new FTLException("Invalid realm server URL: " + url);
        }
        if (!isThisMachine(uri.getHost())) {
            throw new FTLException(String.format("Cannot connect to realm server at %s", url));
        }
        int port = uri.getPort() > 0 ? uri.getPort() : scheme.equals("https") ? 443 : 80;
        return SERVERS.computeIfAbsent(port, p -> new RealmServer());
    }

    private static boolean isThisMachine(String host) {
        if (host.equalsIgnoreCase("localhost") || host.startsWith("127.") || host.equals("[::1]")) {
            return true;
        }
        try {
            return host.equalsIgnoreCase(InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            return false;
        }
    }

    synchronized void add(Subscriber subscriber, String durableName) throws FTLException {
        if (durableName != null) {
            String key = subscriber.endpoint + "/" + durableName;
            Durable d = durables.get(key);
            if (d == null) {
                d = new Durable(subscriber.matcher);
                durables.put(key, d);
            } else if (d.subscriber != null) {
                throw new FTLException(String.format("Durable '%s' already has a subscriber", durableName));
            }
            d.subscriber = subscriber;
            subscriber.durable = d;
        }
        subscribers.add(subscriber);
    }

    /** A subscriber came onto an event queue: its durable hands it what it keeps. */
    synchronized void attached(Subscriber subscriber) {
        if (subscriber.durable != null) {
            subscriber.durable.flush();
        }
    }

    synchronized void remove(Subscriber subscriber) {
        subscribers.remove(subscriber);
        if (subscriber.durable != null && subscriber.durable.subscriber == subscriber) {
            subscriber.durable.detach();
        }
    }

    synchronized void publish(String endpoint, Message message) {
        for (Subscriber s : subscribers) {
            if (s.durable == null && s.endpoint.equals(endpoint) && ContentMatcher.matches(s.matcher, message)) {
                s.deliver(message.copy());
            }
        }
        for (Map.Entry<String, Durable> e : durables.entrySet()) {
            if (e.getKey().startsWith(endpoint + "/") && ContentMatcher.matches(e.getValue().matcher, message)) {
                e.getValue().store(message);
            }
        }
    }

    /** An advisory for the advisory subscribers of one realm connection. */
    private void advise(Realm realm, Message advisory) {
        for (Subscriber s : subscribers) {
            if (s.realm == realm && s.endpoint.equals(ADVISORY_ENDPOINT) && ContentMatcher.matches(s.matcher, advisory)) {
                s.deliver(advisory.copy());
            }
        }
    }

    synchronized void closed(Realm realm) {
        for (Subscriber s : new ArrayList<>(subscribers)) {
            if (s.realm == realm) {
                remove(s);
            }
        }
        lockHolders.values().removeIf(l -> l.realm == realm);
        for (List<Member> members : new ArrayList<>(groups.values())) {
            for (Member m : new ArrayList<>(members)) {
                if (m.realm == realm) {
                    leave(m);
                }
            }
        }
    }

    // maps and locks

    private TreeMap<String, Message> map(String endpoint, String name) {
        return maps.computeIfAbsent(endpoint + "/" + name, k -> new TreeMap<>());
    }

    synchronized void createMap(String endpoint, String name) {
        map(endpoint, name);
    }

    synchronized void removeMap(String endpoint, String name) {
        maps.remove(endpoint + "/" + name);
    }

    /** Takes the lock for its holder, unless another lock handle holds it. */
    private void take(TibLock lock) throws FTLException {
        if (lock == null) {
            return;
        }
        lock.check();
        TibLock holder = lockHolders.get(lock.name);
        if (holder != null && holder != lock) {
            throw new FTLException(String.format("Lock '%s' is held by another client", lock.name));
        }
        lockHolders.put(lock.name, lock);
    }

    synchronized void release(TibLock lock) {
        lockHolders.remove(lock.name, lock);
    }

    synchronized void mapSet(String endpoint, String name, String key, Message value, TibLock lock) throws FTLException {
        take(lock);
        map(endpoint, name).put(key, value.copy());
    }

    synchronized Message mapGet(String endpoint, String name, String key, TibLock lock) throws FTLException {
        take(lock);
        Message m = map(endpoint, name).get(key);
        return m == null ? null : m.copy();
    }

    synchronized void mapRemove(String endpoint, String name, String key, TibLock lock) throws FTLException {
        take(lock);
        map(endpoint, name).remove(key);
    }

    synchronized List<Map.Entry<String, Message>> mapEntries(String endpoint, String name, TibLock lock)
        throws FTLException {
        take(lock);
        List<Map.Entry<String, Message>> entries = new ArrayList<>();
        for (Map.Entry<String, Message> e : map(endpoint, name).entrySet()) {
            entries.add(Map.entry(e.getKey(), e.getValue().copy()));
        }
        return entries;
    }

    // groups

    /**
     * Joins the realm connection to the group: a member that is no observer takes the next ordinal (1 for the first,
     * the active one) and is told so by an ORDINAL_UPDATE advisory.
     */
    public static Group join(Realm realm, String groupName, TibProperties properties) throws FTLException {
        realm.check();
        if (groupName == null || groupName.isEmpty()) {
            throw new FTLException("A group name is required");
        }
        RealmServer server = realm.server;
        synchronized (server) {
            Member member = server.new Member(realm, groupName, TibProperties.isTrue(properties,
                "com.tibco.ftl.group.observer"));
            server.groups.computeIfAbsent(groupName, g -> new ArrayList<>()).add(member);
            server.renumber(groupName);
            return member;
        }
    }

    private synchronized void leave(Member member) {
        List<Member> members = groups.get(member.group);
        if (members != null && members.remove(member)) {
            renumber(member.group);
        }
    }

    private void renumber(String group) {
        long ordinal = 0;
        for (Member m : groups.get(group)) {
            if (m.observer || m.ordinal == ++ordinal) {
                continue;
            }
            m.ordinal = ordinal;
            try {
                Message advisory = new Message(null);
                advisory.setString("name", "ORDINAL_UPDATE");
                advisory.setString("severity", "INFO");
                advisory.setString("module", "GROUP");
                advisory.setString("group", group);
                advisory.setLong("ordinal", ordinal);
                TibDateTime now = new TibDateTime();
                now.setFromMillis(System.currentTimeMillis());
                advisory.setDateTime("timestamp", now);
                advise(m.realm, advisory);
            } catch (FTLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
