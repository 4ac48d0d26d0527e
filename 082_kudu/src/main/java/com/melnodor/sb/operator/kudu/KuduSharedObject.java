/*
 * Loads the Kudu master definitions from the server configuration once per JVM and gives them to
 * the write operators by id. The first operator to call getSharedObject builds the object, which
 * parses every master-definition section into a KuduInstance, and registers it with the shared
 * object manager under the name kudu. Later callers get that same object. The runtime then drives
 * the start, suspend, resume and shutdown callbacks, and each one forwards to all loaded
 * instances.
 */
package com.melnodor.sb.operator.kudu;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.operator.Operator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

/**
 * Shared object used by the Kudu adapters. Holds the configured Kudu instances.
 *
 */
public class KuduSharedObject implements Operator.SharedObject {

    protected final static Logger logger = LoggerFactory.getLogger(KuduWriteBase.class);

    /**
     * The field is static, so the first operator's configuration is loaded once and every later
     * operator in the same JVM shares it. The synchronized getter guards its creation.
     */
    private static KuduSharedObject sharedObject = null;
    private final Map<String, KuduInstance> instances;

    /**
     * Registration happens only on the first call, so the manager sees a single object under the
     * name kudu no matter how many operators ask for it.
     */
    public static synchronized KuduSharedObject getSharedObject(Operator operator) throws StreamBaseException {
        if (sharedObject != null) return sharedObject;

        sharedObject = new KuduSharedObject(operator);
        operator.getRuntimeEnvironment().getSharedObjectManager().registerSharedObject("kudu", sharedObject);
        return sharedObject;
    }

    private KuduSharedObject(Operator operator) throws StreamBaseException {
        instances = loadInstances(operator);
    }

    /**
     * An unknown id fails here with the id in the message instead of returning null. This includes
     * any id when no master-definition section exists.
     */
    public KuduInstance getInstance(String instanceId) throws StreamBaseException {
        KuduInstance instance = instances.get(instanceId);
        if (instance == null) throw new StreamBaseException("Kudu instance not found: " + instanceId);
        return instance;
    }

    /**
     * Load Kudu instances from StreamBase configuration XML.
     *
     * @throws StreamBaseException if an error happens during parsing
     */
    private static Map<String, KuduInstance> loadInstances(Operator operator) throws StreamBaseException {

        NodeList settingsXML = null;
        try {
            settingsXML = operator.getOperatorConfigurationAccessor()
                    .getConfigurationBlocksAsXML("adapter-configuration[@name='kudu']");
        } catch (XPathExpressionException xpee) {
            throw new StreamBaseException("Error parsing <adapter-configuration name='kudu'> section", xpee);
        }
        // A missing kudu adapter-configuration block is an error. A block with no
        // master-definition sections passes and yields an empty map.
        if (settingsXML.getLength() == 0)
            throw new StreamBaseException("Expected at least one <adapter-configuration name='kudu'> section to be present under <adapter-configurations>");

        try {
            KuduConfigurationMgr mgr = new KuduConfigurationMgr();
            AdapterConfigurationMgr.Section section = mgr.init(settingsXML);

            //get master-definition sections
            List<AdapterConfigurationMgr.Section> mdefs = section.getSections("master-definition");

            KuduInstance instance;
            String id;
            String masterAddress;
            int bossCount;
            int workerCount;
            boolean disableStatistics;
            Map<String, KuduInstance> instances = new HashMap<String, KuduInstance>();
            // Missing settings fall back to defaults: an entry without an id becomes default, an
            // entry without hosts targets localhost:7051, and bossCount and workerCount default to
            // 0. A repeated id replaces the earlier entry, since the map keeps the last put.
            for (AdapterConfigurationMgr.Section mdef : mdefs) {
                id = mdef.getValAsString("id");
                if(id == null)
                {
                    id = "default";
                }
                masterAddress = mdef.getValAsString("hosts");
                if(masterAddress == null)
                {
                    masterAddress = "localhost:7051";
                }
                bossCount = mdef.getValAsInt("bossCount", 0);
                workerCount = mdef.getValAsInt("workerCount", 0);
                disableStatistics = mdef.getValAsBool("disableStatistics");
                instance = new KuduInstance();
                instance.setMasterAddress(masterAddress);
                instance.setBossCount(bossCount);
                instance.setWorkerCount(workerCount);
                instance.setDisableStatistics(disableStatistics);
                instances.put(id, instance);
            }

            return instances;
        } catch (Throwable e) {
            throw new StreamBaseException("Failed processing configuration", e);
        }
    }

    @Override
    public void startObject() throws StreamBaseException {
        // Iteration order over the HashMap is unspecified. An exception from one instance stops
        // the loop, so the remaining instances are not started.
        for(KuduInstance instance : instances.values())
        {
            instance.start();
        }
    }

    @Override
    public void suspendObject() throws StreamBaseException {
        for(KuduInstance instance : instances.values())
        {
            instance.suspend();
        }
    }

    @Override
    public void resumeObject() throws StreamBaseException {
        for(KuduInstance instance : instances.values())
        {
            instance.resume();
        }
    }

    @Override
    public void shutdownObject() throws StreamBaseException {
    	for(KuduInstance instance : instances.values())
        {
            instance.shutdown();
        }
    }
}
