/*
 * Generates an inner cursor class, derived from PredicateCursorBase, that filters rows by a
 * compiled predicate, along with the code that wraps an existing cursor in it. The constructor
 * builds the whole class. It adds a setupState method that stores the bound arguments in a dcCast
 * field, an optional timestamp field holding now(), and a checkPredicate override. That override
 * casts the row, defines its fields, hidden index fields and metadata, and returns the predicate
 * as a boolean. For DTM tables it also fills slotIndices in the generated constructor and
 * overrides getSlotIndices. wrapCursor runs after construction: it instantiates the class around a
 * given cursor, calls setupState with the context's arguments and swaps the new cursor in.
 */
package com.melnodor.sb.qt.gen;

import static com.melnodor.sb.codegen.CG.literal;
import static com.melnodor.sb.codegen.CG.unique;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.cmethoddecl.AbstractMethodDecl;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.DataClassMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CG.Comment;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.FieldRef;
import com.melnodor.sb.codegen.CG.InnerClassDecl;
import com.melnodor.sb.codegen.CG.MethodCall;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.Return;
import com.melnodor.sb.codegen.CG.StaticMethodCall;
import com.melnodor.sb.codegen.CG.This;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.qt.dtm.gen.DTMQueryTableGen;
import com.melnodor.sb.qt.dtm.runtime.DTMTable;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.qt.runtime.PredicateCursorBase;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.TableIndex;

import java.util.Set;

public class PredicateCursorGen
{
	private final InnerClassDecl cursorClass;
	/**
	 * Kept as a field because wrapCursor calls it later to bind the cursor context's arguments.
	 */
	private DataClassMethodDecl setupState;

	public PredicateCursorGen(TableConsumerGen tc, CursorContext ctxt, CExpr predicate)
	{
		cursorClass = new InnerClassDecl(ctxt.getContainingClass(), unique("PredicateCursor"), 0, PredicateCursorBase.class);
		ctxt.getContainingClass().add(cursorClass);
		MethodDecl ctor = cursorClass.addSuperConstructorCall();

		CType[] types = typesForArgs(ctxt);
     	CFieldDecl nowDecl = null;

		//this is the bind
		setupState = (DataClassMethodDecl)MethodFactory.newDecl("setupState", 1, types, cursorClass);
		cursorClass.add(setupState);

		//dclass cast field.
		FieldDecl dcCast = new FieldDecl(setupState.getType(), "dcCast", 0);
		cursorClass.add(dcCast);
		// Each setupState call casts its first argument to the data class type and stores it, so
		// checkPredicate can read bound values through dcCast.
		setupState.getBody().add(new FieldRef(new This(), "dcCast").
				assign(setupState.getMethod().getArg(0).cast(dcCast.type)));

		// A now field is created only if the predicate uses the now tuple handle. Its value is
		// assigned in setupState, so it is set once per bind and not once per row.
		if (doesReferenceNow(predicate)) {
			nowDecl = createNowDecl(setupState.getBody());
		}
		//the filter exec
		MethodDecl checkPredicate = MethodDecl.override(PredicateCursorBase.class, "checkPredicate");
		cursorClass.add(checkPredicate);
		checkPredicate.add(new Comment("Predicate is " + predicate.getStringRep()));
		Type rowType = tc.getRowType();
		VarDecl row = rowType.VarDecl("row", checkPredicate.getArg(0).cast(rowType));
		checkPredicate.add(row);
		// Field values resolved through this context become code inside checkPredicate.
		GenerationContext genCtxt = new GenerationContext(ctxt.getEnvironment(), checkPredicate, null, cursorClass, null, null, true);
		// Field Decls have to reference the module getContainingModule from a static context.
		genCtxt.setModule(new MethodCall("getConcreteRuntimeTable").call("getContainingModule"));
		
		// Bound input values are exposed as fields read from dcCast on this cursor instance.
		AbstractMethodDecl.defineFields(genCtxt, ctxt.getInputTupleItem(), setupState.getDataClassGen().getValues(dcCast.ref(new This(cursorClass.type))));
		//define the hidden fields used while popping tuples
		for (TableIndex index: tc.getPlannableTable().getIndexes()) {
			Schema hiddenSchema = tc.getPlannableTable().getHiddenSchema();
			DataClassGen dbc = tc.getRowDataClass();
			index.genFillHiddenFields(checkPredicate, dbc, hiddenSchema, genCtxt, tc.getPlannableTable());
		}

		tc.defineFieldValues(tc.getPlannableTable(), row, genCtxt);
		if (nowDecl != null) {
			// Makes the predicate's now references read the field set in setupState instead of
			// evaluating now() again.
			genCtxt.defineField(AppMaterializedWindow.NOW_TUPLE_HANDLE, "now", nowDecl.select(new This()));
		}
		tc.defineMetaData(genCtxt, 4, row, ctxt.getMetaData());
		// The predicate's value, converted to a boolean, becomes the result of checkPredicate.
		genCtxt.add(new Return(predicate.calculate(genCtxt).asBool(false)));

		if (ctxt.isDTMTable()) {
			try {
				// Collects only the hidden-schema fields the predicate involves; these are turned
				// into slot numbers below.
				Set<String> requiredFields = DtmUtils.findInvolvedIndices(tc.getPlannableTable().getHiddenSchema(), predicate, row, genCtxt);
				VarDecl indicesSet = new VarDecl(Set.class, "indicesSet", new StaticMethodCall(PredicateCursorBase.class, "newIntHash"));
				ctor.add(indicesSet);
				// The generated constructor first lets its first argument add the fields it needs,
				// then adds the predicate's slots, so slotIndices covers both.
				ctor.add(ctor.getArg(0).call("collectNeededFields", indicesSet));
				QueryTableGen qtg = tc.getQueryTableGen();
				FieldDecl indicesExpr = new FieldDecl(int[].class, "slotIndices", 16);
				cursorClass.add(indicesExpr);
				// Without a query table, the slots come from the concrete DTM runtime table, which
				// must be present; with one, they come from the query table's name-to-field map.
				if (qtg == null) {
					//indexed attributes
					RuntimeTable tb = ctxt.getActualRuntimeTable();
					if (tb == null) {
						throw new StreamBaseRuntimeException("lacking references to dtm table. cannot compute required fields");
					}
					int[] slotIndices = ((DTMTable)tb).computeIndices(requiredFields);
					// Slot numbers are computed at generation time and emitted as literal add
					// calls; for example, slots 3 and 7 become add(3) and add(7) in the
					// constructor.
					for (int i = 0; i < slotIndices.length; i++) {
						ctor.add(indicesSet.call("add", literal(slotIndices[i])));
					}
					ctor.add(indicesExpr.assign(new StaticMethodCall(PredicateCursorBase.class, "toIntArray", indicesSet)));
				} else {
					//query table
					DTMQueryTableGen dtmTb = (DTMQueryTableGen)qtg;
					int[] slotIndices = DTMTable.computeIndices(requiredFields, dtmTb.getNamesToFieldsMap());
					for (int i = 0; i < slotIndices.length; i++) {
						ctor.add(indicesSet.call("add", literal(slotIndices[i])));
					}
					ctor.add(indicesExpr.assign(new StaticMethodCall(PredicateCursorBase.class, "toIntArray", indicesSet)));
				}
				MethodDecl meth =  MethodDecl.override(PredicateCursorBase.class, "getSlotIndices");
				meth.add(new Return(indicesExpr));
				cursorClass.add(meth);
			} catch (ExprException e) {
				throw new StreamBaseRuntimeException("Error finding fields in predicate", e);
			}
		}
	}

	/**
	 * Gives setupState one parameter type per value in the cursor context's method arguments, in
	 * the same order.
	 */
	private static CType[] typesForArgs(CursorContext ctxt)
	{
		CValue[] args = ctxt.getMethodArguments().getCValues();
		CType[] ret = new CType[args.length];
		for (int i = 0; i < args.length; i++) {
			ret[i] = args[i].getType();
		}
		return ret;
	}

	/**
	 * Declares a timestamp field on the cursor class and adds code to genCtxt that evaluates a
	 * freshly parsed now() into it.
	 */
	private CFieldDecl createNowDecl(GenerationContext genCtxt) {
		// create field decl, add to declared fields for this object.
		CFieldDecl nowDecl = new CFieldDecl(CType.TIMESTAMP, 1);
		nowDecl.add(cursorClass);
		// Add code to parse & initialize now
		ExprContext exprCtxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
		try {
			CExpr nowExpr = exprCtxt.parse("now()", "now");
			nowDecl.select(new This()).
				assignFrom(genCtxt, nowExpr.calculate(genCtxt));
		} catch (ExprException e) {
			throw new RuntimeException("Failed to parse now()", e);
		}
		return nowDecl;
	}

	private boolean doesReferenceNow(CExpr predicate)
	{
		// True only when the now tuple handle appears among the handles the predicate references.
		Set<TupleHandle> tupleHandles = PredicateInspector.getTupleHandles(predicate);
		return tupleHandles.contains(AppMaterializedWindow.NOW_TUPLE_HANDLE);
	}

	public void wrapCursor(CursorContext ctxt, GenerationContext genCtxt, VarDecl cursorDecl)
	{
		// The generated cursor is built from the context's object reference and the cursor being
		// wrapped, then bound, and only then replaces cursorDecl, so code after this point sees
		// the filtering cursor.
		VarDecl newCursor = new VarDecl(cursorClass.type, null,
				cursorClass.newInstance(ctxt.getObjectRef(), cursorDecl));
		genCtxt.add(newCursor);
		CMethodArguments args = ctxt.getMethodArguments();
		genCtxt.add(setupState.callPassThrough(genCtxt, newCursor, args));
		genCtxt.add(cursorDecl.assign(newCursor));
	}
}
