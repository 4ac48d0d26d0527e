/*
 * Builds an AppIr in memory through chained calls, each of which creates IR nodes and adds them to
 * the one AppIr held by the builder, then returns the builder. Operators are created with numbered
 * input and output ports, and their own parameter object is cast to the concrete params type and
 * filled in. connect links boxes by writing stream names into those ports, and dataConnect
 * attaches data references to operators. Both look boxes up by name in the app when they are
 * called, so every box must be added before it is named in a connection.
 */
package com.melnodor.sb.ir.util;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.BaseOperatorOrRefIr;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.ConstantIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.DataRefIr;
import com.melnodor.sb.ir.ImportIr;
import com.melnodor.sb.ir.InputPortIr;
import com.melnodor.sb.ir.InputStreamIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.OutputPortIr;
import com.melnodor.sb.ir.OutputStreamIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SecondaryIndexIr;
import com.melnodor.sb.ir.SuppressErrorIr;
import com.melnodor.sb.ir.SuppressWarningIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.TypeMetaDataIr;
import com.melnodor.sb.ir.parameters.AggregateDimensionIr;
import com.melnodor.sb.ir.parameters.AggregateParamsIr;
import com.melnodor.sb.ir.parameters.BSortParamsIr;
import com.melnodor.sb.ir.parameters.DataRefIdentified;
import com.melnodor.sb.ir.parameters.FilterParamsIr;
import com.melnodor.sb.ir.parameters.GatherParamsIr;
import com.melnodor.sb.ir.parameters.HeartbeatParamsIr;
import com.melnodor.sb.ir.parameters.IterateParamsIr;
import com.melnodor.sb.ir.parameters.JoinParamsIr;
import com.melnodor.sb.ir.parameters.ListStringParamIr;
import com.melnodor.sb.ir.parameters.LockParamsIr;
import com.melnodor.sb.ir.parameters.LockSetDataParamsIr;
import com.melnodor.sb.ir.parameters.MapParamsIr;
import com.melnodor.sb.ir.parameters.MergeParamsIr;
import com.melnodor.sb.ir.parameters.NamedValueExprArrayIr;
import com.melnodor.sb.ir.parameters.OpParamsIr;
import com.melnodor.sb.ir.parameters.PatternParamsIr;
import com.melnodor.sb.ir.parameters.SplitParamsIr;
import com.melnodor.sb.ir.parameters.UnionParamsIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.typecheck.JoinTypecheckInfo;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Warning;

import java.util.Arrays;

/**
 * A convenience API to build an IR AST from Java,
 * very useful for testing.
 */
public class AppIrBuilder {

	/**
	 * The single app every method changes; getAppIr returns this same instance, so builder calls
	 * made after it was fetched still alter that app.
	 */
	private final AppIr appIr;

	/**
	 * Starts from an empty app at Location.NOWHERE and marks it HYGIENIC; the wrapping constructor
	 * below adds no annotation, so an app passed in keeps only the annotations it already had.
	 */
	public AppIrBuilder() {
		this(new AppIr(Location.NOWHERE));
		appIr.annotations().add(App.AppAnnotation.HYGIENIC);
	}

	public AppIrBuilder(final AppIr app) {
		this.appIr = app;
	}	
	
	public AppIr getAppIr() {
		return appIr;
	}

	/**
	 * Short form that passes null for both prefix and suffix.
	 */
	public AppIrBuilder addImport(final String from, final String item, final String alias) {
		return addImport(from, item, alias, null, null);
	}
	
	public AppIrBuilder addImport(final String from, final String item, final String alias, final String prefix, final String suffix) {
		appIr.imports().add(new ImportIr(from, item, alias, prefix, suffix));
		return this;
	}
	
	/**
	 * Stores the constant with an empty string as its third argument and no location; the overload
	 * below also passes a location.
	 */
	public AppIrBuilder constant(final String name, final String expr) {
		appIr.constants().add(new ConstantIr(name, expr, ""));
		return this;
	}
	
	public AppIrBuilder constant(final String name, final String expr, final Location loc) {
		appIr.constants().add(new ConstantIr(name, expr, "", loc));
		return this;
	}

	public AppIrBuilder inputStream(final String name, final SchemaIrBuilder schemaBuilder) {
		return inputStream(name, schemaBuilder.getSchema());
	}
	
	/**
	 * Registers the stream and also adds its schema to the app's named schemas unless the schema
	 * is private, so a shared schema is listed at app level while a private one is reachable only
	 * through this stream.
	 */
	public AppIrBuilder inputStream(final String name, final SchemaIr schema) {
		final InputStreamIr inputStream = new InputStreamIr(appIr);
		inputStream.name().set(name);
		inputStream.schemaRef().setSchemaIr(schema);
		appIr.inputStreams().add(inputStream);
		if (!schema.isPrivateSchema()) {
			namedSchema(schema);
		}
		return this;
	}
	
	/**
	 * Sets the app's single type metadata record; a second call overwrites the name and type
	 * rather than adding another entry.
	 */
	public AppIrBuilder typeMetaData(final String fullyScopedName, final TypeMetaDataIr.Type type) {
		appIr.typeMetaData().fullyQualifiedName().set(fullyScopedName);
		appIr.typeMetaData().type().set(type);
		return this;
	}
	
	public AppIrBuilder memoryModelSettings(final StorageMethod storageMethod, final TransactionIsolationLevel isolationLevel, final String dataDistributionPolicy) {
		appIr.memoryModelSettings().setStorageMethod(storageMethod);
		appIr.memoryModelSettings().setTransactionIsolationLevel(isolationLevel);
		appIr.memoryModelSettings().setDataDistributionPolicy(dataDistributionPolicy);
		return this;
	}
	
	/**
	 * Suppress annotations are placed at the app's own location and appended, so each call adds
	 * one more entry.
	 */
	public AppIrBuilder suppressWarningAnnotation(final Warning.WarningKind warningKind) {
		final SuppressWarningIr annotation = new SuppressWarningIr(appIr.getLocation());
		annotation.setWarningKind(warningKind);
		appIr.annotations().annotations().add(annotation);
		return this;
	}
	
	public AppIrBuilder suppressErrorAnnotation(final ErrorKind errorKind) {
		final SuppressErrorIr annotation = new SuppressErrorIr(appIr.getLocation());
		annotation.setErrorKind(errorKind);
		appIr.annotations().annotations().add(annotation);
		return this;
	}
	
	/**
	 * Creates no secondary indexes by passing an empty key array and a null secondary index type.
	 */
	public AppIrBuilder tableSchema(final String name, final String namedSchema, final String[] primaryFields, final IndexType primaryIndexType) {
		return tableSchema(name, namedSchema, primaryFields, primaryIndexType, new String[][] {}, null);
	}
	
	/**
	 * Refers to its schema by name only and registers no schema, so the named schema must be added
	 * separately. Each inner array of secondaryKeys becomes one secondary index, and all of them
	 * share secIndexType. For example, {{"a"},{"b","c"}} yields two indexes, one on a and one on b
	 * and c.
	 */
	public AppIrBuilder tableSchema(final String name, final String namedSchema, final String[] primaryFields, final IndexType primaryIndexType, final String[][] secondaryKeys, final IndexType secIndexType) {
		final TableSchemaIr tableSchemaIr = new TableSchemaIr(appIr);
		tableSchemaIr.name().set(name);
		tableSchemaIr.primaryIndex().setKey(Arrays.asList(primaryFields), appIr);
		tableSchemaIr.primaryIndex().indexType().set(primaryIndexType);
		for (final String[] secondaryKey : secondaryKeys) {
			tableSchemaIr.secondaryIndexes().add(new SecondaryIndexIr(Arrays.asList(secondaryKey), secIndexType));
		}
		tableSchemaIr.schemaRef().setRefName(namedSchema);
		appIr.tableSchemas().add(tableSchemaIr);
		return this;
	}
	
	public AppIrBuilder tableSchema(final String name, final SchemaIr schema, final String[] primaryFields, final IndexType primaryIndexType) {
		return tableSchema(name, schema, primaryFields, primaryIndexType, new String[][] {}, null);
	}
	
	/**
	 * Same as the by-name variant, but it links the schema object directly and registers it as a
	 * named schema unless it is private.
	 */
	public AppIrBuilder tableSchema(final String name, final SchemaIr schema, final String[] primaryFields, final IndexType primaryIndexType, final String[][] secondaryKeys, final IndexType secIndexType) {
		final TableSchemaIr tableSchemaIr = new TableSchemaIr(appIr);
		tableSchemaIr.name().set(name);
		tableSchemaIr.primaryIndex().setKey(Arrays.asList(primaryFields), appIr);
		tableSchemaIr.primaryIndex().indexType().set(primaryIndexType);
		for (final String[] secondaryKey : secondaryKeys) {
			tableSchemaIr.secondaryIndexes().add(new SecondaryIndexIr(Arrays.asList(secondaryKey), secIndexType));
		}
		tableSchemaIr.schemaRef().setSchemaIr(schema);
		if (!schema.isPrivateSchema()) {
			namedSchema(schema);
		}
		appIr.tableSchemas().add(tableSchemaIr);
		return this;
	}	
	
	public AppIrBuilder namedSchema(final SchemaIr schema) {
		appIr.namedSchemas().add(schema);
		return this;
	}

	/**
	 * Map gets one input and one output port, and its cast params object receives the target list.
	 */
	public AppIrBuilder opMap(final String name, final TargetListIr targetList) {
		final OperatorIr map = createOp(name, "map", 1, 1);
		getOpParams(map, MapParamsIr.class).setTargetList(targetList);
		return this;
	}
	
	public AppIrBuilder opIterator(final String name, final String listExpr) {
		final OperatorIr iterate = createOp(name, "iterate", 1, 1);
		final IterateParamsIr params = getOpParams(iterate, IterateParamsIr.class);
		params.iterateExpr().set(listExpr);
		return this;
	}
	
	/**
	 * There is one output port per predicate, plus one more when the non-matching port is
	 * requested: three predicates with the flag set give four output ports. The predicate list is
	 * placed at the app's location.
	 */
	public AppIrBuilder opFilter(final String name, final String[] predicates, final boolean nonMatchingTuplesPort) {
		final OperatorIr filter = createOp(name, "filter", 1, predicates.length + (nonMatchingTuplesPort ? 1 : 0));
		final FilterParamsIr filterParams = getOpParams(filter, FilterParamsIr.class);
		filterParams.autogenNomatchPort().set(nonMatchingTuplesPort);
		filterParams.setPredicateList(Arrays.asList(predicates), appIr.getLocation());
		return this;
	}
	
	/**
	 * Merge always has two inputs and one output; groupBy arrives as an already built list
	 * parameter and is stored as given.
	 */
	public AppIrBuilder opMerge(final String name, final String orderOn, final ListStringParamIr groupBy,
		      							 final StorageMethod storageMethod) {
		final OperatorIr filter = createOp(name, "merge", 2, 1);
		final MergeParamsIr mergeParams = getOpParams(filter, MergeParamsIr.class);
		mergeParams.setOrderOn(orderOn);
		mergeParams.setGroupBy(groupBy);
		mergeParams.getAttrStorageMethod().set(storageMethod);
		return this;
	}
	
	/**
	 * numInputs sets how many input ports the union receives; matchSchema is linked directly and
	 * is not added to the named schemas.
	 */
	public AppIrBuilder opUnion(final String name, final int numInputs, final boolean strict, final SchemaIr matchSchema) {
		final OperatorIr union = createOp(name, "union", numInputs, 1);
		final UnionParamsIr unionParms = getOpParams(union, UnionParamsIr.class);
		unionParms.setStrict(strict);
		unionParms.schemaRef().setSchemaIr(matchSchema);
		return this;
	}

	/**
	 * The port count and the stored outputCount parameter come from the same number, e.g. 3
	 * creates three output ports and stores "3".
	 */
	public AppIrBuilder opSplit(final String name, final int numOutputs) {
		final OperatorIr split = createOp(name, "split", 1, numOutputs);
		final SplitParamsIr splitParams = getOpParams(split, SplitParamsIr.class);
		splitParams.setOutputCount(Integer.toString(numOutputs));
		return this;
	}
	
	/**
	 * Join has two inputs and one output, and each argument is handed to its matching join
	 * parameter setter; window sizes, timeout and order fields are passed on as strings.
	 */
	public AppIrBuilder opJoin(final String name, final String predicate, final JoinTypecheckInfo.JoinByType joinBy, final String windowSizeLeft, final String windowSizeRight,
			                         final String timeout, final String orderOnFieldLeft, final String orderOnFieldRight, final NamedValueExprArrayIr expressions,
			                         final boolean deltaMode, final ListStringParamIr deltaInputPrefix, final StorageMethod storageMethod) {
		final OperatorIr join = createOp(name, "join", 2, 1);
		final JoinParamsIr joinParams = getOpParams(join, JoinParamsIr.class);
		joinParams.setPredicate(predicate);
		joinParams.setJoinBy(joinBy);
		joinParams.setWindowSizeLeft(windowSizeLeft);
		joinParams.setWindowSizeRight(windowSizeRight);
		joinParams.setTimeout(timeout);
		joinParams.setOrderOnFieldLeft(orderOnFieldLeft);
		joinParams.setOrderOnFieldRight(orderOnFieldRight);
		joinParams.setExprs(expressions);
		joinParams.setDeltaMode(deltaMode);
		joinParams.setDeltaInputPrefix(deltaInputPrefix);
		joinParams.getAttrStorageMethod().set(storageMethod);
		return this;
	}
	
	/**
	 * One input and one output; shouldOutputGroupBy is stored alongside the group-by expressions
	 * and dimensions.
	 */
	public AppIrBuilder opAggregate(final String name, final TargetListIr targetList, final ListIrObjs<AggregateDimensionIr> dimensions, final NamedValueExprArrayIr groupBy,
			                              final boolean shouldOutputGroupBy, final StorageMethod storageMethod) {
		final OperatorIr aggregate = createOp(name, "aggregate", 1, 1);
		final AggregateParamsIr aggregateParams = getOpParams(aggregate, AggregateParamsIr.class);
		aggregateParams.setTargetList(targetList);
		aggregateParams.setDimensions(dimensions);
		aggregateParams.setGroupBy(groupBy);
		aggregateParams.setShouldOutputGroupBy(shouldOutputGroupBy);
		aggregateParams.getAttrStorageMethod().set(storageMethod);
		return this;
	}
	
	/**
	 * Unlike the other operators, which set storage through their storage attribute, bsort
	 * receives the storage method wrapped together with the app's location.
	 */
	public AppIrBuilder opBSort(final String name, final String orderOn, final String sortRange, final BSortParamsIr.SortType sortType, final StorageMethod storageMethod) {
		final OperatorIr bsort = createOp(name, "bsort", 1, 1);
		final BSortParamsIr bSortParams = getOpParams(bsort, BSortParamsIr.class);
		bSortParams.setOrderOn(orderOn);
		bSortParams.setSortRange(sortRange);
		bSortParams.setSortType(sortType);
		bSortParams.setStorageMethod(Loc.wrap(storageMethod, appIr.getLocation()));
		return this;
	}
	
	/**
	 * numInputs controls how many input ports the gather gets; the key and the predicate go into
	 * the gather params as strings.
	 */
	public AppIrBuilder opGather(final String name, final int numInputs, final String key, final String predicate, final StorageMethod storageMethod) {
		final OperatorIr gather = createOp(name, "gather", numInputs, 1);
		final GatherParamsIr gatherParams = getOpParams(gather, GatherParamsIr.class);
		gatherParams.keyField().set(key);
		gatherParams.predicate().set(predicate);
		gatherParams.getAttrStorageMethod().set(storageMethod);
		return this;
	}
	
	/**
	 * interval, slack and timestampField are stored as strings, while dropDelayedEvents and
	 * maxTuples keep their primitive values.
	 */
	public AppIrBuilder opHeartbeat(final String name, final String interval, final String slack, final String timestampField,
			                          final boolean dropDelayedEvents, final int maxTuples, final StorageMethod storageMethod) {
		final OperatorIr op = createOp(name, "heartbeat", 1, 1);
		final HeartbeatParamsIr heartbeatParams = getOpParams(op, HeartbeatParamsIr.class);
		heartbeatParams.interval().set(interval);
		heartbeatParams.slack().set(slack);
		heartbeatParams.timestampField().set(timestampField);
		heartbeatParams.dropDelayedEvents().set(dropDelayedEvents);
		heartbeatParams.maxTuples().set(maxTuples);
		heartbeatParams.getAttrStorageMethod().set(storageMethod);
		return this;
	}
	
	/**
	 * A metronome has no input ports and one output, and it uses the heartbeat params type. Only
	 * interval, timestamp field and storage are set; slack, dropDelayedEvents and maxTuples are
	 * left untouched.
	 */
	public AppIrBuilder opMetronome(final String name, final String interval, final String timestampField, final StorageMethod storageMethod) {
		final OperatorIr op = createOp(name, "metronome", 0, 1);
		final HeartbeatParamsIr heartbeatParams = getOpParams(op, HeartbeatParamsIr.class);
		heartbeatParams.interval().set(interval);
		heartbeatParams.timestampField().set(timestampField);
		heartbeatParams.getAttrStorageMethod().set(storageMethod);
		return this;
	}

	/**
	 * The key list is set with the operator itself as context, whereas table primary keys above
	 * pass the app.
	 */
	public AppIrBuilder opLock(final String name, final String[] keyFields) {
		final OperatorIr op = createOp(name, "lock", 1, 1);
		final LockParamsIr lockParams = getOpParams(op, LockParamsIr.class);
		lockParams.setKey(Arrays.asList(keyFields), op);
		return this;
	}

	/**
	 * Built exactly like lock apart from the operator type; the values go into the same lock key
	 * slot.
	 */
	public AppIrBuilder opUnlock(final String name, final String[] keyFieldValues) {
		final OperatorIr op = createOp(name, "unlock", 1, 1);
		final LockParamsIr lockParams = getOpParams(op, LockParamsIr.class);
		lockParams.setKey(Arrays.asList(keyFieldValues), op);
		return this;
	}

	/**
	 * Creates a lockset data construct whose key schema is referred to by name only.
	 */
	public AppIrBuilder dataLockset(final String name, final String schemaName) {
		final DataConstructIr data = createDataConstruct(name, "lockset");
		final LockSetDataParamsIr lockDataParams = getDataParams(data, LockSetDataParamsIr.class);
		lockDataParams.keySchemaRef().setSchemaName(schemaName);
		return this;
	}

	/**
	 * Same lockset construct, but the key schema object is linked directly and is not added to the
	 * app's named schemas.
	 */
	public AppIrBuilder dataLockset(final String name, final SchemaIr schema) {
		final DataConstructIr data = createDataConstruct(name, "lockset");
		final LockSetDataParamsIr lockDataParams = getDataParams(data, LockSetDataParamsIr.class);
		lockDataParams.keySchemaRef().setSchemaIr(schema);
		return this;
	}

	public AppIrBuilder opPattern(final String name, final String template, final WindowTypes windowTypes, final String windowSize,
			                          final String predicate, final StorageMethod storageMethod) {
		final OperatorIr op = createOp(name, "pattern", 1, 1);
		final PatternParamsIr patternParams = getOpParams(op, PatternParamsIr.class);
		patternParams.setTemplate(template);
		patternParams.setWindowType(windowTypes);
		patternParams.setWindowSize(windowSize);
		patternParams.setPredicate(predicate);
		patternParams.getAttrStorageMethod().set(storageMethod);
		return this;
	}

	/**
	 * An output stream gets only a name here; no schema is attached.
	 */
	public AppIrBuilder outputStream(final String name) {
		final OutputStreamIr outputStream = new OutputStreamIr(appIr);
		outputStream.name().set(name);
		appIr.outputStreams().add(outputStream);
		return this;
	}
	
	/**
	 * Links port 1 of the source to port 1 of the destination.
	 */
	public AppIrBuilder connect(final String src, final String dest) {
		return connect(src, 1, dest, 1);
	}
	
	/**
	 * Both ends are looked up by name in the app at call time. A missing end only logs a warning
	 * and leaves the app unchanged, so the chain continues. Port numbers are 1-based and become
	 * list positions by subtracting one.
	 */
	public AppIrBuilder connect(final String src, final int outputPortIndex, final String dest, final int inputPortIndex) {
		BoxIr srcBox = appIr.getBoxByName(src);
		BoxIr destBox = appIr.getBoxByName(dest);
		
		if (srcBox == null) {
			Msg.warn("Could not find source " + src);
			return this;
		}
		if (destBox == null) {
			Msg.warn("Could not find dest " + dest);
			return this;
		}
		
		//if dest is an operator
		if (destBox instanceof BaseOperatorOrRefIr) {
			// The destination operator's input port is then pointed at a stream name chosen below.
			final InputPortIr inputPort = ((BaseOperatorOrRefIr)destBox).inputPorts().get(inputPortIndex-1);
			//if src is an operator
			if (srcBox instanceof BaseOperatorOrRefIr) {
				final OutputPortIr outputPort = ((BaseOperatorOrRefIr)srcBox).outputPorts().get(outputPortIndex-1);
				//if the output port has no stream name yet, generate it...
				if (outputPort.stream().isEmpty()) {
					// The name joins "out:", the source name and the port's number, and is
					// generated only once. Later connects from the same port reuse it, so several
					// destinations fan out from one stream.
					outputPort.stream().set("out:" + srcBox.getName() + "_" + outputPort.port1Based());
				}
				inputPort.stream().set(outputPort.stream());
			} else {//otherwise hook it up to the non-operator
				// A non-operator source, such as an input stream, is named directly as the stream
				// feeding this port.
				inputPort.stream().set(srcBox.getName());
			}
		} else { //connect to non-operator
			//if src is an operator
			if (srcBox instanceof BaseOperatorOrRefIr) {
				// Operator into non-operator: the output port's stream takes the destination's
				// name, replacing any name it held. When neither end is an operator, nothing is
				// wired.
				final OutputPortIr outputPort = ((BaseOperatorOrRefIr)srcBox).outputPorts().get(outputPortIndex-1);
				outputPort.stream().set(destBox.getName());
			}
		}
		
		return this;
	}
	
	/**
	 * Adds a data reference only when the operator has none under this name and the looked-up
	 * object carries an id. A name that resolves to nothing, or to an object without an id, adds
	 * nothing, and a repeated call is skipped.
	 */
	public AppIrBuilder dataConnect(final String op, final String dataConstruct) {
		final OperatorIr srcOp = appIr.operators().getByName(op);
		final IrObj data = appIr.getDataRefByName(dataConstruct);
		if (!srcOp.dataRefs().contains(dataConstruct) && data instanceof DataRefIdentified) {
			final DataRefIr dataRef = new DataRefIr(srcOp);
			dataRef.name().set(dataConstruct);
			dataRef.id().set(((DataRefIdentified) data).getDataRefId());
			srcOp.dataRefs().add(dataRef);
		}
		return this;
	}
	
	/**
	 * Creates ports numbered from 1, e.g. numInputs 2 gives inputs 1 and 2. The operator is added
	 * to the app before it is returned, so later lookups by name can reach it.
	 */
	private OperatorIr createOp(final String name, final String type, final int numInputs, final int numOutputs) {
		final OperatorIr op = OperatorIr.createNew(appIr, LocatedString.wrap(name, appIr), LocatedString.wrap(type, appIr));
		for (int i = 0; i < numInputs; i++) {
			final InputPortIr inputPort = new InputPortIr(op);
			inputPort.port1Based().set(i+1);
			op.inputPorts().add(inputPort);
		}
		for (int i = 0; i < numOutputs; i++) {
			final OutputPortIr outputPort = new OutputPortIr(op);
			outputPort.port1Based().set(i+1);
			op.outputPorts().add(outputPort);
		}
		appIr.operators().add(op);
		return op;
	}
	
	/**
	 * The construct is added to the app at once; its params are then read back through
	 * getDataParams.
	 */
	private DataConstructIr createDataConstruct(final String name, final String type) {
		final DataConstructIr data = new DataConstructIr(LocatedString.wrap(name, appIr), type);
		appIr.dataConstructs().add(data);
		return data;
	}
	
	/**
	 * Casts the operator's own params object to the requested type. The cast is unchecked, so
	 * asking for the wrong class shows up as a ClassCastException where the caller assigns the
	 * result.
	 */
	@SuppressWarnings("unchecked")
	private <T extends OpParamsIr> T getOpParams(final OperatorIr op, final Class<T> type) {
		return (T) op.getOpParams();
	}
	
	/**
	 * Same unchecked cast, applied to a data construct's params value.
	 */
	@SuppressWarnings("unchecked")
	private <T extends BaseIr> T getDataParams(final DataConstructIr data, final Class<T> type) {
		return (T) data.dataParams().get();
	}

}
