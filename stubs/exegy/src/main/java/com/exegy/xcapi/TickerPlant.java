// Stand-in for an Exegy ticker plant: an in-process plant at an address, with its users. Containers of the
// sessions follow keys in their slots; events published to the plant (a type of XCEvent, a key, field values by
// field id) go to the listeners of the containers following the key whose listener takes that event type, on the
// plant's thread. A subscription is answered with a subscribe event and the key's last refresh; definitions
// submitted to read-write containers are kept, answered with a status event, sent to the containers following
// them as refreshes, and deleted with a delete event.
package com.exegy.xcapi;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TickerPlant implements AutoCloseable {
    private static final Map<String, TickerPlant> PLANTS = new ConcurrentHashMap<>();

    private final String address;
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final List<XCContainer> containers = new CopyOnWriteArrayList<>();
    private final Map<String, XCEvent> refreshes = new ConcurrentHashMap<>();
    private final Map<String, Map<Object, Object>> definitions = new ConcurrentHashMap<>();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ticker plant");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean closed;

    public TickerPlant(String address) {
        this.address = address;
        PLANTS.put(address, this);
    }

    static TickerPlant at(String address) {
        TickerPlant p = address == null ? null : PLANTS.get(address);
        return p == null || p.closed ? null : p;
    }

    public void addUser(String username, String password) {
        users.put(username, password == null ? "" : password);
    }

    boolean login(String username, String password) {
        return username != null && (password == null ? "" : password).equals(users.get(username));
    }

    boolean isClosed() {
        return closed;
    }

    String version() {
        return "sb-standin-plant-1.0";
    }

    void attach(XCContainer c) {
        containers.add(c);
    }

    void detach(XCSessionBase session) {
        containers.removeIf(c -> c.session == session);
    }

    void detach(XCContainer container) {
        containers.remove(container);
    }

    private static Method method(Object listener, Class<?> eventType) {
        if (listener == null) {
            return null;
        }
        for (Method m : listener.getClass().getMethods()) {
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == eventType) {
                return m;
            }
        }
        return null;
    }

    /** Hands the event to the listener's method for its type, on the plant's thread. */
    void deliver(Object listener, XCEvent event) {
        Method m = method(listener, event.getClass());
        if (m == null) {
            return;
        }
        thread.execute(() -> {
            try {
                m.invoke(listener, event);
            } catch (ReflectiveOperationException e) {
                Thread t = Thread.currentThread();
                t.getUncaughtExceptionHandler().uncaughtException(t, e.getCause() != null ? e.getCause() : e);
            }
        });
    }

    private static XCEvent event(Class<? extends XCEvent> type, XCContainer c, int slot, String key, Map<?, ?> values) {
        try {
            XCEvent e = type.getDeclaredConstructor().newInstance();
            e.key = key;
            e.slot = slot;
            e.object = c;
            e.receiveHitime = e.transmitHitime = e.xcapiCallbackHitime = System.nanoTime();
            if (values != null) {
                e.values.putAll(values);
            }
            return e;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** Sends an event of the type about the key to the containers following it. */
    public void publish(Class<? extends XCEvent> type, String key, Map<?, ?> values) {
        if (type.getSimpleName().contains("Refresh")) {
            refreshes.put(type.getSimpleName() + "/" + key, event(type, null, -1, key, values));
        }
        for (XCContainer c : containers) {
            int slot = c.slotOf(key);
            if (slot >= 0 && method(c.listener, type) != null) {
                deliver(c.listener, event(type, c, slot, key, values));
            }
        }
    }

    void requested(XCContainer c, int slot, String key) {
        deliver(c.listener, event(XCEventSubscribe.class, c, slot, key, null));
        for (XCEvent r : refreshes.values()) {
            if (key != null && key.equals(r.key) && method(c.listener, r.getClass()) != null) {
                deliver(c.listener, event(r.getClass(), c, slot, key, r.values));
            }
        }
        Map<Object, Object> d = key == null ? null : definitions.get(c.getClass().getSimpleName() + "/" + key);
        if (d != null) {
            Class<? extends XCEvent> refresh = c instanceof XCReadwriteBasketDefinition ? XCEventBasketDefnRefresh.class
                    : XCEventKeylistDefnRefresh.class;
            deliver(c.listener, event(refresh, c, slot, key, d));
        }
    }

    void submitted(XCContainer c, int slot, String key, Map<Object, Object> values) {
        definitions.put(c.getClass().getSimpleName() + "/" + key, values);
        Class<? extends XCEvent> status = c instanceof XCReadwriteBasketDefinition ? XCEventBasketDefnStatus.class
                : XCEventKeylistDefnStatus.class;
        deliver(c.listener, event(status, c, slot, key, values));
    }

    void deleted(XCContainer c, int slot, String key) {
        Map<Object, Object> d = definitions.remove(c.getClass().getSimpleName() + "/" + key);
        Class<? extends XCEvent> delete = c instanceof XCReadwriteBasketDefinition ? XCEventBasketDefnDelete.class
                : XCEventKeylistDefnDelete.class;
        XCEvent e = event(delete, c, slot, key, d);
        if (d == null) {
            e.callbackStatus = 1;
        }
        deliver(c.listener, e);
    }

    /** A constituent's halted price set (or cleared with 0): the constituent's update status and refresh. */
    void haltedPrice(XCContainer c, int slot, String key, int price) {
        Map<Object, Object> v = new HashMap<>();
        v.put("halted_price", price);
        v.put("is_halted", price != 0);
        deliver(c.listener, event(XCEventBasketConstituentUpdateStatus.class, c, slot, key, v));
        deliver(c.listener, event(XCEventBasketConstituentRefresh.class, c, slot, key, v));
    }

    /** The keys of the definitions kept for a kind of read-write container. */
    public List<String> definitionKeys(Class<? extends XCContainer> kind) {
        List<String> keys = new ArrayList<>();
        for (String k : definitions.keySet()) {
            if (k.startsWith(kind.getSimpleName() + "/")) {
                keys.add(k.substring(kind.getSimpleName().length() + 1));
            }
        }
        return keys;
    }

    /** Stops the plant: sessions see a bad session status. */
    @Override
    public void close() {
        closed = true;
        PLANTS.remove(address);
        Map<Object, XCSessionBase> sessions = new HashMap<>();
        for (XCContainer c : containers) {
            sessions.put(c.session.listener, c.session);
        }
        for (XCSessionBase s : sessions.values()) {
            XCEvent e = event(XCEventSessionStatus.class, null, -1, null, null);
            e.object = s;
            e.callbackStatus = 1;
            deliver(s.listener, e);
        }
        containers.clear();
    }
}
