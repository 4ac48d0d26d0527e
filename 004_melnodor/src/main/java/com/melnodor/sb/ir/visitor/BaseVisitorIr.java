/*
 * Supplies a default visitor for the IR tree in which each typed accept method hands its node to a
 * more general accept method, and every chain ends in acceptBase, which visits the node's
 * children. A subclass overrides only the node kinds it cares about and inherits a full
 * depth-first walk for the rest. The visitor also holds a single list-position context that
 * getName and guidStack read to build indexed names and dotted ID strings. visitSortedAppIr and
 * visitAppInLoadOrder walk an application's fixed sections before and after its boxes.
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
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.ir.parameters.AggregateDimensionIr;
import com.melnodor.sb.ir.parameters.AggregateParamsIr;
import com.melnodor.sb.ir.parameters.BSortParamsIr;
import com.melnodor.sb.ir.parameters.BaseOpParamsIr;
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
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * T is the one checked exception type every accept method may throw; a subclass that picks a
 * RuntimeException type needs no throws clauses, while others must propagate T through every
 * visit.
 */
public class BaseVisitorIr<T extends Exception> implements IrVisitor<T> {
	
	/**
	 * Target list nodes go straight to acceptBase, so only their children are walked and nothing
	 * else is done at this level.
	 */
	@Override
	public void acceptTargetList(TargetListIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptTargetListSections(TargetListIr.TargetListSections ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptTargetListSection(TargetListSectionIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptTargetFieldChange(TargetFieldChangeIr ir) throws T {
		acceptBase(ir);
	}

	/**
	 * Every operator parameter type is routed through acceptBaseOpParams, so a subclass can handle
	 * all parameter blocks with that one override while still overriding specific kinds.
	 */
	@Override
	public void acceptLockParams(LockParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptJdbcParams(JdbcParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptAggregateParams(AggregateParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptAggregateDimension(AggregateDimensionIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptFilterParams(FilterParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptGatherParams(GatherParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptMapParams(MapParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptDelayParams(DelayParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptQueryOperatorParams(QueryOperatorParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	/**
	 * FieldSpec is treated as a list of IR objects, reaching acceptBase by way of acceptListIrObjs
	 * and acceptList, so list-level overrides also see it.
	 */
	@Override
	public void acceptQueryOpFieldSpec(QueryOperatorParamsIr.FieldSpec ir) throws T {
		acceptListIrObjs(ir);
	}

	@Override
	public void acceptQueryOpRange(QueryOperatorParamsIr.Range ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptQueryOpField(QueryOperatorParamsIr.Field ir) throws T {
		acceptBase(ir);
	}


	/**
	 * Preloaded query data has no grouping of its own and just walks its children.
	 */
	@Override
	public void acceptQueryDataPreloadedData(QueryDataParamsIr.PreloadedData ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptSplitParams(SplitParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptSeqNumParams(SeqNumParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptSequenceParams(SequenceParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptBSortParams(BSortParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptHeartbeatParams(HeartbeatParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptPatternParams(PatternParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptIterateParams(IterateParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptUnionParams(UnionParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptMergeParams(MergeParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptDecisionTableParams(DecisionTableParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}
	
	@Override
	public void acceptTibcoAMSParams(TibcoAMSParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptJavaParams(JavaParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	/**
	 * Java instance parameters are treated as a named value map, so an acceptNamedValueMap
	 * override also covers them.
	 */
	@Override
	public void acceptJavaInstanceParams(JavaParamsIr.InstanceParams ir) throws T {
		acceptNamedValueMap(ir);
	}

	@Override
	public void acceptJoinParams(JoinParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	@Override
	public void acceptAppMaterializedWindowParams(WindowsParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}
	
	@Override
	public void acceptEmptyParams(EmptyParamsIr ir) throws T {
		acceptBaseOpParams(ir);
	}

	/**
	 * The module variable, multiplicity, cluster, partition and parameter nodes below all walk
	 * their children with no extra step.
	 */
	@Override
	public void acceptModuleDynamicVariables(ModuleDynamicVariablesIr irObj) throws T {
          acceptBase(irObj);
        }

	@Override
	public void acceptModuleDynamicVariable(ModuleDynamicVariableIr irObj) throws T {
          acceptBase(irObj);
        }

	@Override
	public void acceptMultiplicity(MultiplicityIr irObj) throws T {
          acceptBase(irObj);
	}
	
	@Override
	public void acceptClusterAware(ClusterAwareIr irObj) throws T {
          acceptBase(irObj);
	}
	
	@Override
	public void acceptPartitionField(PartitionFieldIr irObj) throws T {
          acceptBase(irObj);
	}

	@Override
	public void acceptConcreteInstanceSpec(ConcreteInstanceSpecIr irObj) throws T {
          acceptBase(irObj);
        }

	@Override
	public void acceptModuleParameter(ModuleParameterIr param)  throws T {
          acceptBase(param);
        }

	/**
	 * Expression arrays share the named value map path with instance params and metadata
	 * properties.
	 */
	@Override
	public void acceptNamedValueExprArray(NamedValueExprArrayIr ir) throws T {
		acceptNamedValueMap(ir);
	}

	/**
	 * Constants, table schemas, data refs, parameter bindings, named and parent schemas, parameter
	 * defs and the app layout all go through acceptListIrObjs.
	 */
	@Override
	public void acceptConstants(ConstantsIr ir) throws T {
		acceptListIrObjs(ir);
	}
	
	@Override
	public void acceptConstant(ConstantIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptIndex(IndexIr ir) throws T {
		acceptBase(ir);
	}
	
	/**
	 * Primary and secondary indexes both route through acceptIndex, so overriding acceptIndex
	 * catches every index kind.
	 */
	@Override
	public void acceptPrimaryIndex(PrimaryIndexIr primaryIndex) throws T {
		acceptIndex(primaryIndex);
	}
	
	@Override
	public void acceptSecondaryIndex(SecondaryIndexIr index) throws T {
		acceptIndex(index);
	}
	
	@Override
	public void acceptIndexField(IndexFieldIr ir) throws T {
		acceptBase(ir);
	}	

	/**
	 * These data parameter nodes go to acceptBase directly, not through acceptBaseOpParams, so an
	 * override of that hook does not see them.
	 */
	@Override
	public void acceptQueryDataParams(QueryDataParamsIr ir) throws T {
		acceptBase(ir);
	}
	
	@Override
	public void acceptJdbcDataParams(JdbcDataParamsIr ir) throws T {
		acceptBase(ir);
	}
	
	@Override
	public void acceptLockSetDataParams(LockSetDataParamsIr ir) throws T {
		acceptBase(ir);
	}
	
	@Override
	public void acceptTableSchemas(TableSchemaIrs ir) throws T {
		acceptListIrObjs(ir);
	}
	
	@Override
	public void acceptTableSchema(TableSchemaIr ir) throws T {
		acceptBase(ir);
	}
	
	/**
	 * Table schema references go through acceptReference, so a bound reference visits its target
	 * instead of its own children.
	 */
	@Override
	public void acceptTableSchemaRef(TableSchemaReferenceIr ir) throws T {
		acceptReference(ir);
	}
	
	@Override
	public void acceptTablePartitioning(TablePartitioningIr ir) throws T {
		acceptBase(ir);
	}
	
	@Override
	public void acceptDataRefs(DataRefsIr ir) throws T {
		acceptListIrObjs(ir);
	}

	@Override
	public void acceptDataRef(DataRefIr ir) throws T {
		acceptBase(ir);
	}
	
	/**
	 * Input, output and error streams are all handled as boxes, so an acceptBox override sees them
	 * along with operators, references, groups, notes and windows.
	 */
	@Override
	public void acceptInputStream(InputStreamIr ir) throws T {
		acceptBox(ir);
	}

	@Override
	public void acceptOutputStream(OutputStreamIr ir) throws T {
		acceptBox(ir);
	}

	@Override
	public void acceptErrorInputStream(ErrorInputStreamIr ir) throws T {
		acceptBox(ir);
	}

	@Override
	public void acceptErrorOutputStream(ErrorOutputStreamIr ir) throws T {
		acceptBox(ir);
	}

	/**
	 * References follow ExtensionPoint or ModuleRef, then BaseReference, BaseOpOrRef, Box and
	 * finally Base, so each level can be intercepted.
	 */
	@Override
	public void acceptBaseReference(BaseReferenceIr ir) throws T {
		acceptBaseOpOrRef(ir);
	}

	@Override
	public void acceptExtensionPoint(ExtensionPointIr ir) throws T {
		acceptBaseReference(ir);
	}

	@Override
	public void acceptModuleRef(ModuleRefIr ir) throws T {
		acceptBaseReference(ir);
	}

	@Override
	public void acceptParameterBindings(ParameterBindingsIr ir) throws T {
		acceptListIrObjs(ir);
	}

	@Override
	public void acceptParameterBinding(ParameterBindingIr ir) throws T {
		acceptBase(ir);
	}
    
	@Override
	public void acceptInputDataRef(InputDataRefIr ir) throws T {
		acceptBase(ir);
	}
    
	@Override
	public void acceptTableExport(TableExportIr ir) throws T {
		acceptBase(ir);
	}

	/**
	 * Input and output ports pass through acceptBasePort, then acceptBaseStreamPort, which error
	 * and delta ports reach directly.
	 */
	@Override
	public void acceptInputPort(InputPortIr ir) throws T {
		acceptBasePort(ir);
	}

	@Override
	public void acceptOutputPort(OutputPortIr ir) throws T {
		acceptBasePort(ir);
	}

	@Override
	public void acceptBaseStreamPort(BaseStreamPortIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptBasePort(BasePortIr ir) throws T {
		acceptBaseStreamPort(ir);
	}

	@Override
	public void acceptErrorPort(ErrorPortIr ir) throws T {
		acceptBaseStreamPort(ir);
	}

	@Override
	public void acceptDeltaStreamPort(DeltaStreamPortIr ir) throws T {
		acceptBaseStreamPort(ir);
	}

	@Override
	public void acceptOperator(OperatorIr ir) throws T {
		acceptBaseOpOrRef(ir);
	}

	@Override
	public void acceptBox(BoxIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptBaseOpOrRef(BaseOperatorOrRefIr ir) throws T {
		acceptBox(ir);
	}

	@Override
	public void acceptNamedSchemas(NamedSchemasIr ir) throws T {
		acceptListIrObjs(ir);
	}

	@Override
	public void acceptParentSchemas(ParentSchemasIr ir) throws T {
		acceptListIrObjs(ir);
	}

	/**
	 * A parent schema is a schema reference, so it follows the bound-or-unbound rule in
	 * acceptReference.
	 */
	@Override
	public void acceptParentSchema(ParentSchemaIr ir) throws T {
		acceptSchemaRef(ir);
	}

	@Override
	public void acceptSchema(SchemaIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptSchemaField(SchemaFieldIr ir) throws T {
		acceptBase(ir);
	}

	/**
	 * List element types and return types both fall back to acceptSchemaFieldType, so that one
	 * override covers all three.
	 */
	@Override
	public void acceptSchemaListElementType(SchemaListElementTypeIr ir) throws T {
		acceptSchemaFieldType(ir);
	}
	
	@Override
	public void acceptSchemaFieldType(SchemaFieldTypeIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptReturnType(ReturnTypeIr ir) throws T {
		acceptSchemaFieldType(ir);
	}
	
	@Override
	public void acceptSchemaRef(SchemaReferenceIr ir) throws T {
		acceptReference(ir);
	}

	@Override
	public <R extends NamedIrObj, P> void acceptReference(ReferenceIr<R, P> ir) throws T {
		// When bound, the target's own visit dispatches to the accept method for the target's
		// kind, and the reference's children are not walked; a target reached from several bound
		// references is visited once per reference.
		if (ir.isBound()) {
			ir.getBound().visit(this);
		}
		else {
			// An unbound reference has no target to follow, so its own children are walked like
			// any other node.
			acceptBase(ir);
		}
	}

	@Override
	public void acceptModuleParameterDefs(ModuleParameterDefsIr ir) throws T {
		acceptListIrObjs(ir);
	}
	
	@Override
	public void acceptModuleParameterDef(ModuleParameterDefIr ir) throws T {
		acceptBase(ir);
	}
	
	@Override
	public <ListElement extends IrObj> void acceptListIrObjs(ListIrObjs<ListElement> ir) throws T{
		// Object lists fall through to acceptList and then acceptBase, which visits the elements
		// as children.
		acceptList(ir);
	}

	@Override
	public <ListElement extends NamedIrObj> void acceptNamedList(NamedListIr<ListElement> ir) throws T {
		// Named lists are object lists, so they share the same path.
		acceptListIrObjs(ir);
	}
	
	@Override
	public void acceptImplementsInterface(ImplementsInterfaceIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptImport(ImportIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public <Ir extends IrObj> void acceptObjPtr(ObjPtrIr<Ir> ir) throws T {
		// The pointer node's own children are walked here; any pointed-to object is visited only
		// if it appears among them.
		acceptBase(ir);
	}

	@Override
	public void acceptDataConstruct(DataConstructIr ir) throws T {
		acceptBox(ir);
	}

	@Override
	public void acceptWindow(WindowIr ir) throws T {
		// A window is a data construct, which is a box, so it follows the box chain.
		acceptDataConstruct(ir);
	}
	
	@Override
	public void acceptAnnotations(AnnotationsIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptAnnotation(AnnotationIr ir) throws T {
		 acceptBase(ir);
	}

	@Override
	public void acceptSuppressWarning(SuppressWarningIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptSuppressError(SuppressErrorIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptGroup(GroupIr ir) throws T {
		// Groups and notes are boxes, while their members and note targets are plain nodes.
		acceptBox(ir);
	}

	@Override
	public void acceptGroupMember(GroupIr.Member ir) throws T {
		acceptBase(ir);
	}
	
	@Override
	public void acceptNote(NoteIr ir) throws T {
		acceptBox(ir);
	}

	@Override
	public void acceptNoteTarget(NoteIr.NoteTarget ir) throws T {
		acceptBase(ir);
	}

	
	@Override
	public void acceptBoxLayout(BoxLayoutIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptApp(AppIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptModule(ModuleIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptAppLayout(AppLayoutIr ir) throws T {
		acceptListIrObjs(ir);
	}

	@Override
	public void acceptComponentLayout(ComponentLayoutIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptModuleMetadata(ModuleMetadataIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptModuleMetadataProperties(ModuleMetadataIr.MetaProperties ir)
			throws T {
		// Metadata properties share the named value map path.
		acceptNamedValueMap(ir);
	}
	
	// Default handlers for all the non-leaf classes
	
	@Override
	public void acceptBase(BaseIr ir) throws T {
		// Every default chain ends here; a subclass that overrides this without calling super
		// stops descent into the whole tree.
		visitChildren(ir.getChildren());
	}

	/**
	 * Public so subclasses and the app walkers can visit any collection of nodes; an empty
	 * collection does nothing.
	 */
	public void visitChildren(Iterable<? extends IrObj> children) throws T {
		for (IrObj child : children) {
			// Null entries are skipped so sparse child lists do not throw.
			if (child != null) {
				// The child's visit calls back the accept method matching its own kind, which is
				// how the walk recurses with the right handler.
				child.visit(this);
			}
		}
	}
	
	/**
	 * Not part of the visitor interface, so it is a protected hook that subclasses override to
	 * treat every parameter block alike.
	 */
	protected void acceptBaseOpParams(BaseOpParamsIr baseParams) throws T {
		acceptBase(baseParams);
	}

	/**
	 * Each attribute kind passes through acceptAttr before acceptBase, giving one place to handle
	 * all attributes.
	 */
	@Override
	public void acceptAttrString(AttrString param) throws T {
		acceptAttr(param);
	}

	@Override
	public void acceptAttrBool(AttrBool param) throws T {
		acceptAttr(param);
	}

	@Override
	public void acceptAttrInt(AttrInt param) throws T {
		acceptAttr(param);
	}

	@Override
	public void acceptAttrDouble(AttrDouble attrDouble) throws T {
		acceptAttr(attrDouble);
	}

	@Override
	public void acceptAttrEnum(AttrEnum<? extends Enum> param) throws T {
		acceptAttr(param);
	}
	
	// List type position

	public static class ListContext {
		/**
		 * Position of the current element in the list, starting at 0; nothing in this class
		 * changes it, so the code that pushes the context must advance it.
		 */
		public int index = 0;
		/**
		 * getName checks this list's descriptor to decide whether names get the index added.
		 */
		public final ListIr<?> list;
		public ListContext(ListIr<?> list) {
			this.list = list;
		}
	}
	
	/**
	 * Only one context is held: push replaces any earlier one and pop sets it to null, without
	 * restoring an outer list's context.
	 */
	private ListContext context;
	
	public void pushListContext(ListContext context) {
		this.context = context;
	}
	public void popListContext() {
		this.context = null;
	}
	public ListContext getListContext() {
		return context;
	}
	protected final String getName(String name) {
		// Names change only while a context is pushed and its list's descriptor asks for indexed
		// names; otherwise the given name is returned unchanged.
		if (getListContext() != null && getListContext().list.getDesc().isIndexedNames()) {
			ListContext ctxt = getListContext();
			// The name is built by XmlVisitorIr.idxName from the name and the current index.
			name = XmlVisitorIr.idxName(name, ctxt.index);
		}
		return name;
	}

	/**
	 * Calculate a GUID-like ID, but one that starts with the given "base" element ID segment, and then tacks on any
	 * additional elements given.  These additional elements can be StreamBase IR objects that implement the
	 * {@link GuidSegmentProvider} interface, non-IR objects of any sort (that will just be included as is), and/or
	 * GUID segments.
	 *
	 * @param base  First segment in the ID
	 * @param names Remaining segments in the ID
	 * @return A GUID-like ID
	 */
	protected String guidStack(String base, Iterator<?> guidStackIter, Object... names) {
		// Pieces are gathered in order: base, stack segments, names, then the list index.
		List<String> guidPieces = new ArrayList<String>();
		// First piece is always just the given ID
		guidPieces.add(base);
		// Add the segments of any GuidSegmentProviders on the given stack
		for (Object obj : Util.iter(guidStackIter)) {
			// Stack entries that are not segment providers are dropped outright, unlike extra
			// names, where plain objects are kept as text.
			if (obj instanceof GuidSegmentProvider) {
				GuidSegmentProvider s = (GuidSegmentProvider) obj;
				guidPieces.add(s.getGuidSegment());
			}

		}
		// append all remaining names
		for (Object name : names) {
			// For example, guidStack("b", an iterator over one provider whose segment is "s", "x",
			// 3) inside a list context at index 2 collects b, s, x, 3 and 2.
			if (name instanceof GuidSegmentProvider) {
				// If the given object is a StreamBase IR object that knows how to generate its own
				// GUID-like ID, then do so, and use that as the GUID-like ID segment for the given
				// element
				GuidSegmentProvider v = (GuidSegmentProvider) name;
				guidPieces.add(v.getGuidSegment());
			} else if (name instanceof IrObj) {
				// If it's not a GuidSegmentProvider but it IS an IrObj, then ignore it -- other segments in the
				// GUID stack will provide adequate GUID segments
			} else if (name != null) {
				// Non-IR values such as strings and numbers are used through toString, and nulls
				// are left out so they add no segment.
				guidPieces.add(name.toString());
			}
		}
		// If we're inside a list, append the current position
		if (getListContext() != null) {
			// The list index goes last, so two elements with the same base in one list get
			// different IDs, provided the index has been advanced.
			guidPieces.add(Integer.toString(getListContext().index));
		}

		// The collected pieces are joined by Util.dotSeparate.
		return Util.dotSeparate(guidPieces.toArray());
	}

	/**
	 * Calculate a GUID-like ID, including the given "base" element ID segment, and then tacking on any additional
	 * elements given.  These additional elements can be StreamBase IR objects that implement the
	 * {@link GuidSegmentProvider} interface, non-IR objects of any sort (that will just be included as is), and/or GUID
	 * segments.
	 *
	 * @param base  First segment in the ID
	 * @param names Remaining segments in the ID
	 * @return A GUID-like ID
	 */
	public String guid(String base, Object... names) {
		// An empty stack iterator means only the base, the names and any list index make up the
		// ID.
		return guidStack(base, Collections.emptyList().iterator(), names);
	}
	
	/**
	 * Walks the fixed leading sections, then every box in the order getOrderedBoxes gives, then
	 * the trailing sections.
	 */
	protected void visitSortedAppIr(AppIr app) throws T {
		visitPreBoxes(app);
		
		for (IrObj box : app.getOrderedBoxes()) {
			// Boxes are visited directly here, not through visitChildren.
			box.visit(this);
		}
		
		visitPostBoxes(app);
	}
	
	/**
	 * Same outline as visitSortedAppIr, but boxes come in the order getBoxLoadOrder gives.
	 */
	protected void visitAppInLoadOrder(AppIr app) throws T {
		visitPreBoxes(app);
		
		List<BoxIr> boxes = app.getBoxLoadOrder();
		// A null load order visits no boxes, but the leading and trailing sections are still
		// walked.
		if (boxes != null) {
			// visitChildren skips null entries in the load order.
			visitChildren(boxes);
		}
		
		visitPostBoxes(app);
	}

	private void visitPreBoxes(AppIr ir) throws T {
		// Schemas, constants, parameters and the error input stream are visited before any box;
		// each accessor's result is visited without a null check, so every section object must
		// exist.
		for (IrObj child : new IrObj[] {
				ir.metadata(),
				ir.annotations(),
                ir.typeMetaData(),
                ir.memoryModelSettings(),
				ir.interfaces(),
				ir.imports(),
				ir.namedSchemas(),
				ir.constants(),
				ir.moduleParams(),
				ir.moduleDynVars(),
				ir.schemas(),
				ir.tableSchemas(),
				ir.errorInputStream()
		}) {
			child.visit(this);
		}
	}
	private void visitPostBoxes(AppIr ir) throws T {
		// Notes, groups and submodules come after all boxes, under the same rule that each must be
		// non-null.
		for (IrObj child : new IrObj[] {
				ir.notes(),
				ir.groups(),
				ir.subModules(),
		}) {
			child.visit(this);
		}
	}

	@Override
	public void acceptMemoryModelSettings(MemoryModelSettingsIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	public void acceptTypeMetaData(TypeMetaDataIr ir) throws T {
		acceptBase(ir);
	}

    @Override
	public <ValueClass> void acceptAttr(Attr<ValueClass> param) throws T {
		// All attribute kinds end here and then walk their children like any other node.
		acceptBase(param);
	}

	@Override
	public <ListElement> void acceptList(ListIr<ListElement> list) throws T {
		// Every list type ends here, so a list's elements are visited as its children through
		// visitChildren.
		acceptBase(list);
	}

	@Override
	public void acceptNamedValueMap(NamedValueMapIr ir) throws T {
		acceptBase(ir);
	}

	@Override
	 public void acceptListStringParam(ListStringParamIr ir) throws T {
    	// A string list parameter goes straight to acceptBase, not to acceptList, so list
    	// overrides do not see it.
    	acceptBase(ir);
    }
}
