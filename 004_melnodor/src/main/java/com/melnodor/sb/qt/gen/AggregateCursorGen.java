/*
 * Builds a generated accumulator class for the given aggregate and group-by expressions. It then
 * adds one field of that type, initialized with a new instance, to the cursor's containing class.
 * Later, wrapCursor stashes the method arguments through the context's object reference. It then
 * emits an assignment that replaces the cursor variable with an AggregateCursor built from the old
 * cursor and that field. The constructor must run before wrapCursor, since it creates the field
 * that wrapCursor refers to.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.CG.ClassDecl;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.qt.runtime.AggregateCursor;

public class AggregateCursorGen {
	private final FieldDecl aggregateAccumulator;
	private final CMethodArguments args;

	public AggregateCursorGen(TableConsumerGen tableConsumer, CursorContext ctxt,
			AggregateExpr[] aggExprs, CExpr[] groupBy, Schema resultSchema,
			CMethodArguments args, TupleItem argsTupleItem) {
		this.args = args;

		ClassDecl containingClass = ctxt.getContainingClass();
		AggregateAccumulatorGen aagGen = new AggregateAccumulatorGen(containingClass,
				tableConsumer, aggExprs, groupBy, resultSchema, args, argsTupleItem,
				ctxt.isDTMTable());
		// The accumulator class is generated before getType is read, and that type becomes the
		// field's type.
		aagGen.generate();
		Type aagType = aagGen.getType();

		aggregateAccumulator = new FieldDecl(aagType, null, 1, aagType.New());
		containingClass.add(aggregateAccumulator);
	}

	public void wrapCursor(CursorContext ctxt, GenerationContext genCtxt, VarDecl cursorDecl) {
		// The stash statements are added to genCtxt before the wrapping assignment, so they come
		// first in the emitted code.
		args.stashArguments(ctxt.getContainingClass(), ctxt.getObjectRef(), genCtxt);

		ChainingCursorGen.wrapCursor(AggregateCursor.class, genCtxt, cursorDecl,
				aggregateAccumulator.ref(ctxt.getObjectRef()));
	}
}
