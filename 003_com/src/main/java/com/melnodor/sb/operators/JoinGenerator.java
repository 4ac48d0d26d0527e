/*
 * Generates the code for a two-input join operator. Each input gets its own buffer of pooled tuple
 * holders. When a tuple arrives, the generated handler first checks a recursion flag; if the flag
 * is set, the tuple is wrapped in a Runnable and queued for later. Otherwise the handler copies
 * the tuple into a holder, scans the other input's buffer and emits output 0 for each buffered
 * tuple that matches the predicate, then appends the holder to its own buffer and applies that
 * buffer's eviction rules. Last, it drains the queued runners under a second flag. A shared size
 * counter, the two flags and the queue live in the state class. sizeField is assigned in
 * setupSizeExpr and must be set before generateForwards builds inserts and removals, because those
 * dereference it.
 */
package com.melnodor.sb.operators;

import com.kabira.platform.annotation.ByReference;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.ForEach;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.ObjectPoolGenerator;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CWhile;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.runtime.Pool;
import com.melnodor.sb.runtime.dtm.DtmLinkedList;
import com.melnodor.sb.runtime.dtm.TransactionalMemory;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.exceptions.OutOfOrderException;
import com.melnodor.sb.typecheck.JoinTypecheckInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.LinkedList;
import java.util.Optional;

public class JoinGenerator extends OpGenerator
{
	/**
	 * Buffers and handlers are indexed 0 for the left input and 1 for the right one.
	 */
	private static final int INPUT_COUNT = 2;

	/**
	 * State counter holding the number of tuples across both buffers: incremented on each insert,
	 * decremented by removeElement and by the removal branch of generateCheckRemove.
	 */
	private CG.FieldDecl sizeField;
	/**
	 * True while a non-recursive handler body runs; a tuple arriving while it is set is queued
	 * instead of changing buffers in the middle of a scan.
	 */
	private CG.FieldDecl recursiveGuard;
	/**
	 * True while the queue is being drained, so nested handler calls skip starting a second drain.
	 */
	private CG.FieldDecl recursiveHandlerGuard;
	/**
	 * Holds the deferred runners built in generateRecursiveCaseAndRunner.
	 */
	private CG.FieldDecl recursiveQueue;

	/**
	 * One input's buffer. Subclasses hook generateCheckRemove (inside the scan),
	 * generateCheckOrder (before insert) and generateCheckFull (after insert); the defaults only
	 * emit a comment.
	 */
	private abstract class JoinBuffer
	{
		protected final JoinTypecheckInfo.JoinBufferInfo joinInfo;
		protected final DataClassWrapperGen tupleHolder;
		protected final ObjectPoolGenerator tupleHolderPool;
		protected final CG.FieldDecl buffer;
		private final CG.VarDecl instance;
		protected final CFieldDecl timeoutField;


		protected JoinBuffer(JoinTypecheckInfo.JoinBufferInfo joinInfo)
		{
			this.joinInfo = joinInfo;

			// The input number selects the Left/Right class name suffix and the pool name, so only
			// 0 and 1 are accepted.
			if(joinInfo.input != 0 && joinInfo.input != 1)
				throw new IllegalArgumentException(Messages.getString("JoinGenerator.InvalidInputNumberInternalError")); //$NON-NLS-1$

			final boolean managed = getTypecheckInfo().getDataStorageMethod().isTransactionalMemory();

			final String name = getFullyQualifiedOperatorName() + (joinInfo.input == 0 ? "Left" : "Right"); //$NON-NLS-1$ //$NON-NLS-2$
			this.tupleHolder =
					DataClassWrapperGen.createDataClassWrapper(getClassDecl(), Optional.of(name),
							CUtil.toCTypes(joinInfo.schema.getFields()), managed);

			this.tupleHolder.populate();

			// The input number is appended so the two pools get distinct names, for example
			// "<op>_tuplePool0" and "<op>_tuplePool1".
			this.tupleHolderPool =
					addPool(this.tupleHolder, getOperatorName() + "_tuplePool" + joinInfo.input, //$NON-NLS-1$
							CompilerProperties.getInstance().CACHE.JOIN_POOL_ROWS, Pool.Concurrent.OFF);

			this.buffer =
					generateLinkedListField(tupleHolder.getType(),
							Optional.<String> empty());


			// generateLinkedListField only adds the initializing assignment to the state
			// constructor, so the declaration is added here.
			getStateClassDecl().add(this.buffer);

			this.instance = new CG.VarDecl(this.tupleHolder.getType(), "instance"); //$NON-NLS-1$

			// With a timeout, each holder gets an extra TIMESTAMP field recording when it was
			// inserted; every reader of timeoutField checks hasTimeout first, because otherwise
			// the field is null.
			if(joinInfo.typecheckInfo.hasTimeout())
			{
				timeoutField = new CFieldDecl(CType.TIMESTAMP, 0);
				timeoutField.addTo(tupleHolder.getClassDecl());
			}
			else
				timeoutField = null;
		}

		/**
		 * Emits a loop over this buffer; it is called on the buffer opposite the arriving tuple.
		 * generateCheckRemove comes first in the body, so evicted or skipped entries never reach
		 * the predicate.
		 */
		public final void generateJoin(GenerationContext genCtxt)
		{
			debug(genCtxt, "generateJoin for buffer " + JoinTypecheckInfo.inputName(joinInfo.input)); //$NON-NLS-1$

			ForEach forEach = new ForEach(buffer.ref(getStateClassRef()), this.tupleHolder.getType());
			genCtxt.add(forEach);
			generateCheckRemove(forEach);
			forEach.add(this.instance);
			forEach.add(this.instance.assign(forEach.getVariable()));

			GenerationContext thiscnt = genCtxt.push(forEach);

			final TupleItem otherItem = this.joinInfo.inputItem;
			Msg.debug2("Other item ({0}) tuple handle is {1}", JoinTypecheckInfo.inputName(joinInfo.input), otherItem.getTupleHandle()); //$NON-NLS-1$
			final Schema otherSchema = otherItem.getSchema();
			// Binds field i of the buffered holder under joinInfo.inputItem's tuple handle, so the
			// predicate and output expressions resolve those names against the buffered tuple;
			// holder fields follow schema order.
			for(int i = 0; i < otherSchema.getFieldCount(); i++)
			{
				thiscnt.defineField(otherItem.getTupleHandle(), otherSchema.getField(i).getName(),
						this.tupleHolder.getValue(forEach.getVariable(), i));
			}

			final CG.Expr predv = this.joinInfo.typecheckInfo.getPredicate().calculate(thiscnt).asBool(false);
			final CG.If ifPred = new CG.If();
			forEach.add(ifPred);
			
			final CG.Block predTrue = ifPred.addCondition(predv);
			
			JoinGenerator.this.debug(predTrue, "Predicate matched inputs against buffered tuple {0}", this.instance.ref());   //$NON-NLS-1$

			GenerationContext outContext = thiscnt.push(predTrue);
			// Only matching pairs reach output 0, evaluated with the join's output expressions in
			// the matched context.
			callOutputs(outContext, OUTPUT(0), this.joinInfo.typecheckInfo.getExprs());
			
			JoinGenerator.this.debug(ifPred.elseBlock, "Predicate did not match against buffered tuple {0}", this.instance.ref()); //$NON-NLS-1$
		}

		protected void generateCheckRemove(ForEach f)
		{
			comment(f, "generateCheckRemove doing nothing by default"); //$NON-NLS-1$
		}

		protected void generateCheckOrder(GenerationContext genCtxt, CValue incomingOrder)
		{
			comment(genCtxt, "generateCheckOrder doing nothing by default"); //$NON-NLS-1$
		}

		/**
		 * The order check runs before the list changes, so an out-of-order tuple throws with the
		 * buffer untouched. After that come the timestamp, the append at the tail (the head is
		 * always the oldest), the size increment and finally the eviction check.
		 */
		public final void generateInsert(GenerationContext genCtxt, CG.Expr th)
		{
			debug(genCtxt, "generateInsert for buffer " + JoinTypecheckInfo.inputName(joinInfo.input)); //$NON-NLS-1$
			

			// A schema with no fields has no order value to read, so the empty value is passed
			// instead.
			generateCheckOrder(genCtxt, this.joinInfo.schema.getFieldCount() == 0
					? CLValue.EMPTY_CLVALUE
					: this.tupleHolder.getValue(th, this.joinInfo.typecheckInfo.getOrderOnIndex(this.joinInfo.input)));

			debug(genCtxt, "Adding element {0} to {1} join buffer", th, JoinTypecheckInfo.inputName(joinInfo.input)); //$NON-NLS-1$
			
			populateTupleHolderExtraFields(genCtxt, th);

			genCtxt.add(buffer.ref(getStateClassRef()).call("addLast", th)); //$NON-NLS-1$
			genCtxt.add(new CG.Op.PreIncr(JoinGenerator.this.sizeField.ref(getStateClassRef())));

			generateCheckFull(genCtxt, th);
		}

		/**
		 * Takes a holder from the pool and copies the values in positional order; values must not
		 * be longer than the holder's field list.
		 */
		private final CG.Expr generateInitTupleHolder(GenerationContext genCtxt, CValue[] values)
		{
			CG.Expr th = this.tupleHolderPool.alloc(genCtxt, false);
			for(int i = 0; i < values.length; i++)
			{
				CValue value = values[i];
				this.tupleHolder.assignValue(genCtxt, i, th, value);
			}
			return th;
		}

		protected final void populateTupleHolderExtraFields(GenerationContext genCtxt, CG.Expr th)
		{
			if(joinInfo.typecheckInfo.hasTimeout())
				this.timeoutField.select(th).assignFrom(genCtxt, CValue.eval(genCtxt, "now()")); //$NON-NLS-1$
		}

		protected void generateCheckFull(CG.StmtContainer block, CG.Expr newTupleHolder)
		{
			comment(block, "generateCheckFull doing nothing by default"); //$NON-NLS-1$
		}

		/**
		 * Drops the head (oldest) entry, decrements the size counter and returns the holder to the
		 * pool. The block is returned rather than added, so the caller can place it inside its
		 * eviction loop.
		 */
		protected final CG.Stmt removeElement()
		{
			CG.Block block = new CG.Block();

			JoinGenerator.this.debug(block, "Removing element {0} from {1} join buffer", buffer.ref(getStateClassRef()) //$NON-NLS-1$
					.call("getFirst"), JoinTypecheckInfo.inputName(joinInfo.input)); //$NON-NLS-1$

			CG.VarDecl holder =
					new CG.VarDecl(tupleHolder.getType(), null, buffer.ref(getStateClassRef())
							.call("removeFirst").cast(tupleHolder.getType())); //$NON-NLS-1$

			block.add(holder);
			block.add(new CG.Op.PreDecr(JoinGenerator.this.sizeField.ref(getStateClassRef())));
			tupleHolderPool.free(block, holder);

			return block;
		}
	}

	/**
	 * Bounds the buffer by tuple count and, optionally, by age.
	 */
	private class TuplesJoinBuffer extends JoinBuffer
	{
		public TuplesJoinBuffer(JoinTypecheckInfo.JoinBufferInfo joinInfo)
		{
			super(joinInfo);
		}

		@Override
		protected void generateCheckFull(CG.StmtContainer block, CG.Expr newTupleHolder)
		{
			// The while loop evicts from the head until the list's own size() is at most maxSize.
			// For example, with maxSize 3 the fourth insert makes size() 4, one head is removed
			// and the loop stops at 3.
			ExprContext ctxt = newExprContext();
			ctxt.addVariable("currentSize", CValue.simple(CType.INT, buffer.ref(getStateClassRef()).call("size"))); //$NON-NLS-1$ //$NON-NLS-2$
			ctxt.addVariable("maxSize", this.joinInfo.size.value()); //$NON-NLS-1$

			
			String condition = "currentSize > maxSize"; //$NON-NLS-1$
			if(this.joinInfo.typecheckInfo.hasTimeout())
			{
				ctxt.addVariable("isEmpty", CValue.simple(CType.BOOL, buffer.ref(getStateClassRef()).call("isEmpty"))); //$NON-NLS-1$ //$NON-NLS-2$
				ctxt.addVariable("firstTime", this.timeoutField.select(buffer.ref(getStateClassRef()).call("getFirst").cast(tupleHolder.getType()))); //$NON-NLS-1$ //$NON-NLS-2$
				ctxt.addVariable("timeout", this.joinInfo.typecheckInfo.getTimeout());				 //$NON-NLS-1$
				// The isEmpty test comes first so getFirst is never called on an empty list;
				// expired heads are removed one by one until the head is recent enough.
				condition += " || (!isEmpty && firstTime + timeout < now())"; //$NON-NLS-1$
			}

			final CWhile whileFull = new CWhile(condition, ctxt);
			block.add(whileFull);
			whileFull.add(removeElement());
		}
	}

	/**
	 * Bounds the buffer by distance between order-field values instead of by count.
	 */
	private final class ValuesJoinBuffer extends JoinBuffer
	{
		protected final CFieldDecl highestVal;

		public ValuesJoinBuffer(JoinTypecheckInfo.JoinBufferInfo joinInfo)
		{
			super(joinInfo);
			final int logicalIndex = joinInfo.typecheckInfo.getOrderOnIndex(joinInfo.input);

			// State field holding the highest order value accepted so far on this input.
			highestVal = new CFieldDecl(joinInfo.schema.getField(logicalIndex), null, 1);

			getStateClassDecl().add(highestVal.getFieldDecls());
		}

		@Override
		protected void generateCheckOrder(GenerationContext ctxt, CValue incomingOrder)
		{
			final CG.If ifOutOfOrder = new CG.If();
			final CValue highest = highestVal.select(getStateClassRef());
			final ExprContext exprContext = newExprContext();
			exprContext.addVariable("highest", highest); //$NON-NLS-1$
			exprContext.addVariable("current", incomingOrder);//$NON-NLS-1$

			// For example, with highest 10, current 8 throws OutOfOrderException while current 12
			// sets highest to 12; equal values are accepted.
			final CExpr check = CValue.eval(ctxt, "current < highest", exprContext); //$NON-NLS-1$

			final CG.Block outOfOrderBlock = ifOutOfOrder.addCondition(check.calculate(ctxt).toExternalExpression(ctxt));

			outOfOrderBlock.add(new CG.Throw(OutOfOrderException.class, new CG.FormatExpr(
					"Tuples received out of order: {0} before {1}", //$NON-NLS-1$
					highest.toExternalExpression(ctxt), incomingOrder.toExternalExpression(ctxt))));

			// The update sits in the false branch, so highest only moves forward.
			highestVal.select(getStateClassRef()).assignFrom(ifOutOfOrder.getFalseBlock(), incomingOrder);

			ctxt.add(ifOutOfOrder);
		}

		/**
		 * Runs per buffered entry against the arriving tuple's order value. "this - buffered >
		 * size" removes the entry: for example, size 5, buffered 3 and arriving 10 gives 7 > 5, so
		 * it is removed. "buffered - this > otherSize" keeps the entry but skips it: for example,
		 * otherSize 5, buffered 20 and arriving 10 gives 10 > 5.
		 */
		@Override
		protected void generateCheckRemove(ForEach f)
		{
			final GenerationContext fContext = newGenerationContext(f);
			final ExprContext ctxt = newExprContext();

			ctxt.addVariable("size", this.joinInfo.size.value()); //$NON-NLS-1$
			ctxt.addVariable("otherSize", this.joinInfo.otherSize.value()); //$NON-NLS-1$

			final int index = this.joinInfo.typecheckInfo.getOrderOnIndex(joinInfo.input);
			final CValue bufferedValue = this.tupleHolder.getValue(f.getVariable(), index);
			ctxt.addVariable("buffered", bufferedValue); //$NON-NLS-1$

			final int otherInput = JoinTypecheckInfo.otherInput(this.joinInfo.input);
			final int index1 = this.joinInfo.typecheckInfo.getOrderOnIndex(otherInput);
			// The arriving tuple belongs to the other input, because generateJoin runs on the
			// buffer opposite to it, so its order value comes from that input's arguments.
			final CValue thisValue = getInputArgs(otherInput).getCValues()[index1];
			ctxt.addVariable("this", thisValue); //$NON-NLS-1$
			
			String removeExpr = "this - buffered > size"; //$NON-NLS-1$			
			if(this.joinInfo.typecheckInfo.hasTimeout())
			{
				ctxt.addVariable("time", this.timeoutField.select(f.getVariable())); //$NON-NLS-1$ 
				ctxt.addVariable("timeout", this.joinInfo.typecheckInfo.getTimeout()); //$NON-NLS-1$ 
				removeExpr += " || (time + timeout < now())"; //$NON-NLS-1$			
			}
			
			final CG.Expr remove = CValue.eval(fContext, removeExpr, ctxt).asPrimitiveBool();			

			final CG.If ifRemove = new CG.If();
			fContext.add(ifRemove);
			final CG.StmtContainer removeBlock = ifRemove.addCondition(remove);

			// The counter is decremented before removeAndContinue, which receives the pool for the
			// removed holder and ends this entry's iteration.
			removeBlock.add(new CG.Op.PreDecr(JoinGenerator.this.sizeField.ref(getStateClassRef())));
			removeBlock.add(f.removeAndContinue(this.tupleHolderPool));

			final String skipExpr = "buffered - this > otherSize"; //$NON-NLS-1$
			final CG.Expr skip = CValue.eval(fContext, skipExpr, ctxt).asPrimitiveBool();

			final CG.If ifSkip = new CG.If();
			fContext.add(ifSkip);
			final CG.StmtContainer skipBlock = ifSkip.addCondition(skip);

			// Skipped entries stay buffered and may still match later tuples.
			skipBlock.add(new CG.Continue());
		}
	}

	@Override
	protected void generateForwards()
	{
		this.recursiveGuard = new CG.FieldDecl(boolean.class, createName("recursive"), 1, CG.literal(false)); //$NON-NLS-1$
		getStateClassDecl().add(this.recursiveGuard);
		this.recursiveHandlerGuard = new CG.FieldDecl(boolean.class, createName("recursiveHandler"), 1, CG.literal(false)); //$NON-NLS-1$
		getStateClassDecl().add(this.recursiveHandlerGuard);

		boolean managed = getTypecheckInfo().getDataStorageMethod().isTransactionalMemory();

		// The managed queue holds TransactionalMemory objects, matching the runner superclass
		// chosen in generateRecursiveCaseAndRunner.
		final CG.Type elementType = managed ? CG.Type.forClass(TransactionalMemory.class) : CG.Type.forClass(Object.class);

		this.recursiveQueue = generateLinkedListField(elementType,
				Optional.<String> of("recursiveQueue")); //$NON-NLS-1$
		getStateClassDecl().add(this.recursiveQueue);

		JoinTypecheckInfo ti = (JoinTypecheckInfo)getTypecheckInfo();

		// Both buffers exist before any handler is built, because each handler scans the other
		// input's buffer.
		JoinBuffer joinBuffers[] = new JoinBuffer[INPUT_COUNT];
		joinBuffers[0] = createJoinBuffer(ti.getLeftJoinBufferInfo());
		joinBuffers[1] = createJoinBuffer(ti.getRightJoinBufferInfo());

		for(int input = 0; input < INPUT_COUNT; input++)
		{
			final int otherInput = JoinTypecheckInfo.otherInput(input);
			final GenerationContext genCtxt = newGenerationContext(input);
			final CG.If recursiveCheck = new CG.If();
			genCtxt.add(recursiveCheck);
			final GenerationContext recursiveCase =
					genCtxt.push(recursiveCheck.addCondition(this.recursiveGuard.ref(getStateClassRef())));
			generateRecursiveCaseAndRunner(input, recursiveCase);

			// The try/finally sets recursiveGuard while the body runs and clears it even when the
			// body throws.
			final GenerationContext nonRecursiveCase =
					createGuardedTry(genCtxt.push(recursiveCheck.elseBlock),
							this.recursiveGuard.ref(getStateClassRef()));

			CG.Expr th = joinBuffers[input].generateInitTupleHolder(nonRecursiveCase, getInputArgs(input).getCValues());
			
			// Joining before inserting means the arriving tuple is matched before its own insert
			// can trigger eviction in generateCheckFull.
			joinBuffers[otherInput].generateJoin(nonRecursiveCase);
			joinBuffers[input].generateInsert(nonRecursiveCase, th);

			CG.If handleRecursiveBlock = new CG.If();
			nonRecursiveCase.add(handleRecursiveBlock);

			// Draining starts only when no drain is already running.
			final CG.Block recursiveHandler =
					handleRecursiveBlock.addCondition(CG.Op.NOT(this.recursiveHandlerGuard.ref(getStateClassRef())));

			// Clearing recursiveGuard first lets the queued runners, which call the input handler
			// again, take the non-recursive path instead of requeuing themselves.
			recursiveHandler.add(this.recursiveGuard.ref(getStateClassRef()).assign(CG.literal(false)));

			final GenerationContext handlerCtxt =
					createGuardedTry(genCtxt.push(recursiveHandler), this.recursiveHandlerGuard.ref(getStateClassRef()));

			handlerCtxt.add(new CG.StaticMethodCall(EvalUtil.class, "runAll", this.recursiveQueue.ref(getStateClassRef()))); //$NON-NLS-1$
		}
	}

	/**
	 * Returns a state-class list field, named from name through createName or given a unique name
	 * when name is empty. With transactional memory it is DtmLinkedList.getOrCreate(element class
	 * from the state's class loader, getPath() + "." + fieldName, getPartition()), and a matching
	 * delete is inserted at the front of the shutdown block; otherwise it is a new
	 * java.util.LinkedList.
	 */
	private CG.FieldDecl generateLinkedListField(CG.Type itemType, Optional<String> name)
	{
		final boolean isManaged = getTypecheckInfo().getDataStorageMethod().isTransactionalMemory();

		final String fieldName = name.isPresent() ? createName(name.get()) : JaninoUtil.makeUniqueVariable("");  //$NON-NLS-1$

		final CG.Type type = CG.Type.forClass(isManaged ? DtmLinkedList.class : LinkedList.class);
		
		final CG.Expr initializer;
		if(isManaged)
		{
			CG.Expr path =
					CG.Op.SUM(new CG.MethodCall("getPath"), CG.literal("."), CG.literal(fieldName)); //$NON-NLS-1$ //$NON-NLS-2$

			final CG.Expr[] parameters =
					new CG.Expr[] {
							new CG.StaticMethodCall(CG.Type.forClass(Util.class), "getClass", //$NON-NLS-1$
									new CG.MethodCall(new CG.This(), "getClass").call("getClassLoader"), CG.literal(itemType.getName()), CG.literal(0)), path, //$NON-NLS-1$ //$NON-NLS-2$ 
							new CG.MethodCall("getPartition") }; //$NON-NLS-1$

			initializer = new CG.StaticMethodCall(type, "getOrCreate", parameters); //$NON-NLS-1$
		}
		else
			initializer = new CG.New(type);

		final CG.FieldDecl field = new CG.FieldDecl(type, fieldName, 16);
		// Initialized in the state constructor; the caller is responsible for adding the
		// declaration.
		getStateClassDecl().getCtorMethodDecl().add(field.assign(initializer));

		if(isManaged)
		{
			final CG.Expr[] deleteParameters =
					new CG.Expr[] { new CG.FieldRef(getItemGenerationContext().getAppgen().getTransactionalMemoryFieldRef(), field.getNameIfDefined()) };

			final CG.StaticMethodCall operation = new CG.StaticMethodCall(DtmLinkedList.class, "delete", deleteParameters); //$NON-NLS-1$

			getItemGenerationContext().getShutdownBlock().insertFirst(operation);
		}

		return field;

	}

	/**
	 * Sets the flag at the start of the try and clears it in finally, then returns a context
	 * inside the try body.
	 */
	private GenerationContext createGuardedTry(GenerationContext ctxt, CG.VarDecl field)
	{
		final CG.Try recTry = new CG.Try();
		recTry.block.add(field.assign(CG.literal(true)));
		recTry.getFinallyBlock().add(field.assign(CG.literal(false)));

		ctxt.add(recTry);
		return ctxt.push(recTry.block);
	}

	/**
	 * Builds an inner Runnable class holding the module and a copy of the input values in a shared
	 * data class. Its run() calls this input's method with those values and passes any
	 * EvalException to generateErrorCall. The recursive branch fills a fresh holder from the
	 * current arguments, builds a runner and appends it to the queue.
	 */
	private void generateRecursiveCaseAndRunner(int input, GenerationContext recursiveCase)
	{
		boolean managed = getTypecheckInfo().getDataStorageMethod().isTransactionalMemory();

		DataClassGen inputHolder = DataClassCache.createSharedDataClass(getInputSchema(input), managed);

		CG.InnerClassDecl runner =
				new CG.InnerClassDecl(getClassDecl(), createName("RecursiveRunner" + input),
						9, managed ? TransactionalMemory.class : Object.class);
		runner.addImplements(Runnable.class);
		CG.FieldDecl mod = new CG.FieldDecl(getItemGenerationContext().getContainingModule().type, "m_module", 16); //$NON-NLS-1$
		runner.add(mod);
		CG.FieldDecl inputField = inputHolder.FieldDecl("m_input", 16, null); //$NON-NLS-1$
		runner.add(inputField);

		if(managed)
			mod.addAnnotation(ByReference.class);

		getClassDecl().add(runner);

		CG.VarDecl dcArg = new CG.VarDecl(inputHolder.getType(), "dcArg"); //$NON-NLS-1$
		CG.VarDecl modArg = new CG.VarDecl(getItemGenerationContext().getContainingModule().type, "modArg"); //$NON-NLS-1$
		
		final CG.CtorMethodDecl ctor;

		// Managed runners take the path and partition strings and hand them to the superclass
		// constructor.
		if(managed)
		{
			CG.VarDecl path = new CG.VarDecl(CG.Type.STRING, "path"); //$NON-NLS-1$
			CG.VarDecl partition = new CG.VarDecl(CG.Type.STRING, "partition"); //$NON-NLS-1$
			ctor = new CG.CtorMethodDecl(runner, 0, dcArg, modArg, path, partition);
			ctor.add(new CG.CallSuper(path, partition));
		}
		else
		{
			ctor = new CG.CtorMethodDecl(runner, 0, dcArg, modArg);
		}
		ctor.add(inputField.assign(dcArg));
		ctor.add(mod.assign(modArg));
		runner.add(ctor);

		CG.MethodDecl runMethod = new CG.MethodDecl("run", 1, void.class, new CG.VarDecl[0]);//$NON-NLS-1$
		runner.add(runMethod);

		CG.Try tryBlock = new CG.Try();
		runMethod.add(tryBlock);

		final CG.VarDecl evalException = new CG.VarDecl(EvalException.class);
		final CG.StmtContainer catchStmt = tryBlock.addCatch(evalException);
		generateErrorCall(catchStmt, getOperator(), input, evalException, mod);

		final GenerationContext runCtxt = new GenerationContext(tryBlock.block, getClassDecl());

		final CMethodDecl target = getInputMethod(input);
		if(managed)
		{
			// With transactional memory, the stored values are copied into a non-managed
			// counterpart before the input method is called with them.
			CG.VarDecl dcCast = new CG.VarDecl(inputHolder.getType(), "dcCast", inputField); //$NON-NLS-1$
			runCtxt.add(dcCast);
			CG.VarDecl nonManaged =
					new CG.VarDecl(inputHolder.getNonManagedCounterPart(), "nonManaged", inputHolder //$NON-NLS-1$
							.getNonManagedCounterPart().New());
			runCtxt.add(nonManaged);
			final CExprList c = new CExprList(inputHolder.getValues(dcCast));
			inputHolder.callSetFields(runCtxt, nonManaged, c);
			runCtxt.add(target.callCopyArgs(runCtxt, mod, inputHolder.getValues(nonManaged)));
		}
		else
		{
			runCtxt.add(target.callCopyArgs(runCtxt, mod, inputHolder.getValues(inputField)));
		}

		// The current arguments are copied into a new holder, so the runner keeps its own values
		// until it runs.
		final CG.VarDecl inputs = inputHolder.newVarDecl(null).addTo(recursiveCase);
		
		final CMethodArguments inputArgs = getInputArgs(input);

		CExprList c = new CExprList(inputArgs.getCValues());
		inputHolder.callSetFields(recursiveCase, inputs, c);

		CG.Expr instance;
		if(managed)
		{
			instance =
					new CG.New(runner.type, inputs, new CG.This(getItemGenerationContext().getContainingModule().type),
							new CG.MethodCall("getPathString"), new CG.MethodCall(
									"getPartitionString"));
		}
		else
			instance = new CG.New(runner.type, inputs, new CG.This(getItemGenerationContext().getContainingModule().type));

		recursiveCase.add(this.recursiveQueue.ref(getStateClassRef()).call("addLast", instance)); //$NON-NLS-1$
	}

	/**
	 * Creates the shared size counter and returns a reference to it; the buffers' insert and
	 * remove code depends on this field.
	 */
	@Override
	protected CG.Expr setupSizeExpr()
	{
		this.sizeField = new CG.FieldDecl(int.class, createName("size"), 1); //$NON-NLS-1$
		getStateClassDecl().add(this.sizeField);
		return this.sizeField.ref(getStateClassRef());
	}

	/**
	 * joinByTuples is tested before joinByValues; if neither holds, an IllegalArgumentException
	 * quoting the join type is thrown.
	 */
	private JoinBuffer createJoinBuffer(JoinTypecheckInfo.JoinBufferInfo joinInfo)
	{
		if(joinInfo.typecheckInfo.joinByTuples())
			return new TuplesJoinBuffer(joinInfo);

		if(joinInfo.typecheckInfo.joinByValues())
			return new ValuesJoinBuffer(joinInfo);

		throw new IllegalArgumentException(Msg.format(Messages.getString("JoinGenerator.InvalidJoinByValueException"), //$NON-NLS-1$
				Util.quote(joinInfo.typecheckInfo.getJoinByType())));
	}
}
