/*
 * Binds an enclosing application's streams and query tables to those of a sub-application (a
 * module) and checks that the two sides fit. Each constructor resolves the concrete sub-apps
 * through the dispatch descriptor, fills the port map keyed by inner name, and then calls init.
 * init applies constant overrides, checks that instances implement the interface, and wires ports,
 * tables and the error stream. It also recomputes the outer output schemas and verifies that every
 * capture type is bound. The module context's captured-schema bindings are shared state: input
 * mapping writes through them, output flattening reads them, and the capture check tests against
 * them; printStreamSQL later renders the whole reference as an APPLY statement.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.ir.ConstantIr;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.parameters.ConcreteInstanceSpecIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * There is one {@link ModuleReference} object per "module" statement in the
 * application, i.e. a module reference in the application.
 *
 * A "module" is a subapplication, and its interface is represented by the
 * interface of the {@link ModuleReference} object that points to that subapplication
 * on the containing application.
 */
public class ModuleReference extends Box {
    /**
     * The module App this reference points at; the resolving constructor accepts null here. When
     * it is non-null it is told about this reference through setModuleReference, so the link runs
     * both ways.
     */
    final App subApp;

    /**
     * Module file name; it is matched against the implements entries of concrete instances, used
     * in error messages and printed as the MODULE literal in SQL.
     */
    private final String fileName;

    /**
     * Keyed by inner (module-side) name; insertion order decides the numbering of input and output
     * ports in init and the order of FROM and INTO bindings in printStreamSQL.
     */
    private final LinkedHashMap<LocatedString, ModuleDispatchDescriptor.PortDispatchDescriptor> portMap;

    /**
     * Name of the outer stream that should receive errors; null means no error routing is set up
     * in init.
     */
    private final LocatedString errorOutput;

    /**
     * Supplies constant overrides, captured-schema bindings, module-scope parameter values and the
     * containing application to init and to SQL output.
     */
    private final ModuleParseContext moduleContext;

    /*
     * A map from name to App -- all sub-applications that are bound
     * to this module.
     */
    private final LinkedHashMap<String, App> concreteSubApps;

    /**
     * Dispatch descriptor; its multiplicity type decides whether this is an extension point, which
     * sub-apps getAllSubApps returns and how SQL is printed.
     */
    private final ModuleDispatchDescriptor mdd;

    public ModuleReference(App ownerApp, LocatedString name, App subApp,
                           ModuleDispatchDescriptor parallel,
                           LocatedString errorOutput)
        throws StreamBaseException
    {
        // With refersTo null, the description has no refers-to attribute and fileName falls back
        // to the reference's own name.
        this(ownerApp, name, null, subApp, parallel, errorOutput);
    }

    public ModuleReference(App ownerApp, LocatedString name, String refersTo, App subApp,
        ModuleDispatchDescriptor parallel, LocatedString errorOutput)
        throws StreamBaseException
    {
        super(ownerApp, name, makeModuleDescription(name, refersTo), parallel);
        this.subApp = subApp;
        // A given refersTo wins; otherwise the unwrapped name doubles as the file name.
        this.fileName = refersTo != null ? refersTo : Loc.unwrap(name);
        // Concrete modules are resolved with a throwaway context built from empty Params, NORMAL
        // interface mode and the sub-app's own constant overrides, plus a monitor that discards
        // progress; this context is not the one stored in moduleContext below.
        concreteSubApps = parallel.getConcreteModules(ownerApp,
                parallel.getModuleParseContext(ownerApp,
                        new Params(),
                        ModuleParseContext.InterfaceMode.NORMAL,
                        subApp.getModuleParseContext().getConstantOverrides()),
                subApp.hasAnnotation(App.AppAnnotation.HYGIENIC),
                ProgressMonitorWithWarnings.nullMonitorButWantsOne());

        mdd = parallel;

        this.subApp.setModuleReference(this);

        // This is the context init reads for overrides and captured bindings; its third argument
        // is 2 for a parallel descriptor and 0 otherwise.
        moduleContext = new ModuleParseContext(ownerApp.getContainerScopeParams(),
                                               new Params(getLocation()),
                                               (parallel.isParallel() ? 2 : 0));

        portMap = new LinkedHashMap<LocatedString, ModuleDispatchDescriptor.PortDispatchDescriptor>();
        this.errorOutput = errorOutput;

        for (ModuleDispatchDescriptor.PortDispatchDescriptor descriptor : parallel.getPortDescriptors()) {
            // A repeated inner name replaces the earlier descriptor but keeps the earlier key's
            // position, because LinkedHashMap.put on an existing key does not change the order.
            portMap.put(descriptor.getInnerName(), descriptor);
        }
        // init must come last because it reads portMap, moduleContext, errorOutput and
        // concreteSubApps, all of which are assigned above.
        init();
    }

    /**
     * @param module  May be null if the module is not yet resolved
     */
    public ModuleReference(App ownerApp, LocatedString name, LocatedString fileName, App module,
            ModuleDispatchDescriptor parallel,
            LocatedString errorOutputStream,
            ModuleParseContext moduleContext,
            IProgressMonitor monitor)
        throws StreamBaseException
    {
        // The description is built inline and never carries a refers-to attribute, unlike the
        // other constructors.
        super(ownerApp, name, "<module-reference name=\"" + name + "\"/>", parallel);
        this.subApp = module;
        this.fileName = LocatedString.unwrap(fileName);

        // Checked only when assertions are enabled; otherwise a null descriptor fails on the next
        // call.
        assert parallel != null;

        // An unresolved module counts as not hygienic when the concrete modules are chosen. The
        // same caller-supplied context is used here and stored below, so concrete modules and init
        // share one set of captured bindings.
        concreteSubApps = parallel.getConcreteModules(ownerApp,
                moduleContext,
                module != null ? module.hasAnnotation(App.AppAnnotation.HYGIENIC) : false,
                monitor);

        mdd = parallel;

        portMap = new LinkedHashMap<LocatedString, ModuleDispatchDescriptor.PortDispatchDescriptor>();
        // The back-link is set only when the module is resolved.
        if (subApp != null) {
            subApp.setModuleReference(this);
        }

        for (ModuleDispatchDescriptor.PortDispatchDescriptor descriptor : parallel.getPortDescriptors()) {
            portMap.put(descriptor.getInnerName(), descriptor);
        }

        this.moduleContext = moduleContext;
        this.errorOutput = errorOutputStream;

        // Replaces whatever location the superclass constructor derived with the location of the
        // reference's name token.
        setLocation(name.getLocation());

        init();
    }

    /**
     * Depth-first walk that adds one level of implements entries and then recurses into each
     * interface app. If A implements B and B implements C, the list ends as [B, C]; an interface
     * reachable by two paths is added twice.
     */
    private void getImplementsRecursively(App app, List<ImplementsItem> addToMe) {
        List<ImplementsItem> thisLevel = app.getImplements();
        addToMe.addAll(thisLevel);
        for (ImplementsItem it : thisLevel) {
            getImplementsRecursively(it.getInterfaceApp(), addToMe);
        }
    }

    /**
     * Verify that the selected concrete sub-apps implement the module
     * named by the file name of this {@link ModuleReference}.
     */
    private void verifyConcreteSubAppsImplementInterface() throws TypecheckException {
        // A null or empty map means there is nothing to verify.
        if (!Util.isEmpty(concreteSubApps)) {
            for (String name : concreteSubApps.keySet()) {
                boolean foundInterface = false;
                App sub = concreteSubApps.get(name);
                List<ImplementsItem> interfaces = new ArrayList<ImplementsItem>();
                getImplementsRecursively(sub, interfaces);
                for (ImplementsItem it : interfaces) {
                    // The scan does not stop at the first match; any matching file name anywhere
                    // in the inherited chain sets the flag.
                    if (Util.equalsWithCase(it.getFileName(), fileName)) {
                        foundInterface = true;
                    }
                }
                // The first instance without a match aborts the check, and the exception names
                // that instance.
                if (!foundInterface) {
                    throw new TypecheckException(getLocation(),
                        MessageFormat.format("Instance {0} does not implement interface {1}", name, fileName));
                }
            }
        }
    }

    private void init() throws TypecheckException {

        Map<String, ConstantIr> constOverrides = moduleContext.getConstantOverrides();
        if (!constOverrides.isEmpty()) {
            for (ConstantIr constIr : constOverrides.values()) {
                // Each override must name a constant that already exists in the sub-app. The new
                // expression is parsed with the owner app's expression context and not the
                // module's.
                if (subApp.hasConstant(constIr.getName())) {
                    subApp.overrideConstant(constIr.name().getLocated(),
                            getOwnerApp().newExprContext().parse(constIr.expr().getLocated()), null);
                } else {
                    throw new TypecheckException(constIr.name().getLocation(),
                            "Cannot override non-existing constant named " + constIr.getName());
                }
            }
        }

        // Inputs and outputs are numbered separately in portMap order. For ports [input A, output
        // B, input C], A gets input 0, C gets input 1 and B gets output 0.
        int inputPortCounter = 0;
        int outputPortCounter = 0;

        // Runs before any port is wired, so a bad instance fails before the boxes are connected.
        verifyConcreteSubAppsImplementInterface();

        for (ModuleDispatchDescriptor.PortDispatchDescriptor portDescriptor : portMap.values()) {
            LocatedString nameInModule = portDescriptor.getInnerName();
            LocatedString nameInThisApp = portDescriptor.getOuterName();

            // Both ends of a binding are required; an empty name on either side stops
            // typechecking.
            if ((Util.isEmpty(nameInModule)) || (Util.isEmpty(nameInThisApp))) {
                throw new TypecheckException(Msg.format("Connection streams must be specified for module reference {0}", getName()));
            }

            Item itemInModule = subApp.getItem(nameInModule);
            Item itemInThisApp = getOwnerApp().getItem(nameInThisApp);
            if (itemInModule == null) {
                throw new TypecheckException(this,
                        Msg.format("Reference to item {0} which is not defined in module \"{1}\"", nameInModule, fileName));
            }
            if (itemInThisApp == null) {
                throw new TypecheckException(this,
                        Msg.format("Unknown item \"{0}\"", nameInThisApp));
            }

            // Both items must be Streams or both must be Relations; any mixed pair is rejected
            // before the direction-specific checks.
            if (!((itemInModule instanceof Stream) && (itemInThisApp instanceof Stream)) &&
                !((itemInModule instanceof Relation) && (itemInThisApp instanceof Relation))) {
                throw new TypecheckException(this,
                    Msg.format("Item in module {0} is not of compatible type with item {1} in this application.",
                                nameInModule,
                                nameInThisApp));
            }

            switch (portDescriptor.dispatchesWhat()) {
            case INPUT_STREAM:
                Stream streamInModule = subApp.getStream(nameInModule);
                Stream streamInThisApp = getOwnerApp().getStream(nameInThisApp);

                // Maps the outer stream's schema onto the module input schema with flat-to-raw
                // capture coercion. It passes the context's captured-schema bindings, the same
                // object outputSchema and verifyAllCapturesBound use later. The mapping runs
                // before the input-stream check below.
                FieldMapUtil.map(getLocation(),
                                 streamInThisApp.getSchema(), "module input port " + portDescriptor.getOuterName(),
                                 streamInModule.getSchema(), streamInModule.getName(),
                                 EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW),
                                 moduleContext.getCapturedSchemaBindings());
                // If the module's end connection stream is not an input stream
                if (!streamInModule.isInputStream()) {
                    throw new TypecheckException(this,
                            Msg.format("On module reference {0}, Attempt to bind input stream \"{1}\" to a non input stream \"{2}\"",
                                       getName(),
                                       nameInThisApp,
                                       streamInModule.getName()));
                }
                // The port joins the outer stream to the module's inner stream name. Registering
                // the port as a target of the outer stream makes that stream feed this box.
                setInput(inputPortCounter, new InputPort(this,
                                                         inputPortCounter,
                                                         streamInThisApp,
                                                         streamInModule.getName()));
                getInput(inputPortCounter).getStream().addTarget(getInput(inputPortCounter));
                inputPortCounter++;
                break;
            case INPUT_TABLE:
                try {
                    AppQueryTable tableInThisApp = getOwnerApp().getTable(nameInThisApp);
                    AppQueryTable tableInModule = subApp.getTable(nameInModule);
                    // Only tables marked as input in the module may be fed from outside; the cast
                    // below relies on the module table being an ImportQueryTable.
                    if (!tableInModule.isInput()) {
                        throw new TypecheckException(this,
                                MessageFormat.format("Attempted to provide input for a non-input query table {0} in module {1}.", nameInModule, fileName));
                    }
                    ((ImportQueryTable) tableInModule).checkAsInputTable(getLocation(),
                                                                         tableInThisApp,
                                                                         moduleContext.getCapturedSchemaBindings());
                } catch (TypecheckException e) {
                    // A TypecheckException passes through unchanged; any other StreamBaseException
                    // is wrapped so that init only throws TypecheckException.
                    throw e;
                } catch (StreamBaseException e) {
                    throw new TypecheckException(e);
                }
                break;
            case OUTPUT_STREAM:
                // Reuses the variable declared in the INPUT_STREAM case, since all cases share one
                // switch scope. Unlike the input case, a missing stream is reported explicitly
                // here.
                streamInModule = subApp.getStream(nameInModule);
                if (streamInModule == null) {
                    throw new TypecheckException(this,
                                                 Msg.format("On module reference {0}, stream {1} does not exist",
                                                            getName(),
                                                            nameInModule));
                }
                if (!streamInModule.isOutputStream()) {
                    throw new TypecheckException(this,
                            Msg.format("On module reference {0}, Attempt to bind output stream \"{1}\" to a non output stream \"{2}\"",
                                       getName(),
                                       nameInThisApp,
                                       streamInModule.getName()));
                }
                streamInThisApp = getOwnerApp().getStream(nameInThisApp);

                setOutput(outputPortCounter, new OutputPort(this,
                                                            outputPortCounter,
                                                            streamInThisApp,
                                                            streamInModule.getName()));
                // Setting the port as the outer stream's source makes this box that stream's
                // producer.
                getOutput(outputPortCounter).getStream().setSource(getOutput(outputPortCounter));
                Schema outSchema = streamInModule.getSchema();
                assert(outSchema != null) : Msg.format("Stream {0} has no schema", streamInModule.getName());

                // Captured fields are flattened for the outer side, and the schema is set with a
                // location and the module stream's human-readable name.
                outSchema = outputSchema(outSchema, "Output stream " + streamInModule.getName());
                streamInThisApp.setSchema(getLocation(),
                                          outSchema,
                                          streamInModule.getHumanReadableName());
                outputPortCounter++;
                break;
            case OUTPUT_TABLE:
                try {
                    AppQueryTable tableInModule = subApp.getTable(nameInModule);
                    AppQueryTable tableInThisApp = getOwnerApp().getTable(nameInThisApp);

                    // The module table must have shared-output visibility to be exported.
                    if(!tableInModule.getVisibility().isSharedOutput()) {
                        throw new TypecheckException(this,
                                Msg.format("Attempted to access non-public table {0}",
                                        nameInModule));
                    }

                    // The outer table must be an import table, and a non-null override name means
                    // it is already bound. Together these let each outer table be overridden by at
                    // most one module output.
                    if (! (tableInThisApp instanceof ImportQueryTable) ) {
                        throw new TypecheckException(this,
                                Msg.format("Attempted to override table {0} which is not an input table.",
                                        nameInThisApp, tableInThisApp));
                    }

                    ImportQueryTable importTableInThisApp = (ImportQueryTable) tableInThisApp;
                    if (importTableInThisApp.getOverrideName() != null) {
                        throw new TypecheckException(this,
                                Msg.format("Attempted to override table {0} which is already defined.",
                                    nameInThisApp));
                    }
                    // Records the source as a SUBMODULE path made of this reference's name and the
                    // inner table name.
                    Path submoduleTablePath = new Path(getName(), nameInModule.getString());
                    importTableInThisApp.setTableSource(
                            new TableSourceDefinition(TableSourceType.SUBMODULE, submoduleTablePath));

                    // The hygienic form also passes the captured bindings; the other form takes
                    // the module table alone.
                    if(isHygienic()) {
                        importTableInThisApp.setOverrideTableHygienic(tableInModule, moduleContext.getCapturedSchemaBindings());
                    } else {
                        importTableInThisApp.setOverrideTable(tableInModule);
                    }
                } catch (StreamBaseException e) {
                    throw new TypecheckException(e);
                }
                break;
            default:
                break;
            }
        }

        if (errorOutput != null) {
            Stream streamInThisApp = getOwnerApp().getStream(errorOutput);
            if (streamInThisApp == null) {
                throw new TypecheckException(this,
                        Msg.format("Attempted to output error to non-existant stream {0}", errorOutput));
            }
            // Errors from the module are routed to this outer stream.
            setErrorStream(streamInThisApp);
            if (subApp != null) {
                // Every instance, the main sub-app and each concrete one, gets its own anonymous
                // error output stream.
                makeInnerErrorStream(subApp);
            }

            if (!Util.isEmpty(concreteSubApps)) {
                for (App a : concreteSubApps.values()) {
                    makeInnerErrorStream(a);
                }
            }
        }

        /* Output schemas are taken from one specific instance, the
         * sub-application, assuming the schemas do not change between
         * multiple instances.
         */
        updateOutputSchemas();

        /*
         * Skipped when the typecheck environment ignores unbound capture fields.
         */
        App containingApp = moduleContext.getContainingApplication();
        // The check runs only when there is a containing application, it has a typecheck
        // environment, and that environment does not ignore unbound capture fields.
        if (containingApp != null &&
            containingApp.getTypecheckEnv() != null &&
            !containingApp.getTypecheckEnv().ignoreUnboundCaptureFields()) {
            if (subApp != null) {
                verifyAllCapturesBound(subApp);
            }
            for (App a : concreteSubApps.values()) {
                verifyAllCapturesBound(a);
            }
        }
    }

    /**
     * Verify that all captures in the schemas of the given application are
     * bound, recursing into non-hygienic sub-modules.
     * <p>
     * Throws a TypecheckException if a capture is unbound.
     */
    private void verifyAllCapturesBound(App app) throws TypecheckException {
        // Every capture name in any TupleItem schema must be a key in this reference's bindings.
        // Nested module references are walked too, and their non-hygienic sub-apps are checked
        // against this reference's bindings, not their own.
        for (Item it : app.items()) {
            if (it instanceof TupleItem) {
                Schema schema = ((TupleItem) it).getSchema();
                if (schema != null) {
                    for (String captureName : SchemaUtil.findCaptures(schema)) {
                        if (!getSchemaBindings().containsKey(captureName)) {
                            throw new TypecheckException(it.getLocation(),
                                Msg.format("Capture type @{0} in {1} is not bound by any input", captureName, it.getName()));
                        }
                    }
                }
            }
            // Recurse
            if (it instanceof ModuleReference) {
                ModuleReference mr = (ModuleReference) it;
                // The loop variable shadows the subApp field; within this loop it means the nested
                // reference's sub-app.
                for (App subApp : mr.getAllSubApps()) {
                    if (subApp.getAnnotations().contains(App.AppAnnotation.HYGIENIC)) {
                        // Hygienic applications can use captures
                        // whenever they want
                    } else {
                        verifyAllCapturesBound(subApp);
                    }
                }
            }
        }
    }

    /**
     * Creates an anonymous stream, flags it as an error stream and an explicit output, and
     * installs it as the app's error output.
     */
    private static void makeInnerErrorStream(App sub) throws TypecheckException {
        Stream streamInModule = sub.createAnonymousStream("errorOutputStream", null);
        streamInModule.setErrorStream(true);
        streamInModule.setExplicitOutputStream(true);
        sub.setErrorOutputStream(streamInModule);
    }

    private static String makeModuleDescription(LocatedString name, String refersTo) {
        // With name M and refersTo lib this yields <module-reference name="M" refers-to="lib"/>;
        // with refersTo null it yields <module-reference name="M"/>.
        String refersToAttr = refersTo == null ? "" : String.format(" refers-to=\"%s\"", refersTo);
        return String.format("<module-reference name=\"%s\"%s/>", name, refersToAttr);
    }

    /**
     * The schema a module's output stream has outside the module: captured fields flattened.
     */
    private Schema outputSchema(Schema inModule, String description) throws TypecheckException {
        try {
            // A one-element schema array with raw-to-flat capture coercion is the reverse of the
            // flat-to-raw mapping applied to inputs, and it uses the same bindings.
            return SchemaUtil.computeOutputSchema(getLocation(),
                                                  new Schema[] { inModule },
                                                  EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT),
                                                  moduleContext.getCapturedSchemaBindings(),
                                                  description);
        } catch (TypecheckException e) {
            // A TypecheckException is rethrown as it is; only a SemanticValidationException gets
            // wrapped with this box as context.
            throw e;
        } catch (com.melnodor.sb.SemanticValidationException e) {
            throw new TypecheckException(this, e);
        }
    }

    /*
     * Recomputes the schema of each bound output stream in this application
     * from the corresponding output stream of the sub-application.
     */
    public void updateOutputSchemas() throws TypecheckException {
        // Only OUTPUT_STREAM ports matter here, and each outer stream's schema is overwritten
        // through the setSchema overload that takes just the schema. It reads subApp without a
        // null check, so the sub-app must be resolved first.
        for (ModuleDispatchDescriptor.PortDispatchDescriptor port: portMap.values()) {
            switch (port.dispatchesWhat()) {
            case OUTPUT_STREAM: {
                LocatedString streamNameInThisApp = port.getOuterName();
                Stream streamInModule = subApp.getStream(port.getInnerName());
                Stream streamInThisApp = getOwnerApp().getStream(streamNameInThisApp);
                Schema outSchema = outputSchema(streamInModule.getSchema(),
                        "output stream " + streamInModule.getName());
                streamInThisApp.setSchema(outSchema);
            } break;

            default:
                break;
            }
        }
    }

    public App getSubApp() {
        return subApp;
    }

    /**
     * True if this module reference is an extension point, false otherwise.
     */
    public boolean isExtensionPoint() {
        // Only the INTERFACE multiplicity makes an extension point; SINGLE and CONCRETE do not.
        return (mdd.getMultiplicityType() == MultiplicityIr.MultiplicityType.INTERFACE);
    }

    /**
     * Get the subapps bound to this module.
     */
    public LinkedHashMap<String, App> getExtensionPointSubApps() {
        // Returns the field map itself and not a copy, so callers see and share the same instance.
        if (!isExtensionPoint()) {
            throw new IllegalStateException("This is not an extension point");
        }
        return concreteSubApps ;
    }

    /**
     * Get the {@link App} representing a module reference that is represented
     * by this {@link ModuleReference} object.  For a non-extension point
     * this will be a single {@link App}.
     *
     * For extension point modules, this may be multiple {@link App}s --
     * this method will return the set of concrete (i.e. bound, singleton)
     * {@link App}s represented by this {@link ModuleReference}.
     */
    public Collection<App> getAllSubApps() {
        // SINGLE and CONCRETE both expose the one subApp, which may be null for an unresolved
        // module. INTERFACE exposes a read-only view of the concrete instances in insertion order.
        switch (mdd.getMultiplicityType()) {
        case SINGLE:
        case CONCRETE:
            return Collections.singletonList(subApp);
        case INTERFACE:
            return Collections.unmodifiableCollection(concreteSubApps.values());
        default:
            throw new IllegalStateException("Unknown multiplicity type " + mdd.getMultiplicityType());
        }
    }

    public LocatedString getFilenameForConcreteSubApp(CharSequence name) {
        final String strName = (name == null) ? null : name.toString();
        try {
            // Looks up the instance spec by the wrapped name and returns its module file. A
            // TypecheckException from resolving the instances yields null.
            return mdd.getConcreteInstances(getOwnerApp().getAppParseContext()).get(LocatedString.wrap(strName)).getModule();
        } catch (TypecheckException e) {
            return null;
        }
    }

    public Map<LocatedString, ModuleDispatchDescriptor.PortDispatchDescriptor> getPortDescriptorMap() {
        // A read-only view; changes go through addPortDescription.
        return Collections.unmodifiableMap(portMap);
    }

    @Override
    public String describeType() {
        return "module reference";
    }

    /**
     * Produces text such as APPLY PARALLEL USING CONCRETE 3 MODULE "f" AS m, then the instances,
     * parameters, FROM and INTO bindings and the error stream, ending with ";" and a blank line.
     */
    public void printStreamSQL(SQLRep rep) {
        rep.print("APPLY ");
        rep.increaseIndent();
        if (isParallel()) {
            rep.print("PARALLEL ");
        }
        switch (getMultiplicityType()) {
        case CONCRETE:
            rep.print(" USING CONCRETE ");
            rep.print(getParallelCount()).print(" ");
            break;
        // INTERFACE falls through into default, which only breaks, so nothing else is printed.
        case INTERFACE:
            rep.print(" USING INTERFACE ");
        default:
            break;
        }

        rep.print("MODULE ").printStringLiteral(fileName);

        rep.print(" AS " + getName());


        switch (getMultiplicityType()) {
        // For an extension point, each instance prints as "file" AS "name" followed by its
        // parameters. Every entry except the last ends with a comma and newline, and the extra
        // indent equals the width of "INSTANCES " so continuation lines line up.
        case INTERFACE:
            // Binding
            LinkedHashMap<LocatedString, ConcreteInstanceSpecIr> concreteSubApps;
            try {
                concreteSubApps = mdd.getConcreteInstances(getOwnerApp().getAppParseContext());

                if (!Util.isEmpty(concreteSubApps)) {
                    rep.println().print("INSTANCES ");
                }
                int num = 0;
                rep.increaseIndent("INSTANCES ".length());
                for (LocatedString name : concreteSubApps.keySet()) {
                    rep.printStringLiteral(LocatedString.unwrap(concreteSubApps.get(name).getModule())).
                            print(" AS ").printStringLiteral(LocatedString.unwrap(name));

                        rep.printLocatedStringParams(concreteSubApps.get(name).getParams());
                    if (num != concreteSubApps.size() - 1) {
                        rep.println(", ");
                    }
                    num++;
                }
                rep.decreaseIndent("INSTANCES ".length());
            } catch (StreamBaseException ex) {
                // A failure to resolve instances becomes a warning line in the output instead of
                // an exception.
                rep.addLineWarning(ex.getMessage());
            }
            break;
        default:
            break;
        }

        rep.printLocatedStringParams(moduleContext.getModuleScopeParameterValues().getMap());
        List<ModuleDispatchDescriptor.PortDispatchDescriptor> inputs =
                new ArrayList<ModuleDispatchDescriptor.PortDispatchDescriptor>();
        List<ModuleDispatchDescriptor.PortDispatchDescriptor> outputs =
                new ArrayList<ModuleDispatchDescriptor.PortDispatchDescriptor>();

        // Input streams and tables go to FROM, output streams and tables go to INTO, each keeping
        // portMap order.
        for (ModuleDispatchDescriptor.PortDispatchDescriptor binding : portMap.values()) {
            switch (binding.dispatchesWhat()) {
            case INPUT_STREAM:
            case INPUT_TABLE:
                inputs.add(binding);
                break;
            case OUTPUT_STREAM:
            case OUTPUT_TABLE:
                outputs.add(binding);
                break;
            default:
                break;
            }
        }

        printSQLBindings(rep, "FROM", inputs);
        printSQLBindings(rep, "INTO", outputs);

        if (getErrorStream() != null) {
            rep.println().print("ERROR INTO ").print(getErrorStream().getName());
        }


        // Pairs with the increaseIndent after APPLY.
        rep.decreaseIndent();
        rep.println(";");
        rep.println();
    }

    /**
     * Skips bindings whose outer name is not an item in the owner app. The first printed binding
     * writes the newline and keyword; later ones are comma-separated, so if every binding is
     * skipped nothing at all is printed.
     */
    private void printSQLBindings(final SQLRep rep, String fromOrInto,
            List<ModuleDispatchDescriptor.PortDispatchDescriptor> bindings) {
        if (!bindings.isEmpty()) {
            boolean first = true;

            for (ModuleDispatchDescriptor.PortDispatchDescriptor bind : bindings) {
                if (getOwnerApp().getItem(bind.getOuterName()) == null) {
                    // If this binding refers to no item in the outer (current) application,
                    // do not print it
                    continue;
                }

                if (first) {
                    rep.println();
                    rep.print(fromOrInto).print(" ");
                    first = false;
                } else {
                    rep.print(", ");
                }

                // Every kind prints mangled-inner = outer. Broadcast, round-robin, numerical and
                // name dispatch add a USING clause, and the last two include the key, for example
                // in1 = S USING numerical ON k.
                bind.visit(new ModuleDispatchDescriptor.PortDispatchVisitor<RuntimeException>() {
                    @Override
                    public void visitBasicInputTable(ModuleDispatchDescriptor.BasicInputTableDispatch disp) {
                        visitDefault(disp);
                    }
                    @Override
                    public void visitBasicOutput(ModuleDispatchDescriptor.BasicOutputStreamDispatch disp) {
                        visitDefault(disp);
                    }
                    @Override
                    public void visitBasicOutputTable(ModuleDispatchDescriptor.BasicOutputTableDispatch disp) {
                        visitDefault(disp);
                    }
                    @Override
                    public void visitBroadcast(ModuleDispatchDescriptor.BroadcastStreamDispatch disp) {
                        visitDefault(disp);
                        rep.print(" USING broadcast ");
                    }
                    @Override
                    public void visitNumerical(ModuleDispatchDescriptor.NumericalStreamDispatch disp) {
                        visitDefault(disp);
                        rep.print(" USING numerical ON ").print(disp.getKey());
                    }
                    @Override
                    public void visitRoundRobin(ModuleDispatchDescriptor.RoundRobinStreamDispatch disp) {
                        visitDefault(disp);
                        rep.print(" USING round_robin ");
                    }
                    @Override
                    public void visitName(ModuleDispatchDescriptor.NameStreamDispatch disp) {
                        visitDefault(disp);
                        rep.print(" USING name ON ").print(disp.getKey());
                    }
                    @Override
                    public void visitSingleton(ModuleDispatchDescriptor.SingletonStreamDispatch disp) {
                        visitDefault(disp);
                    }
                    public void visitDefault(ModuleDispatchDescriptor.PortDispatchDescriptor disp) {
                        rep.printIdentifier(SQLRep.mangleStreamName(disp.getInnerName()))
                            .print(" = ").printStreamName(disp.getOuterName());
                    }
                });
            }
        }
    }

    public void addPortDescription(ModuleDispatchDescriptor.PortDispatchDescriptor portDescription) {
        // An earlier descriptor with the same inner name is reported only when assertions are
        // enabled; otherwise it is replaced. init is not rerun, so no port is created, but
        // updateOutputSchemas and SQL output see the new entry.
        ModuleDispatchDescriptor.PortDispatchDescriptor ret = portMap.put(portDescription.getInnerName(), portDescription);
        assert (ret == null);
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext)
        throws E
    {
        // Double dispatch: the visitor's module-reference method receives this object.
        visitor.visitModuleReference(this, visitContext);
    }

    public String getFileName() {
        return fileName;
    }

    public CapturedSchemas getSchemaBindings() {
        // This is the same bindings object that init used for input mapping and output flattening.
        return moduleContext.getCapturedSchemaBindings();
    }

    public boolean isHygienic() {
        // An extension point with no concrete instances counts as hygienic; otherwise the first
        // instance in insertion order decides. A non-extension point asks its sub-app.
        if(isExtensionPoint()) {
            if(Util.isEmpty(concreteSubApps)) {
                return true;
            }
            return concreteSubApps.values().iterator().next().hasAnnotation(App.AppAnnotation.HYGIENIC);
        }
        return subApp.hasAnnotation(App.AppAnnotation.HYGIENIC);
    }
}
