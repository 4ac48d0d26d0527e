package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.QueryScope;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

/**
 * Receives artifact files on one node, chunk by chunk (see StreamByDistributedMethod). It is kept
 * apart from Node so that copying a file does not wait on the node's artifact commands.
 */
@Managed
@Key(name = "ByName", fields = "nodeName", unique = true)
class NodeFileCopy {

    static void createSingleton() {
        query(System.getProperty("com.kabira.platform.node.name")).getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    /**
     * The object of the named node as cached on this node, or null.
     */
    static NodeFileCopy getLocalReference(String nodeName, LockMode lockMode) {
        KeyQuery<NodeFileCopy> kq = query(nodeName);
        kq.setQueryScope(QueryScope.QUERY_LOCAL);
        return kq.getSingleResult(lockMode);
    }

    private static KeyQuery<NodeFileCopy> query(String nodeName) {
        KeyManager<NodeFileCopy> km = new KeyManager<>();
        KeyQuery<NodeFileCopy> kq = km.createKeyQuery(NodeFileCopy.class, "ByName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("nodeName", nodeName);
        kq.defineQuery(fvl);
        return kq;
    }

    private NodeFileCopy(@KeyField(fieldName = "nodeName") String nodeName) {
        this.nodeName = nodeName;
    }

    Node.ArtifactStreamResult streamFile(ArtifactFile.StreamMode mode, String type, String name, String version,
            String data) {
        return Node.streamToFile(mode, type, name, version, data);
    }

    Node.ArtifactStreamResult streamTempFile(ArtifactFile.StreamMode mode, String filePath, String data) {
        return Node.streamToTempFile(mode, filePath, data);
    }

    final String nodeName;
}
