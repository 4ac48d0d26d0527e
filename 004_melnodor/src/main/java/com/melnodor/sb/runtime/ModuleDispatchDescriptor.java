package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.BaseReferenceIr;
import com.melnodor.sb.ir.ConstantIr;
import com.melnodor.sb.ir.InputPortIr;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.OutputPortIr;
import com.melnodor.sb.ir.TableExportIr;
import com.melnodor.sb.ir.parameters.ConcreteInstanceSpecIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * How a module reference (or an operator turned into a module) is run: on its own thread or not,
 * in one instance, a given number of instances, or the instances an extension point binds; and,
 * port by port, how the referencing module's streams and tables reach the instances.
 */
public class ModuleDispatchDescriptor implements LocatedItem {

    /** How a tuple of an input stream is sent to the instances. */
    public enum DispatchType {
        /** to the single instance */
        SIMPLE,
        /** to every instance */
        BROADCAST,
        /** to the instances in turn */
        ROUND_ROBIN,
        /** to the instance whose name the key gives */
        NAME,
        /** to the instance whose number the key gives, modulo the instance count */
        NUMERICAL
    }

    /** What a port connects. */
    public enum PortType {
        INPUT_STREAM, INPUT_TABLE, OUTPUT_STREAM, OUTPUT_TABLE
    }

    public interface PortDispatchVisitor<E extends Exception> {
        void visitSingleton(SingletonStreamDispatch disp) throws E;
        void visitBroadcast(BroadcastStreamDispatch disp) throws E;
        void visitRoundRobin(RoundRobinStreamDispatch disp) throws E;
        void visitNumerical(NumericalStreamDispatch disp) throws E;
        void visitName(NameStreamDispatch disp) throws E;
        void visitBasicOutput(BasicOutputStreamDispatch disp) throws E;
        void visitBasicInputTable(BasicInputTableDispatch disp) throws E;
        void visitBasicOutputTable(BasicOutputTableDispatch disp) throws E;
    }

    /**
     * One port: an item of the referencing module (outer name) joined to an item of the
     * referenced module (inner name).
     */
    public static abstract class PortDispatchDescriptor implements LocatedItem {
        private final LocatedString outerName;
        private final LocatedString innerName;

        protected PortDispatchDescriptor(LocatedString outerName, LocatedString innerName) {
            this.outerName = outerName;
            this.innerName = innerName;
        }

        public LocatedString getOuterName() {
            return outerName;
        }

        public LocatedString getInnerName() {
            return innerName;
        }

        @Override
        public Location getLocation() {
            return outerName == null ? Location.NOWHERE : outerName.getLocation();
        }

        public abstract PortType dispatchesWhat();

        public abstract <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E;

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + innerName + " = " + outerName + "]";
        }
    }

    public static class SingletonStreamDispatch extends PortDispatchDescriptor {
        public SingletonStreamDispatch(LocatedString outerName, LocatedString innerName) {
            super(outerName, innerName);
        }

        @Override
        public PortType dispatchesWhat() { return PortType.INPUT_STREAM; }

        @Override
        public <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E { visitor.visitSingleton(this); }
    }

    public static class BroadcastStreamDispatch extends PortDispatchDescriptor {
        public BroadcastStreamDispatch(LocatedString outerName, LocatedString innerName) {
            super(outerName, innerName);
        }

        @Override
        public PortType dispatchesWhat() { return PortType.INPUT_STREAM; }

        @Override
        public <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E { visitor.visitBroadcast(this); }
    }

    public static class RoundRobinStreamDispatch extends PortDispatchDescriptor {
        public RoundRobinStreamDispatch(LocatedString outerName, LocatedString innerName) {
            super(outerName, innerName);
        }

        @Override
        public PortType dispatchesWhat() { return PortType.INPUT_STREAM; }

        @Override
        public <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E { visitor.visitRoundRobin(this); }
    }

    /** An input stream dispatched by a key expression over the outer stream's fields. */
    public static abstract class KeyedStreamDispatch extends PortDispatchDescriptor {
        private final CExpr key;

        /**
         * @param ctxt a context in which the outer stream's fields are defined
         * @param streamName the outer stream, for messages
         */
        protected KeyedStreamDispatch(LocatedString outerName, LocatedString innerName, SBExpr on,
                                      ExprContext ctxt, String streamName) throws TypecheckException {
            super(outerName, innerName);
            try {
                AggregateExpr bound = on.bindSingle(ctxt);
                if (!(bound instanceof CExpr)) {
                    throw new TypecheckException(outerName, Msg.format(
                            "Dispatch key {0} of stream {1} may not be an aggregate", on, streamName));
                }
                this.key = (CExpr) bound;
            } catch (ExprException e) {
                throw new TypecheckException(outerName, Msg.format("Invalid dispatch key for stream {0}: {1}",
                        streamName, e.getMessage()), e);
            }
        }

        public CExpr getKey() {
            return key;
        }

        @Override
        public PortType dispatchesWhat() { return PortType.INPUT_STREAM; }
    }

    public static class NumericalStreamDispatch extends KeyedStreamDispatch {
        public NumericalStreamDispatch(LocatedString outerName, LocatedString innerName, SBExpr on,
                                       ExprContext ctxt, String streamName) throws TypecheckException {
            super(outerName, innerName, on, ctxt, streamName);
        }

        @Override
        public <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E { visitor.visitNumerical(this); }
    }

    public static class NameStreamDispatch extends KeyedStreamDispatch {
        public NameStreamDispatch(LocatedString outerName, LocatedString innerName, SBExpr on,
                                  ExprContext ctxt, String streamName) throws TypecheckException {
            super(outerName, innerName, on, ctxt, streamName);
        }

        @Override
        public <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E { visitor.visitName(this); }
    }

    public static class BasicOutputStreamDispatch extends PortDispatchDescriptor {
        public BasicOutputStreamDispatch(LocatedString outerName, LocatedString innerName) {
            super(outerName, innerName);
        }

        @Override
        public PortType dispatchesWhat() { return PortType.OUTPUT_STREAM; }

        @Override
        public <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E { visitor.visitBasicOutput(this); }
    }

    public static class BasicInputTableDispatch extends PortDispatchDescriptor {
        public BasicInputTableDispatch(LocatedString outerName, LocatedString innerName) {
            super(outerName, innerName);
        }

        @Override
        public PortType dispatchesWhat() { return PortType.INPUT_TABLE; }

        @Override
        public <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E { visitor.visitBasicInputTable(this); }
    }

    public static class BasicOutputTableDispatch extends PortDispatchDescriptor {
        public BasicOutputTableDispatch(LocatedString outerName, LocatedString innerName) {
            super(outerName, innerName);
        }

        @Override
        public PortType dispatchesWhat() { return PortType.OUTPUT_TABLE; }

        @Override
        public <E extends Exception> void visit(PortDispatchVisitor<E> visitor) throws E { visitor.visitBasicOutputTable(this); }
    }

    private final App app;
    private final LocatedItem location;
    private final boolean parallel;
    private final MultiplicityIr.MultiplicityType multiplicityType;
    private final LocatedString parallelCountText;
    private final LocatedString dataParallelKey;
    private final String nameOverride;
    private final MultiplicityIr multiplicity;
    private final List<PortDispatchDescriptor> ports = new ArrayList<PortDispatchDescriptor>();
    private LocatedString extensionPointId;
    private CExpr parallelCount;

    /** One instance, not parallel. */
    public ModuleDispatchDescriptor(LocatedItem location) {
        this(null, location, false, MultiplicityIr.MultiplicityType.SINGLE, null, null, null, null);
    }

    /**
     * From the multiplicity an EventFlow operator or module reference declares.
     *
     * @param app the referencing module; null when there is none
     */
    public ModuleDispatchDescriptor(App app, MultiplicityIr multiplicity, TypecheckErrors errors) {
        this(app, multiplicity, Util.isTrue(multiplicity.parallel().get()), multiplicity.multiplicityType().get(),
             multiplicity.getParallelCount(), multiplicity.parallelKey().getLocated(), null, multiplicity);
        if (!Util.isEmpty(multiplicity.extensionPointId().getLocated())) {
            extensionPointId = multiplicity.extensionPointId().getLocated();
        }
        if (multiplicityType == MultiplicityIr.MultiplicityType.CONCRETE) {
            try {
                getParallelCount();
            } catch (RuntimeException e) {
                errors.error(multiplicity, Msg.format("Invalid number of instances {0}: {1}",
                        parallelCountText, e.getMessage()));
            }
        }
    }

    /**
     * From a StreamSQL parallel clause.
     *
     * @param dataParallelCount the number of instances; 0 or less for one
     * @param dataParallelKey the default key of numerical and name dispatch, or null
     */
    public ModuleDispatchDescriptor(boolean parallel, int dataParallelCount, LocatedString dataParallelKey,
                                    Location location, String nameOverride) {
        this(null, location, parallel,
             dataParallelCount > 0 ? MultiplicityIr.MultiplicityType.CONCRETE : MultiplicityIr.MultiplicityType.SINGLE,
             dataParallelCount > 0 ? LocatedString.wrap(Integer.toString(dataParallelCount), location) : null,
             dataParallelKey, nameOverride, null);
    }

    private ModuleDispatchDescriptor(App app, LocatedItem location, boolean parallel,
                                     MultiplicityIr.MultiplicityType type, LocatedString parallelCountText,
                                     LocatedString dataParallelKey, String nameOverride, MultiplicityIr multiplicity) {
        this.app = app;
        this.location = location == null ? Location.NOWHERE : location;
        this.parallel = parallel;
        this.multiplicityType = type == null ? MultiplicityIr.MultiplicityType.SINGLE : type;
        this.parallelCountText = parallelCountText;
        this.dataParallelKey = Util.isEmpty(dataParallelKey) ? null : dataParallelKey;
        this.nameOverride = nameOverride;
        this.multiplicity = multiplicity;
    }

    @Override
    public Location getLocation() {
        return location.getLocation();
    }

    public boolean isParallel() {
        return parallel;
    }

    public MultiplicityIr.MultiplicityType getMultiplicityType() {
        return multiplicityType;
    }

    /** The number of instances, an expression over the referencing module's constants. */
    public CExpr getParallelCount() {
        if (parallelCount == null) {
            LocatedString text = Util.isEmpty(parallelCountText) ? LocatedString.wrap("1", location) : parallelCountText;
            ExprContext ctxt = app != null ? app.newExprContext() : new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
            try {
                parallelCount = ctxt.parse(text);
            } catch (ExprException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        return parallelCount;
    }

    public LocatedString getDataParallelKey() {
        return dataParallelKey;
    }

    /** The name a parallel operator's module takes instead of the operator's, or null. */
    public String getNameOverride() {
        return nameOverride;
    }

    public void setExtensionPointId(LocatedString extensionPointId) {
        this.extensionPointId = extensionPointId;
    }

    /** Dispatch of input streams that name none: by key if there is a key, else one instance or all. */
    public Loc<DispatchType> getDefaultDispatchType() {
        DispatchType t;
        if (dataParallelKey != null) {
            t = DispatchType.NUMERICAL;
        } else if (multiplicityType == MultiplicityIr.MultiplicityType.SINGLE) {
            t = DispatchType.SIMPLE;
        } else {
            t = DispatchType.BROADCAST;
        }
        return Loc.wrap(t, location);
    }

    // ---- queues of a parallel region ----

    public StorageMethod getParallelRegionQueueStorageMethod() {
        return multiplicity == null ? StorageMethod.NONE : multiplicity.parallelRegionQueueStorageMethod().get();
    }

    public String getParallelRegionQueueDataDistributionPolicy() {
        return multiplicity == null ? null : multiplicity.parallelRegionQueueDataDistributionPolicy().get();
    }

    private static int intOrUnset(Integer i) {
        return i == null ? -1 : i.intValue();
    }

    public int getParallelRegionQueueInitialBufferSize() {
        return multiplicity == null ? -1 : intOrUnset(multiplicity.parallelRegionQueueInitialBufferSize().get());
    }

    public int getParallelRegionQueueMaxBufferSize() {
        return multiplicity == null ? -1 : intOrUnset(multiplicity.parallelRegionQueueMaxBufferSize().get());
    }

    public int getParallelRegionQueueMaxOutstandingTuples() {
        return multiplicity == null ? -1 : intOrUnset(multiplicity.parallelRegionQueueMaxOutstandingTuples().get());
    }

    public int getParallelRegionQueueMaxProcessingBatchSize() {
        return multiplicity == null ? -1 : intOrUnset(multiplicity.parallelRegionQueueMaxProcessingBatchSize().get());
    }

    public String getParallelRegionQueueWaitStrategy() {
        return multiplicity == null ? null : multiplicity.parallelRegionQueueWaitStrategy().get();
    }

    // ---- ports ----

    public List<PortDispatchDescriptor> getPortDescriptors() {
        return Collections.unmodifiableList(ports);
    }

    /**
     * @throws TypecheckException if a port of the same kind already joins that inner item
     */
    public void addPort(PortDispatchDescriptor port) throws TypecheckException {
        for (PortDispatchDescriptor p : ports) {
            if (p.dispatchesWhat() == port.dispatchesWhat() && Util.equals(p.getInnerName(), port.getInnerName())) {
                throw new TypecheckException(port, Msg.format("{0} is connected twice", port.getInnerName()));
            }
        }
        ports.add(port);
    }

    private PortDispatchDescriptor makeInputDispatch(LocatedString outer, LocatedString inner, DispatchType type,
                                                     LocatedString key, ExprContext ctxt, String description)
        throws TypecheckException {
        switch (type) {
        case SIMPLE:
            return new SingletonStreamDispatch(outer, inner);
        case BROADCAST:
            return new BroadcastStreamDispatch(outer, inner);
        case ROUND_ROBIN:
            return new RoundRobinStreamDispatch(outer, inner);
        default:
            LocatedString k = Util.isEmpty(key) ? dataParallelKey : key;
            if (k == null) {
                throw new TypecheckException(outer, Msg.format("{0}: {1} dispatch needs a key expression",
                        description, type.toString().toLowerCase()));
            }
            if (ctxt == null) {
                ctxt = contextFor(outer);
            }
            SBExpr on;
            try {
                on = ExprUtil.parseUnbound(k);
            } catch (ExprException e) {
                throw new TypecheckException(e);
            }
            String streamName = Loc.unwrap(outer);
            return type == DispatchType.NAME
                ? new NameStreamDispatch(outer, inner, on, ctxt, streamName)
                : new NumericalStreamDispatch(outer, inner, on, ctxt, streamName);
        }
    }

    /** A context of the referencing module in which the outer stream's fields are defined. */
    private ExprContext contextFor(LocatedString outer) throws TypecheckException {
        Stream s = app == null ? null : app.getStream(outer);
        if (s == null || s.getSchema() == null) {
            throw new TypecheckException(outer, Msg.format("Stream {0} has no schema for its dispatch key", outer));
        }
        ExprContext ctxt = app.newExprContext();
        ctxt.addFieldReferences(s);
        return ctxt;
    }

    /**
     * Adds the dispatch an EventFlow input port declares.
     *
     * @param ctxt where the port's stream fields are defined, for a key expression
     */
    public void addInputStreamDispatch(InputPortIr port, ExprContext ctxt, String description) throws TypecheckException {
        LocatedString outer = port.stream().getLocated();
        LocatedString inner = Util.isEmpty(port.name().getLocated()) ? outer : port.name().getLocated();
        DispatchType type = port.dispatch().valueExplicitlySet() ? port.dispatch().get()
                : Loc.unwrap(getDefaultDispatchType());
        addPort(makeInputDispatch(outer, inner, type, port.key().getLocated(), ctxt, description));
    }

    /**
     * Adds the dispatch of one input stream.
     *
     * @param port the declaring port, or null
     * @param type the dispatch, or null for the default one
     * @param key the key of numerical or name dispatch, or null for the default key
     */
    public void addInputStreamDispatch(InputPortIr port, LocatedString outer, LocatedString inner,
                                       Loc<DispatchType> type, LocatedString key, String description)
        throws TypecheckException {
        DispatchType t = Loc.unwrap(type == null ? getDefaultDispatchType() : type);
        addPort(makeInputDispatch(outer, inner, t, key, null, description));
    }

    /** Adds an input stream sent to the single instance, or by the key if one is given. */
    public void addInputStreamDispatch(LocatedString outer, LocatedString inner, ExprContext ctxt, LocatedString key)
        throws TypecheckException {
        DispatchType t = Util.isEmpty(key) ? DispatchType.SIMPLE : DispatchType.NUMERICAL;
        addPort(makeInputDispatch(outer, inner, t, key, ctxt, Loc.unwrap(inner)));
    }

    public void addOutputStreamDispatch(LocatedString outer, LocatedString inner) throws TypecheckException {
        addPort(new BasicOutputStreamDispatch(outer, inner));
    }

    /**
     * Adds the ports of an EventFlow module reference's inputs: its input streams, dispatched as
     * they declare, and the tables it is given.
     *
     * @param inputTables the referencing module's tables, by the name the module gives them
     * @return the referencing module's stream feeding each input stream, by inner name
     */
    public Map<LocatedString, LocatedString> buildInputMap(LocatedString refName, BaseReferenceIr ref, App owner,
                                                           Map<LocatedString, Relation> inputTables)
        throws StreamBaseException {
        Map<LocatedString, LocatedString> ret = new HashMap<LocatedString, LocatedString>();
        int i = 0;
        for (InputPortIr port : ref.inputPorts()) {
            i++;
            if (port.disabled().get()) {
                continue;
            }
            LocatedString outer = port.stream().getLocated();
            LocatedString inner = port.name().getLocated();
            ExprContext ctxt = null;
            Stream s = owner.getStream(outer);
            if (s != null && s.getSchema() != null) {
                ctxt = owner.newExprContext();
                ctxt.addFieldReferences(s);
            }
            DispatchType type = port.dispatch().valueExplicitlySet() ? port.dispatch().get()
                    : Loc.unwrap(getDefaultDispatchType());
            addPort(makeInputDispatch(outer, inner, type, port.key().getLocated(), ctxt,
                    Msg.format("{0} input {1}", refName, i)));
            ret.put(inner, outer);
        }
        for (Map.Entry<LocatedString, Relation> e : inputTables.entrySet()) {
            addPort(new BasicInputTableDispatch(e.getValue().getLocatedName(), e.getKey()));
        }
        return ret;
    }

    /**
     * Adds the ports of an EventFlow module reference's outputs: its output streams (the
     * referencing module's streams they feed are declared if missing) and its shared tables.
     *
     * @param subApp the referenced module, or null if it is not resolved
     */
    public void buildOutputMap(LocatedString refName, BaseReferenceIr ref, App owner, App subApp)
        throws StreamBaseException {
        for (OutputPortIr port : ref.outputPorts()) {
            if (port.disabled().get() || Util.isEmpty(port.stream().getLocated())) {
                continue;
            }
            LocatedString outer = port.stream().getLocated();
            LocatedString inner = port.name().getLocated();
            if (subApp != null && subApp.getStream(inner) == null) {
                throw new TypecheckException(port, Msg.format("Module reference {0} has no output stream {1}",
                        refName, inner));
            }
            if (owner.getStream(outer) == null) {
                owner.addStream(outer, port.description().get());
            }
            addPort(new BasicOutputStreamDispatch(outer, inner));
        }
        for (TableExportIr export : ref.tableExports()) {
            LocatedString inner = export.name().getLocated();
            LocatedString outer = Util.isEmpty(export.alias().getLocated()) ? inner : export.alias().getLocated();
            if (owner.getItem(outer) == null) {
                owner.addData(ImportQueryTable.createUnboundImportTable(outer, owner, TableVisibility.NONE,
                        owner.getErrors()));
            }
            addPort(new BasicOutputTableDispatch(outer, inner));
        }
    }

    /**
     * For a StreamSQL module reference: declares the referencing module's streams its output
     * ports feed, and checks the streams and tables its input ports take.
     */
    public void preparseModule(App owner, LocatedString fileName, Params params) throws StreamBaseException {
        for (PortDispatchDescriptor p : ports) {
            switch (p.dispatchesWhat()) {
            case OUTPUT_STREAM:
                if (owner.getStream(p.getOuterName()) == null) {
                    owner.addStream(p.getOuterName(), (String) null);
                }
                break;
            case INPUT_STREAM:
                Stream s = owner.getStream(p.getOuterName());
                if (s == null || s.getSchema() == null) {
                    throw new TypecheckException(p, Msg.format("Module {0}: input stream {1} is not defined",
                            fileName, p.getOuterName()));
                }
                break;
            case INPUT_TABLE:
                if (owner.getRelation(Loc.unwrap(p.getOuterName())) == null) {
                    throw new TypecheckException(p, Msg.format("Module {0}: table {1} is not defined",
                            fileName, p.getOuterName()));
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * The context in which the referenced module is parsed: the schemas of the streams and the
     * tables the ports give it, the parameter values, and constant overrides.
     *
     * @param constantOverrides new values of the module's constants, as ConstantIr or as
     *            expression text, by constant name
     */
    public ModuleParseContext getModuleParseContext(App owner, Params moduleScopeParams,
                                                    ModuleParseContext.InterfaceMode mode,
                                                    Map<String, ?> constantOverrides) {
        Map<LocatedString, Schema> schemas = new HashMap<LocatedString, Schema>();
        Map<LocatedString, Relation> tables = new HashMap<LocatedString, Relation>();
        Map<LocatedString, LocatedString> portMap = new HashMap<LocatedString, LocatedString>();
        for (PortDispatchDescriptor p : ports) {
            if (owner == null) {
                break;
            }
            if (p.dispatchesWhat() == PortType.INPUT_STREAM) {
                Stream s = owner.getStream(p.getOuterName());
                if (s != null && s.getSchema() != null) {
                    schemas.put(p.getInnerName(), s.getSchema());
                }
                portMap.put(p.getInnerName(), p.getOuterName());
            } else if (p.dispatchesWhat() == PortType.INPUT_TABLE) {
                Relation r = owner.getRelation(Loc.unwrap(p.getOuterName()));
                if (r != null) {
                    tables.put(p.getInnerName(), r);
                }
            }
        }
        Map<String, ConstantIr> constants = new HashMap<String, ConstantIr>();
        for (Map.Entry<String, ?> e : constantOverrides.entrySet()) {
            Object v = e.getValue();
            constants.put(e.getKey(), v instanceof ConstantIr ? (ConstantIr) v
                    : new ConstantIr(e.getKey(), String.valueOf(v), null));
        }
        Params containerScope = owner == null ? new Params() : owner.getContainerScopeParams();
        return new ModuleParseContext(owner, containerScope, moduleScopeParams, schemas, tables, constants, mode,
                isParallel() ? 2 : 0, portMap);
    }

    /**
     * The instances an extension point binds: those its multiplicity lists, then those the
     * deployment gives its extension point id.
     */
    public LinkedHashMap<LocatedString, ConcreteInstanceSpecIr> getConcreteInstances(AppParseContext ctxt)
        throws TypecheckException {
        LinkedHashMap<LocatedString, ConcreteInstanceSpecIr> ret = new LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>();
        if (multiplicity != null) {
            for (ConcreteInstanceSpecIr spec : multiplicity.concreteInstances()) {
                putInstance(ret, spec.name().getLocated(), spec);
            }
        }
        if (extensionPointId != null && ctxt != null) {
            for (Map.Entry<LocatedString, ConcreteInstanceSpecIr> e :
                     ctxt.getExtensionPointContents(extensionPointId.toString()).entrySet()) {
                putInstance(ret, e.getKey(), e.getValue());
            }
        }
        return ret;
    }

    private static void putInstance(Map<LocatedString, ConcreteInstanceSpecIr> m, LocatedString name,
                                    ConcreteInstanceSpecIr spec) throws TypecheckException {
        if (m.put(name, spec) != null) {
            throw new TypecheckException(name, Msg.format("Duplicate instance name {0}", name));
        }
    }

    /**
     * Parses the modules an extension point binds, each with its own parameter values; empty for
     * any other multiplicity.
     *
     * @param hygienic whether the modules bind capture fields per instance: the schemas the ports
     *            give are then not passed down
     */
    public LinkedHashMap<String, App> getConcreteModules(App owner, ModuleParseContext ctxt, boolean hygienic,
                                                        IProgressMonitor monitor) throws StreamBaseException {
        LinkedHashMap<String, App> ret = new LinkedHashMap<String, App>();
        if (multiplicityType != MultiplicityIr.MultiplicityType.INTERFACE || owner == null) {
            return ret;
        }
        LinkedHashMap<LocatedString, ConcreteInstanceSpecIr> instances = getConcreteInstances(owner.getAppParseContext());
        SubMonitor progress = SubMonitor.convert(monitor, Math.max(1, instances.size()));
        for (Map.Entry<LocatedString, ConcreteInstanceSpecIr> e : instances.entrySet()) {
            ConcreteInstanceSpecIr spec = e.getValue();
            Map<LocatedString, LocatedString> params = spec.getParams();
            ModuleParseContext instanceCtxt = new ModuleParseContext(owner, ctxt.getContainerScopeParameterValues(),
                    new Params(params == null ? Collections.<LocatedString, LocatedString>emptyMap() : params),
                    hygienic ? Collections.<LocatedString, Schema>emptyMap() : ctxt.getSchemaOverrides(),
                    ctxt.getTableOverrides(), ctxt.getConstantOverrides(), ModuleParseContext.InterfaceMode.NORMAL,
                    isParallel() ? 2 : 0);
            App instance = owner.getAppParseContext().resolveModule(spec.getModule(), instanceCtxt, progress.newChild(1));
            ret.put(e.getKey().toString(), instance);
        }
        return ret;
    }

    /**
     * For an operator turned into a module with one instance: its input streams are sent to it
     * directly whatever dispatch they declare.
     */
    public void resolveSingleStreamCase(App subApp) throws TypecheckException {
        if (multiplicityType != MultiplicityIr.MultiplicityType.SINGLE) {
            return;
        }
        for (int i = 0; i < ports.size(); i++) {
            PortDispatchDescriptor p = ports.get(i);
            if (p.dispatchesWhat() == PortType.INPUT_STREAM && !(p instanceof SingletonStreamDispatch)) {
                if (subApp.getStream(p.getInnerName()) == null) {
                    throw new TypecheckException(p, Msg.format("No stream {0} in module", p.getInnerName()));
                }
                ports.set(i, new SingletonStreamDispatch(p.getOuterName(), p.getInnerName()));
            }
        }
    }

    @Override
    public String toString() {
        return "ModuleDispatchDescriptor [parallel=" + parallel + ", multiplicity=" + multiplicityType
            + ", count=" + parallelCountText + ", ports=" + ports + "]";
    }
}
