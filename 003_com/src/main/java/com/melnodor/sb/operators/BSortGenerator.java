package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.ObjectPoolGenerator;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CWhile;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.FixedSizeHeap;
import com.melnodor.sb.runtime.Pool;
import com.melnodor.sb.runtime.VariableSizedHeap;
import com.melnodor.sb.runtime.dtm.DtmFixedSizeHeap;
import com.melnodor.sb.runtime.dtm.DtmMap;
import com.melnodor.sb.runtime.dtm.DtmVariableSizedHeap;
import com.melnodor.sb.typecheck.BSortTypecheckInfo;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BSortGenerator extends OpGenerator {

	private static final boolean NO_FREES = false;

	/**
	 * The initial size of the variable sized heap.
	 */
	private static final int INITIAL_VAR_HEAP_SIZE = 100;

	/**
	 * The data class of the group-by key.  This is only created if there is a
	 * group by.  Otherwise, the heap field is used directly.
	 */
	private DataClassGen groupByKeyClass;

	/** Maps group-by key values to the heap for that key. */
	private CG.FieldDecl groupBy;

	/**
	 * The actual heap.  Or a reference to the heap.  The heap is fixed size when
	 * ordering by tuple count, and variable size when ordering by value.
	 */
	private CG.VarDecl heap;

	private TupleHolderClass tupleHolderClass;

	/** The pool for the tuple holders */
	private ObjectPoolGenerator tupleHolderPool;

	/** The size (number of tuples held in the heaps). */
	private CG.FieldDecl sizeField;

	private class TupleHolderClass {

		/** The number of sort fields.  That is, the number of data fields is
		 * dc.getValueCount() - sortFieldCount */
		private final int sortFieldCount;

		/** The tuple that holds the data.  It has the sort fields followed by
		 * the data fields.
		 */
		private final DataClassGen dc;

		public TupleHolderClass(CG.ClassDecl outerClass, String name, List<CFieldDecl> sortFields, List<CFieldDecl> dataFields, boolean managed) {
			// Sort fields followed by data fields, so the first sortFieldCount values are the sort
			// keys.
			this.dc = DataClassCache.createSharedDataClass(CUtil.toCTypes(Util.concat(sortFields, dataFields)), managed);
			this.sortFieldCount = sortFields.size();
		}

		public CValue getSortValue(CG.Expr instance, int sortIndex) {
			return dc.getValue(instance, sortIndex);
		}

		public CValue [] getDataValues(CG.Expr instance) {
			// With 2 sort fields and 7 values in all, this returns values 2 through 6, five data
			// values.
			return dc.getValues(instance, sortFieldCount, dc.getValueCount() - sortFieldCount);
		}

		public DataClassGen getDataClass() {
			return dc;
		}

	}

	/**
	 * Generates the heap (and, with a group by, the map of group-by keys to heaps)
	 * and the code that pushes each input tuple onto its heap and emits the tuples
	 * that leave the heap.  An input counter is added as a second sort dimension
	 * so that tuples with equal order-by values keep their input order.
	 *
	 * groupBy:  A Map&lt;DataClassGen, Heap&gt; &mdash; Maps the groupby keys to the current heaps for that key.
	 * heap:     A Heap acting as a pqueue.  May be fixed or variable size, depending on the ordering.
	 */
	@Override
	protected void generateForwards() {
		BSortTypecheckInfo ti = (BSortTypecheckInfo)getTypecheckInfo();
		final boolean isManaged = ti.getDataStorageMethod().isTransactionalMemory();

		// Bsort passes tuples through unchanged, so the output schema is the input schema.
		Schema outputSchema = getInputSchema(0);  // Same for bsort -- in == out.

		if (ti.doGroupBy()) {
			// Create group-by-key holder only if a group is specified.
			this.groupByKeyClass = DataClassCache.createSharedDataClass(CUtil.toCTypes(ti.getGroupBy()), isManaged);
		}

		// Create tuple holder class for the tuples we wish to hold.  They consist
	    // of the sort fields followed by the tuple fields.
		final CFieldDecl mergeField = new CFieldDecl(getLocation(), ti.getOrderOn().getType(), 0);
		// The input counter is the second sort field, so tuples with equal order-by values leave
		// the heap in input order.
		final CFieldDecl counterCField = new CFieldDecl(getLocation(), CType.INT, 0);
		// Sort fields come first in the holder, so index 0 is always the order-by value read by
		// getSortValue(top, 0).
		final List<CFieldDecl> sortFields = Arrays.asList(mergeField, counterCField);

		this.tupleHolderClass = new TupleHolderClass(getClassDecl(),
				createName("TupleHolder"), sortFields,
				CUtil.toFieldDecls(0, outputSchema.getFields()), isManaged);

		CompilerProperties props = CompilerProperties.getInstance();
		this.tupleHolderPool = addPool(tupleHolderClass.getDataClass(),
				getOperatorName() + "_Pool",
				props.CACHE.BSORT_POOL_ROWS,
				Pool.Concurrent.OFF);

		// Create the heap field (private).
		CG.FieldDecl heapField = new CG.FieldDecl(getHeapClass(ti, isManaged), createName("heap"), 2, CG.Null);
		// The field starts as null and is assigned either in the constructor or per tuple from the
		// group-by map.
		getClassDecl().add(heapField);
		this.heap = heapField;

		if (ti.doGroupBy()) {
			// A map that maps values of the group by key to heaps of tuples with that group by key (final)
			this.groupBy = new CG.FieldDecl(getMapClass(isManaged), createName("groupBy"), 16);
			getClassDecl().add(groupBy);
			getClassDecl().getCtorMethodDecl().add(groupBy.assign(getMapInitializer(groupBy, isManaged)));
		}

		// sortvalue = calc(sortExpr)
		GenerationContext inputContext = newGenerationContext(INPUT(0));
		final CValue sortValue = ti.getOrderOn().calculate(newGenerationContext(INPUT(0)));
		debug(inputContext, "sortvalue={0}", sortValue);

		// if sortvalue == null then
		//   debug("discarding null order by value")
		//   break;

		CG.If ifNull = new CG.If();
		inputContext.add(ifNull);
		// Tuples with a null order-by value are dropped before the counter, the size or the pool
		// are touched.
		CG.Block isNull = ifNull.addCondition(sortValue.nullExpr());
		debug(isNull, "discarding null order by value");
		isNull.add(BREAK);

		if (ti.doGroupBy()) {
			// heap = groupBy.get(groupByKey)
			// if heap == null // First time this key value seen, create new heap rooted at this key
			//   heap = new [Fixed|Variable]Heap(size)
			//   groupBy.put(groupByKey, heap)
			// groupByKey.delete()

			// Initialize groupByKey from ti.getGroupBy()
			CG.VarDecl groupByKey = this.groupByKeyClass.newVarDecl("groupByKey");

			final Class<?> heapKlass = getHeapClass(ti, isManaged);
			inputContext.add(groupByKey);
			this.groupByKeyClass.callSetFields(newGenerationContext(INPUT(0)), groupByKey.ref(), ti.getGroupBy());

			// With a group-by, the heap field is only a per-tuple reference to the heap for the
			// current key.
			inputContext.add(heap.assign(groupBy.ref().call("get", groupByKey.ref()).cast(heapKlass)));

			CG.If ifstmt = new CG.If();
			inputContext.add(ifstmt);
			CG.StmtContainer notSeenBlock = ifstmt.addCondition(new CG.Op.Equal(heap.ref(), CG.Null));

			// The initializer is generated once but runs each time a new key value is first seen,
			// giving each key its own heap.
			notSeenBlock.add(heap.assign(getHeapInitializer(ti, heap, isManaged)));
			// jam object into hashmap
			notSeenBlock.add(groupBy.ref().call("put", groupByKey.ref(), heap.ref()));
			inputContext.add(groupByKey.ref().call("delete"));
		} else {
			// If no group by clause, simply allocate a heap in the ctor.
			getClassDecl().getCtorMethodDecl().add(heap.assign(getHeapInitializer(ti, heap, isManaged)));
		}

		// Define a unique field to hold the tiebreaker
		CG.FieldDecl counterField = new CG.FieldDecl(int.class, createName("counter"), 0, CG.literal(0));
		getClassDecl().add(counterField);

		// increment the counter
		inputContext.add(new CG.Op.PreIncr(counterField.ref()));

		// Allocate a new tupleholder, call setfields with the sortValue, the counter
		// and the input tuple.
		DataClassGen dc = tupleHolderClass.getDataClass();
		// NO_FREES is false; holders are returned to the pool explicitly after output.
		CG.Expr tupleHolder = tupleHolderPool.alloc(inputContext, NO_FREES);

		CExprList exprs = new CExprList();
		exprs.add(sortValue);
		exprs.add(CValue.simple(CType.INT, counterField.ref()));

		final CMethodArguments inputArgs = getInputArgs(0);
		Util.addAll(exprs, inputArgs.getCValues());

		tupleHolderClass.dc.callSetFields(inputContext, tupleHolder, exprs);
		debug(inputContext, "tupleHolder={0}", tupleHolder);

		// Note the size is increasing.
		inputContext.add(new CG.Op.PreIncr(sizeField));

		// Ordered by tuple count, the heap is fixed size. Push yields either null or a tuple that
		// leaves the heap, and that tuple is emitted at once.
		if (!ti.isByValue()) {
			// output = heap.push(tupleHolder)
			final CG.VarDecl output = dc.cast(inputContext, heap.call("push", tupleHolder));
			debug(inputContext, "output={0}", output);

			// if output != null then
			CG.If ifOutput = new CG.If();
			inputContext.add(ifOutput);
			CG.Block outputBlock = ifOutput.addCondition(new CG.Op.NotEqual(output, CG.Null));

			// size--;
			GenerationContext outputContext = inputContext.push(outputBlock);
			// The size drops once per emitted tuple, so it always counts exactly the tuples still
			// held in the heaps.
			outputContext.add(new CG.Op.PreDecr(sizeField));

			// doOutputs(output.values)
			callOutputs(outputContext, OUTPUT(0), tupleHolderClass.getDataValues(output));
			// Must follow callOutputs, because the outputs read their values from the holder
			// before it goes back to the pool.
			tupleHolderPool.free(outputBlock, output);
		} else if (ti.isByValue()){
			// order by interval
			// heap.push(tupleHolder)
			// top = heap.getTop()
			// bottom = heap.getBottom()
			// while (bottom - interval >= top)
			//   output = heap.pop()
			//   if output == null break
			//   size--; doOutputs(output.values)
			//   top = heap.getTop()
			//   if top == null break
			inputContext.add(this.heap.call("push", tupleHolder));

			final CG.VarDecl top = dc.cast(inputContext, heap.call("getTop"));
			final CG.VarDecl bottom = dc.cast(inputContext, heap.call("getBottom"));

			ExprContext ctxt = newExprContext();
			ctxt.addVariable("interval", ti.getRange().value());
			ctxt.addVariable("top", tupleHolderClass.getSortValue(top, 0));
			ctxt.addVariable("bottom", tupleHolderClass.getSortValue(bottom, 0));

			// Each pass pops one tuple while the order-by spread is at least the interval. With
			// interval 10, top 5 and bottom 20, 20 - 10 >= 5 pops the top; if the new top is 12,
			// 10 >= 12 fails and the loop stops.
			CWhile w = new CWhile("bottom - interval >= top", ctxt);
			inputContext.add(w);

			final CG.VarDecl output = dc.cast(w, heap.call("pop"));
			debug(w, "output={0}", output);

			// if (output == null)
			// {
			//   break; // Don't emit null value.
			// }
			CG.If ifPoppedNull = new CG.If();
			w.add(ifPoppedNull);
			CG.StmtContainer nullBlock = ifPoppedNull.addCondition(new CG.Op.Equal(output, CG.Null));
			// Pop returning null means nothing is left to emit, so the loop ends.
			nullBlock.add(new CG.Break());

			// if output != null {
			//   size--;
			CG.If ifOutput = new CG.If();
			w.add(ifOutput);
			CG.Block outputBlock = ifOutput.addCondition(new CG.Op.NotEqual(output, CG.Null));

			// size--;
			outputBlock.add(new CG.Op.PreDecr(sizeField));

			// doOutputs(output.values)
			callOutputs(inputContext.push(outputBlock), OUTPUT(0), tupleHolderClass.getDataValues(output));
			tupleHolderPool.free(outputBlock, output);

			// top = heap.getTop()
			w.add(top.assign(heap.call("getTop").cast(dc.getType())));
			CG.If ifTopNull = new CG.If();
			w.add(ifTopNull);
			CG.StmtContainer topNullBlock = ifTopNull.addCondition(new CG.Op.Equal(top, CG.Null));
			// A null top means the heap is empty. Breaking here keeps the loop condition from
			// reading a sort value out of null.
			topNullBlock.add(new CG.Break());

			debug(w, "current top={0}", top);
		} 
	}

	/**
	 * @return The heap class to be used.  It may be a fixed heap or variable heap.
	 * @param isManaged true iff using transactional memory
	 */
	private Class<?> getHeapClass(BSortTypecheckInfo ti, boolean isManaged) {
		if (isManaged) {
			if (ti.isByValue()) {
				return DtmVariableSizedHeap.class;
			} else {
				return DtmFixedSizeHeap.class;
			}
		} else {
			if (ti.isByValue()) {
				return VariableSizedHeap.class;
			} else {
				return FixedSizeHeap.class;
			}
		}
	}

	/**
	 * @return The map class to be used -- either a plain vanilla hashmap or the Dtm map
	 * @param isManaged true iff using transactional memory
	 */
	private Class<?> getMapClass(boolean isManaged) {
		// Transactional memory needs the Dtm map; otherwise a plain HashMap is used.
		return isManaged ? DtmMap.class : HashMap.class;
	}

	/**
	 * (1) Creates the initializer for the heap field.
	 * (2) If managed, registers deletion of the field in the shutdown block.
	 *     The field must already have been declared.
	 * @param isManaged true iff using transactional memory
	 */
	private CG.Expr getHeapInitializer(BSortTypecheckInfo ti, CG.VarDecl field, boolean isManaged) {
		final Class<?> heapClass = getHeapClass(ti, isManaged);
		final CG.Expr initializer;
		final int initialSize;
		if (ti.isByValue()) {
			initialSize = INITIAL_VAR_HEAP_SIZE;
		} else {
			// For count ordering the range is an integer tuple count that sets the fixed heap's
			// capacity; a range of 5 gives a heap of 5.
			assert (ti.getRange() instanceof Interval.IntInterval) : ti.getRange();
			initialSize = ((Interval.IntInterval)ti.getRange()).getIntValue();
		}
		if (isManaged) {
			// The managed heap is looked up by path plus "." plus the field name, so getOrCreate
			// binds each field to its own object per partition.
			final CG.Expr path = CG.Op.SUM(new CG.MethodCall("getPathString"), CG.literal("."), CG.literal(field.getNameIfDefined()));
			CG.Expr[] parameters = {path, new CG.MethodCall("getPartitionString"), CG.literal(initialSize) };
			initializer = new CG.StaticMethodCall(heapClass, "getOrCreate", parameters);
		} else {
			CG.Expr[] parameters = new CG.Expr[] { CG.literal(initialSize) };
			initializer = new CG.New(heapClass, parameters);
		}
		// Delete the managed object at shutdown.
		if (isManaged) {
			// Registered each time an initializer is built. The delete acts on whatever the field
			// refers to when shutdown runs.
			final CG.StaticMethodCall operation = new CG.StaticMethodCall(field.type, "delete", field.ref());
			getItemGenerationContext().getShutdownBlock().add(operation);
		}
		return initializer;
	}

	/**
	 * (1) Creates the initializer for the map field.
	 * (2) If managed, registers deletion of the field in the shutdown block.
	 *     The field must already have been declared.
	 * @param isManaged true iff using transactional memory
	 */
	private CG.Expr getMapInitializer(CG.VarDecl field, boolean isManaged) {
		final Class<?> mapClass = getMapClass(isManaged);
		final CG.Expr initializer;
		if (isManaged) {
			final CG.Expr path = CG.Op.SUM(new CG.MethodCall("getPathString"), CG.literal("."), CG.literal(field.getNameIfDefined()));
			// The managed map is told the heap class that its values hold.
			CG.Expr[] parameters = {new CG.ClassLiteralRef(heap.type), path, new CG.MethodCall("getPartitionString") };
			initializer = new CG.StaticMethodCall(mapClass, "getOrCreate", parameters);
		} else {
			initializer = new CG.New(mapClass);
		}
		// Delete the managed object at shutdown.
		if (isManaged) {
			final CG.StaticMethodCall operation = new CG.StaticMethodCall(field.type, "delete", field.ref());
			getItemGenerationContext().getShutdownBlock().add(operation);
		}
		return initializer;
	}

	@Override
	protected CG.Expr setupSizeExpr() {
		// This must run before generateForwards, which increments and decrements sizeField.
		sizeField = new CG.FieldDecl(int.class, createName("size"), 0);
		getClassDecl().add(sizeField);
		return sizeField.ref(new CG.This(getClassDecl().type));
	}
}
