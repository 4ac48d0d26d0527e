package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Object representing internal operator state in memory.
 */
public final class Operator extends Box {
    /**
     * The operator's internal data constructs.
     */
    private final Map<String, Data> datarefs = new TreeMap<String, Data>();

    /**
     * The operator type, as declared in the operator declaration.
     */
    private final LocatedString type;

    /**
     * Dynamic variable setup info, taken from the parsed operator declaration.
     */
    private final List<OperatorDynamicVariable> dynvars = new ArrayList<OperatorDynamicVariable>();

    /**
     * This is the result of looking up this operator's operator class based on
     * its name and input/output schemas and Dynamic Variables.
     */
    private final TypecheckInfo typecheckInfo;

    /**
     * This is a shortcut copy of the typecheckInfo's getDataStorageMethod()
     * call.
     */
    private final StorageMethod storageMethod;

    /**
     * If we are currently expanding, are we expanding the operator in a
     * submodule?
     */
    private boolean forceExpand = false;

    /**
     * @param inApp
     * @param name
     * @param type
     *            is the operator class name
     * @param ti
     *            is the result of typechecking <tt>type</tt> an operator class
     *            lookup.
     * @param inputStreams
     * @param outputStreams
     * @throws TypecheckException
     */
    public Operator(App inApp, LocatedString name, LocatedString type, TypecheckInfo ti, Stream[] inputStreams, Stream[] outputStreams) throws TypecheckException {
        // Tuple handles are derived from the input streams; there is no dispatch descriptor, no
        // dynamic variables and no description.
        this(inApp, name, null, type, ti, inputStreams, App.tupleHandlesForStreams(inputStreams), outputStreams, null, null);
    }


    /**
     * Construct a new operator declaration. See the superclass documentation
     * for details.
     *
     * @param ownerApp
     * @param name
     * @param ppd
     * @param type
     * @param ti
     *            must not be <tt>null</tt>
     * @param inputStreams
     * @param inputTupleHandles
     * @param outputStreams
     * @param dynvars
     */
    public Operator(App ownerApp, LocatedString name, ModuleDispatchDescriptor ppd, LocatedString type, TypecheckInfo ti, Stream[] inputStreams, TupleHandle[] inputTupleHandles, Stream[] outputStreams, List<OperatorDynamicVariable> dynvars,
            String description) {
        super(ownerApp, name, description, ppd);

        // ti is dereferenced two lines below to read the storage method, so it must not be null.
        assert ti != null;

        this.type = type;
        typecheckInfo = ti;
        storageMethod = typecheckInfo.getDataStorageMethod();

        // inputTupleHandles must be at least as long as inputStreams; port i pairs stream i with
        // handle i.
        for (int i = 0; i < inputStreams.length; ++i) {
            setInput(i, new InputPort(this, i, inputStreams[i], inputTupleHandles[i]));
        }
        for (int i = 0; i < outputStreams.length; ++i) {
            setOutput(i, new OutputPort(this, i, outputStreams[i]));
        }

        // A null list means no dynamic variables. The entries are copied into this operator's own
        // list.
        if (dynvars != null) {
            this.dynvars.addAll(dynvars);
        }
    }

    /**
     * Construct a new operator declaration using the minimum required argument
     * subset of a supplied Operator. Intended for use in preparing the
     * Operator to be transformed into a pseudo-module.
     *
     * @param ownerApp
     * @param src
     * @param subInputs
     * @param subOutputs
     * @throws StreamBaseException
     */
    private Operator(App ownerApp, Operator src, Stream[] subInputs, Stream[] subOutputs, List<OperatorDynamicVariable> dynvars) throws StreamBaseException {
        super(ownerApp, src.getLocatedName(), src.describe(), src.getParallelDescriptor());

        type = src.type;

        // Unlike the public constructor, dynvars must not be null here.
        this.dynvars.addAll(dynvars);

        typecheckInfo = src.typecheckInfo;
        storageMethod = typecheckInfo.getDataStorageMethod();
        // The copy holds the same Data objects as the source, keyed by the same ids.
        datarefs.putAll(src.datarefs);

        for (int i = 0; i < subInputs.length; ++i) {
            // Handles are read from the source's port at the same index, so subInputs must not be
            // longer than the source's input count.
            setInput(i, new InputPort(this, i, subInputs[i], src.getInput(i).getTupleHandle()));
        }
        for (int i = 0; i < subOutputs.length; ++i) {
            setOutput(i, new OutputPort(this, i, subOutputs[i]));
        }
    }

    /** Convenience constructor used when transforming operator into module. */
    public Operator(App subApp, Operator operator, Stream[] subInputs, Stream[] subOutputs, List<OperatorDynamicVariable> subDynVars, boolean forceExpand) throws StreamBaseException {
        this(subApp, operator, subInputs, subOutputs, subDynVars);
        // Set after delegation. Expanding the copy then runs typecheckInfo.expand instead of
        // wrapping it in another module, which would repeat forever.
        this.forceExpand = forceExpand;
    }

    public List<OperatorDynamicVariable> getDynamicVariables() {
        // This is a read-only view, so later additions to dynvars show through it.
        return Collections.unmodifiableList(dynvars);
    }

    /**
     * @param name
     * @return null if named data not found
     */
    public Data getData(String name) {
        return datarefs.get(name);
    }

    public String getType() {
        return Loc.unwrap(type);
    }

    public StorageMethod getStorageMethod() {
        return storageMethod;
    }

    /**
     * @param name
     * @return true if named data exists on this module
     */
    public boolean hasData(String name) {
        Data data = getData(name);
        return data != null;
    }

    /**
     * Return named data that must be present for an operator to run.
     *
     * @param id
     * @return named data present on this operator
     * @throws TypecheckException
     *             if no such data exists
     */
    public Data getRequiredData(String id) throws TypecheckException {
        Data data = getData(id);
        if (data == null) {
            throw new TypecheckException(getLocation(), Msg.format(Messages.getString("App.Operator.UnspecifiedDataConstructException"), getName(), id));
        }
        return data;
    }

    /**
     * Method for adding new data constructs.
     */
    public void putRequiredData(String id, Data data) throws StreamBaseException {
        assert data != null;

        // put runs before the duplicate check. On a repeated id the new construct has already
        // replaced the old one when the exception is thrown.
        if (datarefs.put(id, data) != null) {
            throw new StreamBaseException(Msg.format(Messages.getString("App.Operator.DuplicateDataConstructException"), new Object[] { id }));
        }
    }

    @Override
    public List<Item> expand(App app) throws TypecheckException {
        // Null means nothing is expanded; the errors are already recorded on the typecheck or the
        // module.
        if (typecheckInfo.getHasErrors() || !app.getErrors().isEmpty()) {
            // return null if either the typecheck or the module has errors
            return null;
        }
        // NB Placing these tests here means that an operator that is PARALLEL,
        // has only SINGLE-multiplicity child data constructs, and that
        // consumes/produces only SINGLE-multiplicity streams, will be
        // converted to a pseudo-module here, despite the fact that it is
        // not strictly required.
        if (isParallel() || getMultiplicityType() != MultiplicityIr.MultiplicityType.SINGLE) {
            // This test comes before expandInSubmodule, so a parallel or multi-instance operator
            // always becomes a parallel pseudo-module.
            List<Item> ret = new ArrayList<Item>();
            ret.add(transformIntoParallelModule(app));
            return ret;
        } else {
            // forceExpand is true only on the copy placed inside the new module, which stops it
            // from being wrapped again.
            if (typecheckInfo.expandInSubmodule() && !forceExpand) {
                List<Item> ret = new ArrayList<Item>();
                ret.add(transformIntoModule(app));
                return ret;
            } else {
                assert typecheckInfo != null : Msg.format("Operator {0} should have been typechecked already", getName());
                return (typecheckInfo.expand(this, app));
            }
        }
    }

    /**
     * Copies a module dynamic variable into the sub-module and registers a
     * dispatch for its update stream.
     *
     * @param origDV
     * @param subApp
     * @param refParallel
     * @throws StreamBaseException
     */
    private void transformIntoSubModuleDynVar(ModuleDynamicVariable origDV, App subApp, ModuleDispatchDescriptor refParallel) throws StreamBaseException {
        DynamicVariable newDV = subApp.addModuleDynamicVariable(origDV.getTupleFieldRef(), origDV.getInitialExpr(), origDV.getStorageMethod());
        Stream s = origDV.ensureUpdateStreamExists();
        Stream subStream = subApp.addStream(s.getLocatedName(), s.getSchema(), null);
        subStream.setExcludeAsOutputStream(true);
        newDV.addSetter(subStream);
        // Only CONCRETE and SINGLE add a dispatch port. Any other multiplicity leaves the update
        // stream undispatched.
        switch (refParallel.getMultiplicityType()) {
            case CONCRETE:
                // The stream keeps the same name on both sides of the dispatch.
                refParallel.addPort(new ModuleDispatchDescriptor.BroadcastStreamDispatch(s.getLocatedName(), s.getLocatedName()));
                break;
            case SINGLE:
                refParallel.addPort(new ModuleDispatchDescriptor.SingletonStreamDispatch(s.getLocatedName(), s.getLocatedName()));
                break;
            default:
                break;
        }
    }

    /**
     * Transform this operator into a pseudo-module that can be instantiated by
     * a {@link ModuleReference}, after checking that all of its data
     * constructs can be parallelized.
     *
     * @param inApp
     *            the module in which this operator's streams are declared.
     * @return A new ModuleReference to the new module containing the operator.
     * @throws TypecheckException
     *             if a data construct cannot be parallelized or the
     *             transformation fails.
     */
    private ModuleReference transformIntoParallelModule(App inApp) throws TypecheckException {
        // Every construct is checked before any change is made, so a failure leaves the operator
        // untouched.
        for (Data dat : datarefs.values()) {
            if (!dat.canBeTransformedIntoParallelOperator()) {
                throw new TypecheckException(getLocation(), Msg.format(Messages.getString("App.Operator.CannotBeParallelizedException"), getName()));
            }
        }

        return transformIntoModule(inApp);
    }

    /**
     * This code transforms this operator into a module, which gets plugged
     * into the application in place of this operator.
     *
     * @param inApp
     *            the module in which this operator's streams are declared.
     * @return A new ModuleReference to the new module containing the operator.
     * @throws TypecheckException
     *             if the transformation fails.
     */
    private ModuleReference transformIntoModule(App inApp) throws TypecheckException {
        // Keep the original descriptor for the module reference, then clear it here. The copy made
        // below reads this operator's descriptor, so it is no longer parallel and does not
        // transform again.
        ModuleDispatchDescriptor refParallel = getParallelDescriptor();
        setDispatchDescriptor(App.NO_PARALLELISM);

        // The matching pop is in the finally block, so the parse context stays balanced even when
        // the transformation throws.
        inApp.getAppParseContext().pushPseudoModule();

        try {
            // Make a module named after this operator within the owning module's file.
            App subApp = new App(inApp.getAppParseContext(), inApp.getFilename() + "." + getName(), new ModuleParseContext(refParallel.isParallel() ? 2 : 0)) {
                @Override
                public Location getLocation() {
                    // Problems found inside the pseudo-module are reported at this operator's
                    // location.
                    return Operator.this.getLocation();
                }
            };

			subApp.setModuleStorageMethod(getStorageMethod());
            subApp.setDataDistributionPolicy(inApp.getDataDistributionPolicy());

            subApp.importEverything(inApp, null, null, LocatedString.wrap(getName(), typecheckInfo.getLocation()), true);

            int port = 0;
            Stream[] subInputs = new Stream[getInputCount()];
            for (int i = 0; i < getInputCount(); ++i) {
                Stream inputStream = getInput(i).getStream();
                // A stream of the same name already in the sub-module (for example an imported
                // one) is reused. Otherwise an explicit input stream is created with the same
                // handle and schema.
                subInputs[i] = subApp.getStream(inputStream.getName());
                if (subInputs[i] == null) {
                    subInputs[i] = new Stream(subApp, inputStream.getLocatedName(), inputStream.getSchema());
                    subInputs[i].setTupleHandle(inputStream.getTupleHandle());
                    subInputs[i].setSchema(inputStream.getSchema());
                    subInputs[i].setExplicitInputStream(true);
                    subApp.addStream(subInputs[i]);
                }
            }

            Stream[] subOutputs = new Stream[getOutputCount()];
            for (int i = 0; i < getOutputCount(); ++i) {
                Stream outputStream = getOutput(i).getStream();
                // Output streams follow the same rule: reuse by name, otherwise create an explicit
                // output stream with the same handle.
                subOutputs[i] = subApp.getStream(outputStream.getName());
                if (subOutputs[i] == null) {
                    subOutputs[i] = new Stream(subApp, outputStream.getLocatedName(), outputStream.getSchema());
                    subOutputs[i].setTupleHandle(outputStream.getTupleHandle());
                    subOutputs[i].setExplicitOutputStream(true);
                    subApp.addStream(subOutputs[i]);
                }
            }

            /*
             * Re-create the operator dynamic variables in the sub-module and
             * dispatch their setter streams into it.
             */

            List<OperatorDynamicVariable> subDynVars = new ArrayList<OperatorDynamicVariable>();
            for (OperatorDynamicVariable dynvar : dynvars) {

                // Setter streams are reused by name or created, and are never exposed as outputs
                // of the sub-module.
                Stream subStream = subApp.getStream(dynvar.getSetterStream().getLocatedName());
                if (subStream == null) {
                    subStream = new Stream(subApp, dynvar.getSetterStream().getLocatedName());
                    subStream.setSchema(dynvar.getSetterStream().getSchema());
                    subStream.setExcludeAsOutputStream(true);
                    subApp.addStream(subStream);
                }

                OperatorDynamicVariable subDynVar = new OperatorDynamicVariable(subApp, dynvar.getLocatedName(), dynvar.getInitialExpr(), dynvar.getTupleHandle(), subStream.getName(), dynvar.getSetterExpression(), dynvar
                        .getStorageMethod());
                subDynVars.add(subDynVar);

                LocatedString inName = dynvar.getSetterStream().getLocatedName();
                Loc<ModuleDispatchDescriptor.DispatchType> dispatch = Loc.wrap(ModuleDispatchDescriptor.DispatchType.BROADCAST, getLocation());
                // Dispatch is BROADCAST by default and SIMPLE when the descriptor has SINGLE
                // multiplicity.
                if (refParallel.getMultiplicityType() == MultiplicityIr.MultiplicityType.SINGLE) {
                    dispatch = Loc.wrap(ModuleDispatchDescriptor.DispatchType.SIMPLE, getLocation());
                }
                // Ports are labelled "input 0", "input 1", and so on, one per operator dynamic
                // variable in list order.
                refParallel.addInputStreamDispatch(null, inName, inName, dispatch, null, "input " + port++);
            }

            /*
             * Copy the owning module's dynamic variables into the sub-module.
             */

            for (ModuleDynamicVariable dynvar : inApp.moduleDynamicVariables()) {
                // Module dynamic variables are copied after the operator ones, each with a
                // dispatch for its update stream.
                transformIntoSubModuleDynVar(dynvar, subApp, refParallel);
            }

            // forceExpand is true, so the copy expands in place when the sub-module is expanded.
            Operator subOperator = new Operator(subApp, this, subInputs, subOutputs, subDynVars, true);
            subApp.addOperator(subOperator);

            LocatedString moduleName;
            // A name override from the descriptor wins. It is wrapped with the operator's name so
            // it keeps the same location.
            if (refParallel.getNameOverride() == null) {
                moduleName = getLocatedName();
            } else {
                moduleName = LocatedString.wrap(refParallel.getNameOverride(), getLocatedName());
            }

            refParallel.resolveSingleStreamCase(subApp);

            // The error stream name is passed only when this operator has an error port.
            return new ModuleReference(inApp, moduleName, subApp, refParallel, hasErrorPort() ? getErrorStream().getLocatedName() : null);
        } catch (StreamBaseException ex) {
            // Wrapped so callers see only TypecheckException; the finally block still pops the
            // pseudo-module.
            throw new TypecheckException(ex);
        } finally {
            inApp.getAppParseContext().popPseudoModule();
        }
    }

    public TypecheckInfo getTypecheckInfo() {
        return typecheckInfo;
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitOperator(this, visitContext);
    }

    @Override
    public String describeType() {
        return getType();
    }

    public Collection<Data> getDatas() {
        // This is a live view of the values in ascending id order, because datarefs is a TreeMap.
        return datarefs.values();
    }

    @Override
    public String toString() {
        return "Operator [datarefs=" + datarefs + ", type=" + type + ", dynvars=" + dynvars + ", typecheckInfo=" + typecheckInfo + ", forceExpand=" + forceExpand + "]->" + super.toString();
    }
}
