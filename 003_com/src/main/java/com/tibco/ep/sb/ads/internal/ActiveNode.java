package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node that runs the artifact distribution service and can take commands. The local node
 * creates its own entry at startup; NodeNotifier adds and removes the entries of remote nodes.
 */
@Managed
@Key(name = "ByName", fields = "m_name", unique = true)
class ActiveNode {

    static ActiveNode getOrCreate(String name) {
        return query(name).getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * Write-locked, because callers delete the entry of a node that went away. Null when the node
     * is not active.
     */
    static ActiveNode get(String name) {
        return query(name).getSingleResult(LockMode.WRITELOCK);
    }

    /**
     * The names of the active nodes, sorted, so that every node computes the same target node for
     * an artifact type from the same list.
     */
    static String[] getAll() {
        List<String> names = new ArrayList<>();
        for (ActiveNode node : ManagedObject.extent(ActiveNode.class, LockMode.NOLOCK)) {
            names.add(node.m_name);
        }
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    private static KeyQuery<ActiveNode> query(String name) {
        KeyManager<ActiveNode> km = new KeyManager<>();
        KeyQuery<ActiveNode> kq = km.createKeyQuery(ActiveNode.class, "ByName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_name", name);
        kq.defineQuery(fvl);
        return kq;
    }

    private ActiveNode(@KeyField(fieldName = "m_name") String name) {
        m_name = name;
    }

    private final String m_name;
}
