package com.melnodor.sb.runtime;

import com.melnodor.sb.typecheck.TypecheckInfo;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.eventflow.EventFlowApplication;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.TypeMetaDataIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.TextLocation;
import com.melnodor.sb.util.UnusedImportWarning;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;
import com.melnodor.sb.util.Xml;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;

/**
 * A parsed application module: its streams, operators, data constructs (tables, lock sets, JDBC
 * tables, materialized windows), module references, named schemas, constants, dynamic variables,
 * imports and interfaces, kept in declaration order under their names.
 * <p>
 * {@link #create} picks the parser from the text (EventFlow XML or StreamSQL), builds the App, then
 * expands the items that stand for several (parallel operators, materialized windows), post
 * processes and validates them, and throws the first error found.
 */
public abstract class App implements LocatedItem, WarningCollector, com.melnodor.sb.SchemaUtil.SchemaProvider {

    /** Annotations an application can carry. */
    public enum AppAnnotation {
        /** Capture fields of the module are bound per module reference. */
        HYGIENIC,
        /** The module's state is visible to the module that references it. */
        PUBLIC_STATE
    }

    /** Suffixes of module files, tried in this order when a module is named without one. */
    public static final String[] STANDARD_APP_SUFFIXES = { ".sbapp", ".ssql", ".sbint" };

    /** Dispatch of an item that is not parallel and has a single instance. */
    public static final ModuleDispatchDescriptor NO_PARALLELISM =
        new ModuleDispatchDescriptor(null, new MultiplicityIr(Location.NOWHERE), new TypecheckErrors());

    /** The items, in declaration order, by name. */
    final LinkedHashMap<String, Item> items = new LinkedHashMap<String, Item>();

    protected final ModuleParseContext moduleParseContext;
    private final AppParseContext appParseContext;
    private final String filename;
    private final TypecheckErrors errors = new TypecheckErrors();
    private final EnumSet<AppAnnotation> annotations = EnumSet.noneOf(AppAnnotation.class);
    private final List<Import> imports = new ArrayList<Import>();
    private final Map<Import, List<PortableItem>> importedItems = new IdentityHashMap<Import, List<PortableItem>>();
    private final InterfaceRequirements interfaceRequirements = new InterfaceRequirements();
    private final Deque<Location> locations = new ArrayDeque<Location>();
    private final Map<Key, Object> properties = new TreeMap<Key, Object>();
    private final TupleHandle moduleDynamicVariableHandle;

    private ModuleParameters parameterDefinitions = new ModuleParameters();
    private ModuleReference moduleReference;
    private Stream errorInputStream;
    private Stream errorOutputStream;
    private StorageMethod moduleStorageMethod;
    private StorageMethod defaultModuleStorage = StorageMethod.NONE;
    private TransactionIsolationLevel moduleTransactionIsolationLevel;
    private String dataDistributionPolicy;
    private String fullyQualifiedTypeName;
    private TypeMetaDataIr.Type type = TypeMetaDataIr.Type.UNDEFINED;
    private int unnamedItems = 0;
    private boolean expanded = false;

    /**
     * @param ctxt the context of the whole parse (resolvers, typecheck environment, conf file)
     * @param filename the module's file name; may be null for text given directly
     * @param moduleCtxt where this module sits: main module or submodule, parameter values and
     *            overrides given by the referencing module
     */
    protected App(AppParseContext ctxt, String filename, ModuleParseContext moduleCtxt) {
        this.appParseContext = ctxt;
        this.filename = filename;
        this.moduleParseContext = moduleCtxt;
        this.moduleDynamicVariableHandle = new TupleHandle("ModuleDynamicVariables:" + filename);
        App parent = moduleCtxt.getContainingApplication();
        if (parent != null) {
            moduleStorageMethod = parent.getModuleStorageMethod();
            moduleTransactionIsolationLevel = parent.getModuleTransactionIsolationLevel();
            dataDistributionPolicy = parent.getDataDistributionPolicy();
        } else {
            moduleStorageMethod = StorageMethod.HEAP;
            moduleTransactionIsolationLevel = TransactionIsolationLevel.getDefaultValue();
            dataDistributionPolicy = "";
        }
    }

    // ---- creation ----

    /**
     * Parses a module, substituting its module parameters first.
     */
    public static App create(RunnableText text, AppParseContext ctxt, ModuleParseContext moduleCtxt,
                             IProgressMonitor monitor) throws StreamBaseException {
        RunnableText expanded = new ModuleParameterSubstitution(text,
                moduleCtxt.getContainerScopeParameterValues(),
                moduleCtxt.getModuleScopeParameterValues(), ctxt).expandModuleParameterReferences(monitor);
        return doCreate(expanded, ctxt, moduleCtxt, false, monitor);
    }

    public static App create(CharSequence text, String filename, AppParseContext ctxt,
                             ModuleParseContext moduleCtxt, IProgressMonitor monitor) throws StreamBaseException {
        return create(new RunnableText(text, filename), ctxt, moduleCtxt, monitor);
    }

    /**
     * Parses a module without substituting module parameters.
     *
     * @param justParseModuleParameters read only the module parameter definitions; the result is
     *            not expanded nor validated
     */
    public static App doCreate(RunnableText text, AppParseContext ctxt, ModuleParseContext moduleCtxt,
                               boolean justParseModuleParameters, IProgressMonitor monitor)
        throws StreamBaseException {
        App app;
        CharSequence appText = text.getText();
        if (isXML(appText)) {
            Document doc = Xml.parseString(appText.toString());
            app = new EventFlowApplication(doc, text.getFilename(), ctxt, moduleCtxt, justParseModuleParameters, monitor);
        } else if (justParseModuleParameters) {
            app = SSQLApplication.parseModuleParameters(text, ctxt, moduleCtxt, monitor);
        } else {
            app = SSQLApplication.parse(text, ctxt, moduleCtxt, monitor);
        }
        if (!justParseModuleParameters) {
            app.finish();
        }
        return app;
    }

    /** True if the text is an XML document (EventFlow), false for StreamSQL. */
    public static boolean isXML(CharSequence text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\uFEFF' || Character.isWhitespace(c)) {
                continue;
            }
            return c == '<';
        }
        return false;
    }

    /**
     * Completes a parsed module: expands items, post processes them, validates the module and its
     * interfaces, then throws the first error recorded.
     */
    void finish() throws StreamBaseException {
        errors.throwFirstError();
        expandItems();
        errors.throwFirstError();
        for (Item it : new ArrayList<Item>(items.values())) {
            List<Item> more = it.postProcess();
            if (more != null) {
                for (Item m : more) {
                    if (m != it) {
                        m.setOriginalItem(it);
                        if (!containsItem(m)) {
                            addItem(m);
                        }
                    }
                }
            }
        }
        validate();
        if (!getImplements().isEmpty()) {
            interfaceRequirements.fulfill(this, true);
        }
        errors.throwFirstError();
    }

    /**
     * Replaces every item that expands into others by its expansion, until none does, and expands
     * the modules this module references.
     */
    void expandItems() throws StreamBaseException {
        if (expanded) {
            return;
        }
        expanded = true;
        // each item is expanded once; items an expansion produces are expanded in turn
        Set<Item> done = Collections.newSetFromMap(new IdentityHashMap<Item, Boolean>());
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Item it : new ArrayList<Item>(items.values())) {
                if (!done.add(it)) {
                    continue;
                }
                List<Item> replacements = it.expand(this);
                if (replacements == null) {
                    continue;
                }
                changed = true;
                replaceItem(it, replacements);
            }
        }
        for (ModuleReference mr : items(ModuleReference.class)) {
            for (App sub : mr.getAllSubApps()) {
                if (sub != null) {
                    sub.expandItems();
                    sub.errors.throwFirstError();
                }
            }
        }
    }

    /**
     * Puts the replacements where the original stood. A replacement already in the module keeps
     * its own place.
     */
    private void replaceItem(Item original, List<Item> replacements) {
        if (!replacements.contains(original)) {
            disconnect(original);
        }
        LinkedHashMap<String, Item> copy = new LinkedHashMap<String, Item>(items);
        items.clear();
        for (Map.Entry<String, Item> e : copy.entrySet()) {
            if (e.getValue() != original) {
                items.put(e.getKey(), e.getValue());
                continue;
            }
            for (Item r : replacements) {
                if (r == original) {
                    items.put(e.getKey(), r);
                } else if (!copy.containsValue(r)) {
                    r.setOriginalItem(original);
                    items.put(keyFor(r), r);
                    if (r instanceof Operator) {
                        connect((Operator) r);
                    }
                }
            }
        }
    }

    /**
     * Module-specific checks once every item is in place. The default checks nothing.
     */
    protected void validate() throws TypecheckException {
    }

    public App resolveModule(LocatedString name, ModuleParseContext context, IProgressMonitor monitor)
        throws StreamBaseException {
        return appParseContext.resolveModule(name, context, monitor);
    }

    // ---- identity ----

    @Override
    public abstract Location getLocation();

    /**
     * Hands this application to the visitor's {@link AppItemVisitor#visitApp}; visitors that walk
     * the items do so from there.
     */
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O context) throws E {
        visitor.visitApp(this, context);
    }

    public String getFilename() {
        return filename;
    }

    public AppParseContext getAppParseContext() {
        return appParseContext;
    }

    public ModuleParseContext getModuleParseContext() {
        return moduleParseContext;
    }

    public TypecheckEnv getTypecheckEnv() {
        return appParseContext.getTypecheckEnv();
    }

    public boolean isMainModule() {
        return moduleParseContext.isMainModule();
    }

    public boolean isSubModule() {
        return moduleParseContext.isSubModule();
    }

    public boolean isSystemModule() {
        return moduleParseContext.isSystemModule();
    }

    public boolean isParallelModule() {
        return moduleParseContext.isParallelModule();
    }

    /** True for an interface module (.sbint), which declares what implementing modules provide. */
    public boolean isInterface() {
        return type == TypeMetaDataIr.Type.INTERFACE || "sbint".equals(getFileSuffix());
    }

    public boolean intermediateStreamDequeueEnabled() {
        return appParseContext.isIntermediateStreamDequeueEnabled();
    }

    /** The module's name: its type name, or its file name without suffix. */
    public String getName() {
        if (!Util.isEmpty(fullyQualifiedTypeName)) {
            return getTypeName();
        }
        return getFilePrefix();
    }

    public String getDescription() {
        return moduleReference == null ? null : moduleReference.describe();
    }

    public String getFullyQualifiedTypeName() {
        if (Util.isEmpty(fullyQualifiedTypeName)) {
            setDerivedTypeInformation();
        }
        return fullyQualifiedTypeName;
    }

    protected void setFullyQualifiedTypeName(String fullyQualifiedTypeName) {
        this.fullyQualifiedTypeName = fullyQualifiedTypeName;
    }

    public TypeMetaDataIr.Type getType() {
        return type;
    }

    protected void setType(TypeMetaDataIr.Type type) {
        this.type = type;
    }

    /**
     * Derives the type name from the file name, and the type (module or interface) from its
     * suffix.
     */
    protected void setDerivedTypeInformation() {
        String prefix = getFilePrefix();
        fullyQualifiedTypeName = prefix == null ? "" : prefix;
        type = "sbint".equals(getFileSuffix()) ? TypeMetaDataIr.Type.INTERFACE : TypeMetaDataIr.Type.MODULE;
    }

    /** The last component of the fully qualified type name. */
    public String getTypeName() {
        String fq = getFullyQualifiedTypeName();
        int dot = fq.lastIndexOf('.');
        return dot < 0 ? fq : fq.substring(dot + 1);
    }

    /** The package of the fully qualified type name, or "" for the default package. */
    public String getPackage() {
        String fq = getFullyQualifiedTypeName();
        int dot = fq.lastIndexOf('.');
        return dot < 0 ? "" : fq.substring(0, dot);
    }

    private String baseFileName() {
        if (filename == null) {
            return null;
        }
        String f = filename.replace('\\', '/');
        int slash = f.lastIndexOf('/');
        return slash < 0 ? f : f.substring(slash + 1);
    }

    /** The file name without directory and suffix. */
    protected String getFilePrefix() {
        String base = baseFileName();
        if (base == null) {
            return null;
        }
        int dot = base.lastIndexOf('.');
        return dot < 0 ? base : base.substring(0, dot);
    }

    /** The file suffix without the dot, or null if there is none. */
    protected String getFileSuffix() {
        String base = baseFileName();
        if (base == null) {
            return null;
        }
        int dot = base.lastIndexOf('.');
        return dot < 0 ? null : base.substring(dot + 1);
    }

    /** The directory of the module file, or null if the file name has none. */
    protected java.nio.file.Path getDirectory() {
        if (filename == null) {
            return null;
        }
        java.nio.file.Path p = java.nio.file.Paths.get(filename);
        return p.getParent();
    }

    /** The path of this module below its container's main module. */
    public Path getFullyQualifiedPath() {
        return moduleReference == null ? Path.EMPTY_PATH : moduleReference.getFullyQualifiedPath();
    }

    public void setModuleReference(ModuleReference moduleReference) {
        this.moduleReference = moduleReference;
    }

    public String getModuleReferenceName() {
        return moduleReference == null ? null : moduleReference.getName();
    }

    // ---- annotations and properties ----

    public void addAnnotation(AppAnnotation annotation) {
        annotations.add(annotation);
    }

    public boolean hasAnnotation(AppAnnotation annotation) {
        return annotations.contains(annotation);
    }

    public Set<AppAnnotation> getAnnotations() {
        return Collections.unmodifiableSet(annotations);
    }

    public Object getProperty(Key key) {
        return properties.get(key);
    }

    public Object setProperty(Key key, Object value) {
        return properties.put(key, value);
    }

    /** Drops what code generation left on this module and its items. */
    public void reset() {
        properties.clear();
        for (Item it : items.values()) {
            it.reset();
        }
    }

    // ---- storage ----

    public StorageMethod getModuleStorageMethod() {
        return moduleStorageMethod;
    }

    public void setModuleStorageMethod(StorageMethod storageMethod) {
        this.moduleStorageMethod = storageMethod;
    }

    /** The storage method of items that name none: the declared default, else the module's. */
    public StorageMethod getDefaultModuleStorageMethod() {
        return defaultModuleStorage == StorageMethod.NONE ? getModuleStorageMethod() : defaultModuleStorage;
    }

    protected void setDefaultModuleStorage(StorageMethod storageMethod) {
        this.defaultModuleStorage = storageMethod == null ? StorageMethod.NONE : storageMethod;
    }

    public TransactionIsolationLevel getModuleTransactionIsolationLevel() {
        return moduleTransactionIsolationLevel;
    }

    protected void setModuleTransactionIsolationLevel(TransactionIsolationLevel level) {
        this.moduleTransactionIsolationLevel = level;
    }

    public String getDataDistributionPolicy() {
        return dataDistributionPolicy;
    }

    public void setDataDistributionPolicy(String dataDistributionPolicy) {
        this.dataDistributionPolicy = dataDistributionPolicy == null ? "" : dataDistributionPolicy;
    }

    // ---- parameters ----

    public Params getModuleScopeParams() {
        return moduleParseContext.getModuleScopeParameterValues();
    }

    public Params getContainerScopeParams() {
        return moduleParseContext.getContainerScopeParameterValues();
    }

    public ModuleParameters getParameterDefinitions() {
        return parameterDefinitions;
    }

    public void setParameterDefinitions(ModuleParameters parameterDefinitions) {
        this.parameterDefinitions = parameterDefinitions;
    }

    // ---- errors and warnings ----

    public TypecheckErrors getErrors() {
        return errors;
    }

    @Override
    public void addWarning(Warning.WarningKind kind, LocatedItem related, String message) {
        if (appParseContext != null && appParseContext.getSuppressedWarnings().contains(kind)) {
            return;
        }
        errors.addWarning(kind, related, message);
    }

    @Override
    public List<Warning> getWarnings() {
        return errors.getWarnings();
    }

    @Override
    public boolean clearWarnings() {
        return errors.clearWarnings();
    }

    /** Locates the items generated while a statement at this location is processed. */
    public void pushLocation(Location location) {
        locations.push(location);
    }

    public void popLocation() {
        locations.pop();
    }

    private LocatedItem currentLocation(LocatedItem loc) {
        if (loc != null) {
            return loc;
        }
        return locations.isEmpty() ? Location.NOWHERE : locations.peek();
    }

    // ---- items ----

    private String keyFor(Item it) {
        String name = it.getName();
        if (Util.isEmpty(name)) {
            return "\u0000unnamed:" + (++unnamedItems);
        }
        return name;
    }

    private boolean containsItem(Item it) {
        return it != null && !Util.isEmpty(it.getName()) ? items.get(it.getName()) == it : items.containsValue(it);
    }

    /**
     * Adds an item under its name; an operator is connected to its streams.
     *
     * @throws TypecheckException if another item already has that name
     */
    public void addItem(Item item) throws StreamBaseException {
        String name = item.getName();
        Item existing = Util.isEmpty(name) ? null : items.get(name);
        if (existing == item) {
            return;
        }
        if (existing != null) {
            throw new TypecheckException(item, Msg.format(Messages.getString("App.DuplicateItemException"),
                    item.describeType(), name, existing.describeType()));
        }
        items.put(keyFor(item), item);
        if (item instanceof Operator) {
            connect((Operator) item);
        }
    }

    public Collection<Item> items() {
        return Collections.unmodifiableCollection(items.values());
    }

    /** The items of the given kind, in declaration order. */
    public <T> List<T> items(Class<T> kind) {
        List<T> ret = new ArrayList<T>();
        for (Item it : items.values()) {
            if (kind.isInstance(it)) {
                ret.add(kind.cast(it));
            }
        }
        return ret;
    }

    /** The named item; an imported item found this way counts as used. */
    public Item getItem(String name) {
        if (Util.isEmpty(name)) {
            return null;
        }
        Item it = items.get(name);
        if (it instanceof PortableItem) {
            ((PortableItem) it).markUsed();
        }
        return it;
    }

    public Item getItem(LocatedString name) {
        return getItem(Loc.unwrap(name));
    }

    /** Moves an item ahead of all others, for items the others depend on when generated. */
    public void moveItemToFrontBecauseIKnowBest(Item item) {
        LinkedHashMap<String, Item> copy = new LinkedHashMap<String, Item>(items);
        items.clear();
        String key = null;
        for (Map.Entry<String, Item> e : copy.entrySet()) {
            if (e.getValue() == item) {
                key = e.getKey();
            }
        }
        if (key == null) {
            key = keyFor(item);
        }
        items.put(key, item);
        for (Map.Entry<String, Item> e : copy.entrySet()) {
            if (e.getValue() != item) {
                items.put(e.getKey(), e.getValue());
            }
        }
    }

    // ---- streams ----

    public List<Stream> streams() {
        return items(Stream.class);
    }

    public Stream getStream(String name) {
        Item it = getItem(name);
        return it instanceof Stream ? (Stream) it : null;
    }

    public Stream getStream(LocatedString name) {
        return getStream(Loc.unwrap(name));
    }

    /** The streams that receive tuples from outside this module. */
    public List<Stream> getInputStreams() {
        List<Stream> ret = new ArrayList<Stream>();
        for (Stream s : streams()) {
            if (s.isInputStream()) {
                ret.add(s);
            }
        }
        return ret;
    }

    /** The streams that carry tuples out of this module. */
    public List<Stream> getOutputStreams() {
        List<Stream> ret = new ArrayList<Stream>();
        for (Stream s : streams()) {
            if (s.isOutputStream()) {
                ret.add(s);
            }
        }
        return ret;
    }

    public void addStream(Stream stream) throws TypecheckException {
        try {
            addItem(stream);
        } catch (TypecheckException e) {
            throw e;
        } catch (StreamBaseException e) {
            throw new TypecheckException(e);
        }
    }

    /**
     * Declares a stream with no schema yet. A name already taken is recorded as an error.
     */
    public Stream addStream(LocatedString name, String description) {
        Stream s = new Stream(this, name, description);
        try {
            addStream(s);
        } catch (TypecheckException e) {
            errors.error(e);
            Stream existing = getStream(name);
            if (existing != null) {
                return existing;
            }
        }
        return s;
    }

    public Stream addStream(LocatedString name, Schema schema, String description) throws StreamBaseException {
        Stream s = new Stream(this, name, schema, description);
        addStream(s);
        return s;
    }

    /** A stream of a generated name, for connections the module makes itself. */
    public Stream createAnonymousStream(String description, LocatedItem loc) {
        LocatedString name = genName(description, loc);
        Stream s = new Stream(this, name, description);
        s.setInternallyGenerated(true);
        try {
            addStream(s);
        } catch (TypecheckException e) {
            errors.error(e);
        }
        return s;
    }

    public void renameStream(Stream stream, String newName) throws StreamBaseException {
        if (Util.equals(stream.getName(), newName)) {
            return;
        }
        Item existing = items.get(newName);
        if (existing != null) {
            throw new TypecheckException(stream, Msg.format(Messages.getString("App.DuplicateItemException"),
                    stream.describeType(), newName, existing.describeType()));
        }
        LinkedHashMap<String, Item> copy = new LinkedHashMap<String, Item>(items);
        items.clear();
        for (Map.Entry<String, Item> e : copy.entrySet()) {
            if (e.getValue() == stream) {
                stream.internalRename(newName);
                items.put(newName, stream);
            } else {
                items.put(e.getKey(), e.getValue());
            }
        }
    }

    public Stream getErrorInputStream() {
        return errorInputStream;
    }

    public void setErrorInputStream(Stream errorInputStream) {
        this.errorInputStream = errorInputStream;
    }

    public Stream getErrorOutputStream() {
        return errorOutputStream;
    }

    public void setErrorOutputStream(Stream errorOutputStream) {
        this.errorOutputStream = errorOutputStream;
    }

    /** The tuple handles of the streams, for the input ports they feed. */
    public static TupleHandle[] tupleHandlesForStreams(Stream[] streams) {
        TupleHandle[] ret = new TupleHandle[streams.length];
        for (int i = 0; i < streams.length; i++) {
            ret[i] = streams[i] == null ? TupleHandle.NULL_HANDLE : streams[i].getTupleHandle();
        }
        return ret;
    }

    /**
     * A name for a generated item: the description, placed after the line and column of the
     * StreamSQL statement it comes from ("sql:L3_C10_jdbc").
     */
    public static String genNameBase(String description, Location loc) {
        if (loc instanceof TextLocation) {
            TextLocation t = (TextLocation) loc;
            return "sql:L" + t.getLine() + "_C" + t.getColumn() + "_" + description;
        }
        return description;
    }

    /** A name not yet taken in this module, made from the description and location. */
    public LocatedString genName(String description, LocatedItem loc) {
        LocatedItem where = currentLocation(loc);
        String base = genNameBase(description, where.getLocation());
        String name = base;
        for (int n = 1; items.containsKey(name); n++) {
            name = base + "_" + n;
        }
        return LocatedString.wrap(name, where);
    }

    // ---- operators and module references ----

    /** Adds an operator and connects its ports to their streams. */
    /**
     * Adds an operator and connects it to its streams. An output stream that has no schema yet
     * (e.g. an anonymous stream of a StreamSQL expression) gets the schema the operator's
     * typecheck gives that port.
     */
    public void addOperator(Operator op) throws StreamBaseException {
        addItem(op);
        TypecheckInfo ti = op.getTypecheckInfo();
        if (ti == null) {
            return;
        }
        List<OutputPort> outputs = op.getOutputs();
        for (int i = 0; i < outputs.size(); i++) {
            OutputPort out = outputs.get(i);
            if (out == null || out.getStream() == null || out.getStream().getSchema() != null) {
                continue;
            }
            Schema schema = ti.getOutputSchema(i);
            if (schema != null) {
                out.getStream().setSchema(op, schema);
            }
        }
    }

    private static void connect(Operator op) {
        for (InputPort in : op.getInputs()) {
            if (in != null && in.getStream() != null) {
                in.getStream().addTarget(in);
            }
        }
        for (OutputPort out : op.getOutputs()) {
            if (out != null && out.getStream() != null) {
                out.getStream().setSource(out);
            }
        }
    }

    /** Disconnects an operator that its expansion replaces from its streams. */
    private static void disconnect(Item it) {
        if (!(it instanceof Operator)) {
            return;
        }
        Operator op = (Operator) it;
        for (InputPort in : op.getInputs()) {
            if (in != null && in.getStream() != null) {
                in.getStream().removeTarget(in);
            }
        }
        for (OutputPort out : op.getOutputs()) {
            if (out != null && out.getStream() != null && out.getStream().getSource() == out) {
                out.getStream().setSource(null);
            }
        }
    }

    public void addModuleReference(ModuleReference ref) throws StreamBaseException {
        addItem(ref);
    }

    public ModuleReference getModuleReference(String name) {
        Item it = getItem(name);
        return it instanceof ModuleReference ? (ModuleReference) it : null;
    }

    // ---- data ----

    public void addData(Data data) throws StreamBaseException {
        addItem(data);
    }

    public Data getData(String name) {
        Item it = getItem(name);
        return it instanceof Data ? (Data) it : null;
    }

    public Data getData(LocatedString name) {
        return getData(Loc.unwrap(name));
    }

    public List<Data> datas() {
        return items(Data.class);
    }

    public Relation getRelation(String name) {
        Item it = getItem(name);
        return it instanceof Relation ? (Relation) it : null;
    }

    public Relation getRelation(LocatedString name) {
        return getRelation(Loc.unwrap(name));
    }

    /**
     * @return the named query table (the table of a materialized window), or null if there is no
     *         item of that name
     * @throws StreamBaseException if the named item is not a table
     */
    public AppQueryTable getTable(String name) throws StreamBaseException {
        Item it = getItem(name);
        if (it == null) {
            return null;
        }
        if (it instanceof AppQueryTable) {
            return (AppQueryTable) it;
        }
        if (it instanceof Relation) {
            return ((Relation) it).getDelegateAppQueryTable();
        }
        throw new StreamBaseException(it, Msg.format(Messages.getString("App.NotATableException"), name, it.describeType()));
    }

    public AppQueryTable getTable(LocatedString name) throws StreamBaseException {
        try {
            return getTable(Loc.unwrap(name));
        } catch (StreamBaseException e) {
            if (e.getLocation() == null || e.getLocation() == Location.NOWHERE) {
                e.setLocation(name.getLocation());
            }
            throw e;
        }
    }

    /** Tables that take their rows from the referencing module. */
    public List<Relation> getInputTables() {
        List<Relation> ret = new ArrayList<Relation>();
        for (Relation r : items(Relation.class)) {
            if (r.isInput()) {
                ret.add(r);
            }
        }
        return ret;
    }

    /** Tables shared with the referencing module. */
    public List<Relation> getOutputTables() {
        List<Relation> ret = new ArrayList<Relation>();
        for (Relation r : items(Relation.class)) {
            if (r.getVisibility().isSharedOutput()) {
                ret.add(r);
            }
        }
        return ret;
    }

    /**
     * A placeholder table that a referencing module binds to one of its own tables.
     */
    public AppQueryTable makeInputTable(LocatedString name, TableSchema tableSchema, TableVisibility visibility,
                                        Location loc, TypecheckErrors errs, DeltaStreamPortIr delta) {
        ImportQueryTable t = ImportQueryTable.createHygenicInputTable(name, this, tableSchema.getSchema(),
                tableSchema.getIndexes(), visibility,
                new TableSourceDefinition(TableSourceType.INPUT, new Path(Loc.unwrap(name))), errs, delta);
        if (loc != null && loc != Location.NOWHERE) {
            t.setLocation(loc);
        }
        return t;
    }

    public Window addWindow(LocatedString name, Loc<WindowTypes> type, LocatedString size, LocatedString advance)
        throws StreamBaseException {
        Window w = new Window(this, name, type, size, advance);
        addItem(w);
        return w;
    }

    public Window getWindow(LocatedString name) {
        Item it = getItem(name);
        return it instanceof Window ? (Window) it : null;
    }

    /** Name of the stream carrying a table's changes. */
    public static String createDeltaStreamName(String tableName) {
        return tableName + "_Delta";
    }

    /**
     * Schema of a table's change stream: the operation, the table's modify count, and the rows
     * before and after the change.
     */
    public static Schema createDeltaStreamSchema(String tableName, Schema rowSchema) {
        return new Schema(null, new Schema.Field[] {
            Schema.createField(DataType.STRING, "operation"),
            Schema.createField(DataType.LONG, "tableModifyCount"),
            Schema.createTupleField("old", rowSchema),
            Schema.createTupleField("new", rowSchema) });
    }

    /** The older change stream schema: the operation, modify count and one row. */
    public static Schema create71DeltaStreamSchema(String tableName, Schema rowSchema) {
        return new Schema(null, new Schema.Field[] {
            Schema.createField(DataType.STRING, "operation"),
            Schema.createField(DataType.LONG, "tableModifyCount"),
            Schema.createTupleField("data", rowSchema) });
    }

    // ---- schemas ----

    public void addNamedSchema(Schema schema, LocatedItem loc) throws StreamBaseException {
        addItem(new NamedSchemaItem(this, schema, loc));
    }

    public void addSchema(Schema schema, LocatedItem loc) throws StreamBaseException {
        addItem(new SchemaItem(this, schema, loc));
    }

    /** The named schema; an imported one found this way counts as used. */
    public Schema getNamedSchema(String name) {
        Item it = getItem(name);
        return it instanceof NamedSchemaItem ? ((NamedSchemaItem) it).getSchema() : null;
    }

    /**
     * A schema of this module (declared, named or not, or of a stream) with the given hash; null if
     * there is none.
     */
    @Override
    public Schema getSchemaByHash(byte[] hash) {
        for (Item it : items.values()) {
            Schema s = null;
            if (it instanceof NamedSchemaItem) {
                s = ((NamedSchemaItem) it).getSchema();
            } else if (it instanceof SchemaItem) {
                s = ((SchemaItem) it).getSchema();
            } else if (it instanceof Stream) {
                s = ((Stream) it).getSchema();
            }
            if (s != null && java.util.Arrays.equals(s.getHash(), hash)) {
                return s;
            }
        }
        return null;
    }

    /** A schema declared in this module by that name, named or not. */
    public Schema getSchema(String name) {
        Item it = getItem(name);
        if (it instanceof NamedSchemaItem) {
            return ((NamedSchemaItem) it).getSchema();
        }
        return it instanceof SchemaItem ? ((SchemaItem) it).getSchema() : null;
    }

    /** The schema the referencing module gives the named input stream, or the declared one. */
    public Schema getSchemaOverride(LocatedString inputStreamName, Schema schema) {
        return moduleParseContext.getSchemaOverride(inputStreamName, schema);
    }

    public void addTableSchema(LocatedString name, TableSchema tableSchema, String description) throws StreamBaseException {
        addItem(new TableSchemaItem(this, name, tableSchema, description));
    }

    // ---- constants ----

    public ConstantItem addConstant(LocatedString name, CExpr expr, TupleHandle handle) throws StreamBaseException {
        ConstantItem c = handle == null ? new ConstantItem(this, name, expr) : new ConstantItem(this, name, expr, handle);
        addItem(c);
        return c;
    }

    public boolean hasConstant(String name) {
        return items.get(name) instanceof ConstantItem;
    }

    public List<ConstantItem> getConstants() {
        return items(ConstantItem.class);
    }

    /**
     * Gives a constant a new value, as a referencing module asks. The constant keeps its tuple
     * handle, so references to it read the new value.
     */
    public void overrideConstant(LocatedString name, CExpr expr, TupleHandle handle) throws TypecheckException {
        Item it = items.get(Loc.unwrap(name));
        if (!(it instanceof ConstantItem)) {
            throw new TypecheckException(name, Msg.format(Messages.getString("App.UndefinedConstantException"), name));
        }
        ConstantItem old = (ConstantItem) it;
        if (!old.isOverwriteable()) {
            throw new TypecheckException(name, Msg.format(Messages.getString("App.ConstantNotOverwriteableException"),
                    name, old.getExpr().getType()));
        }
        CExpr value = Coercer.coerce(expr, old.getExpr().getType());
        ConstantItem replacement = new ConstantItem(this, old.getLocatedName(), value,
                handle == null ? old.getTupleHandle() : handle);
        items.put(old.getName(), replacement);
    }

    // ---- dynamic variables ----

    public TupleHandle getModuleDynamicVariableHandle() {
        return moduleDynamicVariableHandle;
    }

    public ModuleDynamicVariable addModuleDynamicVariable(TupleFieldRef fieldRef, CExpr initialValue,
                                                          StorageMethod storageMethod) throws StreamBaseException {
        return addModuleDynamicVariable(fieldRef, initialValue, false, storageMethod);
    }

    /**
     * @param createdByOp whether an operator (not the module's author) declares the variable
     */
    public ModuleDynamicVariable addModuleDynamicVariable(TupleFieldRef fieldRef, CExpr initialValue,
                                                          boolean createdByOp, StorageMethod storageMethod)
        throws StreamBaseException {
        ModuleDynamicVariable dv = new ModuleDynamicVariable(this, fieldRef, initialValue, createdByOp, storageMethod);
        addItem(dv);
        return dv;
    }

    public ModuleDynamicVariable getModuleDynamicVariable(String name) {
        Item it = getItem(name);
        return it instanceof ModuleDynamicVariable ? (ModuleDynamicVariable) it : null;
    }

    public List<ModuleDynamicVariable> getModuleDynamicVariables() {
        return items(ModuleDynamicVariable.class);
    }

    public List<ModuleDynamicVariable> moduleDynamicVariables() {
        return getModuleDynamicVariables();
    }

    /** Makes the module dynamic variables usable by name in expressions bound in the context. */
    public void defineModuleVariables(ExprContext ctxt) {
        for (ModuleDynamicVariable dv : getModuleDynamicVariables()) {
            ctxt.addDynamicVariable(dv.getName(), dv.getTupleFieldRef());
        }
    }

    /**
     * A context for expressions of this module: they may use its constants and named schema
     * constructors, and report warnings to it.
     */
    public ExprContext newExprContext() {
        ExprContext ctxt = new ExprContext(getTypecheckEnv());
        ctxt.setWarningCollector(this);
        ctxt.setStorageMethod(getModuleStorageMethod());
        for (ConstantNamedSchemaItem c : items(ConstantNamedSchemaItem.class)) {
            ctxt.addConstant(c.getName(), c.getReference());
        }
        return ctxt;
    }

    // ---- imports ----

    public List<Import> getImports() {
        return Collections.unmodifiableList(imports);
    }

    /** Items other modules may import: the module's own, and with includeImported its imports. */
    public Collection<PortableItem> getExportedItems(boolean includeImported) {
        List<PortableItem> ret = new ArrayList<PortableItem>();
        for (PortableItem it : items(PortableItem.class)) {
            if (it.isExported() || (includeImported && it.isImported())) {
                ret.add(it);
            }
        }
        return ret;
    }

    public Collection<PortableItem> getImportedItems() {
        List<PortableItem> ret = new ArrayList<PortableItem>();
        for (PortableItem it : items(PortableItem.class)) {
            if (it.isImported()) {
                ret.add(it);
            }
        }
        return ret;
    }

    /**
     * Imports every exported item of a module, named prefix + name + postfix.
     *
     * @param includeImported also import what that module imported itself
     */
    public void importEverything(App fromApp, LocatedString prefix, LocatedString postfix, LocatedString from,
                                 boolean includeImported) throws StreamBaseException {
        Import imp = new Import(from, null, null, prefix, postfix);
        recordImport(imp);
        String pre = Util.isEmpty(prefix) ? "" : prefix.toString();
        String post = Util.isEmpty(postfix) ? "" : postfix.toString();
        for (PortableItem it : fromApp.getExportedItems(includeImported)) {
            importItem(imp, it, LocatedString.wrap(pre + it.getName() + post, from));
        }
    }

    /** Imports one item of a module, under the alias if one is given. */
    public void importOneThing(App fromApp, LocatedString item, LocatedString alias, LocatedString from)
        throws StreamBaseException {
        Item it = fromApp.items.get(Loc.unwrap(item));
        if (!(it instanceof PortableItem) || !((PortableItem) it).isExported()) {
            throw new TypecheckException(item, Msg.format(Messages.getString("App.Import.NoSuchItemException"), item, from));
        }
        Import imp = new Import(from, item, alias, null, null);
        recordImport(imp);
        importItem(imp, (PortableItem) it, Util.isEmpty(alias) ? item : alias);
    }

    private void recordImport(Import imp) {
        imports.add(imp);
        importedItems.put(imp, new ArrayList<PortableItem>());
    }

    private void importItem(Import imp, PortableItem it, LocatedString name) throws StreamBaseException {
        PortableItem copy;
        if (it instanceof ConstantItem) {
            ConstantItem c = (ConstantItem) it;
            copy = new ConstantItem(this, name, c.getExpr(), c.getTupleHandle());
        } else if (it instanceof NamedSchemaItem) {
            Schema schema = ((NamedSchemaItem) it).getSchema();
            copy = new NamedSchemaItem(this, new Schema(name.toString(), schema), name);
        } else if (it instanceof TableSchemaItem) {
            copy = new TableSchemaItem(this, name, ((TableSchemaItem) it).getTableSchema(), it.describe());
        } else {
            throw new TypecheckException(name, Msg.format(Messages.getString("App.Import.NotImportableException"),
                    it.getName(), it.describeType()));
        }
        copy.setImportInformation(imp, it.getOriginalName());
        addItem(copy);
        importedItems.get(imp).add(copy);
    }

    /** Warns of every import none of whose items is used. */
    protected void checkForUnusedImports() {
        for (Import imp : imports) {
            boolean used = false;
            for (PortableItem it : importedItems.get(imp)) {
                used |= it.isUsed();
            }
            if (!used && (appParseContext == null
                    || !appParseContext.getSuppressedWarnings().contains(Warning.WarningKind.UNUSED_IMPORT))) {
                errors.addWarning(new UnusedImportWarning(imp));
            }
        }
    }

    // ---- interfaces ----

    /**
     * Declares that this module implements an interface: it must then provide the interface's
     * streams and tables, with the same schemas.
     */
    public void implementsInterface(App interfaceApp, LocatedString interfaceName, ModuleParseContext ctxt)
        throws StreamBaseException {
        interfaceRequirements.addAsInterface(interfaceApp, interfaceName);
        addItem(new ImplementsItem(this, interfaceApp, interfaceName));
    }

    public List<ImplementsItem> getImplements() {
        return items(ImplementsItem.class);
    }

    public InterfaceRequirements getInterfaceRequirements() {
        return interfaceRequirements;
    }

    @Override
    public String toString() {
        return "App [filename=" + filename + ", items=" + items.keySet() + "]";
    }
}
