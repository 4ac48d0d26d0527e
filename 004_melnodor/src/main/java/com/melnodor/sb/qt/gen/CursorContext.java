/*
 * Carries the generation-time state shared by cursor code generators. That state covers the
 * generation context, the query metadata entries, the input tuple item, the containing class and
 * the expression used to reach its object. It also covers the operator method whose input
 * arguments are exposed, the query scope, and a flag plus table expression for DTM tables. Every
 * field is final except actualRuntimeTable, which is set later through setRuntimeTable. The
 * convenience constructors take input 0 of the operator as the input item and the item context's
 * containing module as the class. They then delegate to the full constructor.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.CG.ClassDecl;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.This;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.qt.gen.QueryMetaData.Entry;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;

import java.util.List;

/**
 * Various pieces of context used when generating tuple-at-a-time operations
 * over a cursor consumer
 */
public final class CursorContext {
	private final GenerationContext env;
	private final List<Entry> metaData;
	private final TupleItem inputItem;
	private final ClassDecl containingClass;
	private final CMethodDecl opMethod;
	private final QueryScope queryScope;
	private final boolean isDTMTable;
	/**
	 * The table expression passed in; the two shorter convenience constructors pass null here and
	 * false for the DTM flag.
	 */
	private final Expr runtimeTable;
	/**
	 * Null until setRuntimeTable is called, so getActualRuntimeTable can return null.
	 */
	private RuntimeTable actualRuntimeTable;
	/**
	 * AggregateCursorGen uses this to reference its accumulator field and to stash arguments, so
	 * it must denote the object that owns containingClass's fields.
	 */
	private final Expr objRef;

	/**
	 * @param isDTM Is this a DTM table?
	 * @param table If a DTM table, the table field from which the data is read 
	 * @param queryScope The query's scope level
	 */
	public CursorContext(ItemGenerationContext itemGenCtxt, GenerationContext env,
			List<Entry> metaData, Operator operator, CMethodDecl opMethod,
			boolean isDTM, Expr table, QueryScope queryScope) {
		// Supplies a new This as the object reference and keeps the caller's DTM flag, table and
		// scope.
		this(env, metaData, operator.getInput(0), itemGenCtxt.getContainingModule(),
				opMethod, new This(), isDTM, table, queryScope);
	}

	public CursorContext(ItemGenerationContext itemGenCtxt, GenerationContext env, List<Entry> metaData,
			Operator operator, CMethodDecl opMethod) {
		// Defaults: This as reference, not DTM, no table expression, LOCAL_NODE scope.
		this(env, metaData, operator.getInput(0), itemGenCtxt.getContainingModule(),
				opMethod, new This(), false, null, QueryScope.LOCAL_NODE);
	}


	public CursorContext(ItemGenerationContext itemGenCtxt, GenerationContext env, List<Entry> metaData,
			Operator operator, CMethodDecl opMethod, Expr containingObjRef) {
		// Same defaults as above, but with the caller's object reference in place of This.
		this(env, metaData, operator.getInput(0), itemGenCtxt.getContainingModule(),
				opMethod, containingObjRef, false, null, QueryScope.LOCAL_NODE);
	}

	public CursorContext(GenerationContext env, List<Entry> metaData, TupleItem inputItem,
			ClassDecl containingClass, CMethodDecl opMethod, Expr containingObjRef, 
			boolean isDTMTable, Expr runtimeTableExpr, QueryScope queryScope) {
		this.env = env;
		this.metaData = metaData;
		this.inputItem = inputItem;
		this.containingClass = containingClass;
		this.opMethod = opMethod;
		this.queryScope = queryScope;
		this.isDTMTable = isDTMTable;
		this.runtimeTable = runtimeTableExpr;
		objRef = containingObjRef;
	}
	
	/**
	 * Sets the runtime post code gen table object.
	 */
	public void setRuntimeTable(RuntimeTable t) {
		actualRuntimeTable = t;
	}
	
	public RuntimeTable getActualRuntimeTable() {
		return actualRuntimeTable;
	}
	

	public Expr getRuntimeTable() {
		return runtimeTable;
	}

	public boolean isDTMTable() {
		return isDTMTable;
	}

	public QueryScope getQueryScope() {
		return queryScope;
	}
	
	public Expr getRefreshRowStmt(Expr cursorDecl, Expr row) {
		// Meant only for DTM contexts; with assertions off it still builds the refreshRow call on
		// cursorDecl.
		assert isDTMTable;
		return cursorDecl.call("refreshRow", row);
	}
	


	public Expr getObjectRef() {
		return objRef;
	}

	public GenerationContext getEnvironment() {
		return env;
	}

	public ClassDecl getContainingClass() {
		return containingClass;
	}

	public List<Entry> getMetaData() {
		return metaData;
	}

	public CMethodArguments getMethodArguments() {
		// Read from opMethod on every call, so opMethod must not be null when this is used.
		return opMethod.getInputArgs();
	}

	public TupleItem getInputTupleItem() {
		return inputItem;
	}
	
	@Override
	public String toString() {
		return "CursorContext [env=" + env + ", metaData=" + metaData + ", inputItem=" + inputItem
				+ ", containingClass=" + containingClass + ", opMethod=" + opMethod + ", isDTMTable="
				+ isDTMTable + ", queryScope=" + queryScope + ", runtimeTable=" + runtimeTable
				+ ", actualRuntimeTable=" + actualRuntimeTable + ", objRef=" + objRef + "]";
	}

}
