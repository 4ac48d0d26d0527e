package com.melnodor.sb.operator.router;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.Shutdown;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One notifier per engine and router pair, enforced by this unique key. Repeated createNotifier
 * calls for the same router on the same engine reuse the existing entity.
 */
@Key(
     name="ByEngineRouter",
     fields={ "m_engineName", "m_routerName" },
     unique=true,
     ordered=false)
class NodeNotifier extends com.kabira.platform.highavailability.NodeNotifier
{
    private final String m_engineName;
    private final String m_routerName;
    private static final String _KEY_NAME = "ByEngineRouter";
    private static final Logger logger =
        LoggerFactory.getLogger(NodeNotifier.class);

    private NodeNotifier(@KeyField(fieldName="m_engineName")
                         String engineName,
                         @KeyField(fieldName="m_routerName")
                         String routerName)
    {
        m_engineName = engineName;
        m_routerName = routerName;
        logger.debug("Created node notifier for router {}", routerName);

        //Ask the platform to delete this entity on shutdown
        Shutdown.deleteOnExit(this);
    }

    // The remote node name is used as the drain target. processTuples is asynchronous, so this
    // returns without waiting for the queue to drain.
    @Override
    public void active(String remoteNode)
    {
        //Get the tuple processor for this node
        TupleProcessor tp = TupleProcessor.getTupleProcessor(m_routerName);

        //Call processTuples
        tp.processTuples(m_routerName, remoteNode);
    }

    @Override
    public void unavailable(String remoteNode)
    {
        //Nop
    }

    static void createNotifier(String routerName)
    {
        // Get a key manager for this type of class
        KeyManager<NodeNotifier> km = new KeyManager<NodeNotifier>();
        // Create a query for this index, looking up by engine and router name
        KeyQuery<NodeNotifier> kq =
            km.createKeyQuery(NodeNotifier.class, _KEY_NAME);
        //Create fields for key equality
        KeyFieldValueList fvl = new KeyFieldValueList();
        // Taking the engine name from the system property gives each engine its own notifier for
        // the same router name.
        fvl.add("m_engineName",
                System.getProperty("com.kabira.platform.engine.name"));
        fvl.add("m_routerName", routerName);
        kq.defineQuery(fvl);

        //Get or create
        NodeNotifier notif = kq.getOrCreateSingleResult(LockMode.NOLOCK, null);
        assert notif != null;
    }
}
