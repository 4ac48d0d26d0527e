/*
 * Holds every part of one application's IR as final fields created in the constructor, each bound
 * to the same source location, and exposes them in a fixed child order for tree walks. Box lookups
 * combine the box lists: getBoxes merges them in a set order, and getBoxByName also searches notes
 * and groups. Schema lookups try named schemas before plain schema declarations. For ordering,
 * sortByStreams links producers and consumers through the stream names found by streamsOf, then
 * emits boxes in dependency order. Ties are settled either by the recorded load order or by sort
 * priority and name.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.layout.AppLayoutIr;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * The IR of an EventFlow application (module): its declarations (annotations, metadata, imports,
 * schemas, constants, parameters, dynamic variables, table schemas) and its boxes (streams,
 * operators, module references, data constructs) plus the GUI-only notes and groups.
 */
public class AppIr extends BaseIr implements SchemaTableSchemaIrProvider {
    private static final Desc<String> VERSION = new Desc<String>("version").xmlAttr();

    /**
     * One descriptor per element class, created once and shared by every AppIr instance.
     */
    private static final ListDesc<ImplementsInterfaceIr> INTERFACES = ListDesc.create(ImplementsInterfaceIr.class);
    private static final ListDesc<SchemaIr> SCHEMAS = ListDesc.create(SchemaIr.class);
    private static final ListDesc<InputStreamIr> INPUT_STREAMS = ListDesc.create(InputStreamIr.class);
    private static final ListDesc<OutputStreamIr> OUTPUT_STREAMS = ListDesc.create(OutputStreamIr.class);
    private static final ListDesc<ErrorOutputStreamIr> ERROR_OUTPUT_STREAMS = ListDesc.create(ErrorOutputStreamIr.class);
    private static final ListDesc<OperatorIr> OPERATORS = ListDesc.create(OperatorIr.class);
    private static final ListDesc<ModuleRefIr> MODULE_REFS = ListDesc.create(ModuleRefIr.class);
    private static final ListDesc<ExtensionPointIr> EXTENSION_POINTS = ListDesc.create(ExtensionPointIr.class);
    private static final ListDesc<DataConstructIr> DATA = ListDesc.create(DataConstructIr.class);
    private static final ListDesc<WindowIr> WINDOWS = ListDesc.create(WindowIr.class);
    private static final ListDesc<NoteIr> NOTES = ListDesc.create(NoteIr.class);
    private static final ListDesc<GroupIr> GROUPS = ListDesc.create(GroupIr.class);
    private static final ListDesc<ModuleIr> MODULES = ListDesc.create(ModuleIr.class);

    private final AttrString version;
    private final ModuleMetadataIr metadata;
    private final AnnotationsIr annotations;
    private final TypeMetaDataIr typeMetaData;
    private final MemoryModelSettingsIr memoryModelSettings;
    private final NamedListIr<ImplementsInterfaceIr> interfaces;
    private final ImportsIr imports;
    private final NamedSchemasIr namedSchemas;
    private final ConstantsIr constants;
    private final ModuleParameterDefsIr moduleParams;
    private final ModuleDynamicVariablesIr moduleDynVars;
    private final NamedListIr<SchemaIr> schemas;
    private final TableSchemaIrs tableSchemas;
    /**
     * The error input stream is held through a single ObjPtrIr rather than a named list like the
     * other streams.
     */
    private final ObjPtrIr<ErrorInputStreamIr> errorInputStream;
    private final NamedListIr<InputStreamIr> inputStreams;
    private final NamedListIr<OutputStreamIr> outputStreams;
    private final NamedListIr<ErrorOutputStreamIr> errorOutputStreams;
    private final NamedListIr<OperatorIr> operators;
    private final NamedListIr<ModuleRefIr> moduleRefs;
    private final NamedListIr<ExtensionPointIr> extensionPoints;
    private final NamedListIr<DataConstructIr> dataConstructs;
    private final NamedListIr<WindowIr> windows;
    private final NamedListIr<NoteIr> notes;
    private final NamedListIr<GroupIr> groups;
    private final NamedListIr<ModuleIr> subModules;
    private final AppLayoutIr appLayout;

    /**
     * The boxes in the order they were read from a document; null for an app built in memory.
     */
    private List<BoxIr> boxLoadOrder;

    /**
     * Every final part is built here with the app's location, so none of the accessors below
     * returns null; only boxLoadOrder starts unset.
     */
    public AppIr(LocatedItem location) {
        super(location);
        version = new AttrString(VERSION, location);
        metadata = new ModuleMetadataIr(location);
        annotations = new AnnotationsIr(location);
        typeMetaData = new TypeMetaDataIr(location);
        memoryModelSettings = new MemoryModelSettingsIr(location);
        interfaces = new NamedListIr<ImplementsInterfaceIr>(INTERFACES, location);
        imports = new ImportsIr(location);
        namedSchemas = new NamedSchemasIr(location);
        constants = new ConstantsIr(location);
        moduleParams = new ModuleParameterDefsIr(location);
        moduleDynVars = new ModuleDynamicVariablesIr(location);
        schemas = new NamedListIr<SchemaIr>(SCHEMAS, location);
        tableSchemas = new TableSchemaIrs(location);
        errorInputStream = ObjPtrIr.create(location, ErrorInputStreamIr.class);
        inputStreams = new NamedListIr<InputStreamIr>(INPUT_STREAMS, location);
        outputStreams = new NamedListIr<OutputStreamIr>(OUTPUT_STREAMS, location);
        errorOutputStreams = new NamedListIr<ErrorOutputStreamIr>(ERROR_OUTPUT_STREAMS, location);
        operators = new NamedListIr<OperatorIr>(OPERATORS, location);
        moduleRefs = new NamedListIr<ModuleRefIr>(MODULE_REFS, location);
        extensionPoints = new NamedListIr<ExtensionPointIr>(EXTENSION_POINTS, location);
        dataConstructs = new NamedListIr<DataConstructIr>(DATA, location);
        windows = new NamedListIr<WindowIr>(WINDOWS, location);
        notes = new NamedListIr<NoteIr>(NOTES, location);
        groups = new NamedListIr<GroupIr>(GROUPS, location);
        subModules = new NamedListIr<ModuleIr>(MODULES, location);
        appLayout = new AppLayoutIr(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptApp(this);
    }

    /**
     * Declarations first, then the box lists, then notes, groups, submodules and the layout.
     */
    @Override
    public List<? extends IrObj> getChildren() {
        // The box lists appear here in the same relative order that getBoxes uses, but
        // errorInputStream is a child here and is not a box there.
        return children(version, metadata, annotations, typeMetaData, memoryModelSettings, interfaces, imports,
                namedSchemas, constants, moduleParams, moduleDynVars, schemas, tableSchemas, errorInputStream,
                dataConstructs, windows, inputStreams, outputStreams, errorOutputStreams, moduleRefs,
                extensionPoints, operators, notes, groups, subModules, appLayout);
    }

    public AttrString version() { return version; }
    public ModuleMetadataIr metadata() { return metadata; }
    public AnnotationsIr annotations() { return annotations; }
    public TypeMetaDataIr typeMetaData() { return typeMetaData; }
    public MemoryModelSettingsIr memoryModelSettings() { return memoryModelSettings; }
    public NamedListIr<ImplementsInterfaceIr> interfaces() { return interfaces; }
    public ImportsIr imports() { return imports; }
    public NamedSchemasIr namedSchemas() { return namedSchemas; }
    public ConstantsIr constants() { return constants; }
    public ModuleParameterDefsIr moduleParams() { return moduleParams; }
    public ModuleDynamicVariablesIr moduleDynVars() { return moduleDynVars; }
    public NamedListIr<SchemaIr> schemas() { return schemas; }
    public TableSchemaIrs tableSchemas() { return tableSchemas; }
    public ObjPtrIr<ErrorInputStreamIr> errorInputStream() { return errorInputStream; }
    public NamedListIr<InputStreamIr> inputStreams() { return inputStreams; }
    public NamedListIr<OutputStreamIr> outputStreams() { return outputStreams; }
    public NamedListIr<ErrorOutputStreamIr> errorOutputStreams() { return errorOutputStreams; }
    public NamedListIr<OperatorIr> operators() { return operators; }
    public NamedListIr<ModuleRefIr> moduleRefs() { return moduleRefs; }
    public NamedListIr<ExtensionPointIr> extensionPoints() { return extensionPoints; }
    public NamedListIr<DataConstructIr> dataConstructs() { return dataConstructs; }
    public NamedListIr<WindowIr> windows() { return windows; }
    public NamedListIr<NoteIr> notes() { return notes; }
    public NamedListIr<GroupIr> groups() { return groups; }
    public NamedListIr<ModuleIr> subModules() { return subModules; }
    public AppLayoutIr appLayout() { return appLayout; }

    /**
     * The typechecked boxes of the app: data constructs, streams, references and operators.
     */
    public List<BoxIr> getBoxes() {
        // A new list on each call, so callers may change it freely; the error input stream, notes,
        // groups and submodules are left out.
        List<BoxIr> ret = new ArrayList<BoxIr>();
        ret.addAll(dataConstructs);
        ret.addAll(windows);
        ret.addAll(inputStreams);
        ret.addAll(outputStreams);
        ret.addAll(errorOutputStreams);
        ret.addAll(moduleRefs);
        ret.addAll(extensionPoints);
        ret.addAll(operators);
        return ret;
    }

    /**
     * The typechecked boxes are searched first, then notes, then groups, and the first match wins,
     * so a box that shares its name with a note is returned instead of the note; each call
     * rebuilds the box list and scans it in full.
     */
    public BoxIr getBoxByName(String name) {
        for (BoxIr box : getBoxes()) {
            if (Util.equals(box.getName(), name))
                return box;
        }
        for (BoxIr box : notes) {
            if (Util.equals(box.getName(), name))
                return box;
        }
        for (BoxIr box : groups) {
            if (Util.equals(box.getName(), name))
                return box;
        }
        return null;
    }

    /**
     * @return the parameters of the named data construct, or the named module reference; null if
     *         there is neither.
     */
    public IrObj getDataRefByName(String name) {
        // Windows are searched only when no data construct has the name; assigning the result to a
        // DataConstructIr means a WindowIr is one, so both yield their data parameters rather than
        // the construct itself.
        DataConstructIr data = dataConstructs.getByName(name);
        if (data == null)
            data = windows.getByName(name);
        if (data != null)
            return data.dataParams().get();
        return moduleRefs.getByName(name);
    }

    public LocatedString getOperatorType(OperatorIr opIr) {
        return opIr.type().getLocated();
    }

    @Override
    public SchemaIr getSchemaIr(CharSequence schemaName) {
        // A named schema wins over a plain schema declaration with the same name.
        SchemaIr ret = namedSchemas.getSchemaIr(schemaName);
        return ret != null ? ret : schemas.getByName(schemaName);
    }

    @Override
    public TableSchemaIr getTableSchema(CharSequence tableSchemaName) {
        return tableSchemas.getTableSchema(tableSchemaName);
    }

    /**
     * The list is kept as given with no copy, so later changes made by the caller show through in
     * getBoxLoadOrder.
     */
    public void setBoxLoadOrder(List<BoxIr> boxes) {
        this.boxLoadOrder = boxes;
    }

    /**
     * The boxes as read from the document, reordered only where a box must follow the boxes that
     * produce the streams it reads; null when the app was not read from a document.
     */
    public List<BoxIr> getBoxLoadOrder() {
        if (boxLoadOrder == null)
            return null;
        // Working on a copy leaves the recorded list unchanged; retainAll drops entries that are
        // no longer typechecked boxes, such as boxes removed after loading.
        final List<BoxIr> loaded = new ArrayList<BoxIr>(boxLoadOrder);
        loaded.retainAll(getBoxes());
        return sortByStreams(loaded, new Comparator<BoxIr>() {
            @Override
            public int compare(BoxIr lhs, BoxIr rhs) {
                // Earlier-loaded boxes rank first, e.g. indexes 2 and 5 give -3; indexes are never
                // negative and are bounded by the list size, so the subtraction cannot overflow,
                // but each indexOf call is a linear scan.
                return loaded.indexOf(lhs) - loaded.indexOf(rhs);
            }
        });
    }

    /**
     * The boxes ordered so that every box follows the boxes producing the streams it reads; ties
     * are broken by sort priority, then by name.
     */
    public List<BoxIr> getOrderedBoxes() {
        List<BoxIr> ret = sortByStreams(getBoxes(), new Comparator<BoxIr>() {
            @Override
            public int compare(BoxIr lhs, BoxIr rhs) {
                // The priority decides first; only equal priorities fall back to comparing names.
                int ret = lhs.getSortPriority().compareTo(rhs.getSortPriority());
                return ret != 0 ? ret : Util.compare(lhs.getName(), rhs.getName());
            }
        });
        // Under this debug property, the final order is logged by name.
        if (CompilerProperties.getInstance().STUDIO.DEBUG_TOPOLOGY_GETORDEREDBOXES)
            Msg.info("Ordered boxes: {0}", NamedIrObj.transformToNamesList(ret));
        return ret;
    }

    /**
     * Kahn's topological sort on the stream producer/consumer relation, taking the least ready
     * box by the comparator each time; boxes in a cycle are appended in comparator order.
     */
    private static List<BoxIr> sortByStreams(List<BoxIr> boxes, Comparator<BoxIr> order) {
        // Maps each stream name to every box that produces it; a stream may have several
        // producers.
        Map<String, List<BoxIr>> producers = new HashMap<String, List<BoxIr>>();
        for (BoxIr box : boxes) {
            for (String stream : streamsOf(box, true)) {
                List<BoxIr> list = producers.get(stream);
                if (list == null)
                    producers.put(stream, list = new ArrayList<BoxIr>());
                list.add(box);
            }
        }
        Map<BoxIr, Set<BoxIr>> dependents = new HashMap<BoxIr, Set<BoxIr>>();
        Map<BoxIr, Integer> pending = new HashMap<BoxIr, Integer>();
        for (BoxIr box : boxes) {
            Set<BoxIr> deps = new HashSet<BoxIr>();
            // Collects the producers of every stream this box reads; as a set, a producer that
            // feeds two of its inputs counts once.
            for (String stream : streamsOf(box, false)) {
                List<BoxIr> list = producers.get(stream);
                if (list != null)
                    deps.addAll(list);
            }
            // A box that reads its own output must not wait on itself.
            deps.remove(box);
            // Counts the distinct producers not yet emitted. Example: In produces s, Op reads s
            // and produces t, Out reads t; counts are In 0, Op 1, Out 1, so the order is In, Op,
            // Out.
            pending.put(box, deps.size());
            for (BoxIr dep : deps) {
                Set<BoxIr> set = dependents.get(dep);
                if (set == null)
                    dependents.put(dep, set = new HashSet<BoxIr>());
                set.add(box);
            }
        }
        // PriorityQueue rejects an initial capacity below 1, so an empty box list still gets a
        // capacity of 1.
        PriorityQueue<BoxIr> ready = new PriorityQueue<BoxIr>(Math.max(1, boxes.size()), order);
        for (BoxIr box : boxes) {
            if (pending.get(box) == 0)
                ready.add(box);
        }
        List<BoxIr> ret = new ArrayList<BoxIr>(boxes.size());
        // The loop ends once every box has been emitted.
        while (ret.size() < boxes.size()) {
            if (ready.isEmpty()) {
                // A cycle: release the least remaining box.
                List<BoxIr> rest = new ArrayList<BoxIr>(boxes);
                rest.removeAll(ret);
                // Example: if A reads B's output and B reads A's, both counts stay at 1 and the
                // queue empties, so the smaller of the two by the comparator is released; emitting
                // it drops the other's count to 0.
                ready.add(Collections.min(rest, order));
            }
            BoxIr box = ready.poll();
            // Guards against emitting a box twice if it is polled again.
            if (ret.contains(box))
                continue;
            ret.add(box);
            Set<BoxIr> set = dependents.get(box);
            if (set != null) {
                for (BoxIr dependent : set) {
                    int count = pending.get(dependent) - 1;
                    pending.put(dependent, count);
                    // A box released early to break a cycle can later reach a count of 0; this
                    // check keeps it from being queued again.
                    if (count == 0 && !ret.contains(dependent))
                        ready.add(dependent);
                }
            }
        }
        return ret;
    }

    /**
     * The names of the streams a box produces (outputs) or reads (inputs).
     */
    private static List<String> streamsOf(BoxIr box, boolean outputs) {
        List<String> ret = new ArrayList<String>();
        // Any box kind not tested below yields an empty list, so it has no stream links and is
        // placed by the comparator alone.
        if (box instanceof BaseOperatorOrRefIr) {
            BaseOperatorOrRefIr op = (BaseOperatorOrRefIr) box;
            if (outputs) {
                for (OutputPortIr port : op.outputPorts())
                    ret.add(port.stream().get());
                // The error port's stream counts as an output, so boxes that read the error stream
                // follow the box that produces it.
                if (op.getErrorPort() != null)
                    ret.add(op.getErrorPort().stream().get());
            } else {
                for (InputPortIr port : op.inputPorts())
                    ret.add(port.stream().get());
            }
        } else if (box instanceof WindowIr) {
            // A window only reads a stream here, so no box waits on a window through streams.
            if (!outputs)
                ret.add(((WindowIr) box).inputPort().stream().get());
        } else if (box instanceof InputStreamIr) {
            if (outputs)
                ret.add(box.getName());
        } else if (box instanceof OutputStreamIr || box instanceof ErrorOutputStreamIr) {
            if (!outputs)
                ret.add(box.getName());
        }
        // Unconnected ports give null names; removing them keeps null from becoming a producer key
        // or a dependency.
        ret.removeAll(Collections.singleton((String) null));
        return ret;
    }
}
