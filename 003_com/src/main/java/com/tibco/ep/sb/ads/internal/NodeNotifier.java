/*
 * Tracks which remote nodes are reachable through a single notifier record whose platform
 * callbacks maintain ActiveNode records. active finds or creates an ActiveNode for the node.
 * unavailable deletes that record and flushes the locally cached Node and NodeFileCopy objects for
 * the node. getOrCreate must run before get or handleResourceUnavailableException, because get
 * returns null when no notifier exists; delete removes it again.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.CacheManager;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node notifier - when a remote node becomes active an ActiveNode instance is
 * created for it; when it becomes unavailable that instance is deleted and the
 * cached node references are flushed.
 */
@Key(name = "ByName", fields = "name", unique = true)
class NodeNotifier extends com.kabira.platform.highavailability.NodeNotifier {

    final String name;
    /**
     * Fixed key value shared by getOrCreate, get and delete. Together with the unique ByName key,
     * it keeps at most one notifier.
     */
    private static final String key = "Notifier";

    // Create the logger
    private static final Logger m_logger = LoggerFactory.getLogger(ActiveNode.class);

    NodeNotifier(@KeyField(fieldName = "name") String name) {
        this.name = name;
        m_logger.debug("create NodeNotifier for " + name);
    }

    static NodeNotifier getOrCreate() {
        KeyManager<NodeNotifier> keyManager = new KeyManager<>();
        KeyQuery<NodeNotifier> keyQuery = keyManager.createKeyQuery(NodeNotifier.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", key);
        keyQuery.defineQuery(keyFieldValueList);
        // Reads without a lock. When no match exists, a record is created with name set to key;
        // null is passed for the extra field values.
        return keyQuery.getOrCreateSingleResult(LockMode.NOLOCK, null);
    }

    static NodeNotifier get() {
        KeyManager<NodeNotifier> keyManager = new KeyManager<>();
        KeyQuery<NodeNotifier> keyQuery = keyManager.createKeyQuery(NodeNotifier.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", key);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getSingleResult(LockMode.NOLOCK);
    }

    static void delete() {
        KeyManager<NodeNotifier> keyManager = new KeyManager<>();
        KeyQuery<NodeNotifier> keyQuery = keyManager.createKeyQuery(NodeNotifier.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", key);
        keyQuery.defineQuery(keyFieldValueList);
        // Write-locked because the record is deleted; a missing notifier is simply ignored.
        final NodeNotifier notifier = keyQuery.getSingleResult(LockMode.WRITELOCK);
        if (notifier != null) {
            ManagedObject.delete(notifier);
        }
    }

    /**
     * Lets code that caught a resource-unavailable error run the same cleanup as the platform
     * callback. get must find the notifier, or this throws NullPointerException.
     */
    static void handleResourceUnavailableException(String nodeName) {
        NodeNotifier.get()
                .unavailable(nodeName);
    }

    @Override
    protected void active(String remoteNode) {
        m_logger.debug("Active node: " + remoteNode);
        ActiveNode.getOrCreate(remoteNode);
    }

    @Override
    protected void unavailable(String remoteNode) {
        m_logger.debug("Inactive node: " + remoteNode);
        //Passed in node is inactive. Take appropriate action for shutdown or crashed node.
        ActiveNode activeNode = ActiveNode.get(remoteNode);
        // Each lookup may find nothing, for example when the node was never recorded or cached
        // locally, hence the null checks before deleting or flushing.
        if (activeNode != null) {
            ManagedObject.delete(activeNode);
        }
        Node nd = Node.getLocalReference(remoteNode, LockMode.WRITELOCK);
        if (nd != null) {
            m_logger.debug("flushing node instance from shared memory");
            CacheManager.CacheFlusher.flush(nd);
        }

        NodeFileCopy nodeFileCopy = NodeFileCopy.getLocalReference(remoteNode, LockMode.WRITELOCK);
        if (nodeFileCopy != null) {
            m_logger.debug("flushing NodeFileCopy instance from shared memory");
            CacheManager.CacheFlusher.flush(nodeFileCopy);
        }
    }
}
