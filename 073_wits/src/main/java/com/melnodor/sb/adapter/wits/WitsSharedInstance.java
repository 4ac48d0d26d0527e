/*
 * Keeps registries keyed by config element name for controllers, configurations, WITS adapters
 * (grouped by record type) and processors, all held in ConcurrentHashMaps and exposed through
 * Operator.SharedObject. Callers first register configurations and adapters with the add methods.
 * startObject then creates and starts a WitsProcessor for each config element that has adapters,
 * and opens its serial connection at once when the configuration asks for it. start and stop open
 * and close serial connections later, and shutdownObject stops and removes the processors. Log and
 * status output goes through the element's controller when one is registered, and otherwise
 * through a log-only manager created on demand.
 */
package com.melnodor.sb.adapter.wits;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.ILogStatusManager;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.operator.Operator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WitsSharedInstance
        implements Operator.SharedObject {
    public static final String WitsSharedInstanceKey = "16EDAE6E-CE41-49BA-925E-3C7F9A23C764";

    /**
     * Holds at most one controller per config element, because addControllerAdapter keeps the
     * first one registered.
     */
    protected final ConcurrentHashMap<String, IWitsController> controllerAdapters = new ConcurrentHashMap<>();

    protected final ConcurrentHashMap<String, WitsConfiguration> configurations = new ConcurrentHashMap<>();

    /**
     * The outer key is the config element and the inner key is the record type; its key set
     * decides which elements startObject and shutdownObject handle.
     */
    protected final ConcurrentHashMap<String, ConcurrentHashMap<String, IWits>> witsAdapters = new ConcurrentHashMap<>();

    /**
     * Entries are created only by startObject and removed only by shutdownObject.
     */
    protected final ConcurrentHashMap<String, WitsProcessor> witsProcessors = new ConcurrentHashMap<>();

    /**
     * Caches fallback managers so that repeated calls for the same element reuse one logger-backed
     * manager.
     */
    protected final ConcurrentHashMap<String, ILogStatusManager> logOnlyManagers = new ConcurrentHashMap<>();

    public WitsSharedInstance() {}

    /**
     * Replaces any earlier configuration for the element; startObject passes it to the processor
     * and reads its connect-on-startup flag.
     */
    public void addConfiguration(String configElement, WitsConfiguration config) {
        configurations.put(configElement, config);
    }

    /**
     * Returns false when a controller already exists; putIfAbsent still settles a race between two
     * callers that both pass the containsKey check, so only one of them gets true.
     */
    public boolean addControllerAdapter(String configElement, IWitsController controller) {
        if (controllerAdapters.containsKey(configElement)) {
            return false;
        }
        return controllerAdapters.putIfAbsent(configElement, controller) == null;
    }

    /**
     * The fallback logger is named after this class plus "." and the element, at INFO level.
     */
    public ILogStatusManager getLogStatusManager(String configElement) {
        if (controllerAdapters.containsKey(configElement)) {
            return controllerAdapters.get(configElement).getControllerLogStatusManager();
        }
        // With no controller for the config element, its messages go to the log only
        return logOnlyManagers.computeIfAbsent(configElement, c -> new LogStatusManager(
                AdapterUtil.getLogger(WitsSharedInstance.class.getName() + "." + c, Operator.LogLevel.INFO), null, false));
    }

    /**
     * Returns true only when no adapter was registered under recordType before; a duplicate
     * replaces the old adapter and returns false. computeIfAbsent makes concurrent first
     * registrations share one inner map.
     */
    public boolean addWitsAdapter(String configElement, String recordType, IWits wits) {
        ConcurrentHashMap<String, IWits> adapters;
        if (witsAdapters.containsKey(configElement)) {
            adapters = witsAdapters.get(configElement);
        } else {
            adapters = witsAdapters.computeIfAbsent(configElement, c -> new ConcurrentHashMap<>());
        }
        return adapters.put(recordType, wits) == null;
    }

    /**
     * Returns null when either the element or the type is unknown.
     */
    public IWits getWitsAdapter(String configElement, String resourceType) {
        ConcurrentHashMap<String, IWits> adapterMap = witsAdapters.get(configElement);
        if (adapterMap != null) {
            return adapterMap.get(resourceType);
        }
        return null;
    }

    /**
     * ConcurrentHashMap has no defined iteration order, so "first" is whatever entry the iterator
     * yields, not necessarily the earliest added; returns null when there is none.
     */
    public IWits getFirstWitsAdapter(String configElement) {
        ConcurrentHashMap<String, IWits> adapterMap = witsAdapters.get(configElement);
        if ((adapterMap != null) && (adapterMap.size() > 0)) {
            return (IWits) ((Map.Entry) adapterMap.entrySet().iterator().next()).getValue();
        }
        return null;
    }

    /**
     * Silently dropped when no processor exists, that is, before startObject or after
     * shutdownObject.
     */
    public void addSimulatedData(String configElement, String simData) {
        if (witsProcessors.containsKey(configElement)) {
            witsProcessors.get(configElement).addPacketData(simData);
        }
    }

    /**
     * Dropped when the element has no controller.
     */
    public void outputRawData(String configElement, String data) {
        if (controllerAdapters.containsKey(configElement)) {
            controllerAdapters.get(configElement).outputRawData(data);
        }
    }

    /**
     * Returns 0 when the element has no processor.
     */
    public int size(String configElement) {
        if (witsProcessors.containsKey(configElement)) {
            return witsProcessors.get(configElement).size();
        }
        return 0;
    }

    /**
     * Does nothing until startObject has created the processor; failures are logged at ERROR and
     * not rethrown.
     */
    public void start(String configElement) {
        if (witsProcessors.containsKey(configElement)) {
            WitsProcessor witsProcessor = witsProcessors.get(configElement);
            try {
                witsProcessor.createSerialConnection();

                getLogStatusManager(configElement).sendLogAndStatusOutput(Operator.LogLevel.INFO, Operator.LogLevel.INFO, "Control", configElement, "Serial connection created");
            } catch (StreamBaseException e) {
                getLogStatusManager(configElement).sendLogAndStatusOutput(Operator.LogLevel.ERROR, Operator.LogLevel.ERROR, "Control", configElement, "Error creating serial connection: " +
                        e.getMessage(), e);
            }
        }
    }

    /**
     * Closes only the connection; the processor keeps running and stays registered, so start can
     * reopen it.
     */
    public void stop(String configElement) {
        WitsProcessor witsProcessor = witsProcessors.get(configElement);
        if (witsProcessor != null) {
            try {
                witsProcessor.closeSerialConnection();

                getLogStatusManager(configElement).sendLogAndStatusOutput(Operator.LogLevel.INFO, Operator.LogLevel.INFO, "Control", configElement, "Stopped");
            } catch (StreamBaseException e) {
                getLogStatusManager(configElement).sendLogAndStatusOutput(Operator.LogLevel.ERROR, Operator.LogLevel.ERROR, "Control", configElement, "Error stopping: " +
                        e.getMessage(), e);
            }
        }
    }

    /**
     * Skips elements that already have a processor, so a second call creates no duplicates; each
     * processor is started before its serial connection is opened.
     */
    public void startObject() {
        for (String configElement : witsAdapters.keySet()) {
            if (!witsProcessors.containsKey(configElement)) {
                WitsProcessor witsProcessor = new WitsProcessor(configElement, configurations.get(configElement), this);

                witsProcessors.put(configElement, witsProcessor);

                witsProcessor.start();

                if (configurations.get(configElement).getConnectOnStartup()) {
                    start(configElement);
                }
            }
        }
    }

    /**
     * No-op, as is suspendObject.
     */
    public void resumeObject()
            throws StreamBaseException {}

    public void suspendObject()
            throws StreamBaseException {}

    /**
     * Stops each processor, then closes its connection; the processor is removed even after a
     * logged failure, so a later startObject builds a fresh one.
     */
    public void shutdownObject()
            throws StreamBaseException {
        for (String configElement : witsAdapters.keySet()) {
            WitsProcessor witsProcessor = witsProcessors.get(configElement);
            if (witsProcessor != null) {
                try {
                    witsProcessor.stop();

                    witsProcessor.closeSerialConnection();

                    getLogStatusManager(configElement).sendLogAndStatusOutput(Operator.LogLevel.INFO, Operator.LogLevel.INFO, "Control", configElement, "Stopped");
                } catch (StreamBaseException e) {
                    getLogStatusManager(configElement).sendLogAndStatusOutput(Operator.LogLevel.ERROR, Operator.LogLevel.ERROR, "Control", configElement, "Error stopping: " +
                            e.getMessage(), e);
                }

                witsProcessors.remove(configElement);
            }
        }
    }
}
