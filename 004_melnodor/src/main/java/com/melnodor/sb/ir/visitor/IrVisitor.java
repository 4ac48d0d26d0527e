/*
 * Declares one callback per kind of IR node so a visitor can walk an IR tree, and lets every
 * callback throw the exception type T that the implementing visitor picks. A walk starts by
 * handing a visitor to a node's visit method, as LookupVisitorIr does with
 * hayStack.visit(visitor). The visitors in this document extend BaseVisitorIr and override only
 * the entries they need, calling super to keep the walk going. Because T escapes from visit, a
 * visitor can end a walk early: LookupVisitorIr throws FoundItException from acceptBase and
 * catches it around the visit call to return the match. The overrides shown keep a stack of nodes
 * in step with the walk, so they rely on pushing before and popping after the super call.
 */
package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.ir.AnnotationIr;
import com.melnodor.sb.ir.AnnotationsIr;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.BaseOperatorOrRefIr;
import com.melnodor.sb.ir.BasePortIr;
import com.melnodor.sb.ir.BaseReferenceIr;
import com.melnodor.sb.ir.BaseStreamPortIr;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.ir.ConstantIr;
import com.melnodor.sb.ir.ConstantsIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.DataRefIr;
import com.melnodor.sb.ir.DataRefsIr;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.ir.ErrorInputStreamIr;
import com.melnodor.sb.ir.ErrorOutputStreamIr;
import com.melnodor.sb.ir.ErrorPortIr;
import com.melnodor.sb.ir.ExtensionPointIr;
import com.melnodor.sb.ir.GroupIr;
import com.melnodor.sb.ir.ImplementsInterfaceIr;
import com.melnodor.sb.ir.ImportIr;
import com.melnodor.sb.ir.IndexFieldIr;
import com.melnodor.sb.ir.IndexIr;
import com.melnodor.sb.ir.InputDataRefIr;
import com.melnodor.sb.ir.InputPortIr;
import com.melnodor.sb.ir.InputStreamIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIr;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.MemoryModelSettingsIr;
import com.melnodor.sb.ir.ModuleDynamicVariableIr;
import com.melnodor.sb.ir.ModuleDynamicVariablesIr;
import com.melnodor.sb.ir.ModuleIr;
import com.melnodor.sb.ir.ModuleMetadataIr;
import com.melnodor.sb.ir.ModuleParameterDefIr;
import com.melnodor.sb.ir.ModuleParameterDefsIr;
import com.melnodor.sb.ir.ModuleParameterIr;
import com.melnodor.sb.ir.ModuleRefIr;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.NamedListIr;
import com.melnodor.sb.ir.NamedSchemasIr;
import com.melnodor.sb.ir.NoteIr;
import com.melnodor.sb.ir.ObjPtrIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.OutputPortIr;
import com.melnodor.sb.ir.OutputStreamIr;
import com.melnodor.sb.ir.ParameterBindingIr;
import com.melnodor.sb.ir.ParameterBindingsIr;
import com.melnodor.sb.ir.ParentSchemaIr;
import com.melnodor.sb.ir.ParentSchemasIr;
import com.melnodor.sb.ir.PartitionFieldIr;
import com.melnodor.sb.ir.ReferenceIr;
import com.melnodor.sb.ir.ReturnTypeIr;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaListElementTypeIr;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.SecondaryIndexIr;
import com.melnodor.sb.ir.SuppressErrorIr;
import com.melnodor.sb.ir.SuppressWarningIr;
import com.melnodor.sb.ir.TableExportIr;
import com.melnodor.sb.ir.TablePartitioningIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.TableSchemaIrs;
import com.melnodor.sb.ir.TableSchemaReferenceIr;
import com.melnodor.sb.ir.TypeMetaDataIr;
import com.melnodor.sb.ir.WindowIr;
import com.melnodor.sb.ir.layout.AppLayoutIr;
import com.melnodor.sb.ir.layout.ComponentLayoutIr;
import com.melnodor.sb.ir.metadata.Attr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrDouble;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrInt;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.parameters.AggregateDimensionIr;
import com.melnodor.sb.ir.parameters.AggregateParamsIr;
import com.melnodor.sb.ir.parameters.BSortParamsIr;
import com.melnodor.sb.ir.parameters.BoxLayoutIr;
import com.melnodor.sb.ir.parameters.ConcreteInstanceSpecIr;
import com.melnodor.sb.ir.parameters.DecisionTableParamsIr;
import com.melnodor.sb.ir.parameters.DelayParamsIr;
import com.melnodor.sb.ir.parameters.EmptyParamsIr;
import com.melnodor.sb.ir.parameters.FilterParamsIr;
import com.melnodor.sb.ir.parameters.GatherParamsIr;
import com.melnodor.sb.ir.parameters.HeartbeatParamsIr;
import com.melnodor.sb.ir.parameters.IterateParamsIr;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.ir.parameters.JdbcDataParamsIr;
import com.melnodor.sb.ir.parameters.JdbcParamsIr;
import com.melnodor.sb.ir.parameters.JoinParamsIr;
import com.melnodor.sb.ir.parameters.ListStringParamIr;
import com.melnodor.sb.ir.parameters.LockParamsIr;
import com.melnodor.sb.ir.parameters.LockSetDataParamsIr;
import com.melnodor.sb.ir.parameters.MapParamsIr;
import com.melnodor.sb.ir.parameters.MergeParamsIr;
import com.melnodor.sb.ir.parameters.NamedValueExprArrayIr;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.parameters.PatternParamsIr;
import com.melnodor.sb.ir.parameters.PrimaryIndexIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.ir.parameters.QueryOperatorParamsIr;
import com.melnodor.sb.ir.parameters.SeqNumParamsIr;
import com.melnodor.sb.ir.parameters.SequenceParamsIr;
import com.melnodor.sb.ir.parameters.SplitParamsIr;
import com.melnodor.sb.ir.parameters.TibcoAMSParamsIr;
import com.melnodor.sb.ir.parameters.UnionParamsIr;
import com.melnodor.sb.ir.parameters.WindowsParamsIr;
import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.targetlist.TargetListSectionIr;

/**
 * Base interface for classes deriving functionality from the IR tree system.
 * {@code IrVisitor} classes may, optionally, throw {@link Exception}s of a specific type.
 *
 * @param <T> The type of {@link Exception} thrown by the overridden methods.
 *
 * @see BaseVisitorIr
 *
 */
public interface IrVisitor<T extends Exception> {
    /**
     * Entry for the shared BaseIr type. LookupVisitorIr and SchemaResolvingVisitorIr override it
     * to push the node, call super, then pop, so during the walk their stack holds the chain of
     * BaseIr nodes from the root down to the current one. An override that throws partway through
     * skips the pop after super. LookupVisitorIr therefore pops the matched node itself before
     * throwing, which leaves only its ancestors for IrUtil.bottomItemOfType to search.
     */
    void acceptBase(BaseIr irObj) throws T;

    void acceptNamedValueMap(NamedValueMapIr namedValueMap) throws T;

    /**
     * The element type has no bound, so this entry also serves lists of plain values.
     * acceptListIrObjs narrows the element type to IrObj and acceptNamedList narrows it to
     * NamedIrObj, so an implementation can tell the three kinds of list apart by which entry is
     * called.
     */
    public <ListElement> void acceptList(ListIr<ListElement> list) throws T;

    public <ListElement extends IrObj> void acceptListIrObjs(ListIrObjs<ListElement> list) throws T;

    public <ListElement extends NamedIrObj> void acceptNamedList(NamedListIr<ListElement> list) throws T;

    public void acceptListStringParam(ListStringParamIr listStringParam) throws T;

    <ValueClass> void acceptAttr(Attr<ValueClass> attr) throws T;

    /**
     * Takes AttrEnum over a wildcard of the raw Enum type, so an enum-valued attribute of any enum
     * class reaches this single entry. AttrString, AttrBool, AttrInt and AttrDouble each have
     * their own entry below, while acceptAttr above takes any Attr by its value type.
     */
    void acceptAttrEnum(AttrEnum<? extends Enum> attrEnum) throws T;

    void acceptAttrString(AttrString attrString) throws T;

    void acceptAttrBool(AttrBool attrBool) throws T;

    void acceptAttrInt(AttrInt attrInt) throws T;

    void acceptAttrDouble(AttrDouble attrDouble) throws T;

    void acceptTargetList(TargetListIr targetList) throws T;

    /**
     * TargetListSections is a type nested in TargetListIr, and it has an entry of its own so a
     * visitor can act on it apart from the enclosing TargetListIr and from each
     * TargetListSectionIr.
     */
    void acceptTargetListSections(TargetListIr.TargetListSections targetListSections) throws T;

    void acceptTargetListSection(TargetListSectionIr section) throws T;

    void acceptTargetFieldChange(TargetFieldChangeIr change) throws T;

    /**
     * Every entry from acceptLockParams down to acceptEmptyParams takes a type from the parameters
     * package. Because the interface gives no default bodies, adding a parameters type here means
     * adding an implementation to every class that implements IrVisitor directly.
     */
    void acceptLockParams(LockParamsIr lockParams) throws T;

    void acceptJdbcParams(JdbcParamsIr jdbcParams) throws T;

    void acceptAggregateParams(AggregateParamsIr aggregateParams) throws T;

    void acceptAggregateDimension(AggregateDimensionIr aggregateDimension) throws T;

    void acceptFilterParams(FilterParamsIr filterParams) throws T;

    void acceptGatherParams(GatherParamsIr gatherParams) throws T;

    void acceptMapParams(MapParamsIr mapParams) throws T;

    void acceptQueryOperatorParams(QueryOperatorParamsIr queryDataParams) throws T;

    /**
     * FieldSpec, Range and Field are types nested in QueryOperatorParamsIr. Each gets its own
     * entry, separate from acceptQueryOperatorParams, so an override can handle one of them
     * without handling the whole parameters object.
     */
    void acceptQueryOpFieldSpec(QueryOperatorParamsIr.FieldSpec fieldSpec) throws T;

    void acceptQueryOpRange(QueryOperatorParamsIr.Range range) throws T;

    void acceptQueryOpField(QueryOperatorParamsIr.Field field) throws T;

    void acceptSplitParams(SplitParamsIr splitParams) throws T;

    void acceptSeqNumParams(SeqNumParamsIr seqNumParams) throws T;

    void acceptSequenceParams(SequenceParamsIr sequenceParams) throws T;

    void acceptBSortParams(BSortParamsIr BSortParams) throws T;

    void acceptDelayParams(DelayParamsIr delayParams) throws T;

    void acceptHeartbeatParams(HeartbeatParamsIr heartbeatParams) throws T;

    void acceptPatternParams(PatternParamsIr patternParams) throws T;

    void acceptIterateParams(IterateParamsIr iterateParams) throws T;

    void acceptUnionParams(UnionParamsIr unionParams) throws T;

    void acceptMergeParams(MergeParamsIr mergeParams) throws T;

    void acceptJavaParams(JavaParamsIr unionParams) throws T;

    /**
     * InstanceParams is nested in JavaParamsIr and has an entry separate from acceptJavaParams.
     */
    void acceptJavaInstanceParams(JavaParamsIr.InstanceParams javaInstanceParams) throws T;

    void acceptJoinParams(JoinParamsIr mergeParams) throws T;

    void acceptDecisionTableParams(DecisionTableParamsIr decisionTableParams) throws T;

    void acceptTibcoAMSParams(TibcoAMSParamsIr tibcoAMSParams) throws T;

    void acceptAppMaterializedWindowParams(WindowsParamsIr materializedWindowsParams) throws T;

    void acceptEmptyParams(EmptyParamsIr emptyParams) throws T;

    /**
     * The collection type and the single ModuleDynamicVariableIr have separate entries, so an
     * override can act once for the whole group and again for each variable. Constants, DataRefs,
     * ParameterBindings, ParentSchemas, ModuleParameterDefs, Annotations and TableSchemas follow
     * the same pattern further down.
     */
    void acceptModuleDynamicVariables(ModuleDynamicVariablesIr moduleDynamicVariables) throws T;

    void acceptModuleDynamicVariable(ModuleDynamicVariableIr moduleDynamicVariable) throws T;

    void acceptMultiplicity(MultiplicityIr multiplicity) throws T;

    public void acceptClusterAware(ClusterAwareIr clusterAware) throws T;

    void acceptPartitionField(PartitionFieldIr partitionField) throws T;

    public void acceptConcreteInstanceSpec(ConcreteInstanceSpecIr concreteInstanceSpec) throws T;

    public void acceptModuleParameter(ModuleParameterIr moduleParameter) throws T;

    void acceptNamedValueExprArray(NamedValueExprArrayIr namedValueExprArray) throws T;

    public void acceptConstants(ConstantsIr constants) throws T;

    public void acceptConstant(ConstantIr constant) throws T;

    /**
     * IndexIr, PrimaryIndexIr and SecondaryIndexIr each have their own entry, and PrimaryIndexIr
     * comes from the parameters package rather than the ir package.
     */
    public void acceptIndex(IndexIr index) throws T;

    public void acceptPrimaryIndex(PrimaryIndexIr primaryIndex) throws T;

    public void acceptSecondaryIndex(SecondaryIndexIr secondaryIndex) throws T;

    public void acceptIndexField(IndexFieldIr indexField) throws T;

    void acceptQueryDataParams(QueryDataParamsIr queryDataParams) throws T;

    /**
     * PreloadedData is nested in QueryDataParamsIr and is handled through this entry, not through
     * acceptQueryDataParams.
     */
    void acceptQueryDataPreloadedData(QueryDataParamsIr.PreloadedData preloadedData) throws T;

    void acceptJdbcDataParams(JdbcDataParamsIr jdbcDataParams) throws T;

    void acceptLockSetDataParams(LockSetDataParamsIr lockSetDataParams) throws T;

    public void acceptTableSchemas(TableSchemaIrs tableSchemas) throws T;

    public void acceptTableSchema(TableSchemaIr schemaIr) throws T;

    public void acceptTableSchemaRef(TableSchemaReferenceIr ref) throws T;

    public void acceptTablePartitioning(TablePartitioningIr tablePartitioning) throws T;

    public void acceptDataRefs(DataRefsIr dataRefs) throws T;

    public void acceptDataRef(DataRefIr dataRef) throws T;

    public void acceptInputStream(InputStreamIr inputStream) throws T;

    public void acceptOutputStream(OutputStreamIr outputStream) throws T;

    public void acceptErrorInputStream(ErrorInputStreamIr errorInputStream) throws T;

    public void acceptErrorOutputStream(ErrorOutputStreamIr errorOutputStream) throws T;

    /**
     * One of several entries that take a base type: acceptBase, acceptBaseReference,
     * acceptBaseStreamPort, acceptBasePort and acceptBaseOpOrRef. They are declared next to
     * entries for concrete types such as acceptInputPort and acceptOperator, so an implementation
     * can choose whether to act at the base level or the concrete level.
     */
    void acceptBaseReference(BaseReferenceIr reference) throws T;

    public void acceptExtensionPoint(ExtensionPointIr extPoint) throws T;

    public void acceptModuleRef(ModuleRefIr moduleRef) throws T;

    public void acceptParameterBindings(ParameterBindingsIr bindings) throws T;

    public void acceptParameterBinding(ParameterBindingIr binding) throws T;

    public void acceptInputDataRef(InputDataRefIr inputDataRef) throws T;

    public void acceptTableExport(TableExportIr tableExport) throws T;

    public void acceptBaseStreamPort(BaseStreamPortIr port) throws T;

    public void acceptBasePort(BasePortIr port) throws T;

    /**
     * InputPortIr and ErrorPortIr nodes are also where SerializeOptionsTransform strips connection
     * attributes when INCLUDE_CONNECTIONS is absent.
     */
    public void acceptInputPort(InputPortIr inputPort) throws T;

    public void acceptOutputPort(OutputPortIr outputPort) throws T;

    public void acceptErrorPort(ErrorPortIr errorPort) throws T;

    public void acceptDeltaStreamPort(DeltaStreamPortIr deltaStreamPort) throws T;

    public void acceptOperator(OperatorIr operator) throws T;

    public void acceptBox(BoxIr box) throws T;

    public void acceptBaseOpOrRef(BaseOperatorOrRefIr baseOpOrRef) throws T;

    public void acceptNamedSchemas(NamedSchemasIr namedSchemas) throws T;

    public void acceptParentSchemas(ParentSchemasIr parents) throws T;

    public void acceptParentSchema(ParentSchemaIr parent) throws T;

    public void acceptSchema(SchemaIr schemaIr) throws T;

    public void acceptSchemaField(SchemaFieldIr schemaFieldIr) throws T;

    public void acceptSchemaListElementType(SchemaListElementTypeIr schemaListElementTypeIr) throws T;

    public void acceptSchemaFieldType(SchemaFieldTypeIr schemaFieldTypeIr) throws T;

    /**
     * LookupVisitorIr and SchemaResolvingVisitorIr override this entry. After super, if a provider
     * is set and the reference is named, they fetch the SchemaIr by that name and visit it with
     * the same visitor. This lets a search reach fields of referenced schemas. A null result is
     * skipped. A schema already on the stack is warned about instead of visited: if schema A holds
     * a reference to A, the second visit finds A on the stack and stops there.
     */
    public void acceptSchemaRef(SchemaReferenceIr ref) throws T;

    /**
     * Generic over the referenced type R, which is bounded to NamedIrObj, and over P, which has no
     * bound. acceptSchemaRef and acceptTableSchemaRef are separate entries that take their own
     * reference types.
     */
    public <R extends NamedIrObj, P> void acceptReference(ReferenceIr<R, P> ref) throws T;

    public void acceptModuleParameterDefs(ModuleParameterDefsIr moduleParamDefs) throws T;

    public void acceptModuleParameterDef(ModuleParameterDefIr moduleParam) throws T;

    public void acceptImplementsInterface(ImplementsInterfaceIr implementsInterfaceIr) throws T;

    public void acceptImport(ImportIr importIr) throws T;

    /**
     * Generic over the type pointed to, bounded to IrObj.
     */
    public <Ir extends IrObj> void acceptObjPtr(ObjPtrIr<Ir> ref) throws T;

    public void acceptDataConstruct(DataConstructIr ddlIr) throws T;

    public void acceptWindow(WindowIr windowIr) throws T;

    public void acceptAnnotations(AnnotationsIr annotations) throws T;

    public void acceptAnnotation(AnnotationIr annotation) throws T;

    public void acceptMemoryModelSettings(MemoryModelSettingsIr memoryModelSettingsIr) throws T;

    public void acceptTypeMetaData(TypeMetaDataIr typeMetadataIr) throws T;

    public void acceptSuppressWarning(SuppressWarningIr suppressWarningIr) throws T;

    public void acceptSuppressError(SuppressErrorIr suppressErrorIr) throws T;

    public void acceptGroup(GroupIr group) throws T;

    /**
     * Member and NoteTarget are nested in GroupIr and NoteIr, and each gets its own entry apart
     * from acceptGroup and acceptNote.
     */
    public void acceptGroupMember(GroupIr.Member member) throws T;

    public void acceptNote(NoteIr note) throws T;

    public void acceptNoteTarget(NoteIr.NoteTarget noteTarget) throws T;

    /**
     * SerializeOptionsTransform leaves BoxLayoutIr and AppLayoutIr objects out of XML output
     * unless INCLUDE_BOUNDS is set, and leaves GroupIr objects out unless INCLUDE_GROUPS is set.
     */
    public void acceptBoxLayout(BoxLayoutIr boxLayoutIr) throws T;

    public void acceptApp(AppIr appIr) throws T;

    public void acceptModule(ModuleIr importIr) throws T;

    public void acceptAppLayout(AppLayoutIr appLayoutIr) throws T;

    public void acceptComponentLayout(ComponentLayoutIr compLayoutIr) throws T;

    public void acceptModuleMetadata(ModuleMetadataIr moduleMetadataIr) throws T;

    /**
     * MetaProperties is nested in ModuleMetadataIr and has an entry separate from
     * acceptModuleMetadata.
     */
    public void acceptModuleMetadataProperties(ModuleMetadataIr.MetaProperties metaProperties) throws T;
    
    /**
     * A new node type needs an entry here and an implementation in every class that implements
     * this interface directly, since the interface declares no default bodies.
     */
    public void acceptReturnType(ReturnTypeIr returnTypeIr) throws T;
}
