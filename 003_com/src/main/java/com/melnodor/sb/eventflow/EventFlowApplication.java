/*
 * Builds a runtime application from an IR tree, which is either read from the root element of an
 * XML document or passed in directly. A first visitor pass builds name maps for every named list.
 * A second visitor then turns each IR node into streams, schemas, constants, dynamic variables,
 * operators, module references, data constructs, imports and interface bindings on this app,
 * typechecking each one and recording most problems in the app's error container. After the walk,
 * dynamic-variable setters are bound and unused imports are checked. Static helpers build single
 * operators and module references from their IR. Query tables are assembled through a descriptor
 * that is filled from one of three table-schema reference forms, and memory-model settings and
 * type metadata are audited against error and warning kinds that can be suppressed.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.ir.AnnotationIr;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.BaseReferenceIr;
import com.melnodor.sb.ir.ConstantIr;
import com.melnodor.sb.ir.ConstantsIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.DataRefIr;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.ir.ErrorInputStreamIr;
import com.melnodor.sb.ir.ErrorOutputStreamIr;
import com.melnodor.sb.ir.ErrorPortIr;
import com.melnodor.sb.ir.ExtensionPointIr;
import com.melnodor.sb.ir.ImplementsInterfaceIr;
import com.melnodor.sb.ir.ImportIr;
import com.melnodor.sb.ir.InputDataRefIr;
import com.melnodor.sb.ir.InputPortIr;
import com.melnodor.sb.ir.InputStreamIr;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.MemoryModelSettingsIr;
import com.melnodor.sb.ir.ModuleDynamicVariableIr;
import com.melnodor.sb.ir.ModuleDynamicVariablesIr;
import com.melnodor.sb.ir.ModuleIr;
import com.melnodor.sb.ir.ModuleParameterDefsIr;
import com.melnodor.sb.ir.ModuleRefIr;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.NamedListIr;
import com.melnodor.sb.ir.NamedSchemasIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.OutputPortIr;
import com.melnodor.sb.ir.OutputStreamIr;
import com.melnodor.sb.ir.ParameterBindingsIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.SuppressErrorIr;
import com.melnodor.sb.ir.SuppressWarningIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.TableSchemaReferenceIr;
import com.melnodor.sb.ir.TypeMetaDataIr;
import com.melnodor.sb.ir.WindowIr;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.parameters.IStorageMethodParamOwner;
import com.melnodor.sb.ir.parameters.JdbcDataParamsIr;
import com.melnodor.sb.ir.parameters.LockSetDataParamsIr;
import com.melnodor.sb.ir.parameters.OpParamsIr;
import com.melnodor.sb.ir.parameters.ParamsFactoryIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.ir.visitor.BaseVisitorIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.dtm.runtime.DTMTablePartitioning;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppJDBCTable;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.ConcreteQueryTable;
import com.melnodor.sb.runtime.Data;
import com.melnodor.sb.runtime.Import;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleDynamicVariable;
import com.melnodor.sb.runtime.ModuleParameters;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.NamedSchemaItem;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.OperatorDynamicVariable;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.TableSchemaItem;
import com.melnodor.sb.runtime.TableSourceDefinition;
import com.melnodor.sb.runtime.TableSourceType;
import com.melnodor.sb.runtime.TableVisibility;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * StreamBase-specific implementation of the {@link App} class, built from an {@link AppIr}.
 */
public class EventFlowApplication extends App implements EventFlowXmlConstants {
    /**
     * Template used by populateTableDescriptor when a query table's schema reference is empty; {0}
     * receives the table's located name.
     */
    static final String NO_SCHEMA_TYPECHECK_MESSAGE = "No table schema defined for {0}";

    /**
     * Used for delayed binding of setters to dynamic variables
     */
    private static class DeferredDynVar {
        /**
         * Variable already registered on the app by addModuleDynamicVariable; only its setter is
         * still pending.
         */
        private final ModuleDynamicVariable dv;
        /**
         * Name of the stream that drives the setter; when Util.isEmpty reports it empty,
         * bindSetter makes no call and the variable gets no setter.
         */
        private final String setterStream;
        private final LocatedString setterExpr;

        public DeferredDynVar(ModuleDynamicVariable dv, String setterStream, LocatedString setterExpr) {
            this.dv = dv;
            this.setterStream = setterStream;
            this.setterExpr = setterExpr;
        }

        /**
         * Called once per queued variable at the end of readApp, after the whole IR has been
         * visited. An exception from addSetter is not handled here; readApp tags it
         * SB-DYNVAR-0000, records it, and goes on with the next variable.
         */
        public void bindSetter() throws StreamBaseException {
            if (!Util.isEmpty(this.setterStream)) {
                this.dv.addSetter(this.setterStream, this.setterExpr);
            }
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(EventFlowApplication.class);
    /**
     * Filled in visit order by addModuleDynamicVariable and drained by the loop at the end of
     * readApp.
     */
    private final List<DeferredDynVar> deferredDynVars = new ArrayList<>();
    /**
     * Root of the IR this app was built from. Besides this instance, the static
     * createAndTypecheckOperator reads it to get an operator's type, and the table-descriptor code
     * reads it on other instances to fetch table-schema and schema IR from imported modules.
     */
    private final AppIr appIr;
    /**
     * Seeded from the parse context, then extended by SuppressWarning nodes during the walk;
     * within this class it is consulted only by addAuditWarning.
     */
    private final Set<Warning.WarningKind> suppressedWarnings = new HashSet<>();
    /**
     * Seeded from the parse context and extended by SuppressError nodes; within this class it is
     * consulted only by addAuditError.
     */
    private final Set<ErrorKind> suppressedErrors = new HashSet<>();

    /**
     * The superclass constructor runs first and stores the contexts. The document's root element
     * is then parsed into an AppIr, and readApp performs the whole build, so a fully built app or
     * an exception is the result.
     */
    public EventFlowApplication(Document doc, String filename, AppParseContext ctxt, ModuleParseContext moduleCtxt, boolean justExtractParameterDefinitions, IProgressMonitor monitor) throws StreamBaseException {
        super(ctxt, filename, moduleCtxt);
        Element docEl = doc.getDocumentElement();
        this.appIr = XmlVisitorIr.In.readFromElement(docEl, AppIr.class);
        this.readApp(ctxt, moduleCtxt, justExtractParameterDefinitions, monitor);
    }

    /**
     * Same build as the document constructor, but takes an already parsed IR; the IR is stored
     * before readApp, which reads it throughout.
     */
    public EventFlowApplication(AppIr appIr, String filename, AppParseContext ctxt, ModuleParseContext moduleCtxt, boolean justExtractParameterDefinitions, IProgressMonitor monitor) throws StreamBaseException {
        super(ctxt, filename, moduleCtxt);
        this.appIr = appIr;
        this.readApp(ctxt, moduleCtxt, justExtractParameterDefinitions, monitor);
    }

    private void readApp(AppParseContext ctxt, final ModuleParseContext moduleCtxt, boolean justExtractParameterDefinitions, IProgressMonitor monitor) throws StreamBaseException {
        // Suppressions from the parse context are loaded before the walk, so the audit checks made
        // while visiting already honour them. Kinds added later by SuppressWarning or
        // SuppressError nodes only affect checks made after those nodes are visited.
        this.suppressedErrors.addAll(ctxt.getSuppressedErrors());
        this.suppressedWarnings.addAll(ctxt.getSuppressedWarnings());
        // First pass: every named list in the IR gets its name map built before any runtime item
        // is created. Later lookups by name, such as getTableSchema or getSchemaIr, run against
        // these lists.
        this.appIr.visit(new BaseVisitorIr<StreamBaseException>() {
            @Override
            public <ListElement extends NamedIrObj> void acceptNamedList(NamedListIr<ListElement> list) throws StreamBaseException {
                list.createNameMap();
                super.acceptNamedList(list);
            }
        });
        final SubMonitor progress = SubMonitor.convert(monitor);
        // A fixed budget of 10000 units. Each visited node reports 1 unit and nested work takes a
        // newChild(1) slice. An app with 200 visited nodes therefore reports roughly 200 of the
        // 10000 units.
        progress.setWorkRemaining(10000);
        // Each accept method turns one kind of IR node into items on the enclosing app.
        // Definitions are looked up by name at the time a node is visited, so the visit order
        // decides what a node can see. For example, an operator's input stream must already exist
        // when the operator is built.
        BaseVisitorIr<StreamBaseException> buildAndTypecheckVisitor = new BaseVisitorIr<StreamBaseException>() {
            @Override
            public void acceptApp(AppIr appIr) throws StreamBaseException {
                // An explicit box load order in the IR takes precedence. Otherwise the base
                // visitor's sorted traversal is used.
                if (appIr.getBoxLoadOrder() != null) {
                    this.visitAppInLoadOrder(appIr);
                } else {
                    this.visitSortedAppIr(appIr);
                }
            }

            @Override
            public void acceptModuleParameterDefs(ModuleParameterDefsIr parameterDefs) throws StreamBaseException {
                // When readApp runs with justExtractParameterDefinitions set, the
                // parameter-definition subtree is the only part of the IR that is visited.
                EventFlowApplication.this.setParameterDefinitions(new ModuleParameters(parameterDefs));
            }

            @Override
            public void acceptAnnotation(AnnotationIr annotation) throws StreamBaseException {
                // The annotation name is matched against App.AppAnnotation. An unknown name
                // throws, which ends the whole walk instead of being recorded and skipped.
                App.AppAnnotation annotationEnum = Util.extractEnum(App.AppAnnotation.class, annotation.name().getLocated());
                if(annotationEnum == null) {
                    throw new StreamBaseException(annotation.name(), Msg.format("Unknown application annotation {0}", annotation.name().get()));
                }
                EventFlowApplication.this.addAnnotation(annotationEnum);
                progress.worked(1);
            }

            @Override
            public void acceptMemoryModelSettings(MemoryModelSettingsIr memoryModelSettings) throws StreamBaseException {
                // The storage settings must be resolved first, because
                // typecheckMemoryModelSettings reads back the resolved storage method and
                // distribution policy.
                EventFlowApplication.this.calculateStorageSettings(memoryModelSettings);
                EventFlowApplication.this.typecheckMemoryModelSettings();
                progress.worked(1);
            }

            @Override
            public void acceptSuppressWarning(SuppressWarningIr warning) throws StreamBaseException {
                // Only audit warnings raised after this node is visited are filtered by this kind.
                EventFlowApplication.this.suppressedWarnings.add(warning.getWarningKind());
            }

            @Override
            public void acceptSuppressError(SuppressErrorIr error) throws StreamBaseException {
                // Only audit errors raised after this node is visited are filtered by this kind.
                EventFlowApplication.this.suppressedErrors.add(error.getErrorKind());
            }

            @Override
            public void acceptTypeMetaData(TypeMetaDataIr typeMetaDataIr) throws StreamBaseException {
                // Name and type are stored before typecheckTypeMetadata, which reads them back
                // through getType, getPackage and getTypeName.
                EventFlowApplication.this.setFullyQualifiedTypeName(typeMetaDataIr.fullyQualifiedName().toString());
                EventFlowApplication.this.setType(typeMetaDataIr.type().get());
                EventFlowApplication.this.typecheckTypeMetadata();
                progress.worked(1);
            }

            @Override
            public void acceptModuleDynamicVariables(ModuleDynamicVariablesIr dynamicVariables) throws StreamBaseException {
                super.acceptModuleDynamicVariables(dynamicVariables);
            }

            @Override
            public void acceptModuleDynamicVariable(ModuleDynamicVariableIr var) throws StreamBaseException {
                // setters are bound after the whole app has been visited
                EventFlowApplication.this.addModuleDynamicVariable(var);
                progress.worked(1);
            }

            @Override
            public void acceptNamedSchemas(NamedSchemasIr namedSchemas) throws StreamBaseException {
                // Each schema in the list is registered as a named schema (isNamed true) and
                // advances progress by 1. A schema that exceeds the size limit throws out of the
                // loop.
                for (SchemaIr namedSchema : namedSchemas) {
                    EventFlowApplication.this.extractSchema(namedSchema, ctxt, true);
                    progress.worked(1);
                }
            }

            @Override
            public void acceptSchema(SchemaIr schemaIr) throws StreamBaseException {
                // Schemas that are not in the named-schema list are registered through addSchema
                // instead of addNamedSchema.
                EventFlowApplication.this.extractSchema(schemaIr, ctxt, false);
                progress.worked(1);
            }

            @Override
            public void acceptInputStream(InputStreamIr inputStream) {
                // The module context may supply a stream from the containing app under this input
                // stream's name. addInputStream returns null for a disabled input stream, and in
                // that case no mapping is tried.
                Stream outerStream = moduleCtxt.getOuterMappedStream(inputStream.name().getLocated());
                Stream innerStream = EventFlowApplication.this.addInputStream(inputStream);
                if (outerStream != null && innerStream != null) {
                    try {
                        // The outer schema is field-mapped onto the inner one, allowing capture
                        // fields to be taken from flat to raw, against the context's
                        // captured-schema bindings. A mapping failure is recorded and the walk
                        // continues.
                        FieldMapUtil.map(EventFlowApplication.this.getLocation(), outerStream.getSchema(), "outer stream at " + outerStream.getLocation().toHumanReadableString(), innerStream.getSchema(), "inner stream at " + innerStream.getLocation().toHumanReadableString(), EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW), moduleCtxt.getCapturedSchemaBindings());
                    } catch (TypecheckException e) {
                        EventFlowApplication.this.getErrors().error("Errors while typechecking stream " + inputStream.getName(), e);
                    }
                }
                progress.worked(1);
            }

            @Override
            public void acceptErrorInputStream(ErrorInputStreamIr errorInputStream) throws StreamBaseException {
                // An error input stream is an ordinary stream flagged as an error stream and
                // registered as the app's error input. A failure of setErrorStream propagates out
                // of the walk.
                Stream stream = EventFlowApplication.this.addStream(errorInputStream.name().getLocated(), errorInputStream.description().get());
                stream.setErrorStream(true);
                EventFlowApplication.this.setErrorInputStream(stream);
                progress.worked(1);
            }

            @Override
            public void acceptErrorOutputStream(ErrorOutputStreamIr errorOutputStream) throws StreamBaseException {
                // A disabled error output stream produces nothing. Otherwise a synthetic operator
                // is built with type "erroroutput", named after the stream plus "box" (stream
                // "errs" gives "errsbox"), and one input port numbered 1 bound to the stream. It
                // is then typechecked and added like any other operator.
                if (!errorOutputStream.disabled().get()) {
                    OperatorIr opIr = new OperatorIr(errorOutputStream.getLocation());
                    opIr.type().set("erroroutput");
                    opIr.name().set(errorOutputStream.name().get() + "box");
                    opIr.opParams().setReference(ParamsFactoryIr.createNewParams(opIr.type().get()));
                    InputPortIr inputPort = new InputPortIr(opIr);
                    inputPort.port1Based().set(1);
                    inputPort.stream().set(errorOutputStream.name());
                    opIr.inputPorts().add(inputPort);
                    Operator op = EventFlowApplication.createAndTypecheckOperator(EventFlowApplication.this, opIr, progress.newChild(1));
                    EventFlowApplication.this.addOperator(op);
                }
                progress.worked(1);
            }

            @Override
            public void acceptOperator(final OperatorIr opIr) throws StreamBaseException {
                // An operator is skipped when it is disabled or when every one of its inputs is
                // disabled; progress still advances by 1 either way.
                if (!opIr.disabled().get() && !opIr.areAllInputsDisabled()) {
                    // The overload taking the module context is chosen only when captured-schema
                    // bindings exist. That overload can additionally check the operator's output
                    // schemas for capture-field conflicts.
                    Operator op = !moduleCtxt.getCapturedSchemaBindings().isEmpty() ? EventFlowApplication.createAndTypecheckOperator(EventFlowApplication.this, opIr, progress.newChild(1), moduleCtxt) : EventFlowApplication.createAndTypecheckOperator(EventFlowApplication.this, opIr, progress.newChild(1));
                    EventFlowApplication.this.addOperator(op);
                }
                progress.worked(1);
            }

            @Override
            public void acceptDataConstruct(DataConstructIr dataConstruct) throws StreamBaseException {
                EventFlowApplication.this.addDataConstruct(dataConstruct);
                progress.worked(1);
            }

            @Override
            public void acceptBaseReference(BaseReferenceIr ref) throws StreamBaseException {
                // Same skip rule as for operators. A failure while building the reference is
                // recorded, the reference is not added, and the walk continues.
                if (!ref.disabled().get() && !ref.areAllInputsDisabled()) {
                    try {
                        EventFlowApplication.this.addModuleReference(EventFlowApplication.createAndTypecheckModuleReference(EventFlowApplication.this, ref, progress.newChild(1)));
                    } catch (StreamBaseException e) {
                        EventFlowApplication.this.getErrors().error(e);
                    }
                }
                progress.worked(1);
            }

            @Override
            public void acceptWindow(WindowIr window) throws StreamBaseException {
                String type = window.type().get();
                // Only the type "materializedwindow", compared ignoring case, builds a window. Any
                // other type is recorded as an illegal-window error.
                if (type.equalsIgnoreCase("materializedwindow")) {
                    EventFlowApplication.this.addData(new AppMaterializedWindow(EventFlowApplication.this, window));
                } else {
                    EventFlowApplication.this.getErrors().error(new StreamBaseException(window, Msg.format(com.melnodor.sb.runtime.Messages.getString("App.IllegalWindowTypeException"), type))); //$NON-NLS-1$
                }
                progress.worked(1);
            }

            @Override
            public void acceptOutputStream(OutputStreamIr outputStream) {
                // addOutputStream returns null for an enabled output stream that was never defined
                // and has no schema. Only a stream with public scope has its schema checked for
                // capture-field conflicts, and a conflict is reported with the stream name and
                // file.
                Stream bound = EventFlowApplication.this.addOutputStream(outputStream);
                if (bound != null && Module.Scope.PUBLIC == bound.getScope()) {
                    try {
                        EventFlowApplication.checkConflict(bound.getSchema(), moduleCtxt);
                    } catch (StreamBaseException e) {
                        EventFlowApplication.this.getErrors().error(outputStream.getLocation(), MessageFormat.format("At outputstream \"{0}\" in {1}, {2}", new Object[]{bound.getName(), bound.getOwnerApp().getFilename(), e.getMessage()}));
                    }
                }
                progress.worked(1);
            }

            @Override
            public void acceptModule(ModuleIr module) throws StreamBaseException {
                String name = module.name().get();
                // Registers the module name and its app value on the parse context; no runtime
                // item is created here.
                ctxt.addModule(name, module.app().get());
                progress.worked(1);
            }

            @Override
            public void acceptConstants(ConstantsIr constants) throws StreamBaseException {
                // Local constants are visited in the order returned by getSortedLocalConstants,
                // not in document order. Each one is sent back through this visitor, so
                // acceptConstant does the work; this method itself reports no progress.
                List<ConstantIr> sorted = constants.getSortedLocalConstants();
                for (ConstantIr constant : sorted) {
                    constant.visit(this);
                }
            }

            @Override
            public void acceptConstant(ConstantIr constant) throws StreamBaseException {
                LocatedString name = null;
                try {
                    name = constant.name().getLocated();
                    LocatedString exprString = constant.expr().getLocated();
                    // The expression is parsed in a fresh expression context of this app. An
                    // expression whose type is CType.NULL is rejected with a message asking for a
                    // cast; any other type is added as a constant.
                    CExpr expr = EventFlowApplication.this.newExprContext().parse(exprString);
                    if (!CType.NULL.equals(expr.getType())) {
                        EventFlowApplication.this.addConstant(name, expr, null);
                    } else {
                        throw new TypecheckException("\"" + constant.expr().get() + "\" must be cast to be used as a constant");
                    }
                } catch (StreamBaseException e) {
                    // If the name was read, any failure is wrapped with the constant's name and
                    // location. SB-CONSTANT-0000 is applied only when no code is set yet, and the
                    // exception is rethrown, so a bad constant ends the walk and progress is not
                    // advanced.
                    StreamBaseException e2 = e;
                    if (name != null) {
                        e2 = new StreamBaseException(name, MessageFormat.format("In constant definition {0}", name), e2);
                    }

                    if (Util.isEmpty(e2.getCode())) {
                        e2.setCode("SB-CONSTANT-0000");
                    }

                    throw e2;
                }
                progress.worked(1);
            }

            @Override
            public void acceptImport(ImportIr anImport) throws StreamBaseException {
                // The source module is resolved first. With an item, only that item is imported,
                // under the optional alias. With no item, everything is imported with the optional
                // prefix and postfix.
                App fromApp = EventFlowApplication.this.getAppParseContext().resolveModuleForImport(anImport.from().getLocated(), moduleCtxt, progress.newChild(1));
                LocatedString item = anImport.item().getLocated();
                if (!Util.isEmpty(item)) {
                    EventFlowApplication.this.importOneThing(fromApp, item, anImport.alias().getLocated(), anImport.from().getLocated());
                } else {
                    EventFlowApplication.this.importEverything(fromApp, anImport.prefix().getLocated(), anImport.postfix().getLocated(), anImport.from().getLocated(), false);
                }
                progress.worked(1);
            }

            @Override
            public void acceptImplementsInterface(ImplementsInterfaceIr anInterface) throws StreamBaseException {
                LocatedString interName = anInterface.moduleRef().getLocated();
                // The interface module is resolved through the app's own module parse context, and
                // the app is then recorded as implementing it.
                App interApp = EventFlowApplication.this.getAppParseContext().resolveModuleForImplement(interName, EventFlowApplication.this.moduleParseContext, progress.newChild(1));
                EventFlowApplication.this.implementsInterface(interApp, interName, EventFlowApplication.this.moduleParseContext);
                progress.worked(1);
            }

            @Override
            public void acceptTableSchema(TableSchemaIr tableSchema) throws StreamBaseException {
                // TableSchema receives the error container, so problems in the table schema are
                // recorded and the schema is still registered under its name.
                TableSchema scm = new TableSchema(tableSchema, EventFlowApplication.this, EventFlowApplication.this.newExprContext(), EventFlowApplication.this.getErrors());
                EventFlowApplication.this.addTableSchema(tableSchema.name().getLocated(), scm, tableSchema.description().get());
                progress.worked(1);
            }
        };

        // In parameter-only mode, just the module-parameter subtree is validated and visited. The
        // setter-binding loop and the unused-import check below still run.
        BaseIr visitMe = justExtractParameterDefinitions ? this.appIr.moduleParams() : this.appIr;
        // Missing required attributes are reported into the same container before the build
        // visitor starts.
        ValidateRequiredVisitorIr.validate(this.getErrors(), visitMe);
        visitMe.visit(buildAndTypecheckVisitor);
        // Setters are bound only after the whole IR has been visited. A failing setter gets code
        // SB-DYNVAR-0000 and is recorded, and the remaining setters are still bound.
        for(DeferredDynVar dv : deferredDynVars) {
            try {
                dv.bindSetter();
            } catch(StreamBaseException exp) {
                exp.setCode("SB-DYNVAR-0000");
                getErrors().error(exp);
            }
        }
        // Runs last, after every import and every use of an imported item has been processed.
        checkForUnusedImports();
    }


    /**
     * Parses the initial expression with a description naming the variable, so parse errors
     * mention it. It then builds a field of the expression's type, named after the variable, on
     * the module's dynamic-variable handle. The variable is registered with its storage method and
     * its setter is queued for readApp. Every failure is tagged SB-DYNVAR-0000 and rethrown.
     */
    private void addModuleDynamicVariable(ModuleDynamicVariableIr moduleDynVar) throws StreamBaseException {
        try {
            ExprContext initExprCtxt = newExprContext();
            CExpr initialExpr = initExprCtxt.parse(LocatedString.unwrap(moduleDynVar.initialExpr().getLocated()), Msg.format("initial value for dynamic variable {0}", moduleDynVar.name().get()));
            // The variable takes whatever type its initial expression has; no declared type is
            // read from the IR.
            TupleFieldRef tfr = new TupleFieldRef(getModuleDynamicVariableHandle(), initialExpr.getType().toField(moduleDynVar.name().getLocated()));
            ModuleDynamicVariable dv = this.addModuleDynamicVariable(tfr, initialExpr, moduleDynVar.storageMethod().get());
            this.deferredDynVars.add(new DeferredDynVar(dv, moduleDynVar.setterStream().get(), moduleDynVar.setterExpr().getLocated()));
        } catch (StreamBaseException exp) {
            exp.setCode("SB-DYNVAR-0000");
            throw exp;
        }
    }


    private void extractSchema(SchemaIr schemaIr, AppParseContext ctxt, boolean isNamed) throws StreamBaseException {
        // createSchema records its own errors; a null result means nothing is registered and the
        // method returns quietly.
        Schema schema = schemaIr.createSchema(this, this.getErrors());
        if (schema == null) {
            return; // any error is already coded up in the error container
        }

        // Default 1MB
        int maxSchemaSize = 1 << 20;
        // The limit defaults to 1 << 20 = 1048576. A configuration file, when present, can replace
        // it with the runtime/schema-max-size parameter, and the default is passed as
        // getIntParameter's first argument.
        if (ctxt.getConfFile() != null) {
            ConfFile cf = ctxt.getConfFile();
            maxSchemaSize = cf.getIntParameter(maxSchemaSize, new String[]{"runtime", "schema-max-size"});
        }

        // Only a size strictly above the limit fails. With the default limit, a size of 1048576
        // passes and 1048577 throws. The exception ends the walk instead of being recorded.
        if (SchemaUtil.getApproximateSize(schema) > maxSchemaSize) {
            throw new StreamBaseException(Msg.format(com.melnodor.sb.runtime.Messages.getString("App.SchemaTooLargeException"), new Object[]{schema.getName(), Integer.valueOf(SchemaUtil.getApproximateSize(schema)), Integer.valueOf(maxSchemaSize)}));
        } else {

            if (isNamed) {
                this.addNamedSchema(schema, schemaIr.getLocation());
            } else {
                this.addSchema(schema, schemaIr.getLocation());
            }
        }
    }


    private void calculateStorageSettings(MemoryModelSettingsIr ir) {
        StorageMethod storageMethod = ir.storageMethod().get();
        TransactionIsolationLevel isolationLevel = ir.transactionIsolationLevel().get();
        String dataDistributionPolicy = ir.dataDistributionPolicy().get();

        // The default module storage keeps the declared method, before any promotion or
        // inheritance below.
        setDefaultModuleStorage(storageMethod);

        // if operators or dynamic variables use transactionalmemory, then the container should
        // be transactionalmemory
        boolean useTm = storageMethod.isTransactionalMemory() ? true : false;
        useTm = useTm ? useTm : operatorsUseTransactionalmemory();
        useTm = useTm ? useTm : dynamicVariablesUseTransactionalMemory();
        storageMethod = useTm ? StorageMethod.TRANSACTIONAL_MEMORY : storageMethod;

        // Top-level modules resolve NONE themselves: storage NONE becomes HEAP, and isolation NONE
        // becomes TransactionIsolationLevel's default value.
        if (!isSubModule()) {
            // top level modules do not inherit
            if (storageMethod == StorageMethod.NONE) {
                storageMethod = StorageMethod.HEAP;
            }

            if (isolationLevel == TransactionIsolationLevel.NONE) {
                isolationLevel = TransactionIsolationLevel.getDefaultValue();
            }
        } else {
            // sub-modules inherit the storage method unless specified by the module;
            // the isolation level always comes from the container
            App parent = this.getModuleParseContext().getContainingApplication();
            if (storageMethod == StorageMethod.NONE && parent != null) {
                storageMethod = parent.getModuleStorageMethod();
            }
            if (parent != null) {
                if (isolationLevel != TransactionIsolationLevel.NONE) {
                    String message = MessageFormat.format("Overriding transaction isolation in sub-module \"{0}\"", this.getFullyQualifiedTypeName());
                    addAuditWarning(Warning.WarningKind.OVERRIDING_TRANSACTION_ISOLATION_LEVEL, message);
                }

                isolationLevel = parent.getModuleTransactionIsolationLevel();
            }
            if (Util.isEmpty(dataDistributionPolicy) && parent != null) {
                dataDistributionPolicy = parent.getDataDistributionPolicy();
            }
        }

        // The stored values are read later by typecheckMemoryModelSettings and, through the
        // getters, by sub-modules inheriting from this app.
        setModuleStorageMethod(storageMethod);
        setModuleTransactionIsolationLevel(isolationLevel);
        setDataDistributionPolicy(dataDistributionPolicy);
    }


    /**
     * Scans every operator in the IR list, including disabled ones. Only operators whose
     * parameters implement IStorageMethodParamOwner are considered, and the scan stops at the
     * first transactional-memory match.
     */
    private boolean operatorsUseTransactionalmemory() {
        boolean found = false;
        for (OperatorIr o : this.appIr.operators()) {
            OpParamsIr p = o.getOpParams();
            if (p instanceof IStorageMethodParamOwner
                    && ((IStorageMethodParamOwner) p).getAttrStorageMethod().get().isTransactionalMemory()) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Scans the module-level dynamic variables map and stops at the first variable whose storage
     * method is transactional memory.
     */
    private boolean dynamicVariablesUseTransactionalMemory() {
        boolean found = false;
        ModuleDynamicVariablesIr variables = this.appIr.moduleDynVars();
        for(ModuleDynamicVariableIr v : variables.getDynamicVariables().values()) {
            if(v.storageMethod().get().isTransactionalMemory()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * A data distribution policy is only allowed with transactional-memory storage. An empty
     * policy passes. A policy together with, for example, HEAP storage raises an
     * INVALID_DATA_DISTRIBUTION_POLICY audit error unless that kind is suppressed.
     */
    private void typecheckMemoryModelSettings() {
        if (getDataDistributionPolicy().isEmpty()) {
            return;
        }

        if (getModuleStorageMethod().isTransactionalMemory()) {
            return;
        }

        String message = MessageFormat.format("Data distribution policy \"{0}\" cannot be specified with a storage method of \"{1}\"", getDataDistributionPolicy(), getModuleStorageMethod());
        addAuditError(ErrorKind.INVALID_DATA_DISTRIBUTION_POLICY, message);
    }

    private void typecheckTypeMetadata() {

        // module type information is missing; derive it instead
        if (getType() == TypeMetaDataIr.Type.UNDEFINED) {
            addAuditWarning(Warning.WarningKind.MISSING_TYPE_METADATA, "Type information missing.  Upgrade module.");
            setDerivedTypeInformation();
            return;
        }

        // make sure that the package declaration and the file name are consistent.
        String packageName = this.getPackage();
        if (packageName.isEmpty()) {
            addAuditWarning(Warning.WarningKind.DEFAULT_PACKAGE, "Use of default package is discouraged.");
        }

        Path directory = getDirectory();
        // A non-empty package with no directory is an error. The comparison below needs a
        // directory, so it runs only when one exists.
        if (!packageName.isEmpty() && directory == null) {
            String message = MessageFormat.format("Package \"{0}\" is not in a directory", packageName);
            addAuditError(ErrorKind.INVALID_DIRECTORY_PATH, message);
        }

        if (!packageName.isEmpty() && directory != null) {
            // The package segments are compared with the same number of trailing directory names.
            // Package "a.b" with directory "src/a/b" gives startIndex 3 - 2 = 1, and [a, b]
            // matches. If the directory has fewer names than the package has segments, startIndex
            // is negative, the list stays empty, and a mismatch is reported.
            String[] packageParts = packageName.split("[.]");
            List<String> directoryParts = new ArrayList<>();
            int startIndex = directory.getNameCount() - packageParts.length;
            if (startIndex >= 0) {
                for (int i = startIndex; i < directory.getNameCount(); i++) {
                    directoryParts.add(directory.getName(i).toString());
                }
            }
            if (!Arrays.equals(packageParts, directoryParts.toArray(new String[0]))) {
                String message = MessageFormat.format("Package name {0} inconsistent with directory \"{1}\"",
                                                      packageName, directory.toString());
                addAuditError(ErrorKind.INVALID_DIRECTORY_PATH, message);
            }
        }

        // Make sure the file name is consistent with the name of the module defined in the file.
        String typeName = this.getTypeName();
        // The type name must equal the file prefix exactly; the comparison is case-sensitive.
        if (!typeName.equals(this.getFilePrefix())) {
            String message = MessageFormat.format("Type name \"{0}\" does not match file prefix \"{1}\"", typeName, this.getFilePrefix());
            addAuditError(ErrorKind.INVALID_FILE_NAME, message);
        }

        // make sure that the file extension is correct.
        String suffix = getFileSuffix();
        // The suffix is checked only when one is present: INTERFACE needs "sbint" and MODULE needs
        // "sbapp". Any other type trips the assertion when assertions are enabled.
        if (!Util.isEmpty(suffix)) {
            TypeMetaDataIr.Type type = this.getType();
            boolean mismatch = false;
            switch(getType()) {
                case INTERFACE:
                    mismatch = !suffix.equals("sbint");
                    break;
                case MODULE:
                    mismatch = !suffix.equals("sbapp");
                    break;
                case UNDEFINED:
                    break;
                default:
                    assert(false) : "Invalid type " + type;
                    break;
            }
            if (mismatch) {
                String message = MessageFormat.format("Type \"{0}\" does not match file suffix \"{1}\"", type, suffix);
                addAuditError(ErrorKind.INVALID_FILE_SUFFIX, message);
            }
        }
    }


    /**
     * A suppressed kind is dropped without a trace. Otherwise the audit error is recorded at the
     * app's location.
     */
    private void addAuditError(ErrorKind errorKind, String message) {
        if (suppressedErrors.contains(errorKind)) {
            return;
        }
        getErrors().addAuditError(errorKind, getLocation(), message);
    }


    /**
     * A suppressed kind is dropped. Otherwise the warning is recorded at the app's location.
     */
    private void addAuditWarning(Warning.WarningKind warningKind, String message) {
        if (suppressedWarnings.contains(warningKind)) {
            return;
        }
        getErrors().addWarning(warningKind, getLocation(), message);
    }


    /**
     * Create an Operator from its IR description.
     * @param app the app in which the operator occurs
     * @param opIr the operator IR
     * @return a non-null Operator
     */
    public static Operator createAndTypecheckOperator(EventFlowApplication app, OperatorIr opIr, IProgressMonitor monitor) {
        // Without a module context, the capture-field conflict check on output schemas is skipped.
        return createAndTypecheckOperator(app, opIr, monitor, null);
    }

    /**
     * Resolves data references, input and output ports, the error port and operator dynamic
     * variables. It then runs the type-specific typechecker and assembles the Operator. Most
     * problems are recorded in the app's error container instead of thrown, so an Operator is
     * returned even for a faulty IR node.
     */
    public static Operator createAndTypecheckOperator(EventFlowApplication app, OperatorIr opIr, IProgressMonitor monitor, ModuleParseContext moduleCtxt) {
        LocatedString opName = opIr.name().getLocated();
        String description =  opIr.description().get();
        HashMap<String, Data> dataRefsMap = new HashMap<>();
        TypecheckErrors errors = app.getErrors();
        // Each data reference is looked up by name in the app. An empty name, or a name not found
        // there, falls back to maybeImportTable. Resolved data is stored under the reference's id,
        // and an id used twice is reported, with the later data replacing the earlier one in the
        // map.
        for(DataRefIr dataref : opIr.dataRefs()) {
            Data data = dataref.name().isEmpty() ? null : app.getData(dataref.name().get());

            try {
                if(data == null) {
                    LocatedString tableName = dataref.name().getLocated();
                    data = app.maybeImportTable(tableName);
                }

                if(errors.errorIfTrue(data == null, dataref, com.melnodor.sb.runtime.Messages.getString("App.Operator.UndefinedDataConstructException", dataref.name().get()))) {
                    errors.errorIfTrue(dataRefsMap.put(dataref.id().get(), data) != null, dataref, com.melnodor.sb.runtime.Messages.getString("App.Operator.DuplicateDataConstructException"), dataref.id().get());
                }
            } catch (StreamBaseException e) {
                errors.error(e);
            }

        }


        OpParamsIr opParams = opIr.getOpParams();
        // Collects each input's dispatch and each output port according to the operator's
        // multiplicity. After typechecking, it is checked for concurrency warnings and handed to
        // the Operator.
        ModuleDispatchDescriptor ppd = new ModuleDispatchDescriptor(app, opParams.multiplicity(), errors);

        // Progress out of 100: 5 for inputs, 5 for outputs, 90 for the typechecker.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // Both arrays are indexed by port position. A disabled port, or an output port with no
        // stream name, leaves null in its slot.
        Stream[] inStreams = new Stream[opIr.inputPorts().size()];
        Stream[] outStreams = new Stream[opIr.outputPorts().size()];

        SubMonitor inputProgress = progress.newChild(5).setWorkRemaining(inStreams.length);
        int i = 0;
        // An input port needs an existing stream with a schema. For a good stream, an expression
        // context holding that stream's fields is used to add the input dispatch. A disabled port
        // is reported as a missing input using a 1-based number, so the third port is reported as
        // 3.
        for (InputPortIr inputPort : opIr.inputPorts()) {
            if (!inputPort.disabled().get()) {
                LocatedString streamName = inputPort.stream().getLocated();
                Stream stream = streamName == null ? null : app.getStream(streamName);

                inStreams[i] = stream;

                if (app.getErrors().errorIfTrue(stream == null, inputPort, Msg.format(com.melnodor.sb.runtime.Messages.getString("App.Operator.UndefinedInputException"), streamName))) {
                    if (app.getErrors().errorIfTrue(stream == null || stream.getSchema() == null, inputPort, Msg.format("Operator {0}, input stream {1} is not defined", opName, i + 1))) {
                        ExprContext exprCtxt = app.newExprContext();
                        exprCtxt.addFieldReferences(stream);
                        try {
                            ppd.addInputStreamDispatch(inputPort, exprCtxt, "input " + (i + 1));
                        } catch (TypecheckException e) {
                            errors.error(e);
                        }
                    }
                }
            } else {
                app.getErrors().error(opParams, Msg.format(com.melnodor.sb.runtime.Messages.getString("App.Operator.MissingInputException"), opName, new Integer(i + 1)));
            }
            i++;
            inputProgress.worked(1);
        }

        SubMonitor outputProgress = progress.newChild(5).setWorkRemaining(outStreams.length);
        i = 0;
        // An output port's stream is created with no description if the app does not have it yet,
        // so an operator can introduce its own output streams. Each named output is added as a
        // BasicOutputStreamDispatch that uses the stream's name for both names. A disabled output
        // port is reported as a missing output.
        for (OutputPortIr outputPort : opIr.outputPorts()) {
            if (!outputPort.disabled().get()) {
                LocatedString streamName = outputPort.stream().getLocated();
                Stream stream = null;
                if (streamName != null) {
                    stream = app.getStream(streamName);
                    if (stream == null) {
                        stream = app.addStream(streamName, (String) null);
                    }
                    try {
                        ppd.addPort(new ModuleDispatchDescriptor.BasicOutputStreamDispatch(stream.getLocatedName(), stream.getLocatedName()));
                    } catch (TypecheckException e) {
                        errors.error(e);
                    }
                }
                outStreams[i] = stream;
            } else {
                app.getErrors().error(outputPort, Msg.format(com.melnodor.sb.runtime.Messages.getString("App.Operator.MissingOutputException"), opName, new Integer(i + 1)));
            }
            i++;
            outputProgress.worked(1);
        }

        // Null when the operator has no error port.
        Stream errorStream = makeErrorStream(app, opName, opIr.getErrorPort());

        List<OperatorDynamicVariable> dynvars = new ArrayList<>();
        // Each operator dynamic variable is built on its own. A failure is recorded, and that
        // variable is left out of the list passed to the typechecker and the Operator.
        for(ModuleDynamicVariableIr dynamicVariable : opIr.opDynamicVariables()) {
            try {
                dynvars.add(new OperatorDynamicVariable(app, dynamicVariable));
            } catch (StreamBaseException e) {
                errors.error(e);
            }
        }


        OpTypecheckContext ctxt = new OpTypecheckContext(app, opName, inStreams, outStreams, opIr, dataRefsMap, dynvars);
        // The operator type is taken from the app's IR and normalized. It selects which
        // typechecker is created for this operator.
        LocatedString type = ParamsFactoryIr.getNormalizedType(app.appIr.getOperatorType(opIr));

        OpTypechecker typeChecker = OpTypechecker.createTypechecker(type, ctxt, app.getErrors());
        assert typeChecker != null : "TypeChecker for " + type + " could not be created!";
        assert progress != null : "progress was null";
        // The typechecker receives the remaining 90 units of progress; the assertions only fire
        // when assertions are enabled.
        TypecheckInfo info = typeChecker.typecheck(app, progress.newChild(90));
        assert info != null : "Got a null TypecheckInfo for operator " + opName;

        info.checkForWarningsFromConcurrencySettings(ppd, app);


        Operator operator = new Operator(app, opName, ppd, type, info, inStreams, ctxt.getInputHandles(), outStreams, dynvars, description);

        // More output ports than typechecked output schemas is an error. For example, two output
        // ports with one schema is reported as a missing schema for the operator.
        if (operator.getOutputCount() > operator.getTypecheckInfo().getOutputSchemaCount()) {
            app.getErrors().error(opIr, MessageFormat.format("Missing output schema for {0}", operator.getName()));
        }

        // The check runs only with a module context and when the typecheck info asks for it. The
        // first conflicting output schema stops the loop and is reported with the operator name
        // and file.
        if (moduleCtxt != null && info.checkForCaptureFieldConflict()) {
            try {
                for (Schema str : operator.getTypecheckInfo().getOutputSchemas()) {
                    checkConflict(str, moduleCtxt);
                }
            } catch (StreamBaseException e) {
                app.getErrors().error(operator.getLocation(), MessageFormat.format("In outputstream of operator \"{0}\" in {1}, {2}", new Object[]{operator.getName(), operator.getOwnerApp().getFilename(), e.getMessage()}));
            }
        }

        // The error stream is attached after construction because the Operator constructor does
        // not take it.
        operator.setErrorStream(errorStream);

        return operator;
    }


    /**
     * Only a schema with capture fields, that is one whose non-capture field count differs from
     * its field count, is expanded from raw to flat against the captured bindings. A null schema
     * is skipped. The expansion's return value is unused; what callers see is whether it throws.
     */
    static void checkConflict(Schema currentSchema, ModuleParseContext ctxt) throws StreamBaseException {
        if ((currentSchema != null) && SchemaUtil.getNonCaptureFieldCount(currentSchema) != currentSchema.getFieldCount()) {
            SchemaUtil.expandCaptureFields(Location.NOWHERE, currentSchema, EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT), ctxt.getCapturedSchemaBindings());
        }
    }


    /**
     * Returns null when there is no error port. An error port with no stream raises a warning and
     * is given an empty stream name located at the port. The name is then looked up or created
     * like any other, and the stream is flagged as an error stream, with a flagging failure
     * recorded.
     */
    private static Stream makeErrorStream(EventFlowApplication app, LocatedString name, ErrorPortIr errorPort) {
        LocatedString streamName = null;
        Stream errorStream = null;
        if (errorPort != null) {
            streamName = errorPort.stream().getLocated();
            if (Util.isEmpty(streamName)) {
                app.addWarning(Warning.WarningKind.UNCONNECTED_ERROR_PORT_OR_STREAM, errorPort.getLocation(), MessageFormat.format("The error port on {0} is not connected to any stream", name));
                streamName = LocatedString.wrap("", errorPort.stream());
            }
            errorStream = app.getStream(streamName);
            if (errorStream == null) {
                errorStream = app.addStream(streamName, errorPort.description().get());
            }
            try {
                errorStream.setErrorStream(true);
            } catch (TypecheckException e) {
                app.getErrors().error(e);
            }
        }
        return errorStream;
    }
    
    /**
     * Does all its work in the constructor; getBuiltItem returns the finished ModuleReference.
     */
    private static class ModuleReferenceBuilder {

        private final ModuleReference ref;

        /**
         * Set by setupParameters, which must run before buildInputMap and the multiplicity switch
         * use it.
         */
        private ModuleDispatchDescriptor parallelParams;

        /**
         * Must be assigned before setupParameters, which reads its multiplicity and checks whether
         * it is an extension point.
         */
        private BaseReferenceIr irRef;

        private Params moduleParameterValues;


        public ModuleReferenceBuilder(EventFlowApplication app, BaseReferenceIr ref, IProgressMonitor monitor) throws StreamBaseException {
            // Missing required attributes are recorded and construction goes on.
            ValidateRequiredVisitorIr.validate(app.getErrors(), ref);

            this.irRef = ref;
            LocatedString refName = ref.name().getLocated();
            this.setupParameters(app, ref.parameterBindings());
            // Input schemas, input tables and constant overrides are gathered before any
            // resolution. Each of these helpers throws on its first problem, which aborts the
            // reference.
            Map<LocatedString, Schema> inputStreamSchemas = this.getInputStreamSchemas(app, ref);
            Map<LocatedString, Relation> inputTables = this.getInputTables(app, ref);
            Map<String, ConstantIr> constantOverrides = this.getConstantOverrides(app, ref);
            App subApp = null;
            ModuleParseContext moduleContext = null;
            SubMonitor progress = SubMonitor.convert(monitor, 100);
            LocatedString file = ref.file().getLocated();
            // The input port map is built before the sub-module is resolved, because it is passed
            // into the sub-module's parse context.
            Map portMap = this.parallelParams.buildInputMap(refName, ref, app, inputTables);
            // Without a file, no sub-module is resolved, subApp stays null, and the reference is
            // still built.
            if (!Util.isEmpty(file)) {
                // CONCRETE and SINGLE require a module reference and resolve through
                // app.resolveModule with 90 units of progress; the context is given 2 when the
                // descriptor is parallel and 0 otherwise. INTERFACE requires an extension point,
                // uses FOR_EXTENSION_POINT mode, and resolves through the parse context with 20
                // units. Resolution errors are rethrown at the file's location with a reference to
                // the original location.
                switch(parallelParams.getMultiplicityType()) {
                    case CONCRETE:
                    case SINGLE:
                        moduleContext = new ModuleParseContext(app, app.getContainerScopeParams(), this.moduleParameterValues, inputStreamSchemas, inputTables, constantOverrides, ModuleParseContext.InterfaceMode.NORMAL, this.parallelParams.isParallel() ? 2 : 0, portMap);
                        if (!(ref instanceof ModuleRefIr)) {
                            throw new TypecheckException(this.parallelParams, "Only interface multiplicity is available for extension points");
                        }

                        try {
                            subApp = app.resolveModule(file, moduleContext, progress.newChild(90));
                        } catch (StreamBaseException ex) {
                            throw new StreamBaseException(file.getLocation().withLocationReference(ex.getLocation()), ex.getMessage(), ex);
                        }
                        break;
                    case INTERFACE:
                        moduleContext = new ModuleParseContext(app, app.getContainerScopeParams(), this.moduleParameterValues, inputStreamSchemas, inputTables, constantOverrides, ModuleParseContext.InterfaceMode.FOR_EXTENSION_POINT, 0, portMap);
                        if (!(ref instanceof ExtensionPointIr)) {
                            throw new TypecheckException(this.parallelParams, "Interface multiplicity is not available for module references");
                        }

                        try {
                            subApp = app.getAppParseContext().resolveModule(file, moduleContext, progress.newChild(20));
                        } catch (StreamBaseException ex) {
                            throw new StreamBaseException(file.getLocation().withLocationReference(ex.getLocation()), ex.getMessage(), ex);
                        }
                        break;
                }
            }

            // The PUBLIC_STATE annotation on the containing app is copied onto the resolved
            // sub-app.
            if (subApp != null && app.hasAnnotation(App.AppAnnotation.PUBLIC_STATE)) {
                subApp.addAnnotation(App.AppAnnotation.PUBLIC_STATE);
            }

            // The output map needs the resolved sub-app, so it is built only after resolution.
            this.parallelParams.buildOutputMap(refName, ref, app, subApp);
            LocatedString errorStream = this.buildErrorString(app, ref.errorPort().get(), ref);
            // The remaining progress is reset to 80 no matter how much the resolution step used,
            // and the ModuleReference receives all of it.
            progress.setWorkRemaining(80);
            this.ref = new ModuleReference(app, refName, file, subApp, this.parallelParams, errorStream, moduleContext, progress.newChild(80));
        }


        private void setupParameters(EventFlowApplication app, ParameterBindingsIr paramBindings) throws StreamBaseException {
            // The descriptor is built from the reference's own multiplicity. An externally defined
            // extension point also records its extension-point id on it.
            this.parallelParams = new ModuleDispatchDescriptor(app, this.irRef.multiplicity(), app.getErrors());
            if (this.irRef instanceof ExtensionPointIr) {
                ExtensionPointIr extensionPoint = (ExtensionPointIr) this.irRef;
                if (extensionPoint.isExternallyDefined().get()) {
                    this.parallelParams.setExtensionPointId(extensionPoint.extensionPoint().getLocated());
                }
            }

            this.moduleParameterValues = paramBindings.toParams();
        }

        /**
         * Keys are the input names inside the module and values are the schemas of the connected
         * streams in this app. A missing connection, an unknown stream, a stream without a schema,
         * or a disabled reference throws at the first failing port.
         */
        private Map<LocatedString, Schema> getInputStreamSchemas(EventFlowApplication app, BaseReferenceIr ref) throws StreamBaseException {
            Map<LocatedString, Schema> inputStreamSchemas = new HashMap<>();
            for (InputPortIr inputPort : ref.inputPorts()) {
                LocatedString nameInModule = inputPort.name().getLocated();
                LocatedString streamNameInThisApp = inputPort.stream().getLocated();
                if (Util.isEmpty(streamNameInThisApp)) {
                    throw new StreamBaseException(LocUtil.coalesce(streamNameInThisApp, inputPort), MessageFormat.format("On {0} stream {1} must be connected", new Object[]{this.irRef.name().get(), nameInModule}));
                }

                Stream streamInThisApp = app.getStream(streamNameInThisApp);
                if (streamInThisApp != null && !ref.disabled().get()) {
                    if (streamInThisApp.getSchema() == null) {
                        throw new TypecheckException(streamNameInThisApp, Msg.format("Stream \"{0}\" does not have a schema set", streamInThisApp.getName()));
                    }

                    inputStreamSchemas.put(nameInModule, streamInThisApp.getSchema());
                } else {
                    throw new TypecheckException(streamNameInThisApp, Msg.format(com.melnodor.sb.runtime.Messages.getString("App.ModuleRef.UndefinedInputException"), this.irRef.name().getLocated(), streamNameInThisApp));
                }
            }

            return inputStreamSchemas;
        }

        /**
         * Keys are placeholder names inside the module. The mapped table names are resolved
         * through maybeImportTable, so names of tables in sub-modules are accepted too. An
         * unmapped placeholder throws, naming the file when the app's location has one; an unknown
         * table or one without a schema also throws.
         */
        private Map<LocatedString, Relation> getInputTables(EventFlowApplication app, BaseReferenceIr ref) throws StreamBaseException {
            Map<LocatedString, Relation> inputTables = new HashMap<>();
            for (InputDataRefIr dataRef : ref.inputDataRefs()) {
                LocatedString nameInModule = dataRef.name().getLocated();
                LocatedString tableNameInThisApp = dataRef.table().getLocated();
                if (Util.isEmpty(tableNameInThisApp)) {
                    String file = app.getLocation().getFile();
                    String msg;
                    if (Util.isEmpty(file)) {
                        msg = Msg.format("Placeholder table \"{0}\" is not mapped", nameInModule);
                    } else {
                        msg = Msg.format("Placeholder table \"{0}\" is not mapped in file {1}", nameInModule, file);
                    }

                    throw new TypecheckException(tableNameInThisApp, msg);
                }

                Relation tableInThisApp = app.maybeImportTable(tableNameInThisApp);
                if (tableInThisApp == null) {
                    throw new TypecheckException(tableNameInThisApp, Msg.format("Module reference {0} refers to undefined table \"{1}\"", new Object[]{this.irRef.name().get(), tableNameInThisApp}));
                }

                if (tableInThisApp.getSchema() == null) {
                    throw new TypecheckException(tableNameInThisApp, Msg.format("Table \"{0}\" does not have a schema set in module reference {1}", tableInThisApp.getName(), this.irRef.name().getLocated()));
                }

                inputTables.put(nameInModule, tableInThisApp);
            }

            return inputTables;
        }

        /**
         * Retrieve constant overrides
         * @param containingApp the app referencing the module
         * @param ref the reference ir
         * @return a Map from constant name to defining expression
         * @throws StreamBaseException if there is an issue reading the constants
         */
        private Map<String, ConstantIr> getConstantOverrides(EventFlowApplication containingApp, BaseReferenceIr ref) throws StreamBaseException {
            // Only module references carry constant overrides; other references get an empty map.
            // The same constant name given twice throws, citing the earlier override's expression.
            if (ref instanceof ModuleRefIr) {
                ModuleRefIr modRef = (ModuleRefIr) ref;
                ListIrObjs<ConstantIr> consts = modRef.constantOverrides();
                Map<String, ConstantIr> ret = new HashMap<>(consts.size());
                ConstantIr oldVal;
                for (ConstantIr ir : consts) {
                    if ((oldVal = ret.put(ir.getName(), ir)) != null) {
                        throw new TypecheckException(ir.getLocation(), "Constant named " + ir.name() + " has already been overriden with value " + oldVal.getExpr());
                    }
                }
                return ret;
            }
            return Collections.emptyMap();
        }

        /**
         * Returns the error stream name wrapped at the reference's location. The name is null when
         * there is no error port or it names no stream. A named stream missing from the app is
         * created and flagged as an error stream.
         */
        private LocatedString buildErrorString(EventFlowApplication app, ErrorPortIr errorPort, LocatedItem parentLocation) throws StreamBaseException {
            String streamName = null;
            if (errorPort != null && !errorPort.stream().isEmpty()) {
                LocatedString streamNameInThisApp = errorPort.stream().getLocated();
                Stream streamInThisApp = app.getStream(streamNameInThisApp);
                if (streamInThisApp == null) {
                    streamInThisApp = app.addStream(streamNameInThisApp, (String) null);
                    streamInThisApp.setErrorStream(true);
                }

                streamName = streamNameInThisApp.getString();
            }
            
            return LocatedString.wrap(streamName, parentLocation);
        }

        public ModuleReference getBuiltItem() {
            return this.ref;
        }
    }

    public static ModuleReference createAndTypecheckModuleReference(EventFlowApplication app, BaseReferenceIr baseRef, IProgressMonitor monitor) throws StreamBaseException {
        // The error stream is set up from the reference's error port before the builder runs.
        makeErrorStream(app, baseRef.name().getLocated(), baseRef.getErrorPort());
        return (new ModuleReferenceBuilder(app, baseRef, monitor)).getBuiltItem();
    }

    /**
     * Class to represent the output predicate for a stream (ie: the where clause) and a convenience
     * for getting the string representation.
     */
    private class EventStreamPredicate extends StreamPredicate {

        /**
         * Raw predicate text; it is parsed only when parse is called, in the context the base
         * class supplies to doParse.
         */
        private final LocatedString predicate;

        EventStreamPredicate(App module, LocatedString stringPredicate) {
            super(module);

            predicate = stringPredicate;
        }

        @Override
        protected CExpr doParse(ExprContext ctxt) throws ExprException {
            return ctxt.parse(predicate);
        }

        @Override
        public String getStringRep() {
            return predicate.toString();
        }
    }


    /**
     * Working state for one query table, filled by one of the populate methods. The private-schema
     * path leaves tableSchemaName null. An early error return can leave other fields unset, so
     * createAppQueryTable checks for errors before it uses them.
     */
    private class TableDescriptor {
        final QueryDataParamsIr queryDataParamsIr;
        final TableSchemaReferenceIr tableSchemaRefIr;

        final LocatedString tableName;
        LocatedString tableSchemaName;
        TableSchemaIr tableSchemaIr;
        TableSchema tableSchema;
        SchemaIr schemaIr;
        Schema schema;

        TableDescriptor(LocatedString tableName, QueryDataParamsIr queryDataParamsIr) {
            this.tableName = tableName;
            this.queryDataParamsIr = queryDataParamsIr;
            this.tableSchemaRefIr = queryDataParamsIr.tableSchemaRef();
        }

        /**
         * Used only for trace logging and as assertion detail.
         */
        @Override
        public String toString() {
            String description = "TableDescriptor";
            description += " tableName = " + tableName;
            description += " tableSchemaName = " + tableSchemaName;
            description += " schema = " + (schema != null ? schema.toHumanString() : null);
            description += " schemaIr = " + schemaIr;
            description += " tableSchemaIr = " + tableSchemaIr;
            return description;
        }
    }
    /**
     * Factory method to create the correct app table based on the params.
     */
    private AppQueryTable createAppQueryTable(DataConstructIr data) throws TypecheckException {
        LocatedString name = data.name().getLocated();
        String description =  data.description().get();
        QueryDataParamsIr params = (QueryDataParamsIr)data.dataParams().get();
        TypecheckErrors errors = getErrors();
        TableDescriptor tableDescriptor = new TableDescriptor(name, params);

        populateTableDescriptor(errors, tableDescriptor);

        // The check counts every error in the app's container, so an error recorded anywhere
        // earlier in the walk also makes this method return null.
        if (errors.errors().size() != 0) {
            return null;
        }

        logger.trace("createAppQueryTable: " + tableDescriptor);
        assert tableDescriptor.tableSchema != null : tableDescriptor;

        // A table schema whose primary key has no fields is rejected and no table is created.
        if (tableDescriptor.tableSchema.getPrimaryKey().getKeySchema().getFieldCount() == 0) {
            errors.errorIfTrue(true, tableDescriptor.tableSchema.getLocation(), "TableSchema must have a primary index");
            return null;
        }

        boolean doTruncate = params.truncate().get();

        AppQueryTable ret = null;
        TableSourceType sourceType = params.sourceType().get();
        boolean topLevelInput = false;
        // In the main module, a non-interface INPUT table is built as a concrete table and flagged
        // as input. Sub-modules and interfaces keep the INPUT source type.
        if (this.moduleParseContext.isMainModule() && !this.isInterface() && sourceType == TableSourceType.INPUT) {
            sourceType = TableSourceType.CONCRETE;
            topLevelInput = true;
        }

        TableVisibility visibility = TableVisibility.fromShared((boolean)params.shared().get());
        StorageMethod storageMethod = params.storageMethod().get();
        DeltaStreamPortIr delta = params.deltaStreamPort().get();
        switch (sourceType) {

            case CONCRETE:
                try {
                    ConcreteQueryTable concrete = new ConcreteQueryTable(this, name, description, tableDescriptor.schema, storageMethod, tableDescriptor.tableSchema.getIndexes(), visibility, delta);
                    concrete.setTruncate(doTruncate);
                    concrete.setInput(topLevelInput);
                    // Partitioning depends on the table's own storage parameter, not on the
                    // module's resolved storage method.
                    if (params.storageMethod().get().isTransactionalMemory()) {
                        DTMTablePartitioning tablePartitioning = new DTMTablePartitioning(name.getString(), tableDescriptor.tableSchemaIr, tableDescriptor.schemaIr, params);
                        concrete.setTablePartitioning(tablePartitioning);
                    }
                    if (concrete.getSchema() != null) {
                        concrete.setPreloadData(params.preloadedData());
                    }
                    // A table schema name is set only on the named-schema and named-table-schema
                    // paths; the private path leaves it null.
                    if (!Util.isEmpty(tableDescriptor.tableSchemaName)) {
                        concrete.setTableSchemaName(tableDescriptor.tableSchemaName);
                    }
                    ret = concrete;
                } catch (StreamBaseException e) {
                    errors.error(e);
                }
                break;

            case INPUT:
                // Reached only when the remap above did not apply, which the assertion restates
                // for sub-modules and interfaces.
                assert this.moduleParseContext.isSubModule() || this.isInterface();
                Location loc = params.getLocation();
                ret = makeInputTable(name, tableDescriptor.tableSchema, visibility, loc, errors, delta);
                break;

            case CONNECTION:
                // The connection path must be non-empty and have at least two components. A
                // single-component path is rejected with a message giving the expected form.
                String pathStr = params.connectionPath().get();
                if ((pathStr == null) || (pathStr.length() == 0)) {
                    throw new TypecheckException(Msg.format("Connection path may not be empty, in table {0}", data.getName()));
                }
                com.melnodor.sb.util.Path tablePath = new com.melnodor.sb.util.Path(pathStr);
                if (tablePath.getNumComponents() < 2) {
                    throw new TypecheckException(Msg.format("Connection path \"{0}\" is not valid to address a remote table, in table {1}.  \"ContainerName.[ModuleName.]TableName\" is the required format.", pathStr, data.getName()));
                }
                TableSourceDefinition sourceDef = new TableSourceDefinition(sourceType, tablePath);
                ret = ImportQueryTable.createHygenicInputTable(name, this, tableDescriptor.tableSchema.getSchema(), tableDescriptor.tableSchema.getIndexes(), visibility, sourceDef, errors, delta);
                break;

            default:
                // Any other source type throws and no table is created.
                throw new TypecheckException(Msg.format("Source type {0} unexpected in table {1}", sourceType, data.getName()));
        }

        // A table is marked replicated only when it was actually built.
        if (params.replicated().get() && (ret != null)) {
            ret.markReplicated();
        }

        return ret;
    }

    /**
     * Chooses the fill strategy from the form of the schema reference: a named table schema, a
     * named schema wrapped in a private table schema, or a private table schema. An empty
     * reference is reported with the table name.
     */
    private void populateTableDescriptor(TypecheckErrors errors, TableDescriptor tableDescriptor) {
        TableSchemaReferenceIr tableSchemaRefIr = tableDescriptor.tableSchemaRefIr;
        if (tableSchemaRefIr.isNamedTableSchema()) {
            populateFromNamedTableSchema(tableSchemaRefIr, errors, tableDescriptor);

        } else if (tableSchemaRefIr.isNamedSchema()) {
            populateFromNamedSchema(tableSchemaRefIr, errors, tableDescriptor);

        } else if (tableSchemaRefIr.isPrivate()) {
            populateFromPrivateTableSchema(tableSchemaRefIr, errors, tableDescriptor);

        } else {
            assert tableSchemaRefIr.isEmpty();
            errors.error(tableDescriptor.queryDataParamsIr, Msg.format(NO_SCHEMA_TYPECHECK_MESSAGE, tableDescriptor.tableName));
        }
    }


    private void populateFromNamedTableSchema(TableSchemaReferenceIr tableSchemaRefIr, TypecheckErrors errors, TableDescriptor tableDescriptor) {
        assert tableSchemaRefIr.isNamedTableSchema() : tableSchemaRefIr;

        // The referenced item must be a table schema item; anything else, including no item, is
        // reported, and the descriptor is left unfilled.
        Item item = getItem(tableSchemaRefIr.getRefName());
        if (!(item instanceof TableSchemaItem)) {
            errors.error(tableSchemaRefIr, Msg.format("{0} is not a table schema", tableSchemaRefIr));
            return;
        }

        TableSchemaItem tableSchemaItem = (TableSchemaItem) item;
        tableDescriptor.tableSchema = tableSchemaItem.getTableSchema();
        tableDescriptor.tableSchemaName = tableSchemaItem.getLocatedName();

        // For an imported table schema, the module it came from is resolved without progress
        // reporting. That module's IR is then searched under the original, un-aliased name.
        if (tableSchemaItem.isImported()) {
            Import importedItem = tableSchemaItem.getImport();
            LocatedString importName = importedItem.getFileFrom();

            EventFlowApplication importedDefs = null;
            String actualName = tableSchemaItem.getOriginalName();
            try {
                importedDefs = (EventFlowApplication) getAppParseContext().resolveModuleForImport(importName, getModuleParseContext(), new NullProgressMonitor());
            } catch (StreamBaseException e) {
                errors.error(e);
                return;
            }

            tableDescriptor.tableSchemaIr = importedDefs.appIr.getTableSchema(actualName);

            String schemaName = null;
            // A private schema inside the imported table schema is resolved against the imported
            // module.
            if (tableDescriptor.tableSchemaIr.schemaRef().isPrivate()) {
                tableDescriptor.schema = tableDescriptor.tableSchemaIr.schemaRef().resolveSchema(importedDefs, errors);
                tableDescriptor.schemaIr = tableDescriptor.tableSchemaIr.schemaRef().getSchemaIr(importedDefs.appIr);

            } else {
                assert tableDescriptor.tableSchemaIr.schemaRef().isNamed();
                schemaName = tableDescriptor.tableSchema.getSchema().getName();
                tableDescriptor.schemaIr = importedDefs.appIr.getSchemaIr(schemaName);

                // If the named schema is not defined in the imported module itself, it was
                // imported there as well. The lookup follows that one further import by the
                // schema's original name.
                if (tableDescriptor.schemaIr == null) {
                    item = importedDefs.getItem(schemaName);
                    assert item instanceof NamedSchemaItem : item;
                    NamedSchemaItem namedSchemaItem = (NamedSchemaItem) item;
                    actualName = namedSchemaItem.getOriginalName();
                    importedItem = namedSchemaItem.getImport();
                    importName = importedItem.getFileFrom();

                    try {
                        importedDefs = (EventFlowApplication) importedDefs.getAppParseContext().resolveModuleForImport(importName, importedDefs.getModuleParseContext(), new NullProgressMonitor());
                    } catch (StreamBaseException e) {
                        errors.error(e);
                        return;
                    }

                    tableDescriptor.schemaIr = importedDefs.appIr.getSchemaIr(actualName);
                }

                // The schema is looked up by schemaName in whichever module the search ended at.
                tableDescriptor.schema = importedDefs.getNamedSchema(schemaName);
            }

        } else {
            // For a local table schema, every IR comes from this app's own IR, and the table
            // schema and its name come from the item found above.
            tableDescriptor.tableSchemaIr = tableDescriptor.queryDataParamsIr.tableSchemaRef().getTableSchemaIr(appIr);

            // at this point, the table schema is local so we can just get the schema ir
            tableDescriptor.schemaIr = tableDescriptor.tableSchemaIr.schemaRef().getSchemaIr(appIr);
            tableDescriptor.tableSchemaName = item.getLocatedName();
            tableDescriptor.schema = tableDescriptor.tableSchema.getSchema();
        }
    }

    private void populateFromNamedSchema(TableSchemaReferenceIr tableSchemaRefIr, TypecheckErrors errors, TableDescriptor tableDescriptor) {
        assert tableSchemaRefIr.isNamedSchema() : tableSchemaRefIr;

        // In this form, the private table schema's schema reference names a named schema, which
        // must resolve to a NamedSchemaItem.
        SchemaReferenceIr ir = tableSchemaRefIr.getPrivate().schemaRef();
        assert ir != null : tableSchemaRefIr;

        Item item = getItem(ir.getRefName());
        assert item instanceof NamedSchemaItem : item;
        NamedSchemaItem namedSchemaItem = (NamedSchemaItem) item;

        tableDescriptor.schema = namedSchemaItem.getSchema();
        tableDescriptor.tableSchemaName = namedSchemaItem.getLocatedName();
        tableDescriptor.tableSchemaIr = tableSchemaRefIr.getPrivate();
        // The table schema is built from the private IR in this app's context, while the schema
        // and the table schema name come from the named schema item.
        tableDescriptor.tableSchema = new TableSchema(tableDescriptor.tableSchemaIr, this, newExprContext(), getErrors());

        assert tableDescriptor.tableSchemaIr != null : tableSchemaRefIr;
        // For an imported named schema, its IR is fetched from the defining module by original
        // name; a resolution failure is recorded and ends the fill early.
        if (namedSchemaItem.isImported()) {
            Import importedItem = namedSchemaItem.getImport();
            LocatedString importName = importedItem.getFileFrom();

            String actualName = namedSchemaItem.getOriginalName();
            try {
                EventFlowApplication importedDefs = (EventFlowApplication) getAppParseContext().resolveModuleForImport(importName, getModuleParseContext(), new NullProgressMonitor());
                tableDescriptor.schemaIr = importedDefs.appIr.getSchemaIr(actualName);
            } catch (StreamBaseException e) {
                errors.error(e);
                return;
            }

        } else {
            tableDescriptor.schemaIr = tableDescriptor.tableSchemaIr.schemaRef().getSchemaIr(appIr);
        }

        assert tableDescriptor.schemaIr != null : tableDescriptor;
    }

    private void populateFromPrivateTableSchema(TableSchemaReferenceIr tableSchemaRefIr, TypecheckErrors errors, TableDescriptor tableDescriptor) {
        assert tableSchemaRefIr.isPrivate() : tableSchemaRefIr;

        tableDescriptor.tableSchemaIr = tableSchemaRefIr.getTableSchemaIr(appIr);
        // An empty schema reference is recorded but not returned from. The lookups below then run,
        // and a null result leads to the undefined-schema error.
        errors.errorIfTrue(tableDescriptor.tableSchemaIr.schemaRef().isEmpty(), tableDescriptor.queryDataParamsIr, "No schema defined in table {0}", tableDescriptor.tableName);
        if (tableDescriptor.tableSchemaIr.schemaRef().isNamed()) {
            // A named schema is looked up in this app; an inline schema is resolved in place.
            tableDescriptor.schema = getSchema(tableDescriptor.tableSchemaIr.schemaRef().getRefName());
        } else {
            tableDescriptor.schema = tableDescriptor.tableSchemaIr.schemaRef().resolveSchema(this, errors);
        }


        if(tableDescriptor.schema == null) {
            errors.error(new StreamBaseException(tableDescriptor.tableSchemaIr.schemaRef(),
                            Msg.format(com.melnodor.sb.runtime.Messages.getString("App.QT.UndefinedSchemaException"),
                            tableDescriptor.tableSchemaIr.schemaRef().getSchemaName(),
                            tableDescriptor.tableName)));
            return;
        }

        tableDescriptor.schemaIr = tableDescriptor.tableSchemaIr.schemaRef().getSchemaIr(appIr);
        tableDescriptor.tableSchema = new TableSchema(tableDescriptor.tableSchemaIr, this, newExprContext(), getErrors());
        // The private path has no name to record for the table schema.
        tableDescriptor.tableSchemaName = null;
    }

    private LocatedString mangleImportedTableName(LocatedString name) {
        // Dots become underscores behind the prefix "import_", so "m.t" becomes "import_m_t". A
        // null name becomes "import_".
        String mangledName = "import_" + Util.getValue(name, "").replace('.', '_');
        return LocatedString.wrap(mangledName, name);
    }

    /**
     * Looks for the table in this order: under its plain name; under the mangled name; through the
     * module reference named by the first component, via an existing port dispatch for the last
     * component. Only for a two-component name does it build a new import table from the
     * sub-module. Returns null when nothing applies.
     */
    public Relation maybeImportTable(LocatedString name) throws StreamBaseException {
        String unlocName = Util.getValue(name, "");
        Relation t = getRelation(unlocName);
        if (t != null) {
            return t;
        }

        // try mangled name
        LocatedString mangledName = mangleImportedTableName(name);
        com.melnodor.sb.util.Path p = new com.melnodor.sb.util.Path(unlocName);

        String unlocMangle = Loc.unwrap(mangledName);
        t = getRelation(unlocMangle);
        if (t != null) {
            return t;
        }

        // A name whose first component is not a module reference ends the search with null.
        ModuleReference module = getModuleReference(p.getFirstComponent());
        if (module == null) {
            return null;
        }

        // try the shorter version
        LocatedString tableName = LocatedString.wrap(p.getLastComponent(), name);

        // An existing port dispatch for the short name maps it to a relation in this app through
        // its outer name.
        ModuleDispatchDescriptor.PortDispatchDescriptor existingDispatch = module.getPortDescriptorMap().get(tableName);
        if (existingDispatch != null) {
            t = getRelation(existingDispatch.getOuterName());
            if (t != null) {
                return t;
            }
        }

        // A name without a dot that was not found above returns null. A dotted name needs exactly
        // two components.
        if (unlocName.contains(".")) {
            if (p.getNumComponents() != 2) {
                throw new TypecheckException("To use a table more than one level deep in submodules, re-export the table in each module reference");
            }
            // Only a module reference that is neither CONCRETE nor INTERFACE can share a table.
            // The other two kinds throw with an explanatory message.
            switch (module.getMultiplicityType()) {
                case CONCRETE:
                    throw new TypecheckException(module, Msg.format("Unable to use shared table \"{0}\".  Module reference \"{1}\" does not have multiplicity \"single\"", new Object[] { name, module.getName() }));
                case INTERFACE:
                    throw new TypecheckException(module, Msg.format("Unable to use shared table \"{0}\"; \"{1}\" is an extension point.", new Object[] { name, module.getName() }));
                default:
                    AppQueryTable table = module.getSubApp().getTable(tableName);
                    if (table == null) {
                        return null;
                    }
                    TableSourceDefinition source = new TableSourceDefinition(TableSourceType.SUBMODULE, p);
                    ImportQueryTable iqt;
                    // A hygienic sub-app's table is wrapped using the reference's schema bindings;
                    // otherwise an overridden table is made. Both have no visibility and a
                    // SUBMODULE source.
                    if (module.getSubApp().hasAnnotation(App.AppAnnotation.HYGIENIC)) {
                        CapturedSchemas bindings = module.getSchemaBindings();
                        iqt = ImportQueryTable.createHygenicSubmoduleTable(mangledName, this, table, bindings, TableVisibility.NONE, source, getErrors());
                    } else {
                        iqt = ImportQueryTable.createOverriddenTable(mangledName, table, this, TableVisibility.NONE, source, getErrors(), null);
                    }
                    // The new table is registered under the mangled name. A port description is
                    // added only if the reference has none yet for the short name.
                    addData(iqt);
                    if (module.getPortDescriptorMap().get(tableName) == null) {
                        module.addPortDescription(new ModuleDispatchDescriptor.BasicOutputTableDispatch(mangledName, tableName));
                    }
                    t = iqt;
            }
        }
        return t;
    }

    @Override
    protected void validate() throws TypecheckException {
        for (Stream stream : this.streams()) {
            if (stream.isErrorStream() && stream.getTargets().isEmpty() && !stream.isExplicitOutputStream()) {
                String msg = Msg.format("The error stream {0} is unconnected; errors will not be handled", stream.getName());
                if (!CompilerProperties.getInstance().STUDIO.IS_RUNNING) {
                    Msg.warn(msg);
                }
            }
        }
    }

    @Override
    public Location getLocation() {
        return this.appIr.getLocation();
    }

    public AttrString version() {
        return this.appIr.version();
    }
  
    /**
     * Chooses the data kind from the parameter IR's class: query table, JDBC table or lock set.
     * Any other class is reported. A null result, for example from a query table that failed
     * typechecking, is returned but not added to the app.
     */
    public Data addDataConstruct(DataConstructIr dataConstruct) throws StreamBaseException {
        Data data = null;
        BaseIr dataIr = dataConstruct.dataParams().get();
        if(dataIr instanceof QueryDataParamsIr) {
            data = createAppQueryTable(dataConstruct);
        } else if(dataIr instanceof JdbcDataParamsIr) {
            data = new AppJDBCTable(this, dataConstruct, getErrors());
        } else if(dataIr instanceof LockSetDataParamsIr) {
            data = new LockSet(this, dataConstruct, this, getErrors());
        } else {
            getErrors().error(dataIr, Msg.format(com.melnodor.sb.runtime.Messages.getString("App.IllegalDataTypeException"), //$NON-NLS-1$
                                                             dataIr.getClass().getName()));
        }
        if(data != null) {
            addData(data);
        }
        return data;
    }

    /**
     * A disabled input stream returns null and adds nothing. Otherwise the stream is added and
     * forward-declared before its schema is checked, so it exists even when the schema reference
     * is empty or unresolved. Scope and connection are set only after a successful schema merge.
     */
    public Stream addInputStream(InputStreamIr inputStream) {
        Stream stream = null;
        if (!inputStream.disabled().get()) {
            LocatedString streamName = inputStream.name().getLocated();
            stream = addStream(streamName, inputStream.description().get());
            stream.setForwardDeclared(true);
            TypecheckErrors errors = getErrors();
            if (errors.errorIfTrue(inputStream.schemaRef().isEmpty(), stream, com.melnodor.sb.runtime.Messages.getString("App.Stream.NoSchemaException", inputStream.getName()))) { //$NON-NLS-1$
                Schema schema = inputStream.schemaRef().resolveSchema(this, getErrors());
                if(errors.errorIfTrue(schema == null, inputStream.schemaRef(), com.melnodor.sb.runtime.Messages.getString("App.Stream.UndefinedSchemaException", inputStream.schemaRef().getSchemaName()))) { //$NON-NLS-1$
                    try {
                        if (schema != null) {
                            // The resolved schema passes through getSchemaOverride for this stream
                            // name and is merged strictly.
                            stream.mergeSchema(inputStream.schemaRef(), getSchemaOverride(streamName, schema), true);
                            stream.setScope(inputStream.scope().get());
                            stream.setConnection(inputStream.connection().getLocated(), inputStream.connectionWhere().getLocated());
                        }
                    } catch (StreamBaseException e) {
                        errors.error(e);
                    }
                }
            }
        }
        return stream;
    }

    /**
     * The stream may already exist, for example when an operator output port created it. A
     * disabled output stream is created if needed with the given or an empty schema, marked
     * disabled, and returned early.
     */
    public Stream addOutputStream(OutputStreamIr outputStream) {
        LocatedString streamName = outputStream.name().getLocated();
        Stream stream = getStream(streamName);
        Schema schema = null;

        if (!outputStream.schemaRef().isEmpty()) {
            schema = outputStream.schemaRef().resolveSchema(this, getErrors());
            getErrors().errorIfTrue(schema == null, outputStream.schemaRef(),
                                                  MessageFormat.format(com.melnodor.sb.runtime.Messages.getString("App.Stream.UndefinedSchemaException"), outputStream.schemaRef().getSchemaName())); //$NON-NLS-1$
        }

        if (outputStream.disabled().get()) {
            if (stream == null) {
                stream = addStream(streamName, outputStream.description().get());
                if (schema == null) {
                    schema = new Schema(null, SchemaUtil.EMPTY_SCHEMA);
                }
                try {
                    stream.setSchema(schema);
                } catch (StreamBaseException e) {
                    getErrors().error(e);
                }
            }
            stream.setDisabled();
            return stream;
        }

        // An enabled stream that does not exist and has no schema reference is reported, and null
        // is returned at the end.
        if (stream == null) {
            if (!outputStream.schemaRef().isEmpty()) {
                stream = addStream(streamName, outputStream.description().get());
                stream.setForwardDeclared(true);
            } else {
                getErrors().error(outputStream, Msg.format(
                  com.melnodor.sb.runtime.Messages.getString("App.UndefinedOutputStreamException"), streamName)); //$NON-NLS-1$
            }
        }
        if (schema != null && stream!= null) {
            try {
                // A missing strict attribute counts as strict. The resolved schema is merged with
                // that strictness and the stream is marked forward-declared.
                boolean strict = (outputStream.strict() == null) ? true : outputStream.strict().get();
                stream.setIsStrictSchema(true, strict);
                stream.mergeSchema(outputStream.schemaRef().getLocation(), schema, strict);
            } catch (TypecheckException e) {
                getErrors().error(e);
            }
            stream.setForwardDeclared(true);
        }

        LocatedString predicate = outputStream.predicate().getLocated();
        if (stream != null) {
            stream.setExplicitOutputStream(true);
            // A non-empty predicate is attached before it is parsed, and a parse error is
            // recorded. Scope and connection are then set on every surviving stream.
            if (!Util.isEmpty(predicate)) {
                StreamPredicate pred = new EventStreamPredicate(this, predicate);
                stream.setStreamPredicate(pred);
                try {
                    pred.parse();
                } catch (ExprException e) {
                    getErrors().error(e);
                }
            }
            stream.setScope(outputStream.scope().get());
            try {
                stream.setConnection(outputStream.connection().getLocated(), outputStream.connectionWhere().getLocated());
            } catch (StreamBaseException e) {
                getErrors().error(e);
            }
        }

        return stream;
    }

    @Override
    public String toString() {
        return "EventFlowApplication [deferredDynVars=" + deferredDynVars + ", appIr=" + appIr + "] ->" + super.toString();
    }

}
