// Stand-in for ActiveSpaces' metaspace: connecting makes this process a member of the metaspace of that name, whose
// spaces live in this process (defined by defineSpace, as an administrator or another member would); getSpace joins
// one as seeder or leech; transactions are per thread and undo the space changes made in them on rollback.
package com.tibco.as.space;

import com.tibco.as.space.listener.SpaceMemberListener;
import com.tibco.as.space.listener.SpaceStateListener;
import com.tibco.as.space.security.AuthenticationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Metaspace {
    private static final Map<String, Map<String, SpaceStore>> METASPACES = new ConcurrentHashMap<>();
    private static final ThreadLocal<List<Runnable>> TRANSACTION = new ThreadLocal<>();

    private final String name;
    private final Member self;
    private final List<Space> spaces = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    private Metaspace(String name, Member self) {
        this.name = name;
        this.self = self;
    }

    /**
     * Connects this process to the metaspace (once; a second connect gives the same metaspace). With an
     * authentication callback, the member's credentials are asked for first.
     */
    public static synchronized Metaspace connect(String name, MemberDef def) throws ASException {
        if (name == null || name.isEmpty()) {
            throw new ASException("A metaspace name is required");
        }
        Metaspace ms = ASCommon.CONNECTED.get(name);
        if (ms != null) {
            return ms;
        }
        if (def.authenticationCallback != null) {
            AuthenticationInfo info = new AuthenticationInfo(AuthenticationInfo.Method.USERPWD);
            def.authenticationCallback.createUserCredential(info);
            if (info.getUserCredential().getUserName() == null) {
                throw new ASException("Authentication to metaspace " + name + " failed: no user name");
            }
        }
        String member = def.memberName != null ? def.memberName : ProcessHandle.current().pid() + "@" + def.listen;
        ms = new Metaspace(name, new Member(member));
        METASPACES.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
        ASCommon.CONNECTED.put(name, ms);
        return ms;
    }

    public String getName() {
        return name;
    }

    public Member getSelfMember() {
        return self;
    }

    private Map<String, SpaceStore> stores() throws ASException {
        if (closed) {
            throw new ASException("Not connected to metaspace " + name);
        }
        return METASPACES.get(name);
    }

    /** Defines the space in the metaspace unless it has one of that name already. */
    public void defineSpace(SpaceDef def) throws ASException {
        stores().putIfAbsent(def.getName(), new SpaceStore(def));
    }

    public SpaceDef getSpaceDef(String spaceName) throws ASException {
        SpaceStore s = stores().get(spaceName);
        return s == null ? null : s.def;
    }

    /** Joins the space in the role; ASException when the metaspace has no such space. */
    public Space getSpace(String spaceName, Member.DistributionRole role) throws ASException {
        SpaceStore s = stores().get(spaceName);
        if (s == null) {
            throw new ASException("Space " + spaceName + " is not defined in metaspace " + name);
        }
        Space space = new Space(this, s);
        spaces.add(space);
        s.join(self, role);
        return space;
    }

    void closed(Space space) {
        spaces.remove(space);
    }

    /** Leaves every space and disconnects from the metaspace. */
    public synchronized void closeAll() throws ASException {
        for (Space s : new ArrayList<>(spaces)) {
            s.close();
        }
        closed = true;
        ASCommon.CONNECTED.remove(name, this);
    }

    public void listenSpaceMembers(String spaceName, SpaceMemberListener listener) throws ASException {
        SpaceStore s = store(spaceName);
        synchronized (s) {
            s.memberListeners.add(listener);
            for (Map.Entry<Member, Member.DistributionRole> m : s.members.entrySet()) {
                SpaceStore.EVENTS.execute(() -> listener.onJoin(spaceName, m.getKey(), m.getValue()));
            }
        }
    }

    public void listenSpaceState(String spaceName, SpaceStateListener listener) throws ASException {
        SpaceStore s = store(spaceName);
        synchronized (s) {
            s.stateListeners.add(listener);
            SpaceDef.SpaceState state = s.state();
            SpaceStore.EVENTS.execute(() -> listener.onStateChange(spaceName, state));
        }
    }

    private SpaceStore store(String spaceName) throws ASException {
        SpaceStore s = stores().get(spaceName);
        if (s == null) {
            throw new ASException("Space " + spaceName + " is not defined in metaspace " + name);
        }
        return s;
    }

    public void beginTransaction() throws ASException {
        stores();
        if (TRANSACTION.get() != null) {
            throw new ASException("A transaction is already active on this thread");
        }
        TRANSACTION.set(new ArrayList<>());
    }

    public void commitTransaction() throws ASException {
        if (TRANSACTION.get() == null) {
            throw new ASException("No transaction is active on this thread");
        }
        TRANSACTION.remove();
    }

    /** Undoes the changes made in this thread's transaction, last first. */
    public void rollbackTransaction() throws ASException {
        List<Runnable> undo = TRANSACTION.get();
        if (undo == null) {
            throw new ASException("No transaction is active on this thread");
        }
        TRANSACTION.remove();
        for (int i = undo.size() - 1; i >= 0; --i) {
            undo.get(i).run();
        }
    }

    static void logUndo(Runnable undo) {
        List<Runnable> log = TRANSACTION.get();
        if (log != null) {
            log.add(undo);
        }
    }
}
